package com.velledex.common.config.notification;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.utils.TimeFrameConfig;
import com.velledex.utilities.Platform;

/**
 * Container for one reminder config required to launch a reminder push
 * notification.
 */
public class ReminderConfig implements MoboConfigBase {
    /** iOS allows 64 notifications only so limit reminders to that. */
    private static int MAX_IOS_NOTIFICATIONS = 64;

    /**
     * When false, validate() returns without checking anything.
     */
    private boolean enabled = false;

    /** standard android/ios notification that needs to be built for the push. */
    private NotificationConfig notification = new NotificationConfig();

    /** What is the base id for the notification. Add 1,2,3,etc. for reminders and that's the id. */
    private int notificationBase;

    /** How many total reminders. */
    private int maxReminders = 0;

    /** Time interval between successive reminders. */
    private long intervalMillis = 0;

    /** What time to get the reminder train started. */
    private long startAtMillis = 0;

    /**
     * Starts the reminders at install or upgrade time instead of startAtMillis; validate() forbids
     * using both.
     */
    private boolean startAtInstallUpgrade = false;

    /** Times of the day at which reminders trigger. */
    private Long[] timeOfDayTriggersMillis = new Long[] {};

    private TimeFrameConfig[] timeframeRandom = new TimeFrameConfig[] {};

    /** The identifier. */
    private String identifier;

    /** The days to trigger the notification on. */
    private Integer[] daysOfWeek;

    /** Set true to let the notification alert UX drive this reminder. */
    private boolean alertDriven = false;

    /** Set true to let platform-provided notification handling drive this reminder. */
    @Deprecated
    private boolean notificationDriven = false;

    /** Only notify while the license is active. */
    private boolean onlyNotifyForActiveLicense = true;

    /**
     * Get a time of day between start and end, uniform distribution.
     *
     * @param time
     * @return time in millis
     */
    private long getRandomizedTimeOfDay(TimeFrameConfig time) {
        // Math.random() is in [0,1), so the result falls in [start, end); e.g. start 3,600,000 and
        // end 7,200,000 give a time from 3,600,000 up to but not including 7,200,000.
        long start = time.getStart();
        long end = time.getEnd();

        double random = Math.random();
        // If end is before start the difference is negative and the result lands between end and
        // start instead; equal bounds always return start.
        long randTime = start + (long) (random * (end - start));
        return randTime;
    }

