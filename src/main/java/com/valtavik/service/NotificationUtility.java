/*
 * Static helpers the game calls for notification housekeeping: cancelling posted notifications,
 * reading the payload a tapped notification delivered to the activity, checking notification and
 * channel settings, and routing foreground pushes to a single registered listener. Most methods
 * use UnityPlayer.currentActivity as their context.
 */
package com.valtavik.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.valtavik.utils.Log;
import com.unity3d.player.UnityPlayer;

public class NotificationUtility {

	/**
	 * A single static receiver for foreground payloads; setNotificationListener replaces it, and
	 * setting null turns forwarding off.
	 */
	private static NotificationListener listener = null;

	/**
	 * Cancels notification using it's id.
	 */
	static void cancelNotificationById(int notificationId, Context context) {
		// Any failure, including a missing notification service, is logged and swallowed.
		try {
			NotificationManager notifManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.cancel(notificationId);

		} catch (Exception e) {
			Log.e("Error cancelling existing notification: " + e);
		}
	}


	/**
	 * Removes notifications from notification bar
	 */
	public static void cancelAllNotifications() {
		try {
			NotificationManager notifManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.cancelAll();

		} catch (Exception e) {
			Log.e("Error cancelling all notifications");
		}
	}

	/**
	 * Checks if there is a push notification waiting to be opened.
	 * Returns an empty array if there is no push notification.
	 */
	public static String[] checkForNotification() {
		if (UnityPlayer.currentActivity == null || UnityPlayer.currentActivity.getIntent() == null) {
			return new String[0];
		}
		String notificationData = "";
		// The extra is removed after reading, so a later call returns an empty array instead of
		// the same payload again.
		if (UnityPlayer.currentActivity.getIntent().hasExtra("notificationData")) {
			notificationData = UnityPlayer.currentActivity.getIntent().getStringExtra("notificationData");
			UnityPlayer.currentActivity.getIntent().removeExtra("notificationData");
			return new String[]{notificationData};
		}

		return new String[0];
	}


	/**
	 * Checks push notifications settings status
	 */
	public static boolean getNotificationSettings() {
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(UnityPlayer.currentActivity.getApplicationContext());
		return notificationManagerCompat.areNotificationsEnabled();
	}

	public static void invokeNotification(String notificationPayload) {
		// Payloads that arrive while no listener is set are dropped.
		if (listener != null) {
			listener.invoke(notificationPayload);
		}
	}

	public static boolean isChannelEnabled(String channelId) {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		// Before Android O there are no channels, so every channel counts as enabled. From O on, a
		// missing channel, or one set to IMPORTANCE_NONE, counts as disabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = null;
			try {
				notificationChannel = nManager.getNotificationChannel(channelId);
			} catch (Exception e){}
			if(notificationChannel == null){
				return false;
			}
			return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
		} else {
			return true;
		}
	}

	public static void setNotificationListener(NotificationListener listener) {
		NotificationUtility.listener = listener;
	}

	/**
	 * Instance wrapper that cancels through the current activity.
	 */
	public void cancelNotification(int notificationId) {
		cancelNotificationById(notificationId, UnityPlayer.currentActivity);
	}
}
