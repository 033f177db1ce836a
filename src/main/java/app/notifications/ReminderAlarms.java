package app.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.velledex.common.config.notification.NotificationConfig;

import app.activation.ReminderScheduler;
import client.ClientContext;

/**
 * The alarms of one kind of reminder: each reminder is an alarm with the kind's action that hands its
 * notification to the kind's publisher (a receiver), which posts it. Shared by the survey, upgrade and
 * generic reminder schedulers, which differ only in action and publisher.
 */
public final class ReminderAlarms {

    public final Context appContext;
    public final ClientContext clientContext;
    public final String action;
    public final Class<?> publisher;

    public ReminderAlarms(Context context, ClientContext clientContext, String action, Class<?> publisher) {
        this.appContext = context.getApplicationContext();
        this.clientContext = clientContext;
        this.action = action;
        this.publisher = publisher;
    }

    public AlarmManager alarmManager() {
        return (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
    }

    public void schedule(int notificationId, long timeMillis, NotificationConfig notification, boolean showSurvey) {
        PendingIntent pendingIntent = ReminderScheduler.buildReminderIntent(notificationId, notification, showSurvey, null,
                action, publisher, clientContext, appContext);
        ReminderScheduler.scheduleAlarm(notificationId, timeMillis, notification, showSurvey, pendingIntent,
                publisher, alarmManager(), appContext);
    }

    public void cancel(int notificationId, NotificationConfig notification, boolean showSurvey) {
        ReminderScheduler.cancelReminder(notificationId, notification, showSurvey, null, action,
                publisher, clientContext, alarmManager(), appContext);
    }

    /** When the app was first installed; now if the package can't be read. */
    public long installTime() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return System.currentTimeMillis();
        }
    }
}
