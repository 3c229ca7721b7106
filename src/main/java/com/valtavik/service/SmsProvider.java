/*
 * Opens the system SMS composer for the game after checking that the device can send messages, and
 * runs the launch on the current Unity activity's UI thread. isSMSComposerAvailable gates
 * showSMSComposer. runOnActivityThread drops the work if the activity has been destroyed by the
 * time it runs.
 */
package com.valtavik.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SmsProvider {

    /**
     * Needs API 21; isSMSComposerAvailable checks the version before calling it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasSmsCapability() {
        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }
        return telephonyManager.isSmsCapable();
    }

    /**
     * Returns UnityPlayer.currentActivity and logs an error when it is null.
     */
    Activity getActivity() {
        try {
            Activity currentActivity = UnityPlayer.currentActivity;
            if(currentActivity == null) {
                Log.e("SmsProvider", "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
            }
            return currentActivity;
        } catch (Exception e) {
            Log.i("SmsProvider", "error getting currentActivity: " + e.getMessage());
        }
        return null;
    }

    public boolean isSMSComposerAvailable() {
        // From Lollipop on, the telephony service answers directly. Earlier versions check for the
        // telephony feature and, failing that, whether a mobile network entry exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return hasSmsCapability();
        }

        // Without the telephony feature, fall back to checking for a mobile network
        boolean hasSmsCapabilities = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (!hasSmsCapabilities) {
            ConnectivityManager connManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Any mobile network entry counts, whether or not it is connected.
                if (mobile != null) {
                    hasSmsCapabilities = true;
                }
            }
        }

        return hasSmsCapabilities;
    }

    public void showSMSComposer(final String to, final String body) {
        if (!isSMSComposerAvailable()) {
            Log.i("SmsProvider", "SMS is not available on this device");
            return;
        }

        runOnActivityThread(new Runnable() {

            @Override
            public void run() {
                // A null recipient leaves "smsto:", so the composer opens with no number; the body
                // goes in the "sms_body" extra.
                String uri = "smsto:";
                if (to != null) {
                    uri = uri + to;
                }
                Intent sendSMSIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                sendSMSIntent.putExtra("sms_body", body);
                getActivity().startActivity(sendSMSIntent);
            }
        });
    }

    /**
     * Runs the task on the activity's UI thread. From API 17, where isDestroyed exists, the task
     * is skipped once the activity is destroyed; older versions always run it.
     */
    void runOnActivityThread(final Runnable runnable) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    runnable.run();
                } else {
                    if (!getActivity().isDestroyed()) {
                        runnable.run();
                    }
                }

            }
        });
    }
}
