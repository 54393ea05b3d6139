package com.taldezo.erpandroidapp;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * Robolectric uses Test&lt;Application&gt; in place of the manifest's App. Robolectric creates the
 * manifest's content providers only when first queried; Android creates them before
 * Application.onCreate, and the libraries (Picasso, Firebase) rely on that, so this does it here.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        // FileProvider caches its roots per authority in a static map; under Robolectric they are this test's
        // temporary directories, so each test starts with an empty cache.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        try {
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Class<? extends ContentProvider> type = Class.forName(info.name).asSubclass(ContentProvider.class);
                Robolectric.buildContentProvider(type).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
