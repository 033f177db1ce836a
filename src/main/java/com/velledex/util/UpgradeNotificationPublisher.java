/*
 * A NotificationPublisher subclass for upgrade reminders: it accepts IDs in the upgrade reminder
 * range and only the upgrade action string, and on boot it cancels upgrade reminders through the
 * injected NewFeatureController. Each received intent is logged, this instance is registered with
 * the application's CacheComponent, and only then does the superclass handle the intent.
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

import app.core.NewFeatureController;

public class UpgradeNotificationPublisher extends com.velledex.util.NotificationPublisher {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(UpgradeNotificationPublisher.class.getName());
    @Inject public NewFeatureController upgradeReminder;

    @Override
    public boolean isReminderId(final int notificationId) {
        // The minimum ID is excluded and the maximum included, so an ID equal to getMinId() is not
        // treated as an upgrade reminder.
        return UiHelper.NotificationType.UPGRADE_REMINDER_NOTIFICATION_BASE.getMinId() < notificationId && notificationId <= UiHelper.NotificationType.UPGRADE_REMINDER_NOTIFICATION_BASE.getMaxId();
    }

    @Override
    public boolean isNotificationAction(final String action) {
        return "com.velledex.upgradeNotificationAction".equals(action);
    }

    @Override
    public void onBootCompleted() {
        upgradeReminder.cancelUpgradeReminders();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // This logs at warn level on every receive, not only on errors.
        logger.warn("onReceive: upgradeNotificationAction");
        ((CacheComponent) ComponentProvider.INSTANCE.forContext(context.getApplicationContext()).component()).registerUpgradePublisher(this);
        super.onReceive(context, intent);
    }
}
