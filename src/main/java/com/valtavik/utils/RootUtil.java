/*
 * Tells whether the device shows the usual signs of being rooted: a build signed with test keys,
 * or an su binary (or the Superuser app) in one of the system folders where rooting tools put it.
 */
package com.valtavik.utils;

import android.os.Build;

import java.io.File;

public class RootUtil {
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su"
    };

    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }

        for (String path : SU_PATHS) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (SecurityException e) {
                Log.w("[RootUtil] Can't check " + path + ": " + e.getMessage());
            }
        }
        return false;
    }
}
