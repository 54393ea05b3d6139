/*
 * Lists the sessions of one package that have status "Completed" and hands them to a
 * ClassworkAdapter together with a shared Fetch instance. onCreate builds that Fetch instance into
 * a static field if none exists yet, reads the package id and stored profile, and binds the views.
 * Each onResume asks for storage permission through Utils and sends a "getLiveSessions" request.
 * The success listener converts the returned packages to ClassworkData for the list, or shows the
 * status text when there are none. A denied permission only produces a toast.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.java.EDOPackage;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.ClassworkAdapter;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.tonyodev.fetch2.Fetch;

import java.util.List;

public class RecordedSessionsActivity extends AppCompatActivity {

    private RecyclerView recordedSessions;
    private UserInfo profile;
    private ProgressBar progressBar;
    private TextView recordedSessionsStatus;
    /**
     * Static, so one Fetch instance is shared by every instance of this activity and handed to
     * each adapter it builds.
     */
    public static Fetch config;
    private Integer selectedPackage;  // package ID to select
    private ClassworkAdapter liveSessionsAdapter;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's storage
     * permission request.
     */
    private static final int REQUEST_CODE_WRITE_FILES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_sessions);
        // Built only while the static field is null, so later launches reuse the first instance
        // and its settings: namespace "Recorded", up to 10 concurrent downloads, logging on.
        if (config == null) {
            Fetch.Builder fetchBuilder = new Fetch.Builder(RecordedSessionsActivity.this, "Recorded");
            fetchBuilder.setDownloadConcurrentLimit(10);
            fetchBuilder.enableLogging(true);

            config = fetchBuilder.build();

        }
        // Defaults to 0 when the launching Intent has no package id.
        selectedPackage = getIntent().getIntExtra("selectedPackage", 0);
        profile = Utils.getSharedPrefsJson(RecordedSessionsActivity.this, UserInfo.class, "userProfile");
        recordedSessions = findViewById(R.id.recordedSessionsRecyclerview);
        Utils.setupRecyclerView(recordedSessions, RecordedSessionsActivity.this);
        recordedSessionsStatus = findViewById(R.id.recordedSessionsStatusTextView);
        progressBar = findViewById(R.id.recordedSessionsProgressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission check repeats on every resume, and loading does not wait for the user's
        // answer.
        Utils.storagePermissions(RecordedSessionsActivity.this, REQUEST_CODE_WRITE_FILES);
        loadSessions();
    }



    private void loadSessions() {
        progressBar.setVisibility(View.VISIBLE);
        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        EDOPackage edop = new EDOPackage();
        edop.setId(selectedPackage);
        // Unlike LiveSessionsActivity, this request carries no student id or token, only the
        // package id with status "Completed".
        edop.setStatus("Completed");
        student.setCurrentPackage(edop);
        request.setStudent(student);
        StringRequest stringRequest = ServiceUtil.getStringRequest("getLiveSessions", createMyReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(progressBar, this), request);
        // Uses the shared queue from RequestQueueProvider rather than a new queue per call.
        RequestQueueProvider.getInstance(this).getRequestQueue().add(stringRequest);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                System.out.println("Response ==> " + response);
                EdoServiceResponse serviceResponse = Utils.convertJson(EdoServiceResponse.class, response);
                // Same acceptance rule as the live list: an OK response with at least one package.
                if (ServiceUtil.isResponseOk(serviceResponse) && serviceResponse.getPackages() != null
                        && serviceResponse.getPackages().size() > 0) {

                    // ServiceUtil.packagesToClasswork turns the returned packages into the
                    // ClassworkData rows the adapter takes.
                    List<ClassworkData> classworks = ServiceUtil.packagesToClasswork(serviceResponse.getPackages());

                    // A new adapter is built on every successful load and replaces the previous
                    // one. It takes the profile and the shared Fetch instance.
                    liveSessionsAdapter = new ClassworkAdapter(classworks, profile);
                    liveSessionsAdapter.setConfig(config);
                    recordedSessions.setAdapter(liveSessionsAdapter);

                } else {
                    recordedSessionsStatus.setVisibility(View.VISIBLE);
                }


            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_WRITE_FILES: {
                // The result array is empty when the request is cancelled, and that case is
                // treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "Permission to write data denied!", Toast.LENGTH_LONG).show();
                }
                // Other request codes fall through the switch and are ignored.
                return;
            }
        }
    }
}
