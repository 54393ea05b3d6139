/*
 * Lets a signed-in user set a new password, sign out, or go back. onCreate loads the stored user
 * profile and wires the buttons. savePassword checks the two password fields and the profile's
 * universal token, then queues a "changePassword" request through the shared Volley queue. The
 * success listener reads the reply, and on success clears the stored login and opens the login
 * screen, just as the logout button does. Any other reply leaves this screen open with a toast.
 * The profile must be loaded in onCreate before save is tapped, because savePassword reads its
 * token.
 */
package com.taldezo.erpandroidapp.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.taldezo.erpandroidapp.LoginActivity;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

public class ChangePasswordActivity extends AppCompatActivity {

    private TextInputEditText password;
    private Button save;
    private UserInfo user;
    private TextInputEditText retypedPassword;
    /**
     * Layout around the retype field; it is the only place a password mismatch is shown inline, in
     * the question_visited colour.
     */
    private TextInputLayout textPassLayout;
    private TextView resetMessage;
    private ImageView backBtn;
    private ProgressBar progress;
    private TextView logout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        this.getSupportActionBar().hide();

        resetMessage = findViewById(R.id.txtPasswordChangeMessage);
        textPassLayout = findViewById(R.id.re_pass_cont);
        save = findViewById(R.id.btnSavePassword);
        password = findViewById(R.id.newPasswordEt);
        backBtn = findViewById(R.id.back_btn);
        retypedPassword = findViewById(R.id.retypePasswordEt);
        progress = findViewById(R.id.savePasswordProgress);
        logout=findViewById(R.id.btnLogout);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                finish();
            }
        });

        // Profile saved as JSON under the "userProfile" key; savePassword later sends its
        // universal token as the identity for the change.
        user = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        // An optional "message" extra lets the caller replace the explanatory text shown above the
        // fields.
        if (getIntent().getStringExtra("message") != null)
            resetMessage.setText(getIntent().getStringExtra("message"));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePassword();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored login before starting the login screen, and finishes so back
                // cannot return here.
                Utils.logoffPrefs(ChangePasswordActivity.this);
                Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Checks run in a fixed order: empty password, empty retype, mismatch, then missing token. The
     * first failure shows a toast and returns, so nothing is sent. Field errors are therefore
     * reported before a profile problem.
     */
    public void savePassword(){
        if(TextUtils.isEmpty(password.getText())){
            Utils.createToast(this,"Please provide a valid password");
            return;
        } else if(TextUtils.isEmpty(retypedPassword.getText())){
            Utils.createToast(this, "Please type the password again to confirm");
            return;
        } else if(!retypedPassword.getText().toString().equals(password.getText().toString())){
            textPassLayout.setErrorEnabled(true);
            textPassLayout.setError("Passwords do not match.");
            textPassLayout.setErrorTextColor(getResources().getColorStateList(R.color.question_visited));
            textPassLayout.setBoxStrokeErrorColor(getResources().getColorStateList(R.color.question_visited));
            Utils.createToast(this, "Passwords do not match. Please try again");
            return;
        }
        if(TextUtils.isEmpty(user.getUniversalToken())){
            Utils.createToast(this, "Your profile is not valid. Contact support.");
            return;
        }
        EdoServiceRequest req = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setToken(user.getUniversalToken());
        student.setPassword(password.getText().toString());
        // An institute id is attached only when the resource is non-empty and not "0" (in any
        // case), so "0" means the request carries no institute.
        String instituteId = getString(R.string.edofox_institute_id);
        if (instituteId != null && !TextUtils.isEmpty(instituteId) && !instituteId.equalsIgnoreCase("0")) {
            student.setInstituteId(instituteId);
        }
        req.setStudent(student);
        // ServiceUtil builds the request for the "changePassword" operation. The error listener it
        // creates receives the progress bar and this activity.
        StringRequest stringRequest =
                ServiceUtil.getStringRequest("changePassword", createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(progress, this),  req);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress bar is hidden first, so it clears whether or not the reply is a
                // success.
                progress.setVisibility(View.GONE);
                EdoServiceResponse res = ServiceUtil.fromJson(response, EdoServiceResponse.class);
                // ServiceUtil.isResponseOk decides success. On success the stored login is
                // cleared, so the user has to sign in again after the change.
                if(ServiceUtil.isResponseOk(res)){
                    Utils.createToast(ChangePasswordActivity.this, "Successfully updated the password.");
                    Utils.logoffPrefs(ChangePasswordActivity.this);
                    Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Utils.createToast(ChangePasswordActivity.this, "Could not update password. Try again.");
                }
            }
        };
    }

}
