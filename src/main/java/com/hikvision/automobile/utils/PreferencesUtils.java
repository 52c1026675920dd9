/*
 * Wraps SharedPreferences so every read and write goes to the same private file, named by
 * PREFERENCE_NAME. Getters return the given default when a key is absent. Each put commits
 * synchronously and returns whether the write reached storage.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.hikvision.automobile.MyApplication;

/**
 * The app's one preferences file. A null context falls back to the application context.
 */
public class PreferencesUtils {

    private static final String PREFERENCE_NAME = "automobile";

    private static SharedPreferences getPreferences(Context context) {
        if (context == null) {
            context = MyApplication.getAppContext();
        }
        // MODE_PRIVATE keeps the file readable only by this app; the platform caches one
        // SharedPreferences instance per name, so fetching it on every call is cheap.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key yields null.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static boolean putString(Context context, String key, String value) {
        // commit blocks the calling thread until the write finishes, unlike apply.
        return getPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        return getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static boolean putInt(Context context, String key, int value) {
        return getPreferences(context).edit().putInt(key, value).commit();
    }
}
