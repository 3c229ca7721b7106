/*
 * Gathers the device facts that HWUtils reads one by one (device model, Android version, CPU,
 * memory, disk, screen, language, installer and root state) into one JSON object for the game.
 */
package com.valtavik.utils;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfo2 {
    /**
     * Returns null, after logging the cause, when any of the facts can't be read, for example
     * without a current activity.
     */
    public static JSONObject collect() {
        try {
            JSONObject info = new JSONObject();
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("sdk_level", Build.VERSION.SDK_INT);
            info.put("cpu_bogomips", HWUtils.getBogoMips());
            info.put("cpu_max_freq", HWUtils.getMaxCpuFreq());
            info.put("total_ram", HWUtils.readTotalRam());
            info.put("available_ram", HWUtils.getAvailableMemory());
            info.put("free_disk_space", HWUtils.getFreeDiskSpace(HWUtils.getInternalFilesDir()));
            info.put("dpi", HWUtils.getDPI());
            // In the order HWUtils.getWindowSize gives it: height first in portrait.
            info.put("window_size", new JSONArray(HWUtils.getWindowSize()));
            info.put("language", HWUtils.getLanguage());
            info.put("device_language", HWUtils.getDeviceLanguage());
            info.put("installer", HWUtils.getInstallerPackage());
            info.put("rooted", HWUtils.isDeviceRooted());
            return info;
        } catch (Exception e) {
            Log.e("[DeviceInfo2] collect: Failed to collect device info. Exception: " + e);
            return null;
        }
    }
}
