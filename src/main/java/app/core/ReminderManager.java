package app.core;

import com.velledex.common.config.RepeatConfig;
import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Schedules a train of reminder notifications from a reminder configuration and keeps track of
 * them in the preferences, so they can be cancelled or restored after a reboot.
 * <p>
 * Reminder n (counting from 1) of a train is posted with notification id base + n. Two preference
 * sets record a train: the reminder set holds "identifier:id" entries, the notification set holds
 * "id:timeMillis" entries. Posting itself (the alarm and the publisher) is done by the concrete
 * manager, which knows the publisher receiver and its actions.
 */
public abstract class ReminderManager {
    public static final Logger REMINDER_LOG = MoboLogger.INSTANCE.getLogger(ReminderManager.class.getSimpleName());

    public static final long DAY_MILLIS = 86400000L;

    public final PreferenceApi settings;

    /** Guards the preference sets while a train is scheduled or cancelled. */
    public final Object lock = new Object();

    public ReminderManager(PreferenceApi settings) {
        this.settings = settings;
    }

    /** Sets an alarm that posts the given notification with this id at the given time. */
    public abstract void scheduleReminder(int notificationId, long timeMillis, NotificationConfig notification, boolean showSurvey);

    /** Cancels the alarm of the reminder with this id. */
    public abstract void cancelReminder(int notificationId, NotificationConfig notification, boolean showSurvey);

    /** When the app was first installed. */
    public abstract long getInstallTime();

    /**
     * The times of a reminder train that starts at startDate (or, when 0, at the configured start,
     * or now), later than now, at most maxReminders of them:
     * <ul>
     * <li>with an interval: startDate, startDate + interval, startDate + 2 * interval, ...</li>
     * <li>with time-of-day triggers or random time frames: each day from the start day on, at each
     * trigger (or a random time inside each frame), on the configured days of the week only.</li>
     * </ul>
     */
    public static List<Long> computeReminderTimes(ReminderConfig cfg, long startDate, long now) {
        List<Long> times = new ArrayList<Long>();
        int max = cfg.getMaxReminders();
        long start = startDate > 0 ? startDate : (cfg.getStartAtMillis() > 0 ? cfg.getStartAtMillis() : now);
        if (max <= 0) {
            return times;
        }
        if (cfg.getIntervalMillis() > 0) {
            for (int i = 0; times.size() < max && i < max; i++) {
                long when = start + i * cfg.getIntervalMillis();
                if (when > now) {
                    times.add(when);
                }
            }
            return times;
        }
        int slots = cfg.getTimeframeRandom().length > 0 ? cfg.getTimeframeRandom().length : cfg.getTimeOfDayTriggersMillis().length;
        if (slots == 0) {
            if (start > now) {
                times.add(start);
            }
            return times;
        }
        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.setTimeInMillis(DateUtils.startOfDay(start));
        // Days that are not on the configured weekdays, or whose times are past, add no reminder:
        // the search is bounded so a config matching no day ends.
        for (int d = 0; times.size() < max && d < max * 7 + 7; d++, dayCalendar.add(Calendar.DAY_OF_MONTH, 1)) {
            long day = dayCalendar.getTimeInMillis();
            if (!isOnDayOfWeek(cfg, day)) {
                continue;
            }
            for (int slot = 0; slot < slots && times.size() < max; slot++) {
                long offset = cfg.getTimeframeRandom().length > 0 ? cfg.getRandomTime(slot) : cfg.getTimeOfDayTriggersMillis()[slot];
                long when = day + offset;
                if (when > now && when >= start) {
                    times.add(when);
                }
            }
        }
        return times;
    }