    /**
     * Get a list of days that need to be scheduled.
     *
     * @return days of week
     */
    public Integer[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * Number of reminders to dispatch. iOS gets no more than 64.
     *
     * @return max reminders
     */
    public int getMaxReminders() {
        // Only the J2ObjC (iOS) build is capped; 100 configured reminders give 64 there and 100
        // elsewhere.
        if (Platform.isJ2Objc()) {
            return Math.min(MAX_IOS_NOTIFICATIONS, maxReminders);
        }

        return maxReminders;
    }

    public NotificationConfig getNotification() {
        return notification;
    }

    /**
     * Get the base notification id. Add the reminder num - this is the notification id.
     *
     * @return notification id
     */
    public int getNotificationBase() {
        return notificationBase;
    }

    /**
     * Get a randomized time of day from a specific randomized time frame slot.
     *
     * @param slot
     *            in the randomized slots
     * @return randomized time in millis, or 0 if no time frames are configured
     */
    public long getRandomTime(int slot) {
        long randomTime = 0l;
        if (timeframeRandom.length > 0) {
            // slot is not range-checked, so an index past the configured time frames throws
            // ArrayIndexOutOfBoundsException; 0 is returned only when no time frames exist.
            randomTime = getRandomizedTimeOfDay(timeframeRandom[slot]);
        }
        return randomTime;
    }

    /**
     * Number of days the reminders span: max reminders divided by the number of randomized time frames, or else by
     * the number of time-of-day triggers.
     *
     * @return period days
     */
    public int getReminderPeriodDays() {
        // Randomized time frames take precedence over time-of-day triggers; validate() rejects
        // configs that set both, so the order only matters for unvalidated data.
        if (timeframeRandom.length > 0) {
            // Integer division drops any remainder: 10 reminders over 3 time frames give 3 days,
            // not 4.
            return maxReminders / timeframeRandom.length;
        } else if (timeOfDayTriggersMillis.length > 0) {
            return maxReminders / timeOfDayTriggersMillis.length;
        }
        // Interval-based reminders have no day period, so they report 0.
        return 0;
    }

    /**
     * @return the startAtMillis
     */
    public long getStartAtMillis() {
        return startAtMillis;
    }

    public Long[] getTimeOfDayTriggersMillis() {
        return timeOfDayTriggersMillis;
    }

    public TimeFrameConfig[] getTimeframeRandom() {
        return timeframeRandom;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isAlertDriven() {
        return alertDriven;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNotificationDriven() {
        return notificationDriven;
    }

    public boolean isOnlyNotifyForActiveLicense() {
        return onlyNotifyForActiveLicense;
    }

    public boolean isStartAtInstallUpgrade() {
        return startAtInstallUpgrade;
    }

    public void setAlertDriven(boolean alertDriven) {
        this.alertDriven = alertDriven;
    }

    public void setDaysOfWeek(Integer[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setMaxReminders(int maxReminders) {
        this.maxReminders = maxReminders;
    }

    public void setNotification(NotificationConfig notification) {
        this.notification = notification;
    }

    public void setNotificationBase(int notificationBase) {
        this.notificationBase = notificationBase;
    }

    public void setNotificationDriven(boolean notificationDriven) {
        this.notificationDriven = notificationDriven;
    }

    public void setOnlyNotifyForActiveLicense(boolean onlyNotifyForActiveLicense) {
        this.onlyNotifyForActiveLicense = onlyNotifyForActiveLicense;
    }

    public void setStartAtInstallUpgrade(boolean startAtInstallUpgrade) {
        this.startAtInstallUpgrade = startAtInstallUpgrade;
    }

    public void setStartAtMillis(long startAtMillis) {
        this.startAtMillis = startAtMillis;
    }

    public void setTimeOfDayTriggersMillis(Long[] timeOfDayTriggersMillis) {
        this.timeOfDayTriggersMillis = timeOfDayTriggersMillis;
    }

    public void setTimeframeRandom(TimeFrameConfig[] timeframeRandom) {
        this.timeframeRandom = timeframeRandom;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // A disabled reminder passes validation whatever its other fields hold.
        if (!enabled) {
            return;
        }

        if (identifier == null) {
            throw new IllegalArgumentException("Need to declare either id");
        }

        boolean hasIntervalMillis = intervalMillis > 0;
        boolean hasTimeOfDayTriggers = timeOfDayTriggersMillis != null && timeOfDayTriggersMillis.length > 0;
        boolean hasRandom = timeframeRandom != null && timeframeRandom.length > 0;

        // Exactly one scheduling mode must be set: a positive interval, at least one time-of-day
        // trigger, or at least one randomized time frame.
        if (!hasIntervalMillis && !hasTimeOfDayTriggers && !hasRandom) {
            throw new IllegalArgumentException("Need to declare either intervalMillis, timeOfDayTriggersMillis, or randomizedTriggers");
        }

        // && binds tighter than ||, so this rejects any pair of the three modes, and therefore all
        // three together.
        if (hasIntervalMillis && (hasTimeOfDayTriggers || hasRandom) || hasTimeOfDayTriggers && hasRandom) {
            throw new IllegalArgumentException("Only declare one of intervalMillis, timeOfDayTriggersMillis or randomizedTriggers");
        }

        // A null notification is skipped rather than rejected.
        if (notification != null) {
            notification.validate();
        }

        // A positive fixed start time and starting at install or upgrade are mutually exclusive; a
        // start of 0 counts as unset.
        if (startAtMillis > 0 && startAtInstallUpgrade) {
            throw new IllegalArgumentException("Cannot define a BOTH a start time long value AND start time at install. ");
        }
    }

}
