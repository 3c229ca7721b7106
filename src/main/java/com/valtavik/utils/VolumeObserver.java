/*
 * Watches the system settings DeviceInfo registers it on and, on each change, tells DeviceInfo's
 * listener the current music-stream volume, when a listener is set.
 */
package com.valtavik.utils;

import android.database.ContentObserver;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {
    private final DeviceInfo deviceInfo;

    public VolumeObserver(DeviceInfo deviceInfo, Handler handler) {
        super(handler);
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void onChange(boolean selfChange) {
        DeviceInfo.IOutputVolumeListener listener = deviceInfo.listener;
        if (listener != null) {
            listener.onSuccess(deviceInfo.getOutputVolume());
        }
    }
}
