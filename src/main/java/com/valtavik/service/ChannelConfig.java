/*
 * The notification channel settings of one push payload, as ChannelsManager read them: channel id,
 * sound on/off with an optional raw-resource sound name, and vibration on/off.
 */
package com.valtavik.service;

public class ChannelConfig {
    private final String channelId;
    private final boolean soundEnabled;
    private final String soundName;
    private final boolean vibrationEnabled;

    ChannelConfig(String channelId, boolean soundEnabled, String soundName, boolean vibrationEnabled) {
        this.channelId = channelId;
        this.soundEnabled = soundEnabled;
        this.soundName = soundName;
        this.vibrationEnabled = vibrationEnabled;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * The raw resource name of the sound, "" for the default sound.
     */
    public String getSoundName() {
        return soundName;
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }
}
