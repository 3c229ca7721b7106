/*
 * Turns a received push payload (JSON) into a posted Android notification, or hands it to the
 * in-app listener while the game is in the foreground. buildNotification filters by token, reports
 * the push, merges any "config" block into the stored remote config and cancels the notification
 * named by "remove_push_id". postNotification then builds the notification from ChannelsManager's
 * channel and NotificationPayload's display settings, using buildRemoteViews for custom layouts
 * and getSoundUri for bundled sounds.
 */
package com.valtavik.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.valtavik.main.R;
import com.valtavik.utils.HWUtils;
import com.valtavik.utils.JsonUtils;
import com.valtavik.utils.Log;
import com.valtavik.utils.PlayerPrefs;
import com.valtavik.utils.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBuilder {

    /**
     * Copies each key of the payload's "config" object into the JSON stored under REMOTE_CONFIG_1,
     * so server values win and other stored keys remain. Example: stored {"a":1,"b":2} plus server
     * {"b":3,"c":4} saves {"a":1,"b":3,"c":4}.
     */
    private static void mergeRemoteConfig(JSONObject json, Context context) {
        if (!json.has("config")) {
            return;
        }
        JSONObject serverConfig = null;
        try {
            // A "config" value that is not a JSON object fails the cast; the error is logged and
            // nothing is stored.
            serverConfig = (JSONObject) json.get("config");
        } catch (Exception e) {
            Log.e("Error while parsing remote config " + e.getMessage());
        }
        if (serverConfig == null) {
            return;
        }
        // The stored value is URI-encoded JSON, so it is decoded before parsing and encoded again
        // before saving.
        String localConfigString = Uri.decode(PlayerPrefs.getString(context, "REMOTE_CONFIG_1", null));
        JSONObject localConfigJson = JsonUtils.parseString(localConfigString);
        JSONObject jsonToSave;
        if (localConfigJson != null) {
            Iterator<String> keys = serverConfig.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A key that fails to copy is skipped, and the rest still merge.
                    localConfigJson.put(key, serverConfig.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsonToSave = localConfigJson;
        } else {
            jsonToSave = serverConfig;
        }
        PlayerPrefs.putString(context, "REMOTE_CONFIG_1", Uri.encode(jsonToSave.toString()));
    }

    private static void cancelRemovedPush(JSONObject json, Context context) {
        if (!json.has("remove_push_id")) {
            return;
        }
        int removePushId = JsonUtils.getInt(json, "remove_push_id", 0);
        NotificationUtility.cancelNotificationById(removePushId, context);
    }

    /**
     * Handles one received payload; classActivity is the activity the notification opens.
     * Reporting, config merging and cancellation come first, so they still happen when
     * postNotification returns early, for example for a payload with no "push_id".
     */
    public static void buildNotification(Context context, JSONObject json, Class<? extends  Activity> classActivity) {


        String necessaryToken = JsonUtils.getString(json, "necessary_token", "");
        // Only "i-am-retargeting", ignoring case, passes; a missing token reads as "" and fails.
        if(! "i-am-retargeting".equalsIgnoreCase(necessaryToken)){
            Log.d("necessary_token is missing or necessary_token != i-am-retargeting. It's not our push, so skip it!");
            return;
        }

        String pushId = JsonUtils.getString(json, "push_id", "");
        String channelId = JsonUtils.getString(json, "channel_id", "");
        StatisticsManager.reportPushEvent(context, pushId, channelId);


        mergeRemoteConfig(json, context);
        cancelRemovedPush(json, context);
        postNotification(json, context, classActivity);
    }

    /**
     * Returns without posting when "push_id" is absent, the notification service is unavailable,
     * or ChannelsManager gives no channel or an empty channel id.
     */
    private static void postNotification(JSONObject json, Context context, Class<? extends Activity> classActivity) {
        if (!json.has("push_id")) {
            Log.d("_push_id is missing!");
            return;
        }

        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager == null) {
            return;
        }

        ChannelConfig channelConfig = ChannelsManager.buildChannel(context, json, notifManager);
        if (channelConfig == null) {
            return;
        }

        String channelId = channelConfig.getChannelId();
        if (TextUtils.isEmpty(channelId)) {
            return;
        }

        // With no listener set, invokeNotification does nothing, so the payload is dropped.
        if (UnityPlayer.currentActivity != null && HWUtils.isAppInForeground()) {
            // App is in the foreground: hand the payload to the listener instead of posting it
            NotificationUtility.invokeNotification(json.toString());
            return;
        }

        NotificationPayload payload = new NotificationPayload(context, json);
        // The full JSON travels as "notificationData"; NotificationUtility.checkForNotification
        // reads and clears it once the activity opens.
        Intent intent = new Intent(context.getApplicationContext(), classActivity);
        intent.putExtra("notificationData", json.toString());

        PendingIntent pendingIntent;
        // The notification id is also the request code, so each id has its own intent.
        // FLAG_CANCEL_CURRENT replaces an earlier intent with the same id, so the extra holds the
        // latest payload.
        pendingIntent = PendingIntent.getActivity(context, payload.getNotificationId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The vibration and sound default flags below are OR-ed onto this starting value.
        int notificationDefaults = 16;
        if (channelConfig.isVibrationEnabled()) {
            notificationDefaults |= Notification.DEFAULT_VIBRATE;
        }
        //Create base notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(payload.getViewConfig().title);
        notificationBuilder.setContentText(payload.getViewConfig().text);
        notificationBuilder.setSmallIcon(payload.getSmallIcon());
        notificationBuilder.setLargeIcon(payload.getViewConfig().icon);
        if (payload.hasBigView()) {
            NotificationCompat.BigTextStyle bigNotificationStyle = new NotificationCompat.BigTextStyle();
            bigNotificationStyle.setBigContentTitle(payload.getBigViewConfig().title);
            bigNotificationStyle.bigText(payload.getBigViewConfig().text);
            notificationBuilder.setStyle(bigNotificationStyle);
        }

        // A channel sound that resolves to a raw resource is used; a missing or unknown name falls
        // back to the default sound flag.
        if (channelConfig.isSoundEnabled()) {
            Uri soundUri = getSoundUri(context, channelConfig.getSoundName());
            if (soundUri != null) {
                notificationBuilder.setSound(soundUri);
            } else {
                notificationDefaults |= Notification.DEFAULT_SOUND;
            }
        }

        //Apply additional channel parameters
        notificationBuilder.setDefaults(notificationDefaults);
        int priority = payload.getPriority();
        // Only priorities from PRIORITY_MIN to PRIORITY_MAX are passed on; for example, 5 is
        // ignored.
        if (priority >= Notification.PRIORITY_MIN && priority <= Notification.PRIORITY_MAX) {
            notificationBuilder.setPriority(priority);
        }

        String groupKey = payload.getGroupKey();
        if (!groupKey.isEmpty()) {
            notificationBuilder.setGroup(groupKey);
        }

        // Custom layouts are used only when the view config opts out of the default view; the
        // expanded one also needs a big view.
        if (!payload.getViewConfig().useDefaultView) {
            RemoteViews remoteViews = buildRemoteViews(context, payload.getViewConfig(), false);
            notificationBuilder.setCustomContentView(remoteViews);
        }

        if (!payload.getBigViewConfig().useDefaultView && payload.hasBigView()) {
            RemoteViews bigRemoteViews = buildRemoteViews(context, payload.getBigViewConfig(), true);
            notificationBuilder.setCustomBigContentView(bigRemoteViews);
        }

        //Display notification
        notifManager.notify(payload.getNotificationId(), notificationBuilder.build());
    }

    /**
     * Fills the expanded or the collapsed bundled layout from a view config. A negative size,
     * width or padding keeps the layout's own value.
     */
    private static RemoteViews buildRemoteViews(Context context, NotificationViewConfig viewConfig, boolean isExpandedView) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), isExpandedView ? R.layout.big_custom_notification_view : R.layout.custom_notification_view);

        if (!viewConfig.titleHidden) {
            remoteViews.setTextViewText(R.id.notification_title, viewConfig.title);
            remoteViews.setTextColor(R.id.notification_title, viewConfig.titleColor);
            if (viewConfig.titleTextSize >= 0) {
                remoteViews.setTextViewTextSize(R.id.notification_title, TypedValue.COMPLEX_UNIT_PX, Utils.convertTextSize(context, viewConfig.titleTextSize));
            }
        } else {
            // INVISIBLE keeps the view's space, so the rest of the layout does not shift.
            remoteViews.setViewVisibility(R.id.notification_title, View.INVISIBLE);
        }

        if (!viewConfig.textHidden) {
            remoteViews.setTextViewText(R.id.notification_text, viewConfig.text);
            remoteViews.setTextColor(R.id.notification_text, viewConfig.textColor);
            // A maxLines of 1 forces one line, a value above 1 caps the line count, and 0 or less
            // only clears single-line mode. Example: 3 gives setSingleLine(false) and then
            // setMaxLines(3).
            remoteViews.setBoolean(R.id.notification_text, "setSingleLine", viewConfig.maxLines == 1);
            if(viewConfig.maxLines > 1) {
                remoteViews.setInt(R.id.notification_text, "setMaxLines", viewConfig.maxLines);
            }
            if (viewConfig.textSize >= 0) {
                remoteViews.setTextViewTextSize(R.id.notification_text, TypedValue.COMPLEX_UNIT_PX, Utils.convertTextSize(context, viewConfig.textSize));
            }
        } else {
            remoteViews.setViewVisibility(R.id.notification_text, View.INVISIBLE);
        }

        remoteViews.setImageViewBitmap(R.id.notification_icon, viewConfig.icon);
        if (viewConfig.iconMaxWidth >= 0) {
            // Width and padding are given in dp and converted to pixels; the padding is applied
            // equally on all four sides.
            remoteViews.setInt(R.id.notification_icon, "setMaxWidth", (int) Utils.convertDpToPx(context, viewConfig.iconMaxWidth));
        }
        if (viewConfig.iconPadding >= 0) {
            int pxIconPadding = (int) Utils.convertDpToPx(context, viewConfig.iconPadding);
            remoteViews.setViewPadding(R.id.notification_icon, pxIconPadding, pxIconPadding, pxIconPadding, pxIconPadding);
        }

        // All background slots are hidden first, so at most one shows. A gravity of "center" or
        // "left", in any case, picks that slot; any other value, or none, uses the right slot.
        remoteViews.setViewVisibility(R.id.notification_background_left, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.notification_background_center, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.notification_background_right, View.INVISIBLE);
        if (viewConfig.backgroundImage != null) {
            int backgroundId = R.id.notification_background_right;
            if (viewConfig.backgroundGravity != null) {
                if (viewConfig.backgroundGravity.equalsIgnoreCase("center")) {
                    backgroundId = R.id.notification_background_center;
                } else if (viewConfig.backgroundGravity.equalsIgnoreCase("left")) {
                    backgroundId = R.id.notification_background_left;
                }
            }
            remoteViews.setViewVisibility(backgroundId, View.VISIBLE);
            remoteViews.setImageViewBitmap(backgroundId, viewConfig.backgroundImage);
        }

        remoteViews.setInt(R.id.notification_layout, "setBackgroundColor", viewConfig.backgroundColor);
        return remoteViews;
    }

    static Uri getSoundUri(Context context, String soundResourceName) {
        if (soundResourceName == null || soundResourceName.isEmpty()) {
            return null;
        }
        int soundResourceId = context.getResources().getIdentifier(soundResourceName, "raw", context.getPackageName());
        if (soundResourceId == 0) {
            return null;
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundResourceId);
    }
}
