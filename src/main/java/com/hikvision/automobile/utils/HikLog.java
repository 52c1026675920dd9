/*
 * Thin wrapper over android.util.Log that sends each level to the matching Log call.
 */
package com.hikvision.automobile.utils;

import android.util.Log;

/**
 * App log. Accepts a null message, which android.util.Log does not.
 */
public class HikLog {

    /**
     * When false, debugLog and infoLog print nothing; errorLog does not check it.
     */
    private static final boolean DEBUG = true;

    public static void debugLog(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void infoLog(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void errorLog(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
