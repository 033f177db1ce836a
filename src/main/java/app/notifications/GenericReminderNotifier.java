/*
 * Guards and drives the generic reminder notifications described by the global user messaging
 * config. The constructor caches that config and rejects a reminder config whose id block would
 * fall outside the generic reminder range. stop then cancels any reminders recorded in preferences
 * and schedules a fresh set through the inherited ReminderManager helpers. Two preference sets,
 * the scheduled reminder ids and their notification ids, are the shared state: scheduling fills
 * them, clearSchedule empties them, and shouldPostGenericNotifications reports true only while the
 * reminder id set is empty. A separate preference flag, read by isOverridden and cleared by
 * resetOverride, feeds the scheduling decision in stop.
 */
package app.notifications;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.UserMessagingConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashSet;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.ReminderManager;
import app.core.ServiceController;

/**
 * Schedules and cancels generic reminder notifications from the user messaging config.
 */
public abstract class GenericReminderNotifier extends ReminderManager implements ServiceController {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(GenericReminderNotifier.class.getName());
    public UserMessagingConfig userMessagingConfig;

    public GenericReminderNotifier(PreferenceApi settings) {
        super(settings);
        userMessagingConfig = MoboConfigInstance.get().getGlobal().getUserMessagingConfig();
        final ReminderConfig reminderConfig = userMessagingConfig.getReminderConfig();
        if (reminderConfig != null) {
            // The ids used run from notificationBase up to notificationBase + maxReminders, so
            // both ends must lie within the generic range. For example, with a range of 100 to
            // 200, a base of 190 and 20 reminders gives 210, which exceeds 200 and throws, while a
            // base of 150 with 20 reminders passes. With no reminder config the check is skipped.
            if (reminderConfig.getNotificationBase() < UiHelper.NotificationType.GENERIC_REMINDER_NOTIFICATION_BASE.getBase() ||
                    (reminderConfig.getNotificationBase() + reminderConfig.getMaxReminders()) >
                            UiHelper.NotificationType.GENERIC_REMINDER_NOTIFICATION_BASE.getMax()) {
                throw new IllegalStateException("GENERIC NOTIFICATION IDS outside of allowable range: notificationBase: " + reminderConfig.getNotificationBase()
                        + "maxReminder: " + reminderConfig.getMaxReminders() + "NOTIFICATION_BASE: " + UiHelper.NotificationType.GENERIC_REMINDER_NOTIFICATION_BASE.getBase()
                        + "NOTIFICATION_MAX: " + UiHelper.NotificationType.GENERIC_REMINDER_NOTIFICATION_BASE.getMax());
            }
        }
    }

    /**
     * Generic notifications may post when a reminder config exists, none are scheduled yet and,
     * if required by the config, the license is active.
     *
     * @return should notifications be allowed to post
     */

    public boolean shouldPostGenericNotifications(PreferenceApi settings) {

        // Reads the global config afresh rather than the cached field, and reads the scheduled ids
        // from the settings passed in. Posting needs all three: a reminder config, no scheduled
        // reminder ids yet, and either no active-license requirement or LICENSE_ACTIVE set to
        // true.
        final UserMessagingConfig cfg = MoboConfigInstance.get().getGlobal().getUserMessagingConfig();
        if (cfg.getReminderConfig() != null && settings.getSet(PrefKey.SCHEDULED_GENERIC_REMINDERS_ID).isEmpty()
                && (!cfg.getReminderConfig().isOnlyNotifyForActiveLicense()
                || settings.getBoolean(PrefKey.LICENSE_ACTIVE) == true)) {
            LOG.warn("should post generic notifications true");
            return true;
        }
        LOG.warn("should post generic notifications false");
        return false;
    }

    @Override
    public boolean isRunning() {
        // Reports true exactly when a reminder config is cached; nothing here tracks whether
        // reminders are actually posted.
        if (userMessagingConfig != null && userMessagingConfig.getReminderConfig() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        // Runs before the scheduling step, so any reminders recorded in preferences are cancelled
        // before new ones are scheduled.
        cancelGenericReminders();
        LOG.warn("setGenericReminderNotifications ");
        boolean hasReminder = isRunning();
        boolean callerOverride = isOverridden();
        // Passed through unchanged as the start time argument of scheduleNotifications.
        final long startDate = this.userMessagingConfig.getNotificationStartDateMillis();
        // Queue reminders if a reminder config exists or scheduling is overridden, provided a
        // reminder config is present to schedule from.
        if ((isRunning() || callerOverride) && userMessagingConfig.getReminderConfig() != null) {
            LOG.warn("hasReminder:  {} override:  {}", hasReminder, callerOverride);
            // The reminder config is known to be present here.
            scheduleNotifications(userMessagingConfig.getReminderConfig().getNotificationBase(),
                    PrefKey.SCHEDULED_GENERIC_REMINDERS_ID,
                    PrefKey.SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS,
                    userMessagingConfig.getReminderConfig(),
                    startDate);
        }
    }

    public void cancelGenericReminders() {
        // cancel all generic reminders once we have determined they are scheduled
        if (isRunning() && settings.getSet(PrefKey.SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS).size() > 0) {

            final ReminderConfig cfg = this.userMessagingConfig.getReminderConfig();
            LOG.warn("cancelling Reminders: generic_reminder_notif present");
            cancelNotifications(PrefKey.SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS, cfg);
        }
    }

    @Override
    public void resetOverride() {
        // Clears the flag that forces scheduling in stop.
        settings.putBoolean(PrefKey.OVERRIDE_GENERIC_REMINDER_SCHEDULES, false);
    }

    @Override
    public void clearSchedule() {
        LOG.warn("Notification: clearSchedule");
        // Empties both stored sets without cancelling anything already posted. After this,
        // shouldPostGenericNotifications can return true again because the reminder id set is
        // empty.
        settings.putSet(PrefKey.SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS, new HashSet<String>());
        settings.putSet(PrefKey.SCHEDULED_GENERIC_REMINDERS_ID, new HashSet<String>());

    }

    @Override
    public boolean isOverridden() {
        // Read by stop, where a true flag also allows scheduling; resetOverride writes it back to
        // false.
        return settings.getBoolean(PrefKey.OVERRIDE_GENERIC_REMINDER_SCHEDULES);
    }
}
