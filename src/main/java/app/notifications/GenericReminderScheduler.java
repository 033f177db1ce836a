package app.notifications;

import android.content.Context;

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

    public final ReminderAlarms alarms;

    public GenericReminderScheduler(Context context, ClientContext clientContext, PreferenceApi settings) {
        super(settings);
        this.alarms = new ReminderAlarms(context, clientContext, ACTION_REMINDER, GenericNotificationPublisher.class);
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

    /** After a reboot: sets the alarms of the recorded reminders that are still ahead. */
    @Override
    public void start() {
        if (isRunning()) {
            ReminderScheduler.restoreOnBoot(settings.getSet(PrefKey.SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS),
                    userMessagingConfig.getReminderConfig(), this, PrefKey.SCHEDULED_GENERIC_REMINDERS_ID);
        }
    }
}
