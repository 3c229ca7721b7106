/*
 * Reports which app the user picked in a share chooser back to Unity, sending its package name or
 * "[unknown]" to InvokeShareActivityResult.
 */
package com.valtavik.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valtavik.utils.HWUtils;

public class ShareResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // EXTRA_CHOSEN_COMPONENT exists only from API 22, so older devices report nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        ComponentName componentName = intent
                .getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);

        String clickedComponentName = "[unknown]";
        if (componentName != null) {
            clickedComponentName = componentName.getPackageName();
        }

        HWUtils.UnitySendMessage("HWUtils", "InvokeShareActivityResult", clickedComponentName);

    }
}
