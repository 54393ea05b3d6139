/*
 * Collects a new email address, posts it with the student id as JSON to the updateProfile service,
 * and on a 200 status writes the address into the stored profile. The result code tells the caller
 * how the screen ended: 1 after a saved update, 2 when the user skips (which also sets
 * MainActivity.skipEmailUpdate), and RESULT_CANCELED on back. Network errors, non-200 statuses and
 * parse failures keep the screen open with a toast.
 */
package com.taldezo.erpandroidapp.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.taldezo.erpandroidapp.MainActivity;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEmailActivity extends AppCompatActivity {
    private Button saveButton;
    private EditText email;
    private TextView skipEmail;
    private UserInfo profile;
    private ProgressBar progress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_email);
        email = findViewById(R.id.updateEmailEditText);
        saveButton = findViewById(R.id.btnSaveEmail);
        progress = findViewById(R.id.updateEmailProgress);
        skipEmail = findViewById(R.id.btnSkipUpdateEmail);
        // The stored profile supplies the student id for the body and the universal token for the
        // AuthToken header.
        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateEmail();
            }
        });

        skipEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping sets a static flag on MainActivity and returns result 2, which is
                // different from the result 1 of a real update.
                MainActivity.skipEmailUpdate = true;
                setResult(2);
                finish();
            }
        });

    }

    private void updateEmail(){
        if(TextUtils.isEmpty(email.getText()) || !isValidEmail(email.getText())){
            Utils.createToast(this, "Please enter a valid email");
            return;
        }
        try {
            // The body has the shape {"student":{"id":<profile id>,"email":<typed address>}}.
            JSONObject obj = new JSONObject();
            JSONObject stud = new JSONObject();
            stud.put("id", profile.getId());
            stud.put("email", email.getText().toString());
            obj.put("student", stud);
            String url = "https://test.learning.example:8443/app/service/updateProfile";

            System.out.println("Calling update email  with "+obj);
            // The progress bar is shown just before queueing and hidden in both the success and
            // the error listener.
            progress.setVisibility(View.VISIBLE);
            JsonObjectRequest reqObj = new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.setVisibility(View.GONE);
                    try {
                        EdoServiceResponse res = Utils.convertJson(EdoServiceResponse.class, response.toString());
                        // Success needs a parsed response, a status and a code of 200. A null code
                        // throws inside this try, and the catch below turns that into the generic
                        // failure toast.
                        if(res != null && res.getStatus() != null && res.getStatus().getStatusCode().intValue() == 200){
                            // Updates the in-memory profile and re-saves the whole profile JSON
                            // under "userProfile". Screens that read the stored profile then see
                            // the new address.
                            profile.setEmail(email.getText().toString());
                            Utils.saveToSharedPrefs(UpdateEmailActivity.this, "userProfile", new Gson().toJson(profile), "string");
                            Utils.createToast(UpdateEmailActivity.this, "Updated your email successfully");
                            setResult(1);
                            finish();
                        } else {
                            Utils.createToast(UpdateEmailActivity.this, "Error updating your email");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.createToast(UpdateEmailActivity.this, "Could not update your email..please try again later");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.setVisibility(View.GONE);
                    Utils.createToast(UpdateEmailActivity.this, "Could not update your email..please try again later");
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> headers = new HashMap<>();
                    headers.put("AuthToken", profile.getUniversalToken());
                    return headers;
                }
            };
            RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(reqObj);
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.createToast(this, "Something went wrong!");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * Null or empty input returns false before the pattern runs.
     */
    public final static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

}
