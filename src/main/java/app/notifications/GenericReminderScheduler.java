package app.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.util.GenericNotificationPublisher;

import app.activation.ReminderScheduler;
import app.core.PrefKey;
import app.core.PreferenceApi;
import client.ClientContext;

/**
 * The app's generic reminders (from the user messaging configuration): each reminder is an alarm
 * that hands its notification to GenericNotificationPublisher. After a reboot (start) the
 * reminders still ahead are set again.
 */
public class GenericReminderScheduler extends GenericReminderNotifier {

    public static final String ACTION_REMINDER = "com.velledex.genericNotificationAction";

    public final Context appContext;
    public final ClientContext clientContext;

    public GenericReminderScheduler(Context context, ClientContext clientContext, PreferenceApi settings) {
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
                ACTION_REMINDER, GenericNotificationPublisher.class, clientContext, appContext);
        ReminderScheduler.scheduleAlarm(notificationId, timeMillis, notification, showSurvey, pendingIntent,
                GenericNotificationPublisher.class, alarmManager(), appContext);
    }

    @Override
    public void cancelReminder(int notificationId, NotificationConfig notification, boolean showSurvey) {
        ReminderScheduler.cancelReminder(notificationId, notification, showSurvey, null, ACTION_REMINDER,
                GenericNotificationPublisher.class, clientContext, alarmManager(), appContext);
    }

    @Override
    public long getInstallTime() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return System.currentTimeMillis();
        }
    }

    /** After a reboot: sets the alarms of the recorded reminders that are still ahead. */
    @Override
    public void start() {
        if (isRunning()) {
            ReminderScheduler.restoreOnBoot(settings.getSet(PrefKey.SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS),
                    userMessagingConfig.getReminderConfig(), this, PrefKey.SCHEDULED_GENERIC_REMINDERS_ID);
        }
    }
}
