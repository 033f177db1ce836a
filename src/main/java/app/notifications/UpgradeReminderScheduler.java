package app.notifications;

import android.content.Context;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.util.UpgradeNotificationPublisher;

import app.core.PrefKey;
import app.core.PreferenceApi;
import client.ClientContext;

/**
 * The app's upgrade reminders (introducing the features of a new version, from the new-feature
 * configuration): each reminder is an alarm that hands its notification to
 * UpgradeNotificationPublisher.
 */
public class UpgradeReminderScheduler extends UpgradeReminderNotifier {

    public static final String ACTION_REMINDER = "com.velledex.upgradeNotificationAction";

    public final ReminderAlarms alarms;

    public UpgradeReminderScheduler(Context context, ClientContext clientContext, PreferenceApi settings) {
        super(settings);
        this.alarms = new ReminderAlarms(context, clientContext, ACTION_REMINDER, UpgradeNotificationPublisher.class);
    }

    @Override
    public void scheduleReminder(int notificationId, long timeMillis, NotificationConfig notification, boolean showSurvey) {
        alarms.schedule(notificationId, timeMillis, notification, showSurvey);
    }

    @Override
    public void cancelReminder(int notificationId, NotificationConfig notification, boolean showSurvey) {
        alarms.cancel(notificationId, notification, showSurvey);
    }

    @Override
    public long getInstallTime() {
        return alarms.installTime();
    }

    /** After an upgrade: schedules the reminders introducing the new features. */
    @Override
    public void introduceFeatures() {
        setUpgradeReminderNotifications();
    }

    /** Schedules the upgrade reminders unless they are already scheduled. */
    @Override
    public void start() {
        if (!isRunning()) {
            setUpgradeReminderNotifications();
        }
    }

    /** Whether upgrade reminders are scheduled. */
    @Override
    public boolean isRunning() {
        return !settings.getSet(PrefKey.SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID).isEmpty();
    }

    @Override
    public void release() {
        cancelUpgradeReminders();
    }

    /** Re-reads the new-feature configuration. */
    @Override
    public void refresh() {
        newFeatureConfig = MoboConfigInstance.get().getGlobal().getNewFeatureConfig();
    }
}
