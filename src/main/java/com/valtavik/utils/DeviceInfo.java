package com.valtavik.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Gathers the device facts that HWUtils reads one by one (device model, Android version, CPU,
     * memory, disk, screen, language, installer and root state) into one JSON object for the game.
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
            Log.e("[DeviceInfo] collect: Failed to collect device info. Exception: " + e);
            return null;
        }
    }

    public void setCallbacks(IOutputVolumeListener listener) {
        this.listener = listener;
        // Registered once however often this is called: a new call only swaps the listener.
        UnityPlayer.currentActivity.getContentResolver().unregisterContentObserver(volumeObserver);
        UnityPlayer.currentActivity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    public float getOutputVolume() {
        final AudioManager audio = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);

        if (audio == null) {
            return -1.0f;
        }
        float maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVol;
    }

    public interface IOutputVolumeListener {
        void onSuccess(float volume);
    }

    IOutputVolumeListener listener;
    private final ContentObserver volumeObserver = new VolumeObserver(this, null);
}
