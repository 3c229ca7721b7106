/*
 * Static helpers that read and write string values in one private shared-preferences file, named
 * after the app package with a ".v2.playerprefs" suffix. Writes are applied asynchronously.
 */
package com.valtavik.utils;

import android.content.Context;

public class PlayerPrefs {
    public static String getString(Context context, String key, String defaultValue) {
        return context
            .getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
            .getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        context
            .getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
            .edit()
            .putString(key, value)
            .apply();
    }
}
