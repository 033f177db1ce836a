package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.manager.TestFakes;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.common.config.notification.ReminderConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

import app.notifications.GenericReminderNotifier;

/** The reminder timing rules: when the reminders of a train are posted. */
public class ReminderManagerTest {

    @Test
    public void intervalTrainStartsAtTheStartAndSkipsPastTimes() {
        ReminderConfig cfg = new ReminderConfig();
        cfg.setMaxReminders(3);
        cfg.setIntervalMillis(60000L);
        long now = 10_000_000L;

        assertEquals(Arrays.asList(now + 1000, now + 61000, now + 121000),
                ReminderManager.computeReminderTimes(cfg, now + 1000, now));
        // started 90 s ago: the first two are past, only the third is left
        assertEquals(Arrays.asList(now + 30000),
                ReminderManager.computeReminderTimes(cfg, now - 90000, now));
    }

    @Test
    public void timeOfDayTriggersFallOnTheConfiguredDaysOnly() {
        Calendar sunday = Calendar.getInstance();
        sunday.clear();
        sunday.set(2026, Calendar.DECEMBER, 20, 0, 0, 0); // a Sunday
        long start = sunday.getTimeInMillis();
        ReminderConfig cfg = new ReminderConfig();
        cfg.setMaxReminders(2);
        cfg.setTimeOfDayTriggersMillis(new Long[]{9 * 3600_000L});
        cfg.setDaysOfWeek(new Integer[]{Calendar.MONDAY});

        List<Long> times = ReminderManager.computeReminderTimes(cfg, start, start - 1);

        Calendar first = (Calendar) sunday.clone();
        first.add(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 9);
        Calendar second = (Calendar) first.clone();
        second.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(Arrays.asList(first.getTimeInMillis(), second.getTimeInMillis()), times);
    }

    @Test
    public void timeOfDayTriggersKeepTheirLocalTimeAfterADaylightSavingChange() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(2026, Calendar.MARCH, 7, 0, 0, 0); // the clocks go forward on the 8th
            ReminderConfig cfg = new ReminderConfig();
            cfg.setMaxReminders(3);
            cfg.setTimeOfDayTriggersMillis(new Long[]{9 * 3600_000L});

            List<Long> times = ReminderManager.computeReminderTimes(cfg, day.getTimeInMillis(), day.getTimeInMillis());

            day.set(2026, Calendar.MARCH, 9, 9, 0, 0);
            assertEquals(day.getTimeInMillis(), (long) times.get(2));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noRemindersWithoutACount() {
        ReminderConfig cfg = new ReminderConfig();
        cfg.setIntervalMillis(60000L);
        assertEquals(0, ReminderManager.computeReminderTimes(cfg, 1000, 0).size());
    }

    @Test
    public void genericRemindersStopWithTheOverrideSetAndNoReminderConfig() {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
        Map<Object, Object> prefs = new HashMap<>();
        prefs.put(PrefKey.OVERRIDE_GENERIC_REMINDER_SCHEDULES, true);
        final List<Integer> scheduled = new ArrayList<>();
        try {
            GenericReminderNotifier notifier = new GenericReminderNotifier(TestFakes.prefs(prefs)) {
                public void scheduleReminder(int id, long timeMillis, NotificationConfig n, boolean showSurvey) { scheduled.add(id); }
                public void cancelReminder(int id, NotificationConfig n, boolean showSurvey) { }
                public long getInstallTime() { return 0L; }
                public void start() { }
            };

            notifier.stop();
        } finally {
            MoboConfigInstance.setMoboConfig(null);
        }
        assertTrue(scheduled.isEmpty());
    }
}
