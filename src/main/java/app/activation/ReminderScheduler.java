/*
 * Schedules, cancels and restores reminder alarms whose PendingIntent targets a publisher
 * component and carries a fully built notification. buildReminderIntent makes the notification and
 * the PendingIntent keyed by the request code. scheduleAlarm hands that intent to AlarmManager and
 * enables the publisher component, while cancelReminder rebuilds the same intent to cancel the
 * alarm and then disables the component. restoreOnBoot walks stored "id:timeMillis" entries and
 * re-schedules, through a ReminderManager, those still in the future. All methods are static and
 * share only the logger.
 */
package app.activation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.utilities.logging.MoboLogger;

import broadcast.BroadcastHelper;

import java.util.ArrayList;
import java.util.Set;

import client.ClientContext;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.ReminderManager;
import app.core.TextUtils2;

public abstract class ReminderScheduler {


    public final static Logger log = MoboLogger.INSTANCE.getLogger(ReminderScheduler.class.getSimpleName());


    /**
     * showSurvey must not be null, since it is unboxed when passed to buildReminderIntent. The
     * intent is rebuilt from the same request code, publisher class and action so AlarmManager can
     * match the alarm that scheduleAlarm set.
     */
    public static void cancelReminder(int reqCode,
                                      NotificationConfig notification,
                                      Boolean showSurvey,
                                      String ACTION_LAUNCH_SURVEY,
                                      String ACTION_REMINDER,
                                      Class publisher,
                                      ClientContext context,
                                      AlarmManager alarmManager,
                                      Context appContext) {

        PendingIntent pendingIntent = buildReminderIntent(reqCode, notification, showSurvey, ACTION_LAUNCH_SURVEY, ACTION_REMINDER, publisher, context, appContext);

        alarmManager.cancel(pendingIntent);

        disableReceiver(publisher, appContext);

    }


    /**
     * The component is switched off only when its setting is explicitly ENABLED. A component still
     * in its default state is left unchanged and nothing is logged.
     */
    public static void disableReceiver(Class publisher, Context appContext) {
        ComponentName publisherComp = new ComponentName(appContext, publisher);
        PackageManager pm = appContext.getPackageManager();
        if (pm.getComponentEnabledSetting(publisherComp) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(publisherComp,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            log.warn("Trial: Disabling NotificationPublisher");
        }
    }

    public static PendingIntent buildReminderIntent(int reqCode,
                                                    NotificationConfig notif,
                                                    boolean showSurvey,
                                                    String ACTION_LAUNCH_SURVEY,
                                                    String ACTION_REMINDER,
                                                    Class publisherClass,
                                                    ClientContext context,
                                                    Context appContext) {
        Context ctx = appContext;
        Intent launchIntent = AppNotifications.getLaunchIntent(ctx);

        // The survey extra and action are added only when showSurvey is true and an action name is
        // given. Otherwise the launch intent opens as returned.
        if (showSurvey && ACTION_LAUNCH_SURVEY != null) {
            launchIntent.putExtra(ACTION_LAUNCH_SURVEY, true);
            launchIntent.setAction(ACTION_LAUNCH_SURVEY);
        }

        // Every content intent uses request code 0, so launch intents that compare equal share one
        // PendingIntent. FLAG_UPDATE_CURRENT then replaces its extras with those of the latest
        // reminder built.
        PendingIntent showSurveyPendingIntent = PendingIntent.getActivity(ctx, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = AppNotifications.newNotificationBuilder(ctx)
                .setContentTitle(notif.getTitle())
                .setContentText(notif.getBody())
                .setSmallIcon(context.getNotificationIcon())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(showSurveyPendingIntent)
                .build();


        // reqCode is both the notification_id extra and the PendingIntent request code, so each id
        // maps to its own alarm slot.
        Intent intent = new Intent(ctx, publisherClass);
        // idempotent add extra and replace action.
        intent.putExtra("notification_id", reqCode);
        intent.putExtra("notification", notification);
        intent.setAction(ACTION_REMINDER);

        PendingIntent pendingIntent = BroadcastHelper.getBroadcast(ctx,
                reqCode,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent;
    }


    public static void scheduleAlarm(int reqCode,
                                     long futureInMillis,
                                     NotificationConfig notif,
                                     boolean showSurvey,
                                     PendingIntent pendingIntent,
                                     Class publisherClass,
                                     AlarmManager alarmManager,
                                     Context appContext) {
        Context ctx = appContext;
        log.warn("alarmManager id: {} at: {} notif: {}", reqCode, futureInMillis, notif.getTitle());
        // RTC reads futureInMillis as wall-clock epoch milliseconds, the same scale as
        // System.currentTimeMillis, and does not wake the device when it fires.
        alarmManager.set(AlarmManager.RTC, futureInMillis, pendingIntent);

        ComponentName receiver = new ComponentName(ctx, publisherClass);
        PackageManager pm = ctx.getPackageManager();
        // The publisher is enabled after the alarm is set so it can receive the intent when the
        // alarm fires. disableReceiver reverses this.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        log.warn("Enabling NotificationPublisher");
    }


    public static void restoreOnBoot(Set<String> reminderSet,
                                     ReminderConfig notification,
                                     ReminderManager reminderManager,
                                     PrefKey REMINDER_SET_KEY) {

        // The time is read once, so every entry is compared against the same instant.
        long now = System.currentTimeMillis();

        // each entry is stored as "id:timeMillis"
        for (String reminder : reminderSet) {
            try {
                // "3:5000" splits into ["3", "5000"]. With now at 4000 it is scheduled; with now
                // at 6000 it is skipped and logged. Entries that do not split into exactly two
                // parts are ignored without a log.
                String[] details = TextUtils2.splitStrict(reminder, ":");
                if (details.length == 2) {
                	// A non-numeric time throws NumberFormatException here. The outer handler
                	// catches only IllegalStateException, so that exception leaves the loop and
                	// the method.
                	if (Long.valueOf(details[1]) > now) {

                        try {
                    	    reminderManager.scheduleReminder(Integer.valueOf(details[0]), Long.valueOf(details[1]), notification.getNotification(), notification.isNotificationDriven());
                            log.warn("onBoot schedulling id: {}, time: {}, showSurvey: {} body: {}", Integer.valueOf(details[0]), Long.valueOf(details[1]), notification.isNotificationDriven(), notification.getNotification().getBody());
                            // new ArrayList(int) creates an empty list whose initial capacity is
                            // the id, and that empty list is what storeReminders receives.
                            reminderManager.storeReminders(REMINDER_SET_KEY, notification, new ArrayList(Integer.valueOf(details[0])));
                        } catch (NumberFormatException e) {
                            // shouldnt happen
                        }
                    } else {
                        log.warn("onBoot skipping past notification id: {} time: {}", Integer.valueOf(details[0]), Long.valueOf(details[1]));

                    }

                }
            } catch (IllegalStateException e) {
                // The failing entry is logged at debug level, and the loop goes on to the next
                // entry.
                log.debug("Failed to parse reminders: {}", e);
            }
        }
    }


}
