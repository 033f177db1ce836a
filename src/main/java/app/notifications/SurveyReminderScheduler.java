package app.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.util.SurveyNotificationPublisher;

import app.activation.ReminderScheduler;
import app.core.PrefKey;
import app.core.PreferenceApi;
import client.ClientContext;

/**
 * The app's survey reminders: each reminder is an alarm that hands its notification to
 * SurveyNotificationPublisher, which posts it.
 */
public class SurveyReminderScheduler extends SurveyReminderNotifier {

    public static final String ACTION_REMINDER = "com.velledex.surveyNotificationAction";

    public final Context appContext;
    public final ClientContext clientContext;

    public SurveyReminderScheduler(Context context, ClientContext clientContext, PreferenceApi settings) {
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
                ACTION_REMINDER, SurveyNotificationPublisher.class, clientContext, appContext);
        ReminderScheduler.scheduleAlarm(notificationId, timeMillis, notification, showSurvey, pendingIntent,
                SurveyNotificationPublisher.class, alarmManager(), appContext);
    }

    @Override
    public void cancelReminder(int notificationId, NotificationConfig notification, boolean showSurvey) {
        ReminderScheduler.cancelReminder(notificationId, notification, showSurvey, null, ACTION_REMINDER,
                SurveyNotificationPublisher.class, clientContext, alarmManager(), appContext);
    }

    @Override
    public long getInstallTime() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return System.currentTimeMillis();
        }
    }

    @Override
    public void cancelReminders() {
        cancelNotifications(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, null);
    }
}
