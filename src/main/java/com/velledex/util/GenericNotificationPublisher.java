/*
 * Specializes NotificationPublisher for generic reminders. It accepts one action string, treats
 * ids in the generic reminder range as reminders and starts the injected worker on boot.
 */
package com.velledex.util;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.core.ServiceController;

/**
 * Notification publisher for generic reminder notifications.
 */
public class GenericNotificationPublisher
				extends NotificationPublisher {
	public static final Logger genericLogger = MoboLogger.INSTANCE.getLogger(
					GenericNotificationPublisher.class.getName());
	@Inject
	public ServiceController worker;

/*
 * isReminderId returns true if the id passed in lies within the generic reminder notification range.
 * */
	@Override
	public boolean isReminderId(int id) {
		UiHelper.NotificationType type = UiHelper.NotificationType.GENERIC_REMINDER_NOTIFICATION_BASE;
		// The range excludes its minimum and includes its maximum. If the minimum were 100 and the
		// maximum 110, id 100 would be rejected while 101 and 110 would be accepted.
		if(type.getMin() < id && id <= type.getMax())
			return true;
		else
		return false;
	}
	@Override
	public boolean isNotificationAction(String action) {
		genericLogger.warn("isNotificationAction: {}", action);
		return "com.velledex.genericNotificationAction".equals(action);
	}
	@Override
	public void onBootCompleted() {
		worker.start();
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// This assumes the intent carries extras, because toString is called on them directly.
		genericLogger.warn("onReceive: genericNotificationAction intent action: {} intent: {}", intent.getAction(), intent.getExtras().toString());
		((CacheComponent) ComponentProvider
						.INSTANCE
						.forContext(context.getApplicationContext())
						.getComponent()).injectReceiver(this);
		// Injection happens before delegating because onBootCompleted, reached through the parent,
		// uses the injected worker.
		super.onReceive(context, intent);
	}
}
