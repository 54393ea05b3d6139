/*
 * Lists the students currently online on a live channel in a RecyclerView. The channel name comes
 * from the arguments bundle and builds the presence query in loadStudentList, which onCreateView
 * calls after setting up the list. A one-time read fills the adapter with entries whose state is
 * "online" and whose numeric last_changed is no more than two hours old. A child listener on the
 * same query then adds and removes students as they come and go. The query and the listener are
 * kept in fields so onDestroyView can detach the listener when the view goes away.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.LiveConnectivity;
import com.taldezo.erpandroidapp.ui.adapter.LiveStudentAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Student#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Student extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_CHANNEL_NAME = "channelName";
    private RecyclerView recyclerView;
    private LiveStudentAdapter adapter;
    public static final CharSequence TITLE = "";

    private String mParam1;
    private String mParam2;
    private String channelName;
    /**
     * Presence query shared by the initial read, the live child listener and onDestroyView, which
     * removes the listener from it.
     */
    private Query rtDBRef;
    /**
     * Set only after the initial read returns, so it stays null if the view is destroyed before
     * then, and onDestroyView then skips removal.
     */
    private ChildEventListener childListener;

    public Student() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Student.
     */
    public static Student newInstance(String param1, String param2) {
        Student fragment = new Student();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The channel name is held in a field and in the arguments bundle, which onCreate reads back
     * when the fragment is rebuilt.
     */
    public static Student newInstance(String channelName) {
        Student fragment = new Student();
        Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_NAME, channelName);
        fragment.setArguments(args);
        fragment.setChannelName(channelName);
        return fragment;
    }

    private void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // The field value is the default, so a bundle without the channel key keeps whatever
            // setChannelName stored.
            channelName = getArguments().getString(ARG_CHANNEL_NAME, channelName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_student, container, false);
        recyclerView = view.findViewById(R.id.liveStudentsRecyclerview);
        // The recycler must exist before loadStudentList runs, because the read's callback
        // installs the adapter on it.
        Utils.setupRecyclerView(recyclerView, getActivity());
        loadStudentList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the child listener needs removing; Firebase detaches a single-value listener by
        // itself after it fires once.
        if (childListener != null) rtDBRef.removeEventListener(childListener);
    }

    private void loadStudentList() {
        // The path is the status prefix followed by the channel name. Only children whose state
        // field equals "online" match, and a child that stops matching triggers onChildRemoved.
        rtDBRef = FirebaseUtil.db.getReference(LiveActivity.STUDENT_STATUS_DATABASE + channelName).orderByChild("state").equalTo("online");
        // Cut-off in epoch milliseconds, two hours before now. With now at 1,000,000 s it is
        // (1,000,000 − 7,200) × 1000 = 992,800,000, and any last_changed below that counts as
        // offline.
        long checkTS = (Timestamp.now().getSeconds() - 60 * 60 * 2) * 1000;
        rtDBRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot.getChildrenCount() > 0) {
                        List<LiveConnectivity> studentsList = new ArrayList<>();
                        for (DataSnapshot uidSnapshot : dataSnapshot.getChildren()) {
                            LiveConnectivity liveConnectivity = uidSnapshot.getValue(LiveConnectivity.class);
                            liveConnectivity.setId(uidSnapshot.getKey());
                            boolean isOnline = true;
                            // last_changed can be a map or a number. Only a Long is compared
                            // against the cut-off; a map leaves the entry counted as online.
                            if (liveConnectivity.getLast_changed() instanceof Map) {
                                Map<String, Object> last_changed = (Map<String, Object>) liveConnectivity.getLast_changed();
                                System.out.println(last_changed);
                            } else if (liveConnectivity.getLast_changed() instanceof Long) {
                                Long last_changed = (Long) liveConnectivity.getLast_changed();
                                System.out.println("... Comparing " + last_changed + " with " + checkTS);
                                if (last_changed < checkTS) {
                                    isOnline = false;
                                }
                            }
                            // In this initial pass an entry with no last_changed is left out,
                            // whereas onChildAdded below keeps such an entry.
                            if (liveConnectivity.getLast_changed() != null && isOnline) {
                                studentsList.add(liveConnectivity);
                            }
                        }
                        adapter = new LiveStudentAdapter(studentsList);
                    } else {
                        adapter = new LiveStudentAdapter(new ArrayList<>());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs whether or not the try completed. After an exception, adapter keeps its
                // earlier value, which is null on the first load, and the child handlers below
                // then skip their updates.
                recyclerView.setAdapter(adapter);
                // Attached only after the first read, so adapter is in place. Firebase also fires
                // onChildAdded for every child already matching, so addStudent also receives
                // entries the loop above already placed.
                childListener = rtDBRef.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        System.out.println("New child added " + dataSnapshot.getKey());
                        LiveConnectivity liveConnectivity = dataSnapshot.getValue(LiveConnectivity.class);
                        liveConnectivity.setId(dataSnapshot.getKey());
                        // Applies the same two-hour rule as the initial read. It uses the cut-off
                        // captured when the list was loaded, so the cut-off does not advance while
                        // the fragment stays open.
                        if (adapter != null) {
                            boolean isOnline = true;
                            if (liveConnectivity.getLast_changed() instanceof Map) {
                                Map<String, Object> last_changed = (Map<String, Object>) liveConnectivity.getLast_changed();
                            } else if (liveConnectivity.getLast_changed() instanceof Long) {
                                Long last_changed = (Long) liveConnectivity.getLast_changed();
                                if (last_changed < checkTS) {
                                    isOnline = false;
                                }
                            }
                            if (isOnline) {
                                adapter.addStudent(liveConnectivity);
                            }
                        }
                        System.out.println("Student added " + liveConnectivity);
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                        System.out.println("Child removed " + dataSnapshot.getKey());
                        // The removed child's data is read back so the adapter gets an object
                        // carrying the child's key as its id.
                        LiveConnectivity liveConnectivity = dataSnapshot.getValue(LiveConnectivity.class);
                        liveConnectivity.setId(dataSnapshot.getKey());
                        if (adapter != null) {
                            adapter.removeStudent(liveConnectivity);
                        }
                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
