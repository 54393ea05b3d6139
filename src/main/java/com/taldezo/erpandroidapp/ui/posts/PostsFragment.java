/*
 * Lists posts for the student whose profile is stored in shared preferences under "userProfile".
 * The profile is read when the view is created. Each onResume calls loadPosts, which sends the
 * student id, universal token and institute id as a "getPosts" Volley request and shows a progress
 * bar. A successful reply with at least one post attaches a new PostAdp. Any other successful
 * reply attaches an empty PostsAdapter and shows the "no posts" message. Failures go to
 * ServiceUtil's error listener, which is handed the progress bar and the activity.
 */
package com.taldezo.erpandroidapp.ui.posts;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.PostAdp;
import com.taldezo.erpandroidapp.ui.adapter.PostsAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;

public class PostsFragment extends Fragment {
    private static final String TAG = "PostsFragment";
    /**
     * Used only for the empty state. It is created once and reused on later loads that return no
     * posts.
     */
    private PostsAdapter adapter;
    private RecyclerView postsRv;
    private TextView noPostsMessage;
    private ProgressBar postsProgressBar;
    private UserInfo profile;

    private FirebaseAnalytics firebaseAnalytics;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_posts, container, false);

        postsRv = root.findViewById(R.id.postsRv);
        noPostsMessage = root.findViewById(R.id.noPostsTextView);
        postsProgressBar = root.findViewById(R.id.postsProgressBar);
        postsRv.setLayoutManager(new LinearLayoutManager(getContext()));
        postsRv.setHasFixedSize(true);
        // May be null when no profile is stored; loadPosts checks for that before building a
        // request.
        profile = Utils.getSharedPrefsJson(getActivity(), UserInfo.class, "userProfile");
        FirebaseUtil.setCurrentScreen(getActivity(), this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to this screen fetches the posts again.
        loadPosts();
    }

    private void loadPosts() {

        // Without a profile, only a toast appears: no request is sent and the progress bar is left
        // as it was.
        if (profile == null) {
            Toast.makeText(getContext(), "Invalid profile.. Please try again ..", Toast.LENGTH_LONG).show();
            return;
        }


        // Empties any empty-state adapter from an earlier load before the new request goes out.
        if (adapter != null) {
            adapter.setmDataset(new ArrayList<>());
        }
        // Hidden again by the success listener. The error listener is also given this bar.
        postsProgressBar.setVisibility(View.VISIBLE);
        EdoServiceRequest req = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        // The request identifies the student by id and universal token, and the institute by id.
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());

        req.setStudent(student);
        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        req.setInstitute(institute);
        // "getPosts" names the service operation that ServiceUtil builds the request for.
        StringRequest myRequest = ServiceUtil.getStringRequest("getPosts",createMyReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(postsProgressBar, getActivity()),req);
        RequestQueueProvider.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(myRequest);
    }


    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse: Posts Response ==> " + response);
                // Hidden before the response is parsed, so the bar goes away whether or not any
                // posts came back.
                postsProgressBar.setVisibility(View.GONE);
                EdoServiceResponse postsResponse = Utils.convertJson(EdoServiceResponse.class, response);
                // All three conditions must hold: an OK status, a non-null list and at least one
                // post. An OK reply with zero posts falls to the else branch and shows the
                // message.
                if (ServiceUtil.isResponseOk(postsResponse) && postsResponse.getPosts() != null && postsResponse.getPosts().size() > 0) {
                    // Each successful load builds a new PostAdp, which replaces whatever adapter
                    // was attached before.
                    postsRv.setAdapter(new PostAdp(postsResponse.getPosts(), getContext()));
                    noPostsMessage.setVisibility(View.GONE);
                } else {
                    // PostsAdapter is created lazily on the first empty result and emptied on
                    // later ones; attached, it takes the place of posts shown by an earlier load.
                    if (adapter == null) {
                        adapter = new PostsAdapter(new ArrayList<>());
                    } else {
                        adapter.setmDataset(new ArrayList<>());
                    }
                    postsRv.setAdapter(adapter);
                    noPostsMessage.setVisibility(View.VISIBLE);
                }
            }
        };
    }


}
