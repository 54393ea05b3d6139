/*
 * Starts Bugfender remote logging when the app process starts, passing the build's debug flag, and
 * turns on automatic UI event logging.
 */
package com.taldezo.erpandroidapp;

import android.app.Application;

import com.bugfender.sdk.Bugfender;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Bugfender.init(this, "YOUR_BUGFENDER_APP_KEY", BuildConfig.DEBUG);
        Bugfender.enableUIEventLogging(this);
        System.out.println("Bugfender initialized ..");
    }
}
