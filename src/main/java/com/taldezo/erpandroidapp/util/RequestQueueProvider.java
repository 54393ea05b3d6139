/*
 * Builds one shared Volley queue on the first getInstance call and returns that same holder to
 * every later caller; synchronization keeps concurrent first calls from making two queues.
 */
package com.taldezo.erpandroidapp.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, made on first use with the application context.
 */
public class RequestQueueProvider {
    private static RequestQueueProvider instance;
    private final RequestQueue requestQueue;

    private RequestQueueProvider(Context context) {
        // The queue holds the application context, so it never keeps an activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueueProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueProvider(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
