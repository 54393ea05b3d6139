/*
 * Signs a student in against the service and then decides which screen comes next. Tapping login
 * trims and checks the two fields, sends a "login" request and, on success, copies the returned
 * student into a UserInfo. It stores that profile with a logged-in flag, then fires two more
 * requests. The "getInstituteForm" reply adds a form id to the same UserInfo and saves it again.
 * The "getConfigValue" reply picks the next activity and closes this one. The register and
 * forgot-password buttons only open web pages in GeneralWebView.
 */
package com.taldezo.erpandroidapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.Activity.ChooseLoginActivity;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private TextInputEditText etUsername, etPass;
    private Button btnLogin, btnRegister, btnForgotPassword;
    private TextView txError;
    private TextView appVersion;
    /**
     * Set by the login reply and read again by the form reply, which adds the form id and saves it
     * a second time; it stays null until a login succeeds.
     */
    UserInfo info;
    private UserInfo profile;
    /**
     * Holds the comma-split value from the latest getConfigValue reply; it is empty until the
     * first such reply arrives.
     */
    private List<String> fieldsList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
         // Reads the profile that a previous saveLoginState call serialized under the
         // "userProfile" key.
         profile = Utils.getSharedPrefsJson(LoginActivity.this, UserInfo.class, "userProfile");
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }
        Log.d(TAG, "onCreate: Running");
        appVersion = findViewById(R.id.app_version);
        try {
            // The version label comes from this app's own package info; if the lookup throws
            // NameNotFoundException, the label keeps whatever text it already had.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion.setText("Version : " + pInfo.versionName.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        etUsername = this.findViewById(R.id.usernameEditText);
        etPass = this.findViewById(R.id.passwordEditText);
        txError = this.findViewById(R.id.loginErrorTextView);
        btnLogin = this.findViewById(R.id.loginButton);
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loginUser();
            }
        });
        btnRegister = this.findViewById(R.id.registerButton);
        btnRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The signup address is the configured web app base plus a fixed path, with the
                // institute id from resources as the instituteId query value; GeneralWebView
                // receives it under the "webViewUrl" extra.
                String webUrl = getString(R.string.web_app_url) + "registration/signup.php?instituteId=" + getString(R.string.edofox_institute_id) ;
                Intent intent = new Intent(LoginActivity.this, GeneralWebView.class);
                intent.putExtra("webViewUrl", webUrl);
                startActivity(intent);
            }
        });
        btnForgotPassword = this.findViewById(R.id.forgotPasswordButton);
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same base URL and extra key as registration, but sends no institute id.
                String webUrl = getString(R.string.web_app_url) + "forgot_password.php" ;
                Intent intent = new Intent(LoginActivity.this, GeneralWebView.class);
                intent.putExtra("webViewUrl", webUrl);
                startActivity(intent);
            }
        });
    }

    /**
     * Asks the service for the institute config entry named PARENT_LOGIN_MODULES; here the
     * institute's name field carries the config key, not a display name. It is called only from
     * the login success path, after the profile is saved, because its reply ends this activity.
     */
    private void getConfig(Integer id)
    {
        EdoServiceRequest reqObj = new EdoServiceRequest();
        EDOInstitute institute = new EDOInstitute();
        institute.setId(id);
        institute.setName("PARENT_LOGIN_MODULES");
        reqObj.setInstitute(institute);
        StringRequest stringRequest = ServiceUtil.getStringRequest("getConfigValue",
                createReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(null, this),reqObj);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * Handles the getConfigValue reply: a non-empty institute status string routes to
     * ChooseLoginActivity, and a failed, null or empty reply falls back to MainActivity. Every
     * branch calls finish, so Back cannot return to the login form.
     */
    private Response.Listener<String> createReqSuccessListener(){
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("TAG", "onResponse: getCOnfig response is "+ response);
                EdoServiceResponse resp = Utils.convertJson(EdoServiceResponse.class, response);

                if(ServiceUtil.isResponseOk(resp) && resp.getInstitute()!=null && resp.getInstitute().getStatus() != null && !TextUtils.isEmpty(resp.getInstitute().getStatus()))
                {
                    Log.d("TAG", "onResponse: getConfig resp is "+resp.getInstitute().getStatus());
                    // The status string is comma-separated; for example "A,B" becomes ["A","B"].
                    // Arrays.asList returns a fixed-size list, so fieldsList cannot be added to or
                    // removed from.
                    fieldsList = Arrays.asList((resp.getInstitute().getStatus()).split(","));
                    // The raw, unsplit string is also persisted under the "status" key.
                    Utils.saveToSharedPrefs(LoginActivity.this, "status", resp.getInstitute().getStatus(), "String");
                    Log.d(TAG, "onResponse: getconfig resp if part reached");
                    if(resp.getInstitute().getStatus() != null && !TextUtils.isEmpty(resp.getInstitute().getStatus()) && !resp.getInstitute().getStatus().isEmpty())
                    {
                        Intent intent = new Intent(LoginActivity.this, ChooseLoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                else
                {
                    Log.d(TAG, "onResponse: getconfig resp else part reached");
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Validates locally before any network call; an empty username or password stops here with a
     * message, and no request is sent.
     */
    private void loginUser()
    {

        // Both values are trimmed, so a password typed with leading or trailing spaces is sent
        // without them.
        final String username = etUsername.getText().toString().trim();
        final String password = etPass.getText().toString().trim();

        // Shown first as a progress hint; the empty-field checks below overwrite it, and the login
        // reply hides or replaces it.
        this.showErrorTextView("Validating... Please wait");

        if(TextUtils.isEmpty(username))
        {
            showErrorTextView("Please provide a valid username");
            return;
        }

        if(TextUtils.isEmpty(password))
        {
            showErrorTextView("Please provide a valid password");
            return;
        }
        EdoServiceRequest reqObj = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        // The username field is sent as the student's roll number.
        student.setRollNo(username);
        student.setPassword(password);

        String instituteId = this.getString(R.string.edofox_institute_id);
        // An institute id that is empty or equals "0" (ignoring case) is not set on the student.
        if(instituteId != null && !TextUtils.isEmpty(instituteId) && !instituteId.equalsIgnoreCase("0"))
        {
            student.setInstituteId(instituteId);
        }
        reqObj.setStudent(student);

        StringRequest stringRequest = ServiceUtil.getStringRequest("login",
                createMyReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(null, this),reqObj);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * Handles the "login" reply. On success it builds and saves the profile and starts the form
     * and config requests. On failure it shows the reason both in the error label and in a long
     * toast.
     */
    private Response.Listener<String> createMyReqSuccessListener()
    {
        return new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                hideErrorTextView();
                System.out.println("Login response " + response);
                // resp may be null here; the failure branch checks for null before reading its
                // status.
                EdoServiceResponse resp = ServiceUtil.fromJson(response, EdoServiceResponse.class);
                if(ServiceUtil.isResponseOk(resp))
                {
                    Log.d(TAG, "onResponse:Login is  "+resp);


                    // A fresh UserInfo replaces any earlier one in the field, so a repeated login
                    // does not mix in old values. The reads below call
                    // getCurrentPackage().getInstitute() without null checks, so a successful
                    // reply must carry a current package with an institute.
                    info = new UserInfo();
                    info.setLoginId(resp.getStudent().getId());

                    info.setFirstName(resp.getStudent().getName());
                    info.setInstituteName(resp.getStudent().getCurrentPackage().getInstitute().getName());

                    info.setInstituteId(resp.getStudent().getCurrentPackage().getInstitute().getId());

                    info.setUsername(resp.getStudent().getRollNo());
                    info.setId(resp.getStudent().getId());
                    info.setType(resp.getStudent().getAccessType());


                    info.setPhone(resp.getStudent().getPhone());
                    info.setEmail(resp.getStudent().getEmail());
                    info.setCaste(resp.getStudent().getCasteCategory());
                    info.setGender(resp.getStudent().getGender());
                    info.setDob(resp.getStudent().getDob());
                    info.setUniversalToken(resp.getStudent().getToken());
                    info.setPasswordChanged(resp.getStudent().getPasswordChanged());
                    info.setPasswordTimestamp(resp.getStudent().getPasswordTimestamp());
                    // The form request goes out before the profile is first saved; its reply edits
                    // this same info object and saves it again, which adds formId to the stored
                    // profile.
                    getForm(resp.getStudent().getCurrentPackage().getInstitute().getId(), resp.getStudent().getToken());
                    if(resp.getStudent().getProfilePic()!=null && !TextUtils.isEmpty(resp.getStudent().getProfilePic()))  info.setProfilePic(resp.getStudent().getProfilePic());
                    else{
                        // With no server picture, the profile points at the bundled round_img
                        // drawable through an android.resource URI.
                        String path = getURLForResource(R.drawable.round_img);
                        info.setProfilePic(path);
                    }
                    Log.d(TAG, "onResponse: profile pic is "+resp.getStudent().getProfilePic());
                    // A device token that MainActivity's validation saved earlier under
                    // "studentToken" is carried into the new profile.
                    String studentToken = (String) Utils.getSharedPrefsValue(LoginActivity.this, "string", "studentToken");
                    if(studentToken!=null && !TextUtils.isEmpty(studentToken)) info.setToken(studentToken);
                    saveLoginState(info);
                    Log.d(TAG, "onResponse: login fieldlist is "+fieldsList);
                    // This must come last: its reply starts the next screen and finishes this
                    // activity.
                    getConfig(resp.getStudent().getCurrentPackage().getInstitute().getId());
                }
                else
                {
                    // Status code -111 gets the fixed credentials message, any other status shows
                    // the server's responseText, and a reply with no status at all falls back to
                    // the fixed message.
                    if (resp!=null && resp.getStatus()!=null && resp.getStatus().getStatusCode().intValue() == -111) {
                        showErrorTextView("Invalid login credentials");
                        showErrorToast("Invalid login credentials");
                    } else if(resp!=null && resp.getStatus()!=null){
                        showErrorTextView(resp.getStatus().getResponseText());
                        showErrorToast(resp.getStatus().getResponseText());
                    }
                    else
                    {

                        showErrorTextView("Invalid login credentials");
                        showErrorToast("Invalid login credentials");
                    }
                }
            }

        };
    }

    /**
     * Fetches the institute's student form using the login token; only a successful reply has any
     * effect, and that reply relies on info having been set by the login reply.
     */
    public void getForm(Integer id, String token){
        EdoServiceRequest reqObj = new EdoServiceRequest();
        EDOInstitute institute = new EDOInstitute();
        institute.setId(id);
        reqObj.setToken(token);
        reqObj.setRequestType("Student");
        reqObj.setInstitute(institute);
        StringRequest stringRequest = ServiceUtil.getStringRequest("getInstituteForm",
                createMyFormListener(),
                ServiceUtil.createMyReqErrorListener(null, this),reqObj);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }
    /**
     * A failed reply, or one without a form, leaves the stored profile unchanged.
     */
    public Response.Listener<String> createMyFormListener(){
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("TAG", "onResponse: getInstituteForm is "+response);
                EdoServiceResponse resp = Utils.convertJson(EdoServiceResponse.class, response);

                if(ServiceUtil.isResponseOk(resp) && resp.getForm() != null)
                {
                    Log.d("TAG", "onResponse: resp.getInstituteForm response  is  "+resp.getForm().getFormId());
                    info.setFormId(resp.getForm().getFormId());
                    saveLoginState(info);
                }

            }
        };
    }

    private void showErrorToast(String message) {
        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
    }

    private void showErrorTextView(String message) {
        txError.setVisibility(View.VISIBLE);
        txError.setText(message);
    }

    private void hideErrorTextView() {
        txError.setVisibility(View.GONE);

    }

    /**
     * MainActivity checks both keys on start: loginState decides whether to send the user back
     * here, and userProfile holds the Gson-serialized UserInfo.
     */
    public void saveLoginState(UserInfo info) {
        Utils.saveToSharedPrefs(LoginActivity.this, "loginState", true, "boolean");

        Utils.saveToSharedPrefs(LoginActivity.this, "userProfile", new Gson().toJson(info), "string");
    }

    public String getURLForResource(int resourceId) {
        return Uri.parse("android.resource://"+R.class.getPackage().getName()+"/" +resourceId).toString();
    }
}
