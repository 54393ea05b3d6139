/*
 * Shows one chapter's learning content in three tabs, but only after two server checks pass.
 * onCreate reads the profile and the chapter and classroom ids from the launching intent or from
 * saved state, builds the shared download client once, and prepares a WebSocket manager without
 * connecting it. Each onResume starts the device check. If that passes, the student-status check
 * runs. If that passes too, the socket connects and the pager and tabs are built. onPause,
 * onBackPressed and onDestroy disconnect the socket, so returning to the activity runs the checks
 * again.
 */
package com.taldezo.erpandroidapp.ui.dlp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.util.CustomViewPager;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.Utils;
import com.taldezo.erpandroidapp.util.WebSocketManager;
import com.tonyodev.fetch2.Fetch;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DlpContentActivity extends AppCompatActivity {

    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private DlpPagerAdapter pagerAdapter;

    private static final String TAG = "DlpContentActivity";

    private UserInfo profile;
    private int chapterId,classroomId;
    private String chapterName;
    /**
     * Static, so it outlives this activity: the first onCreate builds it and later instances reuse
     * it, and the pager adapter hands it on to every content fragment.
     */
    public static Fetch config;
    /**
     * Kept in a field so repeated failed status checks reuse one dialog instead of stacking new
     * ones.
     */
    private AlertDialog wsAlert;

    private WebSocketManager wsManager;

    private ProgressBar dlpActivityProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlp_content);
        dlpActivityProgressBar = findViewById(R.id.dlpActivityProgressBar);


        // Built only when the static field is still null, so every later activity shares this
        // client and its limit of 10 concurrent downloads.
        if(config==null){
            config = new Fetch.Builder(this, "DLP")
                    .setDownloadConcurrentLimit(10)
                    .enableLogging(true)
                    .build();
        }

        // A null bundle means a fresh launch, so values come from the intent; a missing int extra
        // yields 0, which the content fragments reject as an invalid chapter or classroom.
        if(savedInstanceState == null) {

            profile = Utils.getSharedPrefsJson(this,UserInfo.class, "userProfile");

            chapterId = getIntent().getIntExtra("selectedChapter",0);
            classroomId = getIntent().getIntExtra("selectedPackage",0);
            chapterName = getIntent().getStringExtra("selectedChapterName");

            if(!TextUtils.isEmpty(chapterName))
                setTitle(Utils.generalFont(chapterName));

        }else{

            // On recreation the profile comes back from the JSON written in onSaveInstanceState; a
            // parse failure leaves profile null, and the check below then closes the activity.
            String profileJson = savedInstanceState.getString("profileJson");
            Log.d(TAG, "onCreate: profileJson=> "+profileJson);
            if(!TextUtils.isEmpty(profileJson)){
                try {
                    Gson gson = new Gson();
                    profile = gson.fromJson(profileJson, UserInfo.class);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            // These keys match those written in onSaveInstanceState; getInt gives 0 when a key is
            // absent.
            chapterId = savedInstanceState.getInt("chapterId");
            classroomId = savedInstanceState.getInt("classroomId");
            chapterName = savedInstanceState.getString("chapterName");
            if(!TextUtils.isEmpty(chapterName)) setTitle(Utils.generalFont(chapterName));

            Log.d(TAG, "onCreate: chapterId From savedInstanceState => "+chapterId);
            Log.d(TAG, "onCreate: classroomId From savedInstanceState => "+classroomId);
            Log.d(TAG, "onCreate: chapterName From savedInstanceState => "+chapterName);
        }
        Log.d(TAG, "onCreate: chapterId before ADAPTER => "+chapterId);
        Log.d(TAG, "onCreate: classroomId before ADAPTER => "+classroomId);
        Log.d(TAG, "onCreate: chapterName before ADAPTER => "+chapterName);

        // Without a stored profile there is no student to check or show content for.
        if(profile==null){
            Utils.createToast(this, "Invalid profile! Please logout and login again.");
            finish();
            return;
        }
        // Created here but not connected; connect is called only after the student-status check
        // finds no other active device.
        wsManager = new WebSocketManager(null,profile.getId(),this);
        wsManager.setModule("DLP");

    }

    /**
     * Sends the student, institute, device id, password timestamp, token and encoded device info
     * as GET query parameters. A body of "Error" means the device limit is reached; any other
     * body, including null, moves on to the status check.
     */
    private void checkForDlpPermissions() {
        dlpActivityProgressBar.setVisibility(View.VISIBLE);

        String deviceJson = Utils.getDeviceInfoEncoded();

        String dlpCheckUrl = "https://test.learning-portal.example/test_operations/students_token.php?s_id="+profile.getId()
                +"&i_id="+profile.getInstituteId()+
                "&type=device&token="+Utils.getDeviceId(DlpContentActivity.this)+
                "&password_changed="+profile.getPasswordTimestamp()+"&universal_token="
                +profile.getUniversalToken()+"&validation_type=DLP"+"&device_info="+deviceJson;

        // The token pair is stripped from the printed copy only; the request itself still carries
        // it.
        System.out.println("Calling URL ==> "+dlpCheckUrl.replace("&universal_token="+profile.getUniversalToken(), ""));

        StringRequest req = new StringRequest(Request.Method.GET, dlpCheckUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                System.out.println("Validate DLP response "+response);
                dlpActivityProgressBar.setVisibility(View.GONE);

                if(response!=null){
                    // Trimming lets a body such as "error\n" still match the case-insensitive
                    // "Error" test below and block access.
                    response = response.trim();
                }
                if(response==null || !response.equalsIgnoreCase("Error")) {
                    connectToWebSocket();
                }else{
                    Utils.createToast(DlpContentActivity.this, "You have exceeded limit for number of devices for content access. Please contact your Admin to re-activate your account.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Validate DLP error "+error);
                dlpActivityProgressBar.setVisibility(View.GONE);
                // On a network failure the content tabs are not built; the next onResume tries
                // again.
                Utils.createToast(DlpContentActivity.this,"Could not connect to the server.. Please try again ..");
            }
        });

        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(req);

    }

    /**
     * POSTs the student request from ExamDetails.getExamRequest, adding the stored WS_SESSION
     * value as referrer and "DLP" as accessType. A referrer in the reply means another device
     * holds the session, so a blocking dialog is shown whose RETRY button calls this method again.
     * Otherwise the method connects the socket, closes any dialog and builds the tabs.
     */
    private void connectToWebSocket(){
        try {
            String url = "https://test.learning-portal.example:8443/portal/service/checkStudentStatus";

            //Check whether the student is already active on another device
            JSONObject requestJson = ExamDetails.getExamRequest(0, profile.getId(), this, null, profile.getUniversalToken());
            requestJson.getJSONObject("student").put("referrer", Utils.getSharedPrefsValue(this,"string","WS_SESSION"));
            requestJson.getJSONObject("student").put("accessType", "DLP");
            System.out.println("Calling check status "+requestJson);
            JsonObjectRequest postRequest = new JsonObjectRequest( Request.Method.POST, url, requestJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                System.out.println("Response from check status " + response);
                                EdoServiceResponse edoResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());
                                if (edoResponse != null && edoResponse.getStudent() != null && edoResponse.getStudent().getReferrer() != null) {
                                    //Already opened in another device --> Show alert and prevent to go further
                                    if(wsAlert==null){
                                        wsAlert = new AlertDialog.Builder(DlpContentActivity.this)
                                                .setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        wsAlert.setMessage("Checking again ..");
                                                        connectToWebSocket();
                                                    }
                                                })
                                                .create();
                                        wsAlert.setTitle("Blocked");
                                        wsAlert.setIcon(android.R.drawable.ic_dialog_alert);
                                        wsAlert.setCancelable(false);
                                    }
                                    // Set on every blocked reply, which replaces the "Checking
                                    // again .." text shown by RETRY.
                                    wsAlert.setMessage("Logins from multiple devices is detected. Please logout from other devices.");
                                    if (!wsAlert.isShowing()) {
                                        wsAlert.show();
                                    }
                                }else{
                                    //Connect to stream service and show the content tabs
                                    wsManager.connect("Resume");

                                    if(wsAlert!=null && wsAlert.isShowing()){
                                        wsAlert.dismiss();
                                    }

                                    // A new adapter is built on each successful check; with this
                                    // behavior only the visible tab's fragment is resumed, so only
                                    // that fragment reloads from its onResume.
                                    pagerAdapter = new DlpPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                                    // These setters must run before setAdapter, because getItem
                                    // reads the fields when it creates each fragment.
                                    pagerAdapter.setConfig(config);
                                    pagerAdapter.setChapterId(chapterId);
                                    pagerAdapter.setClassroomId(classroomId);

                                    viewPager = findViewById(R.id.dlpContentViewPager);
                                    viewPager.setAdapter(pagerAdapter);

                                    tabLayout = findViewById(R.id.dlpTabs);
                                    tabLayout.setupWithViewPager(viewPager);

                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("AuthToken", profile.getUniversalToken());
                    return headers;
                }
            };
            RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(postRequest);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("Got the storage permissions as "+resultCode+" for "+requestCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: Saving state");
        if(profile!=null) {
            // The profile is saved as JSON under the key that onCreate parses back with Gson.
            outState.putString("profileJson", new Gson().toJson(profile));
        }
        outState.putInt("chapterId",chapterId);
        outState.putInt("classroomId",classroomId);
        outState.putString("chapterName",chapterName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The socket is closed here as well, so leaving by back ends the session even before
        // onPause and onDestroy run.
        super.onBackPressed();
        if(wsManager!=null){
            wsManager.disconnect("Back");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(wsManager!=null){
            wsManager.disconnect("Destroy");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the background after onPause has closed
        // the socket.
        checkForDlpPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(wsManager!=null){
            // Disconnecting on pause means no session is held while the activity is not in the
            // foreground.
            wsManager.disconnect("Pause");
        }
    }
}
