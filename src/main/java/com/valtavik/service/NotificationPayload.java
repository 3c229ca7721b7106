/*
 * What NotificationBuilder shows for one push payload: the notification id derived from
 * "push_id", the app's small icon, "priority", "group_key", and the view configs read from the
 * "view" and "big_view" objects (images are downloaded here, so build it off the main thread).
 */
package com.valtavik.service;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.valtavik.main.R;
import com.valtavik.utils.JsonUtils;

import org.json.JSONObject;

public class NotificationPayload {
    private final int notificationId;
    private final int priority;
    private final String groupKey;
    private final NotificationViewConfig viewConfig;
    private final NotificationViewConfig bigViewConfig;
    private final boolean hasBigView;

    public NotificationPayload(Context context, JSONObject json) {
        notificationId = notificationIdFor(JsonUtils.getString(json, "push_id", ""));
        priority = JsonUtils.getInt(json, "priority", NotificationCompat.PRIORITY_DEFAULT);
        groupKey = JsonUtils.getString(json, "group_key", "");
        viewConfig = new NotificationViewConfig(json.optJSONObject("view"));
        JSONObject bigView = json.optJSONObject("big_view");
        hasBigView = bigView != null;
        bigViewConfig = new NotificationViewConfig(bigView);
    }

    /**
     * A numeric push_id is the id itself, so "remove_push_id" with the same number cancels it;
     * any other push_id gives its hashCode. The same push_id always gives the same id.
     */
    static int notificationIdFor(String pushId) {
        try {
            return Integer.parseInt(pushId.trim());
        } catch (NumberFormatException e) {
            return pushId.hashCode();
        }
    }

    public int getNotificationId() {
        return notificationId;
    }

    public int getSmallIcon() {
        return R.drawable.ic_notification;
    }

    public int getPriority() {
        return priority;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public NotificationViewConfig getViewConfig() {
        return viewConfig;
    }

    /**
     * Never null: without a "big_view" object it holds the defaults (and hasBigView is false).
     */
    public NotificationViewConfig getBigViewConfig() {
        return bigViewConfig;
    }

    public boolean hasBigView() {
        return hasBigView;
    }
}
