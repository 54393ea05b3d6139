/*
 * Posts a device token together with the user's id as JSON through a shared Volley request queue.
 * The constructor captures the user, the token and the Context. doInBackground builds the body,
 * queues the request and returns null at once. The POST itself then runs on Volley's threads and
 * reports through the listeners, which only print the response or the error.
 */
package com.taldezo.erpandroidapp.async;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;

import org.json.JSONObject;

public class SendTokenAsyncTask extends AsyncTask {
    private UserInfo student;
    private String token;
    private Context ctx;
    public SendTokenAsyncTask(UserInfo student,String token,Context ctx){
        this.student = student;
        this.token = token;
        this.ctx = ctx;
    }
    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            JSONObject jsonBody = new JSONObject();
            JSONObject jsonDeviceId = new JSONObject();
            jsonDeviceId.put("token", token);
            jsonDeviceId.put("studentId", student.getId());
            // The body shape is {"deviceId": {"token": token, "studentId": id of the user}}.
            jsonBody.put("deviceId", jsonDeviceId);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.example:8443/app/service/updateDeviceId",
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // display response
                            System.out.println("Reponse from read " + response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            System.out.println("Some error ..");
                        }
                    }
            );
            // add only queues the request; this method does not wait for the response.
            RequestQueueProvider.getInstance(ctx).getRequestQueue().add(jsonObjectRequest);
        } catch (Exception e) {
            // A failure while building the body or queueing, such as a null student, is printed
            // and nothing is sent; the task still returns null.
            e.printStackTrace();
        }
        return null;
    }
}
