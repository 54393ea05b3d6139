/*
 * Lists the live polls of one channel from Firestore and keeps them current in real time. The
 * channel name comes from newInstance or setChannelName and is restored from the arguments in
 * onCreate. onCreateView then loads the stored profile, shows the add-poll button only to teachers
 * and starts loadPolls. On each change, loadPolls rebuilds the poll list and attaches one answers
 * listener per poll: teachers get tallies over all answers, and others get their own answer.
 * onDestroyView removes every listener registration.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Poll;
import com.taldezo.erpandroidapp.ui.adapter.PollsAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Poles#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Poles extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Argument key for the channel name, read back in onCreate.
     */
    private static final String ARG_CHANNEL_NAME = "channelName";
    public static final CharSequence TITLE = "";
    private String mParam1;
    private String mParam2;
    /**
     * Reloaded from shared preferences in onCreateView, which replaces any value given through
     * setProfile before the view was created.
     */
    private UserInfo profile;
    private RecyclerView pollsRv;
    /**
     * Created by the first polls snapshot that has changes, then reused for later snapshots and
     * for view re-creation. While it is null, answer updates only reach the Poll objects.
     */
    private PollsAdapter adapter;
    private TextView pollsResultText;
    private FloatingActionButton addPoll;
    /**
     * Points at the channel's polls subcollection once loadPolls runs. The answers listeners use
     * it to reach each poll's answers, and it is handed to the adapter.
     */
    private CollectionReference pollsRef;
    private String channelName;
    private ListenerRegistration pollsListener;
    /**
     * One registration per listed poll for its answers. They are all removed and replaced on each
     * polls change and in onDestroyView, so Firestore stops calling back with stale Poll objects.
     */
    private final List<ListenerRegistration> answerListeners = new ArrayList<>();


    public void setProfile(UserInfo profile) {
        this.profile = profile;
    }

    public Poles() {
        // Required empty public constructor
    }

    public static Poles newInstance(String param1, String param2) {
        Poles fragment = new Poles();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The channel is also kept in the arguments Bundle, so a fragment rebuilt from its arguments
     * loads the same channel.
     */
    public static Poles newInstance(String channelName) {
        Poles fragment = new Poles();
        Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_NAME, channelName);
        fragment.setArguments(args);
        // Setting the field as well makes the channel available even before onCreate reads the
        // arguments.
        fragment.setChannelName(channelName);
        return fragment;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // The current field value is the fallback, so a fragment made by the two-parameter
            // newInstance keeps a channel set through setChannelName.
            channelName = getArguments().getString(ARG_CHANNEL_NAME, channelName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_poles, container, false);
        profile = Utils.getSharedPrefsJson(getActivity(), UserInfo.class, "userProfile");
        pollsRv = view.findViewById(R.id.pollsRecyclerView);
        Utils.setupRecyclerView(pollsRv, getActivity());
        // On first creation the adapter is still null. On a recreated view the existing adapter is
        // reattached, so earlier polls show before the new snapshot arrives.
        pollsRv.setAdapter(adapter);
        addPoll = view.findViewById(R.id.addNewPollButton);
        pollsResultText = view.findViewById(R.id.pollsResultTextView);
        addPoll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), AddPollActivity.class);
                // AddPollActivity receives the channel under the key "packageName".
                i.putExtra("packageName", channelName);
                startActivity(i);
            }
        });
        if (isTeacher()) {
            addPoll.setVisibility(View.VISIBLE);
        } else {
            addPoll.setVisibility(View.GONE);
        }

        // Runs once per view creation, and each run registers a new polls listener that
        // onDestroyView removes.
        loadPolls();

        return view;
    }

    private void loadPolls() {
        // Without a channel nothing is queried, and the list and result text keep their layout
        // state.
        if (TextUtils.isEmpty(channelName)) {
            return;
        }
        // Polls sit under the channel's document in the LiveActivity.FORUM_DATABASE collection.
        // Each poll keeps its answers in its own "answers" subcollection.
        pollsRef = FirebaseUtil.firestore.collection(LiveActivity.FORUM_DATABASE).document(channelName).collection("polls");
        System.out.println("Loading polls from " + channelName + " and ref " + pollsRef);
        // Only polls with archived false and live true are listed, ordered by ascending timestamp,
        // so the newest poll comes last.
        pollsListener = pollsRef.whereEqualTo("archived", false).whereEqualTo("live", true).orderBy("timestamp", Query.Direction.ASCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                System.out.println("Inside polls listener " + snapshots);
                // When Firestore reports an error the snapshot is null, and the event is ignored,
                // leaving the current list.
                if (snapshots != null && snapshots.getDocumentChanges() != null) {

                    int changedCount = snapshots.getDocumentChanges().size();
                    // A snapshot without document changes is skipped, leaving the list and
                    // listeners untouched. An empty first result has no changes either, so the
                    // result text keeps its layout state.
                    if (changedCount > 0) {
                        System.out.println("Found polls " + snapshots.size() + " changed polls " + changedCount);
                        List<Poll> polls = new ArrayList<>();
                        // Every change rebuilds all polls as new objects. The old answer listeners
                        // hold the previous Poll objects, so they are removed before new ones are
                        // attached.
                        for (ListenerRegistration answers : answerListeners) answers.remove();
                        answerListeners.clear();

                        // Iterates the full result set, not only the changed documents, so the
                        // rebuilt list is complete and in query order.
                        for (QueryDocumentSnapshot doc : snapshots) {
                            try {
                                final Poll poll = doc.toObject(Poll.class);
                                // The document id becomes the poll id, which addresses the answers
                                // subcollection below.
                                poll.setPollId(doc.getId());
                                if (isTeacher()) {
                                    // Teachers listen to every answer of the poll and recompute
                                    // all tallies from scratch on each event.
                                    answerListeners.add(pollsRef.document(poll.getPollId()).collection("answers").addSnapshotListener(new EventListener<QuerySnapshot>() {
                                        @Override
                                        public void onEvent(@Nullable QuerySnapshot pollAnswers, @Nullable FirebaseFirestoreException e) {
                                            // With no answers, the counters on the poll stay as
                                            // they are and no adapter update is sent.
                                            if (pollAnswers != null && pollAnswers.size() > 0) {
                                                Integer correctCount = 0;
                                                Integer option1Count = 0;
                                                Integer option2Count = 0;
                                                Integer option3Count = 0;
                                                Integer option4Count = 0;
                                                Integer solvedCount = 0;
                                                // Example: two answers with no type, "option1" and
                                                // "option1,option3", plus one of type NUMBER give
                                                // solvedCount 3, option1Count 2 and option3Count 1.
                                                // An answer that contains several option tokens
                                                // counts toward each of them.
                                                for (DocumentSnapshot d : pollAnswers) {
                                                    try {
                                                        Poll answer = d.toObject(Poll.class);
                                                        if (answer.isCorrect()) {
                                                            correctCount++;
                                                        }
                                                        // Each answer that converts counts as solved,
                                                        // whether it is correct or of NUMBER type.
                                                        solvedCount++;

                                                        if ((answer.getAnswer() != null && answer.getType() == null) || !answer.getType().equals("NUMBER")) {
                                                            if (answer.getAnswer().indexOf("option1") >= 0) {
                                                                option1Count++;
                                                            }
                                                            if (answer.getAnswer().indexOf("option2") >= 0) {
                                                                option2Count++;
                                                            }
                                                            if (answer.getAnswer().indexOf("option3") >= 0) {
                                                                option3Count++;
                                                            }
                                                            if (answer.getAnswer().indexOf("option4") >= 0) {
                                                                option4Count++;
                                                            }
                                                        }

                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                                // The tallies are written onto the Poll captured for
                                                // this listener, which is the same object this
                                                // rebuild put into the adapter's list.
                                                poll.setCorrectCount(correctCount);
                                                poll.setOption1Count(option1Count);
                                                poll.setOption2Count(option2Count);
                                                poll.setOption3Count(option3Count);
                                                poll.setOption4Count(option4Count);
                                                poll.setSolvedCount(solvedCount);
                                                // The null check covers a callback that runs while
                                                // no adapter exists; the tallies still stay on the
                                                // poll object.
                                                if (adapter != null) {
                                                    adapter.updatePoll(poll);
                                                }

                                            }
                                        }
                                    }));
                                } else {
                                    // Non-teachers only listen to answers whose "from" field
                                    // equals their profile id.
                                    answerListeners.add(pollsRef.document(poll.getPollId()).collection("answers").whereEqualTo("from", profile.getId()).addSnapshotListener(new EventListener<QuerySnapshot>() {
                                        @Override
                                        public void onEvent(@Nullable QuerySnapshot pollAnswers, @Nullable FirebaseFirestoreException e) {
                                            if (pollAnswers != null && pollAnswers.size() > 0) {
                                                // If several answers match, the last one iterated
                                                // sets correct and answer, and the poll is marked
                                                // solved either way.
                                                for (DocumentSnapshot d : pollAnswers) {
                                                    Poll answer = d.toObject(Poll.class);
                                                    poll.setCorrect(answer.isCorrect());
                                                    poll.setAnswer(answer.getAnswer());
                                                    poll.setSolved(true);
                                                }
                                                if (adapter != null) {
                                                    adapter.updateAnswer(poll);
                                                }

                                            }
                                        }
                                    }));
                                }
                                // A poll is listed only after it converted and its answers
                                // listener was attached. A failure shows a toast and leaves that
                                // poll out.
                                polls.add(poll);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Utils.createToast(getActivity(), "Could not fetch poll information..");
                            }
                        }
                        // The adapter is built once, with the profile and polls reference it
                        // needs. Later snapshots only swap its dataset.
                        if (adapter == null) {
                            adapter = new PollsAdapter(polls);
                            adapter.setProfile(profile);
                            adapter.setPollsRef(pollsRef);
                            pollsRv.setAdapter(adapter);
                        }
                        adapter.setmDataset(polls);

                        if (adapter.getItemCount() > 0) {
                            pollsResultText.setVisibility(View.GONE);
                            // Scrolls to the last item, which is the newest poll under the
                            // ascending timestamp order.
                            pollsRv.smoothScrollToPosition(adapter.getItemCount() - 1);
                        } else {
                            pollsResultText.setVisibility(View.VISIBLE);
                        }
                    }

                }

            }
        });
    }

    /**
     * A missing profile or a missing type counts as not a teacher.
     */
    private boolean isTeacher() {
        return profile != null && profile.getType() != null && profile.getType().equals("Teacher");
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // loadPolls runs from onCreateView, so each view lifetime registers its own listeners and
        // must release them here. The adapter field itself is kept.
        if (pollsListener != null) pollsListener.remove();
        for (ListenerRegistration answers : answerListeners) answers.remove();
        answerListeners.clear();
    }
}
