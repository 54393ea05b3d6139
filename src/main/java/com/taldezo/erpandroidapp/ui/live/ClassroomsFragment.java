/*
 * Loads the signed-in user's classrooms (packages) from the backend and shows them as a list, or
 * shows an empty state when there are none. Views and the stored profile are set up in
 * onCreateView. onResume then starts fetchClassrooms, which sends a "getStudentPackages" request
 * through the shared Volley queue. The success listener built by createMyReqSuccessListener either
 * fills the RecyclerView or swaps in the no-classroom animation and result text. The progress bar
 * is shown while the request is in flight and is handed to the error listener too.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.ClassroomAdapter;
import com.taldezo.erpandroidapp.ui.home.HomeViewModel;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

public class ClassroomsFragment extends Fragment {

    private static final String TAG = "Notices";

    private HomeViewModel homeViewModel;

    private UserInfo profile;

    private RecyclerView classroomsRv;

    private ProgressBar classroomProgress;

    private ImageView noLiveClassroomAnimation;

    private TextView classroomsResult;

    private TextView chooseClassroomForLiveLabel;

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_live_classrooms, container, false);

        FirebaseUtil.setCurrentScreen(getActivity(), this);

        // The profile is the JSON saved under "userProfile" in shared preferences. fetchClassrooms
        // and the success listener both dereference it, so it must be present before onResume
        // runs.
        profile = Utils.getSharedPrefsJson(getContext(), UserInfo.class, "userProfile");

        classroomsRv = root.findViewById(R.id.classroomsRecyclerView);

        Utils.setupRecyclerView(classroomsRv, getActivity());

        classroomProgress = root.findViewById(R.id.classroomsProgressBar);

        chooseClassroomForLiveLabel = root.findViewById(R.id.chooseClassroomForLiveLabel);

        noLiveClassroomAnimation = root.findViewById(R.id.noLiveClassroomAnimation);

        classroomsResult = root.findViewById(R.id.classroomsResultText);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here rather than in onCreateView repeats the request each time the fragment
        // resumes. Each successful response builds a new adapter that replaces the previous one.
        fetchClassrooms();
    }

    private void fetchClassrooms() {

        // The progress bar becomes visible before the request is queued. The success listener
        // hides it in both branches, and the error listener receives it as well.
        classroomProgress.setVisibility(View.VISIBLE);

        EdoServiceRequest serviceRequest = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        // The backend identifies the student by profile id plus the universal token; no other
        // request fields are set.
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        serviceRequest.setStudent(student);

        StringRequest myReq = ServiceUtil.getStringRequest("getStudentPackages", createMyReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(classroomProgress, getActivity()), serviceRequest);

        // The request goes onto the app-wide queue from RequestQueueProvider rather than a queue
        // created per call.
        RequestQueueProvider.getInstance(getActivity()).getRequestQueue().add(myReq);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                EdoServiceResponse classroomResponse = Utils.convertJson(EdoServiceResponse.class, response);

                // All three checks must pass to show the list. An OK response whose package list
                // is null or has zero entries takes the empty-state branch, the same as a failed
                // status.
                if(ServiceUtil.isResponseOk(classroomResponse) && classroomResponse.getPackages() != null && classroomResponse.getPackages().size() > 0) {
                    classroomProgress.setVisibility(View.GONE);

                    chooseClassroomForLiveLabel.setVisibility(View.VISIBLE);

                    ClassroomAdapter adapter = new ClassroomAdapter(classroomResponse.getPackages());
                    // The profile's user type is passed to the adapter as its access level, so
                    // rows can differ between user types.
                    adapter.setAccess(profile.getType());

                    classroomsRv.setAdapter(adapter);

                    noLiveClassroomAnimation.setVisibility(View.GONE);
                    classroomsResult.setVisibility(View.GONE);
                }
                else {
                    // In the empty state the "choose a classroom" label is hidden and the
                    // animation and result text are shown, the reverse of the success branch.
                    classroomProgress.setVisibility(View.GONE);
                    chooseClassroomForLiveLabel.setVisibility(View.GONE);
                    noLiveClassroomAnimation.setVisibility(View.VISIBLE);
                    classroomsResult.setVisibility(View.VISIBLE);
                }
            }
        };
    }


}
