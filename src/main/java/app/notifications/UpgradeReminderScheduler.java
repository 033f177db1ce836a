package app.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.util.UpgradeNotificationPublisher;

import app.activation.ReminderScheduler;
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

    public final Context appContext;
    public final ClientContext clientContext;

    public UpgradeReminderScheduler(Context context, ClientContext clientContext, PreferenceApi settings) {
        super(settings);
        this.appContext = context.getApplicationContext();
        this.clientContext = clientContext;
    }

    public final AlarmManager alarmManager() {
        return (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void scheduleReminder(int notificationId, long timeMillis, NotificationConfig notification, boolean showSurvey) {
        PendingIntent pendingIntent = ReminderScheduler.buildReminderIntent(notificationId, notification, showSurvey, null,
                ACTION_REMINDER, UpgradeNotificationPublisher.class, clientContext, appContext);
        ReminderScheduler.scheduleAlarm(notificationId, timeMillis, notification, showSurvey, pendingIntent,
                UpgradeNotificationPublisher.class, alarmManager(), appContext);
    }

    @Override
    public void cancelReminder(int notificationId, NotificationConfig notification, boolean showSurvey) {
        ReminderScheduler.cancelReminder(notificationId, notification, showSurvey, null, ACTION_REMINDER,
                UpgradeNotificationPublisher.class, clientContext, alarmManager(), appContext);
    }

    @Override
    public long getInstallTime() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return System.currentTimeMillis();
        }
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
