/*
 * Drives upgrade reminder notifications from the global new feature config, cached at
 * construction. shouldNotifyUpgrade requires a reminder config and the INTRO_NEW_FEATURES
 * preference. setUpgradeReminderNotifications schedules from the upgrade notification base when
 * that holds or an override flag is set. It records ids in two preference sets that
 * clearUpgradeSchedule empties and cancelUpgradeReminders acts on.
 */
package app.notifications;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NewFeatureConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashSet;

import org.slf4j.Logger;

import app.core.NewFeatureController;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.ReminderManager;

public abstract class UpgradeReminderNotifier extends ReminderManager implements NewFeatureController {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(UpgradeReminderNotifier.class.getName());
    public NewFeatureConfig newFeatureConfig;

    public UpgradeReminderNotifier(PreferenceApi settings) {
        super(settings);
        newFeatureConfig = MoboConfigInstance.get().getGlobal().getNewFeatureConfig();
    }

    public boolean shouldNotifyUpgrade() {
        // Notify only with a reminder config and INTRO_NEW_FEATURES set.
        LOG.warn("UpgradeNotification: shouldNotify");
        // A null config answers false before any preference is read.
        if (newFeatureConfig == null) {
            LOG.warn("UpgradeNotification: newFeatureConfig is null");
            return false;
        }
        boolean onActiveLicense = newFeatureConfig.isNotifyOnActiveLicense();
        String appVersion = settings.getString(PrefKey.APP_VERSION);
        boolean shouldNotify = false;
        LOG.warn("UpgradeNotification: shouldNotify: onActiveLicense: {} appVersion: {} licenseActive: {}", onActiveLicense, appVersion);
        // The checks run in order and the first failing one is logged; shouldNotify becomes true
        // only when both pass.
        if (!hasReminderConfig()) {
            LOG.warn("UpgradeNotification: !shouldNotify: newFeatureConfig || reminderConfig is null");
        } else if (!settings.getBoolean(PrefKey.INTRO_NEW_FEATURES)) {
            LOG.warn("UpgradeNotification: !shouldNotify: INTRO_NEW_FEATURES is false");
        } else {
            shouldNotify = true;
        }
        LOG.warn("UpgradeNotification: shouldNotify: {}", shouldNotify);
        return shouldNotify;

    }

    @Override
    public boolean hasReminderConfig() {
        // Both the feature config and its reminder config must be present; every scheduling or
        // cancelling path here goes through this check.
        if (newFeatureConfig != null && newFeatureConfig.getReminderConfig() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void cancelUpgradeReminders() {
        // cancel all upgrade reminders once we have determined they are scheduled
        if (hasReminderConfig() && settings.getSet(PrefKey.SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID).size() > 0) {

            // Reached only when the notification id set is non-empty, so an empty schedule makes
            // the cancel a no-op.
            final ReminderConfig cfg = this.newFeatureConfig.getReminderConfig();
            LOG.warn("cancelling Reminders: upgrade_reminder_notif present");
            cancelNotifications(PrefKey.SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID, cfg);
        }
    }

    @Override
    public void setUpgradeReminderNotifications() {
        LOG.warn("setUpgradeReminderNotifications ");
        boolean shouldNotify = shouldNotifyUpgrade();
        // The override flag lets scheduling go ahead even when INTRO_NEW_FEATURES is false, but
        // not without a reminder config.
        boolean callerOverride = isUpgradeOverridden();
        // Scheduling needs a reminder config, even when the override is set.
        if ((shouldNotify || callerOverride) && hasReminderConfig()) {
            LOG.warn("shouldNotify:  {} override:  {}", shouldNotify, callerOverride);
            // Unlike the generic notifier, the base id comes from the fixed upgrade notification
            // type rather than the config, and the start argument is 0.
            scheduleNotifications(UiHelper.NotificationType.UPGRADE_REMINDER_NOTIFICATION_BASE.getBase(),
                    PrefKey.SCHEDULED_UPGRADE_REMINDERS_ID,
                    PrefKey.SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID,
                    newFeatureConfig.getReminderConfig(), 0);
        }
    }

    @Override
    public void clearUpgradeSchedule() {
        LOG.warn("Upgrade Notification: clearSchedule");
        // Empties both sets without cancelling, so a later cancelUpgradeReminders finds nothing to
        // cancel.
        settings.putSet(PrefKey.SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID, new HashSet<String>());
        settings.putSet(PrefKey.SCHEDULED_UPGRADE_REMINDERS_ID, new HashSet<String>());

    }

    @Override
    public boolean isUpgradeOverridden() {
        return settings.getBoolean(PrefKey.OVERRIDE_UPGRADE_REMINDER_SCHEDULES);
    }


}
