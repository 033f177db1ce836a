package app.notifications;

import android.content.Context;

import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.util.SurveyNotificationPublisher;

import app.core.PrefKey;
import app.core.PreferenceApi;
import client.ClientContext;

/**
 * The app's survey reminders: each reminder is an alarm that hands its notification to
 * SurveyNotificationPublisher, which posts it.
 */
public class SurveyReminderScheduler extends SurveyReminderNotifier {

    public static final String ACTION_REMINDER = "com.velledex.surveyNotificationAction";

    public final ReminderAlarms alarms;

    public SurveyReminderScheduler(Context context, ClientContext clientContext, PreferenceApi settings) {
        super(settings);
        this.alarms = new ReminderAlarms(context, clientContext, ACTION_REMINDER, SurveyNotificationPublisher.class);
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

    @Override
    public void cancelReminders() {
        cancelNotifications(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, null);
    }
}
