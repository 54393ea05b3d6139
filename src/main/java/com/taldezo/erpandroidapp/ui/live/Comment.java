/*
 * Runs the comment chat for one live session, backed by a Firestore forum document whose id is the
 * channel name. The channel and session values arrive through newInstance, which stores them both
 * in fields and in arguments, and onCreate restores them from the arguments. onCreateView wires
 * the input and list, then calls loadMessages. loadMessages finds or creates the forum document
 * and then calls messagesListener, which sets messagesRef and attaches a live query for this
 * session's messages. sendMessage writes to messagesRef and appends locally, so it does nothing
 * until that asynchronous chain has set messagesRef. The listener is removed in onDestroyView.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.ChatMessage;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.ui.adapter.ChatMessagesAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Comment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_CHANNEL_NAME = "channelName";
    private static final String ARG_SESSION_ID = "sessionId";
    private static final String ARG_CHANNEL_ID = "channelId";
    private static final String ARG_SESSION_NAME = "sessionName";
    public static final CharSequence TITLE = "";
    private String mParam1;
    private String mParam2;
    private EditText messageInput;

    private UserInfo profile;
    private Integer instituteId;
    private String channelName;
    private Integer channelId;
    private Integer sessionId;
    private String sessionName;
    private String type;

    /**
     * Null until the forum document has been found or created; sendMessage treats null as "not
     * ready" and returns without sending.
     */
    private CollectionReference messagesRef;
    private ListenerRegistration messagesListener;

    private RecyclerView recyclerView;

    private ChatMessagesAdapter adapter;

    /**
     * False only until the first snapshot event arrives. That first event replaces the whole list,
     * and every later event appends messages one by one.
     */
    private boolean firstLoad;

    public Comment() {
        // Required empty public constructor
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setSessionName(String sessionName) { this.sessionName = sessionName; }

    public void setType(String type) {
        this.type = type;
    }

    public static Comment newInstance(String param1, String param2) {
        Comment fragment = new Comment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These values go into fields and into the arguments bundle, which onCreate reads back when
     * the fragment is rebuilt.
     */
    public static Comment newInstance(String channelName, Integer sessionId, Integer channelId, String sessionName) {

        Comment fragment = new Comment();
        Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_NAME, channelName);
        args.putSerializable(ARG_SESSION_ID, sessionId);
        args.putSerializable(ARG_CHANNEL_ID, channelId);
        args.putString(ARG_SESSION_NAME, sessionName);
        fragment.setArguments(args);

        fragment.setChannelName(channelName);
        fragment.setSessionId(sessionId);
        fragment.setChannelId(channelId);
        fragment.setSessionName(sessionName);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // Channel and session names fall back to the values already in the fields. Session and
            // channel ids are taken from the bundle as they are, so a missing key sets them to
            // null.
            channelName = getArguments().getString(ARG_CHANNEL_NAME, channelName);
            sessionId = (Integer) getArguments().getSerializable(ARG_SESSION_ID);
            channelId = (Integer) getArguments().getSerializable(ARG_CHANNEL_ID);
            sessionName = getArguments().getString(ARG_SESSION_NAME, sessionName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_comment, container, false);

        this.profile = Utils.getSharedPrefsJson(getActivity(), UserInfo.class, "userProfile");

        // These values from the stored profile overwrite anything passed earlier through
        // setInstituteId or setType.
        instituteId = profile.getInstituteId();
        type = profile.getType();

        this.messageInput = root.findViewById(R.id.sendMessageEditText);
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable; the array order is
                // left, top, right, bottom.
                final int DRAWABLE_RIGHT = 2;

                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        // Touch released on the send icon at the right edge of the input
                        if(event.getRawX() >= (messageInput.getRight() - messageInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            System.out.println("Send Clicked!!");
                            sendMessage();
                            // The input is cleared after sendMessage has read its text; reversing
                            // these two calls would send an empty message.
                            messageInput.setText("");

                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.hideSoftInputFromWindow(root.getWindowToken(), 0);

                            return true;
                        }
                    }
                    // Returning false leaves other touches to the EditText, so focus and cursor
                    // placement still work.
                    return false;
            }
        });


        this.recyclerView = root.findViewById(R.id.messagesRecyclerview);

        Utils.setupRecyclerView(recyclerView, getActivity());

        this.adapter = new ChatMessagesAdapter(new ArrayList<>());

        this.recyclerView.setAdapter(adapter);

        loadMessages();

        return root;
    }

    private void sendMessage() {

        if(messagesRef == null) {
            return;
        }

        // A blank input produces a toast and nothing is written or shown.
        if(TextUtils.isEmpty(messageInput.getText())) {
            Utils.createToast(getActivity(), "Message cannot be empty");
            return;
        }

        ChatMessage message = new ChatMessage();
        message.setSessionId(sessionId);
        message.setSessionName(sessionName);

        message.setText(messageInput.getText().toString());
        if(profile.getId() != null) {
            message.setFromId(profile.getId().toString());
        }
        // Teachers, matched without regard to case, post as "Admin" with user type "Admin".
        // Everyone else posts under their first name with no user type set.
        if(type != null && type.equalsIgnoreCase("Teacher")) {
            message.setUserType("Admin");
            message.setFrom("Admin");
        }
        else {
            message.setFrom(profile.getFirstName());
        }

        message.setFromId(profile.getId().toString());
        // The timestamp is taken from the device clock here; the listener orders messages by this
        // field.
        message.setTimestamp(Timestamp.now());

        System.out.println("Writing message for " + message.getSessionId() + " " + message.getSessionName());

        // The message is written with add, so Firestore assigns the document id. Only success is
        // logged; a failed write leaves the locally added copy in the list.
        messagesRef.add(message).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
            @Override
            public void onSuccess(DocumentReference documentReference) {
                System.out.println("Message written successfully!!");
            }
        });

        if(adapter != null) {
            // Appending locally before the write confirms shows the message at once. The listener
            // skips the sender's own messages after the first load, so the echo from Firestore
            // does not duplicate it.
            adapter.addMessage(message);
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the snapshot listener stops callbacks into views that no longer exist. A new
        // listener is attached when onCreateView runs loadMessages again.
        if (messagesListener != null) messagesListener.remove();
    }


    private void loadMessages() {

        // Without a channel name there is no forum document id, so the chat stays empty and
        // messagesRef stays null.
        if(channelName == null) {
            Utils.createToast(getActivity(), "Invalid classroom. Please try again.");
            return;
        }

        DocumentReference chatDocRef = FirebaseUtil.firestore.collection(LiveActivity.FORUM_DATABASE).document(channelName);
        chatDocRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                if(documentSnapshot.exists()) {
                    messagesListener(documentSnapshot.getReference());
                }
                else {
                    // A missing forum document is created with its name, institute id, package id
                    // and comments set to true. The listener is attached only after that write
                    // succeeds.
                    Map<String, Object> data = new HashMap<>();
                    data.put("forumName", channelName);
                    data.put("instituteId", instituteId);
                    data.put("packageId", channelId);
                    data.put("comments", true);
                    DocumentReference ref = FirebaseUtil.firestore.collection(LiveActivity.FORUM_DATABASE).document(channelName);
                    ref.set(data).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            System.out.println("Document created successfully!");
                            messagesListener(ref);
                        }
                    });
                }
            }
        });
    }

    private void messagesListener(DocumentReference ref) {

        messagesRef = ref.collection("messages");

        // The query keeps only this session's messages and returns them newest first; equality on
        // sessionId combined with ordering on timestamp may need a composite index in Firestore.
        messagesListener = messagesRef.whereEqualTo("sessionId", sessionId).orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                System.out.println("Inside listener " + queryDocumentSnapshots);
                if(queryDocumentSnapshots != null && queryDocumentSnapshots.getDocumentChanges() != null && queryDocumentSnapshots.getDocumentChanges().size() > 0) {
                    System.out.println("Found messages " + queryDocumentSnapshots.size());
                    List<ChatMessage> messages = new ArrayList<>();
                    for(DocumentChange change : queryDocumentSnapshots.getDocumentChanges()) {
                        // Only ADDED changes are handled, so edits and deletions in Firestore do
                        // not change the list already shown.
                        if(change.getType() == DocumentChange.Type.ADDED) {
                            try {
                                ChatMessage message = change.getDocument().toObject(ChatMessage.class);
                                if(firstLoad) {
                                    // Own messages were already added locally when sent
                                    if(message.getFromId() != null && !message.getFromId().equals(profile.getId().toString())) {
                                        adapter.addMessage(message);
                                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                                    }
                                }
                                else {
                                    messages.add(message);
                                }
                                System.out.println("Added message " + message.getId());
                            } catch (Exception excp) {
                                System.out.println("Could not parse message");
                                excp.printStackTrace();
                            }
                        }
                    }
                    if(!firstLoad) {
                        // The query is newest first, so reversing gives oldest first, with the
                        // newest message at the bottom. For example, timestamps t3, t2, t1 become
                        // t1, t2, t3.
                        Collections.reverse(messages);
                        adapter.setmDataset(messages);
                    }
                }
                // This is set even when the first event is empty or null, so the first real
                // messages after an empty start are appended one by one.
                firstLoad = true;
            }
        });

    }

    public void setInstituteId(Integer instituteId) {
        this.instituteId = instituteId;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }
}
