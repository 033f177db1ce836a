package app.otp;

import app.core.FeatureType;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.PrefsStore;
import app.core.SettingsReader;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashSet;
import java.util.Set;

import setupwizard.AbstractSetupWizard;

/**
 * Helper class for validating user's purchase of add-ons.
 */
public abstract class LicenseHelper {
    public interface LicenseCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Returns true if there are paid add-ons, the license is active and there are cancelled licenses.
     */
    public static boolean isLicensed(final PreferenceApi prefs) {
        // All three must hold: paid add-ons exist, the license pref is active, and at least one
        // cancelled license is recorded.
        return isUpgradeRequired() && prefs.getBoolPref(PrefKey.LICENSE_ACTIVE)
                && hasCancelledLicenses(prefs);
    }

    /**
     * Returns true if the number of available features is limited.
     */
    public static boolean isFeatureLimitReached(final PreferenceApi prefs) {
        return isUpgradeRequired() && !allFeaturesAvailable(prefs);
    }

    /**
     * Returns a set of features that are available
     * to the user based on the user's SKUs.
     */
    public static Set<FeatureType> getActiveFeatures(final PreferenceApi prefs) {
        final Set<FeatureType> supportedFeatures = new HashSet<>();
        for (final FeatureType feature : FeatureType.values()) {
            if (isFeatureAvailable(prefs, feature)) {
                supportedFeatures.add(feature);
            }
        }
        return supportedFeatures;
    }


    public static void syncBilling(final PreferenceApi prefs) {
        AbstractSetupWizard.addPurchaseStep(prefs);
    }

    /**
     * Removes the purchase step and reports success, or reports failure if it cannot be found.
     */
    public static void tryActivateLicense(final PreferenceApi prefs,
                                          final LicenseCallback callback) {
        try {
            // getPurchaseStep throws NotFoundException when no purchase step exists, so the step
            // is not removed and onFailure runs instead of onSuccess.
            AbstractSetupWizard.getPurchaseStep();
            AbstractSetupWizard.removePurchaseStep(prefs);
            callback.onSuccess();
        } catch (NotFoundException nfe) {
            callback.onFailure();
        }
    }

    /**
     * Returns true if there are paid add-ons.
     */
    public static boolean isUpgradeRequired() {
        final Set<String> freeFeatures = MoboConfigInstance.get().getGlobal().getBillingConfig().getFreeFeatures();

        // Paid add-ons exist only when more features are displayed than are free and the global
        // config does not mark the license active; 5 displayed with 3 free is true.
        return MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderList().length > freeFeatures.size()
                && !MoboConfigInstance.get().getGlobal().getLicenseActive();
    }

    /**
     * Returns true if all displayed {@link FeatureType} are available and there are no cancelled licenses.
     */
    public static boolean allFeaturesAvailable(final PreferenceApi prefs) {
        for (FeatureType feature : MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderAsUIFeatureList()) {
            // Any cancelled license makes this false even when every displayed feature is
            // available, and an empty display list gives true.
            if (!isFeatureAvailable(prefs, feature) || hasCancelledLicenses(prefs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the specified {@link FeatureType} is available to the user.
     */
    public static boolean isFeatureAvailable(final SettingsReader prefs, final FeatureType feature) {
        if (prefs.getBoolPref(PrefKey.LICENSE_ACTIVE)) {
            // With an active license, a null feature means "any feature" and is always available.
            return feature == null
                    || MoboConfigInstance.get().getGlobal().getFeature().isFeatureConfiguredEnabled(feature);
        } else {
            final Set<String> freeFeatures = MoboConfigInstance.get().getGlobal().getBillingConfig().getFreeFeatures();

            // Without a license, a null feature is available only if the free set is non-empty,
            // and a null free set makes every feature unavailable.
            return feature == null
                    ? freeFeatures != null && !freeFeatures.isEmpty()
                    : freeFeatures != null && freeFeatures.contains(feature.toString());
        }
    }

    /**
     * Returns true if there are cancelled licenses.
     */
    public static boolean hasCancelledLicenses(final PreferenceApi prefs) {
        // This assumes getSetPref returns a set rather than null when nothing is stored.
        return !prefs.getSetPref(PrefKey.CANCELLED_LICENSES).isEmpty();
    }

    /**
     * Returns true if the input feature is free to acquire.
     */
    public static boolean isFreeFeature(final FeatureType feature) {
        // Unlike isFeatureAvailable, this has no guard for a null free-feature set or a null
        // feature.
        return MoboConfigInstance.get().getGlobal().getBillingConfig().getFreeFeatures().contains(feature.toString());
    }

    // ---- what the home screen asks (CacheFrontPresenter, CacheFrontScreen)

    /** Premium (paid) features are offered at all: the same as {@link #isUpgradeRequired()}. */
    public static boolean isPremiumEnabled() {
        return isUpgradeRequired();
    }

    /** The premium license is active (LICENSE_ACTIVE) and none of it was cancelled. */
    public static boolean isPremiumActive(final PreferenceApi prefs) {
        return prefs.getBoolPref(PrefKey.LICENSE_ACTIVE) && !hasCancelledLicenses(prefs);
    }

    /** The feature can be used under the user's license: {@link #isFeatureAvailable}. */
    public static boolean isFeatureLicensed(final PreferenceApi prefs, final FeatureType feature) {
        return isFeatureAvailable(prefs, feature);
    }

    /** Every displayed feature can be used: {@link #allFeaturesAvailable}. */
    public static boolean isAllFeaturesLicensed(final PreferenceApi prefs) {
        return allFeaturesAvailable(prefs);
    }

    /**
     * Premium is bought, not given: paid add-ons exist and the configuration does not mark the
     * license active for everyone ({@link #isUpgradeRequired()}).
     */
    public static boolean hasChargedPurchase() {
        return isUpgradeRequired();
    }

    /** The stored license state lets the user in: LICENSE_ACTIVE. */
    public static boolean checkLicenseState(final PrefsStore licenseState) {
        return licenseState.getBoolean(PrefKey.LICENSE_ACTIVE);
    }

    /** A license was cancelled, so the home screen offers to renew (resubscribe) rather than to subscribe. */
    public static boolean needsRenewal(final PrefsStore licenseState) {
        Object cancelled = licenseState.readValue(PrefKey.CANCELLED_LICENSES);
        return cancelled instanceof Set && !((Set<?>) cancelled).isEmpty();
    }
}
