/*
 * Shows the live sessions of one package in a list and opens the related screens. onCreate reads
 * the stored user profile and the package id and name from the launching Intent, then wires the
 * buttons. Anyone whose type is not "Teacher" loses the create button and gets a recorded-lectures
 * button instead. Every onResume posts a "getLiveSessions" request for that package with status
 * "Active", so the list reloads each time the screen returns to the front. The success listener
 * then fills the list with a ClassroomAdapter or shows the result text.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOPackage;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.ClassroomAdapter;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

public class LiveSessionsActivity extends AppCompatActivity {

    private RecyclerView sessionsRv;
    private ProgressBar sessionsProgress;
    private TextView sessionsResult;
    private UserInfo profile;
    private FloatingActionButton newSessionButton;
    private Integer selectedPackage;
    private String selectedPackageName;
    private Button watchRecorded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_sessions);

        // The profile is read once here and used later for the role check, the request credentials
        // and the adapter's access level. Later steps call its methods directly, so a stored
        // profile is a precondition.
        profile = Utils.getSharedPrefsJson(LiveSessionsActivity.this, UserInfo.class, "userProfile");

        sessionsRv = findViewById(R.id.liveSessionsRecyclerView);
        Utils.setupRecyclerView(sessionsRv, LiveSessionsActivity.this);

        sessionsProgress = findViewById(R.id.liveSessionsProgressBar);
        sessionsResult = findViewById(R.id.liveSessionsResultText);

        newSessionButton = findViewById(R.id.createLiveSessionButton);
        watchRecorded = findViewById(R.id.watchRecordedLecturesButton);
        // A missing extra yields package id 0, which is then sent in the request as is.
        selectedPackage = getIntent().getIntExtra("selectedPackage", 0);
        selectedPackageName = getIntent().getStringExtra("packageName");
        // The listener is attached for every user. For non-teachers the button is hidden just
        // below, so it cannot be tapped.
        newSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LiveSessionsActivity.this, CreateLiveSessionActivity.class);
                i.putExtra("selectedPackage", selectedPackage);
                i.putExtra("packageName", selectedPackageName);
                startActivity(i);
            }
        });
        // A null type counts as not a teacher. Only the exact string "Teacher" keeps the create
        // button and leaves the recorded button with the visibility the layout gives it.
        if (profile.getType() == null || !profile.getType().equals("Teacher")) {
            newSessionButton.setVisibility(View.GONE);
            watchRecorded.setVisibility(View.VISIBLE);
            watchRecorded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(LiveSessionsActivity.this, RecordedSessionsActivity.class);
                    // Only the package id is forwarded, and RecordedSessionsActivity reads it back
                    // with the same key and the same default of 0.
                    i.putExtra("selectedPackage", selectedPackage);
                    startActivity(i);
                }
            });

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching here rather than in onCreate refreshes the list whenever the user comes back
        // from a screen started by this activity.
        fetchSessions();
    }

    private void fetchSessions() {
        // The success listener hides the bar again, and the error listener built by ServiceUtil
        // receives the same bar.
        sessionsProgress.setVisibility(View.VISIBLE);

        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        EDOPackage edop = new EDOPackage();
        edop.setId(selectedPackage);
        // RecordedSessionsActivity sends the same "getLiveSessions" operation with status
        // "Completed", so this status is what separates the two lists.
        edop.setStatus("Active");
        student.setCurrentPackage(edop);
        student.setId(profile.getId());
        // The profile's id and universal token identify the caller in the request body.
        student.setToken(profile.getUniversalToken());
        request.setStudent(student);

        StringRequest stringRequest = ServiceUtil.getStringRequest("getLiveSessions", createMyReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(sessionsProgress, this), request);
        // A new request queue is created on each fetch; RecordedSessionsActivity uses the shared
        // RequestQueueProvider instead.
        Volley.newRequestQueue(this).add(stringRequest);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                sessionsProgress.setVisibility(View.GONE);
                System.out.println("Response ==> " + response);
                EdoServiceResponse serviceResponse = Utils.convertJson(EdoServiceResponse.class, response);
                // The list is replaced only when the response is OK and carries at least one
                // package. Otherwise any adapter already set stays in place and the result text
                // becomes visible.
                if (ServiceUtil.isResponseOk(serviceResponse) && serviceResponse.getPackages() != null
                        && serviceResponse.getPackages().size() > 0) {
                    ClassroomAdapter adapter = new ClassroomAdapter(serviceResponse.getPackages());
                    adapter.setType(1);
                    adapter.setSelectedPackage(selectedPackage);
                    adapter.setSelectedPackageName(selectedPackageName);
                    // The raw profile type is passed on as the access level, so a null type
                    // reaches the adapter as null.
                    adapter.setAccess(profile.getType());
                    sessionsRv.setAdapter(adapter);
                } else {
                    sessionsResult.setVisibility(View.VISIBLE);
                }
            }
        };
    }
}
