/*
 * Returns the app version name, read by reflection from the VERSION_NAME field of the Unity
 * player's BuildConfig class and cached in a static field after the first successful read.
 */
package com.valtavik.utils;

import android.text.TextUtils;

import java.lang.reflect.Field;

public class AppInfo {
    public static String getVersion() {
        if (!TextUtils.isEmpty(cachedVersion)) return cachedVersion;

        try {
            Class buildConfigClass = Class.forName("com.unity3d.player.BuildConfig");
            Field versionField = buildConfigClass.getDeclaredField("VERSION_NAME");
            cachedVersion = (String) versionField.get(null);
            return cachedVersion;
        } catch(ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        // A failed lookup is not cached, so every later call tries the reflection again.
        return "";
    }

    private static String cachedVersion;
}
