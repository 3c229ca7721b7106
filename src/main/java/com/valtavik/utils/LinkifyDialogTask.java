/*
 * Shows a dialog from the current Unity activity with a title, a message followed by a link the
 * user can tap, and an OK button that calls the given listener. HWUtils.showLinkifyDialog posts it
 * to the UI thread.
 */
package com.valtavik.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class LinkifyDialogTask implements Runnable {
    private final String message;
    private final String linkUrl;
    private final DialogInterface.OnClickListener listener;
    private final String title;

    public LinkifyDialogTask(String message, String linkUrl, DialogInterface.OnClickListener listener, String title) {
        this.message = message;
        this.linkUrl = linkUrl;
        this.listener = listener;
        this.title = title;
    }

    @Override
    public void run() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || activity.isFinishing()) {
            Log.e("[LinkifyDialogTask] No activity to show the dialog");
            return;
        }

        SpannableStringBuilder text = new SpannableStringBuilder(message != null ? message : "");
        if (linkUrl != null && !linkUrl.isEmpty()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            int start = text.length();
            text.append(linkUrl);
            // An explicit span makes the whole link tappable whatever its scheme.
            text.setSpan(new URLSpan(linkUrl), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView view = new TextView(activity);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, 0);
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
