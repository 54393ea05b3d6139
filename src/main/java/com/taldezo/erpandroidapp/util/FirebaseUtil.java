/*
 * Holds the default Firestore, Realtime Database and Storage instances in static fields, filled
 * when the class first loads, and sends screen-view analytics events.
 */
package com.taldezo.erpandroidapp.util;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

/**
 * The Firebase services the live classroom uses, and the analytics screen views.
 */
public class FirebaseUtil {
    /**
     * Each field is filled once from the default Firebase app when the class loads, and every
     * caller shares those instances.
     */
    public static FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    public static FirebaseDatabase db = FirebaseDatabase.getInstance();
    public static FirebaseStorage storage = FirebaseStorage.getInstance();

    public static FirebaseAnalytics getAnalytics(Activity activity) {
        return FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Logs that the fragment's screen is shown, named after the fragment's class.
     */
    public static void setCurrentScreen(Activity activity, Fragment fragment) {
        Bundle params = new Bundle();
        // The screen name and screen class are both the fragment's simple class name, so two
        // fragments with the same simple name log as one screen.
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, fragment.getClass().getSimpleName());
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, fragment.getClass().getSimpleName());
        getAnalytics(activity).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
