/*
 * Puts a text on the clipboard of the current Unity activity as its plain-text primary clip.
 * HWUtils.copyToClipboard posts it to the UI thread.
 */
package com.valtavik.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class ClipboardTask implements Runnable {
    private final String text;

    public ClipboardTask(String text) {
        this.text = text;
    }

    @Override
    public void run() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                Log.e("[ClipboardTask] No clipboard service");
                return;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        } catch (Exception e) {
            Log.e("[ClipboardTask] Can't copy to clipboard: " + e);
        }
    }
}
