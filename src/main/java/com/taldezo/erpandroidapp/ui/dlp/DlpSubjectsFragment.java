/*
 * Shows the signed-in student's subjects in a list. The stored user profile is read when the view
 * is created, and each onResume sends a "getStudentSubjects" request through the shared Volley
 * queue. The success listener hides the progress bar, parses the JSON and either installs a new
 * DlpSubjectsAdapter or shows the "no subjects" text. Failures go to the error listener from
 * ServiceUtil, which is given the progress bar and the activity.
 */
package com.taldezo.erpandroidapp.ui.dlp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import com.taldezo.erpandroidapp.ui.adapter.DlpSubjectsAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

public class DlpSubjectsFragment extends Fragment {

    /**
     * Set as the host activity's title each time the view is created.
     */
    public static final String TITLE = "My Learning";
    private static final String TAG = "DLPSubjects";
    private UserInfo profile;
    private RecyclerView subjectsRv;
    private ProgressBar progress;
    private TextView noSubjectsResult;
    private FirebaseAnalytics firebaseAnalytics;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dlp_subjects, container, false);
        FirebaseUtil.setCurrentScreen(getActivity(), this);
        // The profile is read once here; fetchSubjects reads it again if this read gave null.
        profile = Utils.getSharedPrefsJson(getContext(), UserInfo.class, "userProfile");

        subjectsRv = view.findViewById(R.id.subjectsRecyclerView);
        Utils.setupRecyclerView(subjectsRv, getActivity());
        progress = view.findViewById(R.id.subjectsProgressBar);
        noSubjectsResult = view.findViewById(R.id.noDlpSubjectTextView);
        getActivity().setTitle(TITLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume means that coming back to this screen reloads the list and
        // builds a fresh adapter.
        fetchSubjects();
    }

    private void fetchSubjects() {
        try {
            // A null profile is read again only while the fragment is attached, because
            // getContext() is null after detach.
            if (profile == null) {
                if (getContext() != null)
                    profile = Utils.getSharedPrefsJson(getContext(), UserInfo.class, "userProfile");
            }
            if (profile == null) {
                Utils.createToast(getContext(), "Invalid profile! Please logout and login again.");
                return;
            }
            // The success listener hides the spinner; on failure the bar is handed to the error
            // listener.
            progress.setVisibility(View.VISIBLE);

            // The request identifies the caller by student id, universal token and institute id,
            // all taken from the stored profile.
            EdoServiceRequest request = new EdoServiceRequest();
            EdoStudent student = new EdoStudent();
            student.setId(profile.getId());
            student.setToken(profile.getUniversalToken());
            request.setStudent(student);
            EDOInstitute edoInstitute = new EDOInstitute();
            edoInstitute.setId(profile.getInstituteId());
            request.setInstitute(edoInstitute);
            StringRequest stringRequest = ServiceUtil.getStringRequest("getStudentSubjects", createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(progress, getActivity()), request);
            RequestQueueProvider.getInstance(getActivity().getApplicationContext()).
                    getRequestQueue().add(stringRequest);
        } catch (Exception ex) {
            Utils.createToast(getContext(), "Invalid profile! Please logout and login again.");
        }
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                System.out.println("Subjects for DLP ==> " + response);

                EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response);

                // A failed status, a null subject list or an empty one all lead to the else
                // branch; for example, a response with zero subjects shows the "no subjects" text.
                if (ServiceUtil.isResponseOk(edoServiceResponse) && edoServiceResponse.getSubjects() != null
                        && edoServiceResponse.getSubjects().size() > 0) {
                    DlpSubjectsAdapter adapter = new DlpSubjectsAdapter(edoServiceResponse.getSubjects());
                    // The adapter is given the profile's type as its access value.
                    adapter.setAccess(profile.getType());
                    subjectsRv.setAdapter(adapter);
                    noSubjectsResult.setVisibility(View.GONE);
                } else {
                    // Any adapter set by an earlier response is left in place under the text.
                    noSubjectsResult.setVisibility(View.VISIBLE);
                }
            }
        };
    }

}
