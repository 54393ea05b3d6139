/*
 * Lets the user choose a subject as the first step of raising a doubt. The profile is read in
 * onCreate, and each onResume sends a "getAllSubjects" request carrying the student's id, token
 * and institute. The success listener shows the subjects with a DlpSubjectsAdapter in type 2, with
 * this activity attached, or shows the empty text.
 */
package com.taldezo.erpandroidapp.ui.doubts;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.DlpSubjectsAdapter;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

public class ChooseSubjectActivity extends AppCompatActivity {
    private UserInfo profile;
    private RecyclerView subjectsRv;
    private ProgressBar progress;
    private TextView noSubjectsResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_subject);
        // The profile is read only here. When it is null, fetchSubjects returns before showing the
        // spinner.
        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");

        subjectsRv = findViewById(R.id.subjectsRecyclerView);
        Utils.setupRecyclerView(subjectsRv, this);
        progress =  findViewById(R.id.subjectsProgressBar);
        noSubjectsResult = findViewById(R.id.noDlpSubjectTextView);
        setTitle("Choose subject");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching again on each resume refreshes the list when the user comes back from a later
        // screen.
        fetchSubjects();
    }

    private void fetchSubjects() {
        // When there is no profile, the method returns silently: no toast and no request.
        if (profile == null)
            return;
        progress.setVisibility(View.VISIBLE);
        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        request.setStudent(student);
        EDOInstitute edoInstitute = new EDOInstitute();
        edoInstitute.setId(profile.getInstituteId());
        request.setInstitute(edoInstitute);
        // "getAllSubjects" selects the service operation; the error listener receives the progress
        // bar so it can stop the spinner.
        StringRequest stringRequest = ServiceUtil.getStringRequest("getAllSubjects", createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(progress, this), request);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The spinner is hidden before parsing, so it stops whether or not the response
                // holds subjects.
                progress.setVisibility(View.GONE);
                System.out.println("Subjects for DLP ==> " + response);
                EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response);

                // A failed status, a null list or an empty list all show the "no subjects" text
                // instead.
                if (ServiceUtil.isResponseOk(edoServiceResponse) && edoServiceResponse.getSubjects() != null
                        && edoServiceResponse.getSubjects().size() > 0) {
                    DlpSubjectsAdapter adapter = new DlpSubjectsAdapter(edoServiceResponse.getSubjects());
                    // Type 2 is the same value ChooseChapterActivity gives its chapter adapter in
                    // this flow.
                    adapter.setType(2);
                    adapter.setAccess(profile.getType());
                    // The adapter is given this activity as well as the data.
                    adapter.setActivity(ChooseSubjectActivity.this);
                    subjectsRv.setAdapter(adapter);
                    noSubjectsResult.setVisibility(View.GONE);
                } else {
                    noSubjectsResult.setVisibility(View.VISIBLE);
                }
            }
        };
    }
}
