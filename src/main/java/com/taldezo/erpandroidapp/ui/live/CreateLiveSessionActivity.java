/*
 * Lets a user name a new lecture for a chosen package and start it as a live session on the
 * backend. onCreate reads the package id and name from the launching intent and wires the button
 * to createSession. createSession checks the name and sends a "startLiveSession" request. On
 * success the listener opens LiveActivity with the session the backend returned and closes this
 * screen.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.EDOPackage;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

public class CreateLiveSessionActivity extends AppCompatActivity {

    /**
     * Package id from the "selectedPackage" extra, defaulting to 0 when the extra is absent.
     */
    private int selectedPackage;

    private EditText sessionName;

    private Button startSessionButton;

    private ProgressBar startSessionProgress;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_live_session);

        startSessionButton = findViewById(R.id.startLiveSessionButton);
        startSessionProgress = findViewById(R.id.startLiveSessionProgressBar);
        sessionName = findViewById(R.id.liveSessionNameEditText);

        selectedPackage = getIntent().getIntExtra("selectedPackage", 0);
        packageName = getIntent().getStringExtra("packageName");

        startSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSession();
            }
        });

        startSessionProgress.setVisibility(View.GONE);
    }

    private void createSession() {

        // An empty lecture name produces a toast and no request is sent.
        if(TextUtils.isEmpty((sessionName.getText()))) {
            Utils.createToast(this, "Please enter lecture name");
            return;
        }

        startSessionProgress.setVisibility(View.VISIBLE);

        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        EDOPackage edoPackage = new EDOPackage();
        edoPackage.setId(selectedPackage);
        // The lecture name travels in the package's name field; the id field carries the selected
        // package.
        edoPackage.setName(sessionName.getText().toString());
        student.setCurrentPackage(edoPackage);
        request.setStudent(student);

        StringRequest myReq = ServiceUtil.getStringRequest("startLiveSession", createMyReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(startSessionProgress, this), request);

        // Each attempt creates a new Volley queue for this activity instead of using the shared
        // provider.
        Volley.newRequestQueue(CreateLiveSessionActivity.this).add(myReq);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                EdoServiceResponse sessionResponse = Utils.convertJson(EdoServiceResponse.class, response);

                if(ServiceUtil.isResponseOk(sessionResponse) && sessionResponse.getPackages() != null && sessionResponse.getPackages().size() > 0) {
                    startSessionProgress.setVisibility(View.GONE);
                    Intent liveActivity = new Intent(CreateLiveSessionActivity.this, LiveActivity.class);
                    liveActivity.putExtra("selectedPackage", selectedPackage);
                    liveActivity.putExtra("packageName", packageName);
                    // Only the first returned package is used. Its name becomes the session name
                    // and its id becomes the session id that LiveActivity reads as
                    // "selectedSession".
                    liveActivity.putExtra("sessionName", (sessionResponse.getPackages().get(0).getName()));
                    liveActivity.putExtra("selectedSession", (sessionResponse.getPackages().get(0).getId()));
                    startActivity(liveActivity);
                    // Finishing here removes this screen from the back stack, so Back from the
                    // live screen does not return to the naming form.
                    finish();
                }
                else {
                    Utils.createToast(CreateLiveSessionActivity.this, "Could not create live session");
                }
            }
        };
    }

}
