/*
 * Fetches the subjects of the chosen question bank from the service and lists them. onCreate binds
 * the views and resolves the bank source from the "selectedQbank" extra. onResume then runs
 * fetchSubjects, which builds an EdoServiceRequest with the student's id and token plus an
 * institute derived from the source, and adds it to the queue from RequestQueueProvider under the
 * "getAllSubjects" method. The success listener parses the reply and either shows the empty
 * message or installs a DlpSubjectsAdapter carrying the same source; failures go to the error
 * listener that ServiceUtil builds with the progress bar.
 */
package com.taldezo.erpandroidapp.ui.questionBank;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

public class QSubjectActivity extends AppCompatActivity {
    public static final String TITLE = "Subjects";
    private static final String TAG="QSubject";
    private UserInfo profile;
    private RecyclerView subjectsRv;

    /**
     * Info about the progress currently happening on the screen
     */
    private ProgressBar progress;
    private TextView noSubjectsResult;
    /**
     * Holds either the string extra, such as "my" or "legacy", or the decimal text of a positive
     * int extra; fetchSubjects and the adapter both read it.
     */
    private String source;

    /**
     * Firebase analytics for logging events
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_q_subject);
        super.onCreate(savedInstanceState);
        profile = Utils.getSharedPrefsJson(QSubjectActivity.this, UserInfo.class, "userProfile");
        subjectsRv = findViewById(R.id.subjectsRecyclerView);
        Utils.setupRecyclerView(subjectsRv, this);
        progress = findViewById(R.id.subjectsProgressBar);
        this.source = getIntent().getStringExtra("selectedQbank");
        //A positive question bank id overrides the string source
        Integer source = getIntent().getIntExtra("selectedQbank", 0);
        // With an int extra 5 the source becomes "5"; with only a string extra the int read falls
        // back to 0 and the string is kept.
        if(source != null && source > 0 ) {
            this.source = source.toString();
        }
        System.out.println("Source found is - " + this.source);
        noSubjectsResult = findViewById(R.id.noDlpSubjectTextView);
        setTitle(TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the list every time the screen comes back
        // to the foreground.
        fetchSubjects();
    }

    private void fetchSubjects() {
        try {
            // The profile is read again in case it was unavailable when onCreate ran; without one
            // no request is sent.
            if(profile == null  ) {
                profile = Utils.getSharedPrefsJson(QSubjectActivity.this, UserInfo.class, "userProfile");
            }
            if(profile == null) {
                Utils.createToast(this, "Invalid profile! Please logout and login again.");
                return;
            }
            progress.setVisibility(View.VISIBLE);
            EdoServiceRequest request = new EdoServiceRequest();
            EdoStudent student = new EdoStudent();
            student.setId(profile.getId());
            student.setToken(profile.getUniversalToken());
            request.setStudent(student);
            EDOInstitute institute = new EDOInstitute();
            // A null, "my" or "legacy" source means the student's own institute. Any other value
            // is parsed as a numeric bank id, so "12" sends institute 12 with status
            // QUESTION_BANK_SELECTED, and a non-numeric value makes parseInt throw into the catch
            // below.
            if(this.source == null || this.source.equals("my") || this.source.equals("legacy")) {
                institute.setId(profile.getInstituteId());
            } else {
                institute.setId(Integer.parseInt(this.source));
                institute.setStatus("QUESTION_BANK_SELECTED");
            }
            request.setRequestType("Q_BANK");
            request.setInstitute(institute);

            StringRequest stringRequest = ServiceUtil.getStringRequest(
                    "getAllSubjects", createMyReqSuccessListener(),
                    ServiceUtil.createMyReqErrorListener(progress, QSubjectActivity.this), request);
            //Add the request to the request queue
            RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
        } catch(Exception e) {
            // Any exception while building or queuing the request ends here and shows the same
            // profile message.
            Utils.createToast(this, "Invalid profile! Please logout and login again.");
        }

    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hiding the progress bar first means it disappears whether or not subjects are
                // found.
                progress.setVisibility(View.GONE);
                System.out.println("Subjects for Question Solving ==> " + response);
                EdoServiceResponse ers = Utils.convertJson(EdoServiceResponse.class, response);

                // A failed status, a missing list or an empty list all show the no-subjects
                // message and leave the current adapter in place.
                if(!ServiceUtil.isResponseOk(ers)
                        || ers.getSubjects() == null
                        || ers.getSubjects().size() <= 0
                ) {
                    noSubjectsResult.setVisibility(View.VISIBLE);
                    return;
                }
                DlpSubjectsAdapter adapter = new DlpSubjectsAdapter(ers.getSubjects());
                adapter.setType(3);
                adapter.setAccess(source);
                subjectsRv.setAdapter(adapter);
                noSubjectsResult.setVisibility(View.GONE);

            }
        };
    }

}
