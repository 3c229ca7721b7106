/*
 * Reads the channel fields of a push payload (channel_id, channel_name, sound_enabled, sound_name,
 * vibration_enabled, priority) into a ChannelConfig and, from Android 8 on, creates or updates that
 * NotificationChannel: its importance follows the payload's priority, its sound is the raw resource
 * named by sound_name when the app has one, and sound and vibration can be turned off.
 */
package com.valtavik.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.valtavik.utils.JsonUtils;
import com.valtavik.utils.Log;

import org.json.JSONObject;

public class ChannelsManager {

    /**
     * Returns null when the payload has no channel_id. Sound and vibration default to on; the
     * channel name defaults to its id.
     */
    public static ChannelConfig buildChannel(Context context, JSONObject json, NotificationManager notificationManager) {
        String channelId = JsonUtils.getString(json, "channel_id", "");
        if (TextUtils.isEmpty(channelId)) {
            Log.d("[ChannelsManager] the payload has no channel_id");
            return null;
        }
        ChannelConfig config = new ChannelConfig(channelId,
                json.optBoolean("sound_enabled", true),
                JsonUtils.getString(json, "sound_name", ""),
                json.optBoolean("vibration_enabled", true));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            String channelName = JsonUtils.getString(json, "channel_name", channelId);
            int priority = JsonUtils.getInt(json, "priority", NotificationCompat.PRIORITY_DEFAULT);
            createChannel(context, notificationManager, config, channelName, importanceFor(priority));
        }
        return config;
    }

    /**
     * Android keeps a channel's sound, vibration and importance once created (the user owns
     * them); a repeated call renames it and may lower its importance.
     */
    private static void createChannel(Context context, NotificationManager notificationManager, ChannelConfig config,
                                      String channelName, int importance) {
        try {
            NotificationChannel channel = new NotificationChannel(config.getChannelId(), channelName, importance);
            channel.enableVibration(config.isVibrationEnabled());
            if (!config.isSoundEnabled()) {
                channel.setSound(null, null);
            } else {
                Uri soundUri = NotificationBuilder.getSoundUri(context, config.getSoundName());
                if (soundUri != null) {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    channel.setSound(soundUri, attributes);
                }
            }
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            Log.e("[ChannelsManager] failed to create channel " + config.getChannelId() + ": " + e.getMessage());
        }
    }

    /**
     * NotificationCompat priorities -2..2 mapped to channel importances; anything else is default.
     */
    private static int importanceFor(int priority) {
        switch (priority) {
            case NotificationCompat.PRIORITY_MIN:
                return NotificationManager.IMPORTANCE_MIN;
            case NotificationCompat.PRIORITY_LOW:
                return NotificationManager.IMPORTANCE_LOW;
            case NotificationCompat.PRIORITY_HIGH:
            case NotificationCompat.PRIORITY_MAX:
                return NotificationManager.IMPORTANCE_HIGH;
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }
}
