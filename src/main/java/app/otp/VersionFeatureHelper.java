package app.otp;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NewFeatureConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.text.ParseException;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Version;

/**
 * What an app upgrade does to the features (VpnServiceManager.onPackageReplaced): the stored
 * feature settings are brought in line with the new version's configuration, and the features new
 * in this version are marked for introduction (INTRO_NEW_FEATURES, which the upgrade reminders of
 * UpgradeReminderNotifier wait for).
 */
public final class VersionFeatureHelper {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(VersionFeatureHelper.class.getSimpleName());

    private VersionFeatureHelper() {
    }

    /**
     * The new configuration may no longer have the Wi-Fi bonding policy the user had chosen: it is
     * checked and, when gone, reset to the configured default.
     */
    public static void applyVersionFeatures(PreferenceApi prefs, FeatureManager featureManager) {
        LOG.warn("applyVersionFeatures: from {} to {}", prefs.getString(PrefKey.PREVIOUS_APP_VERSION),
                prefs.getString(PrefKey.APP_VERSION));
        featureManager.validateBondingPolicy();
    }

    /**
     * Marks the new features for introduction when this upgrade crossed the configured trigger
     * version (newFeatureConfig.triggerVersion): the version upgraded from is older than the
     * trigger and the installed one is not. A first install (no previous version) introduces
     * nothing.
     *
     * @throws ParseException when one of the versions cannot be parsed
     */
    public static void introduceVersionFeatures(PreferenceApi prefs) throws ParseException {
        NewFeatureConfig config = MoboConfigInstance.get().getGlobal().getNewFeatureConfig();
        String previous = prefs.getString(PrefKey.PREVIOUS_APP_VERSION);
        String current = prefs.getString(PrefKey.APP_VERSION);
        if (config == null || config.getTriggerVersion() == null || isEmpty(previous) || isEmpty(current)) {
            LOG.warn("introduceVersionFeatures: nothing to introduce (config={}, previous={})", config != null, previous);
            return;
        }
        Version trigger = new Version(config.getTriggerVersion());
        boolean crossed = trigger.isNewerThan(new Version(previous)) && !trigger.isNewerThan(new Version(current));
        LOG.warn("introduceVersionFeatures: trigger={} previous={} current={} introduce={}", trigger, previous, current,
                crossed);
        if (crossed) {
            prefs.putBoolean(PrefKey.INTRO_NEW_FEATURES, true);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
