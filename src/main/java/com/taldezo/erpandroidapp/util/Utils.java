package com.taldezo.erpandroidapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;

/**
 * Shared helpers: the app's shared preferences, JSON and toasts.
 */
public class Utils {
    private static final String PREFS_NAME = "AppPrefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads a value stored with saveToSharedPrefs. The type ("string", "boolean", "long", "int") is
     * matched ignoring case; an absent boolean reads false and an absent number 0, as callers unbox them.
     */
    public static Object getSharedPrefsValue(Context context, String type, String key) {
        SharedPreferences prefs = prefs(context);
        if ("boolean".equalsIgnoreCase(type)) {
            return prefs.getBoolean(key, false);
        } else if ("long".equalsIgnoreCase(type)) {
            return prefs.getLong(key, 0);
        } else if ("int".equalsIgnoreCase(type)) {
            return prefs.getInt(key, 0);
        }
        return prefs.getString(key, null);
    }

    public static void saveToSharedPrefs(Context context, String key, Object value, String type) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if ("boolean".equalsIgnoreCase(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("long".equalsIgnoreCase(type)) {
            editor.putLong(key, ((Number) value).longValue());
        } else if ("int".equalsIgnoreCase(type)) {
            editor.putInt(key, ((Number) value).intValue());
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static <T> T getSharedPrefsJson(Context context, Class<T> type, String key) {
        return convertJson(type, prefs(context).getString(key, null));
    }

    /**
     * Forgets the login; the device token ("studentToken") stays for the next login.
     */
    public static void logoffPrefs(Context context) {
        prefs(context).edit().remove("loginState").remove("userProfile").remove("is_parent").remove("status").apply();
    }

    /**
     * Parses JSON into the given type; null for null or unreadable input.
     */
    public static <T> T convertJson(Class<T> type, String json) {
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String convertToJson(Object object) {
        return new Gson().toJson(object);
    }

    public static void createToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
