/*
 * Logging used across the plug-in: each level passes one message to android.util.Log under a
 * single tag.
 */
package com.valtavik.utils;

public class Log {
    private static final String TAG = "Valtavik";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }
}
