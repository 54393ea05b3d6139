/*
 * Shows a student's exam performance list inside a fragment. When the view is created, it reads
 * the saved user profile, wires a button that opens a web view with the full report, and at once
 * sends a "getStudentPerformance" request through the shared Volley queue. The success listener
 * parses the reply and either fills the recycler view with an adapter over the returned exams or
 * shows the response text view instead. The profile field is shared by the click handler and the
 * request builder, so it must be loaded before either runs.
 */
package com.taldezo.erpandroidapp.ui.reports;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.taldezo.erpandroidapp.GeneralWebView;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.ExamData;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.MyPerformanceAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.List;

public class PerformanceFragment extends Fragment {

    private ProgressBar progressBar;
    private Button viewDetails;
    private RecyclerView reportRCV, subjectRCV;
    /**
     * Read once in onCreateView from shared preferences under the "userProfile" key; both the
     * button handler and the request builder check it for null.
     */
    private UserInfo profile;
    private Exam exam;
    private List<ExamData> exams;
    private Button showPerformance;
    private TextView performanceResponse;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.new_performance_reports_layout,viewGroup,false);
        FirebaseUtil.setCurrentScreen(getActivity(), this);

        progressBar = view.findViewById(R.id.reports_progress);
        reportRCV = view.findViewById(R.id.performance_rcv);
        viewDetails = view.findViewById(R.id.view_full_report);
        performanceResponse = view.findViewById(R.id.performanceReportResponse);
         // Must be set before loadPerformanceData runs at the end of this method, since the
         // request is built from it.
         profile = Utils.getSharedPrefsJson(getActivity(), UserInfo.class, "userProfile");


        Utils.setupRecyclerView(reportRCV, getContext());

        viewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a profile and a non-empty universal token, the click does nothing and
                // shows no message.
                if (profile != null && !TextUtils.isEmpty(profile.getUniversalToken())) {
                    Intent intent = new Intent(getActivity(), GeneralWebView.class);
                    // The token and institute id are appended as query parameters to form the page
                    // address handed to the web view through the "webViewUrl" extra.
                    String urlStr = "https://portal.example/perfeb366317bac1f27a9cdc51d26266d7fe02beeb51.php" + "?token=" + profile.getUniversalToken() + "&iid=" + profile.getInstituteId();

                    // The URL carries the user's token, so only the institute is logged
                    System.out.println("Calling Performance URL .. iid=" + profile.getInstituteId());
                    intent.putExtra("webViewUrl", urlStr);
                    getContext().startActivity(intent);
                }


            }
        });
        loadPerformanceData();
        return view;
    }

    private void loadPerformanceData() {
        // Needs a profile with an institute id; otherwise only a toast is shown and no request is
        // sent.
        if (profile != null && profile.getInstituteId() != null) {
            progressBar.setVisibility(View.VISIBLE);

            EdoServiceRequest request = new EdoServiceRequest();
            EdoStudent student = new EdoStudent();
            student.setId(profile.getId());
            // The student carries the institute id as a string, while the institute object below
            // is given the original value.
            student.setInstituteId(profile.getInstituteId().toString());
            student.setToken(profile.getUniversalToken());
            request.setStudent(student);
            EDOInstitute institute = new EDOInstitute();
            institute.setId(profile.getInstituteId());
            request.setInstitute(institute);
            StringRequest stringRequest = ServiceUtil.getStringRequest("getStudentPerformance", createMyReqSuccessListener(),
                    ServiceUtil.createMyReqErrorListener(progressBar, getActivity()), request);
            // Queued on the application context's queue; the success listener hides the progress
            // bar, and the error listener is handed the same bar.
            RequestQueueProvider.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(stringRequest);
        } else
            Toast.makeText(getContext(), "Invalid profile.. Please try again ..", Toast.LENGTH_LONG).show();
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", "onResponse: reports Response ==> "+ response);
                // Hidden before the checks so it disappears whether or not exams came back.
                progressBar.setVisibility(View.GONE);
                EdoServiceResponse edoResponse = Utils.convertJson(EdoServiceResponse.class, response);
                // A response that fails the service check, or has a null or empty exam list, goes
                // to the else branch; for example, a reply with zero exams shows the response text
                // instead of the list.
                if (ServiceUtil.isResponseOk(edoResponse) && edoResponse.getExams()!= null
                        && edoResponse.getExams().size()>0) {
                    // Each successful response replaces any earlier adapter with a new one over
                    // the returned exams.
                    reportRCV.setAdapter(new MyPerformanceAdapter(edoResponse.getExams(), getContext()));
                    reportRCV.clearOnChildAttachStateChangeListeners();
                    reportRCV.getAdapter().notifyDataSetChanged();
                    performanceResponse.setVisibility(View.GONE);
                }else {
                    performanceResponse.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Only calls the base class, so returning to this fragment does not reload the data, which is
     * fetched in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
