/*
 * Decides where the user goes after launch. onCreate reads the saved loginState and is_parent
 * flags: a user who is not logged in goes to LoginActivity, a parent goes straight to
 * DrawerActivity, and a logged-in student is first checked against the server by validateLogin.
 * When a profile is stored, the Firebase messaging token is also fetched and handed to
 * SendTokenAsyncTask. The validation reply can block the account on this screen, force a new
 * login, require a password change, refresh the stored token, or ask for a missing email before
 * the drawer opens. Network errors and exceptions open the drawer anyway.
 */
package com.taldezo.erpandroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.taldezo.erpandroidapp.async.SendTokenAsyncTask;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.ui.profile.ChangePasswordActivity;
import com.taldezo.erpandroidapp.ui.profile.UpdateEmailActivity;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.Utils;

public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_EMAIL_CODE = 1;
    private static final String TAG = "MainActivity";
    private TextView message;
    /**
     * Static flag that lives for the whole process; while it is true, the email prompt is skipped
     * after validation.
     */
    public static boolean skipEmailUpdate;
    private ImageView parentLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Set fullscreen for this screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        boolean is_parent = (boolean)Utils.getSharedPrefsValue(this,"boolean","is_parent");
        Log.d(TAG, "onCreate: Running is parent is " + is_parent);
        message = findViewById(R.id.mainActivityTextView);

        parentLogout = findViewById(R.id.parent_logout);
        // A parent sees a logout icon that clears the prefs through Utils.logoffPrefs and returns
        // to login; a student sees it only if validation later reports a block.
        if (is_parent) {
            parentLogout.setVisibility(View.VISIBLE);
            parentLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.logoffPrefs(MainActivity.this);
                    startLoginActivity();
                }
            });
        } else {
            parentLogout.setVisibility(View.GONE);
        }
        final UserInfo currentUser = Utils.getSharedPrefsJson(MainActivity.this, UserInfo.class, "userProfile");
        // Firebase is initialized before FirebaseMessaging is used. The token is requested only
        // when a profile is stored, since SendTokenAsyncTask is given that user, and a failed task
        // is only logged.
        FirebaseApp.initializeApp(this);
        if (currentUser != null) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            System.out.println("Got token from FB");
                            new SendTokenAsyncTask(currentUser, token, getApplicationContext()).execute();

                        }
                    });
        }
        boolean loginState = (boolean) Utils.getSharedPrefsValue(MainActivity.this, "boolean", "loginState");
        Log.d(TAG, "onCreate: Login State: " + is_parent);
        // Routing order matters: the login flag is checked first, so a parent who is logged out
        // still lands on LoginActivity.
        if (!loginState) {
            startLoginActivity();
        }

        else if(is_parent){
            startDrawerActivity();
        }
        else
        {
            validateLogin();
        }
    }

    private void startLoginActivity()
    {
        Intent theNewActivity = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(theNewActivity);
        finish();
    }

    private void startDrawerActivity()
    {
        Intent theNewActivity = new Intent(MainActivity.this, DrawerActivity.class);
        startActivity(theNewActivity);
        finish();
    }

    private void startPasswordResetActivity()
    {
        Intent theNewActivity = new Intent(MainActivity.this, ChangePasswordActivity.class);
        theNewActivity.putExtra("message", "As per our new security policy, you need to update your password to better protect your account. Please update the password and login again.");
        startActivity(theNewActivity);
        finish();
    }

    /**
     * Checks the stored session with the server before opening the drawer; a missing profile skips
     * the check. The GET reply is a plain word or a new token.
     */
    private void validateLogin()
    {
        try
        {
            UserInfo currentUser = Utils.getSharedPrefsJson(MainActivity.this, UserInfo.class, "userProfile");
            if(currentUser == null)
            {
                startDrawerActivity();
                return;
            }
            Log.d(TAG, "validateLogin: userInfo is " + currentUser);
            String android_id = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // deviceInfo starts as the stored device token; when Utils.getDeviceId returns
            // something non-empty, the Android ID is sent instead.
            String deviceInfo = currentUser.getToken();
            String deviceId = Utils.getDeviceId(this);
            if(!TextUtils.isEmpty(deviceId)) {
                System.out.println("Device ID ====== " + android_id);
                deviceInfo = android_id;
            }

            Log.d(TAG, "validateLogin:android_id is  "+android_id+"\ndeviceId is "+deviceId+"\ndevice info is "+Utils.getDeviceId(this));
            Long passwordTimestamp = currentUser.getPasswordTimestamp();
            // A profile without a password timestamp sends 0.
            if(passwordTimestamp == null)
            {
                passwordTimestamp = (long) 0;
            }

            // The query carries the student id, institute id, the device value chosen above, the
            // password timestamp, the universal token and the device description; only device_info
            // is passed through an encoder here.
            String VALIDATE_LOGIN_URL = "https://test.portal.example/test_operations/students_token.php?s_id=" +
                    currentUser.getId() + "&i_id=" + currentUser.getInstituteId() + "&type=device&token=" +
                    deviceInfo + "&password_changed=" + passwordTimestamp + "&universal_token="+currentUser.getUniversalToken()+"&validation_type=Institute"
                    + "&device_info=" + Utils.getDeviceInfoEncoded();
            System.out.println("Calling validate login URL");
            StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, VALIDATE_LOGIN_URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response)
                {
                    System.out.println("Validate login response " + response);

                    if(response != null)
                    {
                        // Trimming lets a reply with surrounding whitespace or a trailing newline
                        // still match the fixed words below.
                        response = response.trim();
                    }

                    // "Error" keeps the user on this screen: the logout icon appears even for a
                    // student, the message turns to the question_visited color, and the return
                    // stops any other screen from opening.
                    if(response != null && response.equalsIgnoreCase("Error"))
                    {
                        parentLogout.setVisibility(View.VISIBLE);
                        parentLogout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utils.logoffPrefs(MainActivity.this);
                                startLoginActivity();
                            }
                        });
                        message.setText("Your account has been blocked. Please contact your Admin to activate your account.");
                        message.setTextColor(getResources().getColor(R.color.question_visited));
                        return;
                    }


                    // Any reply other than Success, Error, PasswordExpired or ResetPassword is
                    // taken as a new device token. For example, "abc123" is stored on the profile
                    // and under "studentToken", which LoginActivity copies into the next login's
                    // profile.
                    if(response != null && !response.equalsIgnoreCase("Success"))
                    {

                        if(response.equalsIgnoreCase("PasswordExpired"))
                        {
                            // PasswordExpired clears the prefs, so the next start goes to login;
                            // ResetPassword keeps the session and opens ChangePasswordActivity
                            // with an explanatory message.
                            Utils.logoffPrefs(MainActivity.this);
                            startLoginActivity();
                            return;
                        }
                        else if(response.equalsIgnoreCase("ResetPassword"))
                        {
                            startPasswordResetActivity();
                            return;
                        }
                        else {
                            currentUser.setToken(response);
                            Utils.saveToSharedPrefs(MainActivity.this, "studentToken", response, "string");
                            String userString = new Gson().toJson(currentUser);
                            Utils.saveToSharedPrefs(MainActivity.this, "userProfile", userString, "string");
                            System.out.println("Saved user profile");
                        }

                    }
                    // Both Success and a new token end here: a profile without an email opens the
                    // email screen unless skipEmailUpdate is set.
                    if(currentUser!=null && TextUtils.isEmpty(currentUser.getEmail()) && !skipEmailUpdate)
                    {
                        startEmailActivity();
                    }
                    else
                    {
                        startDrawerActivity();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Network or server errors are not treated as a block; the user reaches the
                    // drawer without validation.
                    System.out.println("Error in validate login " + error);
                    startDrawerActivity();
                }
            });
            RequestQueueProvider.getInstance(this.getApplicationContext()).getRequestQueue().add(stringRequest);
        }
        catch(Exception e)
        {
            // An exception while building or queuing the request also falls through to the drawer.
            e.printStackTrace();
            startDrawerActivity();
        }
    }

    private void startEmailActivity()
    {
        Intent theNewActivity = new Intent(MainActivity.this, UpdateEmailActivity.class);
        // Started for a result and without finish, so this activity stays alive to receive
        // onActivityResult.
        startActivityForResult(theNewActivity, REQUEST_EMAIL_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the email screen, including a cancel, continues to the drawer.
        if(requestCode == REQUEST_EMAIL_CODE)
        {
            System.out.println("Back from email activity with " + resultCode);
            startDrawerActivity();
        }
    }
}
