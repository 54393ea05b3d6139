/*
 * Receives Firebase messaging callbacks. Incoming messages are only logged: the sender, the data
 * payload when it is non-empty, and the notification body when present. When Firebase issues a new
 * registration token, it is handed to SendTokenAsyncTask with the stored user profile. If no
 * profile is stored, the token is dropped here; MainActivity fetches and sends a token on its next
 * start once a profile exists.
 */
package com.taldezo.erpandroidapp;

import android.util.Log;

import com.android.volley.VolleyLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldezo.erpandroidapp.async.SendTokenAsyncTask;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.util.Utils;

public class MessageService extends FirebaseMessagingService {

    private static String channelId = "default";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        System.out.println("Remote message here " + remoteMessage);
        Log.d(VolleyLog.TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(VolleyLog.TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(VolleyLog.TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(VolleyLog.TAG, "Refreshed token received");
        UserInfo currentUser = Utils.getSharedPrefsJson(getApplicationContext(), UserInfo.class, "userProfile");
        if(currentUser!=null)
        {
            new SendTokenAsyncTask(currentUser, token, getApplicationContext()).execute();
        }
    }
}