    /** Whether the day (Calendar.SUNDAY = 1 ... SATURDAY = 7) is one of the configured days; no days configured means every day. */
    public static boolean isOnDayOfWeek(ReminderConfig cfg, long dayMillis) {
        Integer[] days = cfg.getDaysOfWeek();
        if (days == null || days.length == 0) {
            return true;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayMillis);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        for (Integer d : days) {
            if (d != null && d == dayOfWeek) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schedules the reminder train of cfg with ids base + 1, base + 2, ... and records it under
     * the two keys.
     * @return the ids scheduled
     */
    public List<Integer> scheduleNotifications(int base, PrefKey reminderIdsKey, PrefKey notificationIdsKey,
                                               ReminderConfig cfg, long startDate) {
        return scheduleTrain(base, 0, reminderIdsKey, notificationIdsKey, cfg, startDate);
    }

    /**
     * Schedules the survey's reminder train, and repeat.getRepeatCount() more trains each
     * repeat.getInterval() days after the one before; ids continue from train to train.
     */
    public List<Integer> scheduleSurveyNotifications(int base, RepeatConfig repeat, PrefKey reminderIdsKey,
                                                     PrefKey notificationIdsKey, ReminderConfig cfg, long startDate) {
        long start = startDate > 0 ? startDate : System.currentTimeMillis();
        int repeats = repeat == null ? 0 : Math.max(0, repeat.getRepeatCount());
        List<Integer> all = new ArrayList<Integer>();
        for (int r = 0; r <= repeats; r++) {
            long trainStart = start + (repeat == null ? 0 : r * repeat.getInterval() * DAY_MILLIS);
            all.addAll(scheduleTrain(base, all.size(), reminderIdsKey, notificationIdsKey, cfg, trainStart));
        }
        return all;
    }

    public final List<Integer> scheduleTrain(int base, int firstIndex, PrefKey reminderIdsKey, PrefKey notificationIdsKey,
                                             ReminderConfig cfg, long startDate) {
        List<Integer> ids = new ArrayList<Integer>();
        if (cfg == null) {
            return ids;
        }
        synchronized (lock) {
            Set<String> notifications = new HashSet<String>(settings.getSet(notificationIdsKey));
            int n = firstIndex;
            for (long when : computeReminderTimes(cfg, startDate, System.currentTimeMillis())) {
                n++;
                int id = base + n;
                scheduleReminder(id, when, cfg.getNotification(), cfg.isNotificationDriven());
                notifications.add(id + ":" + when);
                ids.add(id);
                REMINDER_LOG.warn("Reminder {} scheduled at {}", id, when);
            }
            settings.putSet(notificationIdsKey, notifications);
            storeReminders(reminderIdsKey, cfg, ids);
        }
        return ids;
    }

    /** Records the scheduled ids of cfg's train as "identifier:id" entries. */
    public void storeReminders(PrefKey reminderIdsKey, ReminderConfig cfg, List ids) {
        Set<String> reminders = new HashSet<String>(settings.getSet(reminderIdsKey));
        for (Object id : ids) {
            reminders.add(cfg.getIdentifier() + ":" + id);
        }
        settings.putSet(reminderIdsKey, reminders);
    }

    /** Whether a train of cfg (by its identifier) is recorded under the key. */
    public boolean isScheduled(PrefKey reminderIdsKey, ReminderConfig cfg) {
        for (String entry : settings.getSet(reminderIdsKey)) {
            if (entry.startsWith(cfg.getIdentifier() + ":")) {
                return true;
            }
        }
        return false;
    }

    /** Cancels every reminder recorded under the notification key and clears the record. */
    public void cancelNotifications(PrefKey notificationIdsKey, ReminderConfig cfg) {
        synchronized (lock) {
            for (String entry : settings.getSet(notificationIdsKey)) {
                try {
                    int id = Integer.parseInt(TextUtils2.splitStrict(entry, ":")[0]);
                    cancelReminder(id, cfg == null ? new NotificationConfig() : cfg.getNotification(), cfg != null && cfg.isNotificationDriven());
                } catch (IllegalStateException | NumberFormatException e) {
                    REMINDER_LOG.debug("Bad reminder entry {}", entry);
                }
            }
            settings.putSet(notificationIdsKey, new HashSet<String>());
        }
    }
}
