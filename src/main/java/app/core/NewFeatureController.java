package app.core;

/**
 * Controller functionality common to any feature.
 */
public interface NewFeatureController {

    /** Turn on feature operation. */
    void start();

    /** Query if the feature is currently operating. */
    boolean isRunning();

    /** Turn off feature operation. */
    void release();

    /** Initiate re-reading the feature configuration. */
    void refresh();

    /** Introduce the features new in this version (after an upgrade). */
    void introduceFeatures();

    /** Whether the new-feature configuration has reminders. */
    boolean hasReminderConfig();

    /** Schedule the upgrade reminder notifications, when they should be shown. */
    void setUpgradeReminderNotifications();

    void cancelUpgradeReminders();

    void clearUpgradeSchedule();

    boolean isUpgradeOverridden();

}
