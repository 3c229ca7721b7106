package com.valtavik.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class DeviceInfo {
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
