/*
 * Base receiver that posts notifications carried inside broadcast intents. onReceive sends actions
 * the subclass accepts to showNotification and sends boot-completed to onBootCompleted.
 * showNotification reads the id and Notification from the extras, makes the notification
 * auto-cancel and posts it only if UiHelper allows that id.
 */
package com.velledex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public abstract class NotificationPublisher extends BroadcastReceiver {
	public static final Logger logger =
		MoboLogger.INSTANCE.getLogger(NotificationPublisher.class.getName());
	public final void showNotification(final Context pContext, final Intent pIntent) {
		// Reads the "notification_id" extra, which defaults to 0 when absent. The "notification"
		// parcelable must be present, because its flags are changed directly.
		final int notificationId = pIntent.getExtras().getInt("notification_id");
		final Notification notification =
			(Notification) pIntent.getExtras().getParcelable("notification");
		// With auto-cancel set, tapping the notification dismisses it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager =
				(NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// A reminder id first removes the notification one id below it. For example, reminder 101
		// cancels 100, so the reminder takes the place of its predecessor.
		if(isReminderId(notificationId)) {
			logger.warn("Survey: notificationPublisher cancelling: {}", notificationId - 1);
			notificationManager.cancel(notificationId - 1);
		}

		logger.warn("Survey: notificationpublisher received broadcast: time: {} id: {}, notification: {}",
			System.currentTimeMillis(), notificationId, notification);
		// A notification that is not allowed is only logged and never posted.
		if(UiHelper.isNotificationAllowed(notificationId)) {
			notificationManager.notify(notificationId, notification);
		} else {
			logger.warn(
				"Survey: notificationPublisher: sendNotification now allowed for notificationID: {}",
				notificationId);
		}
	}
	@Override
	public void onReceive(final Context pContext, final Intent pIntent) {
		final String action = pIntent.getAction();
		logger.warn("onReceive: NotificationPublisher action: {}", action);
		if(isNotificationAction(action)) {
			showNotification(pContext, pIntent);
		} else if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			onBootCompleted();
		}
	}
	public abstract boolean isReminderId(int id);
	public abstract boolean isNotificationAction(String action);
	public abstract void onBootCompleted();
}
