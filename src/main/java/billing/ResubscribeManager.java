/*
 * Tracks which licences are pending resubscription in the LICENSES_TO_RESUBSCRIBE string set and
 * decides when a resubscribe attempt is due. Each licence is keyed by its lowercased product ID
 * followed by its lowercased licence ID. markForResubscribe and clearResubscribe write back a
 * modified copy of the stored set. shouldResubscribe combines visibility, level, expiry and a
 * retry interval measured from RESUBSCRIBE_TIME.
 */
package billing;

import static app.core.PrefKey.LICENSES_TO_RESUBSCRIBE;
import static app.core.PrefKey.RESUBSCRIBE_COMM_ERROR;
import static app.core.PrefKey.RESUBSCRIBE_TIME;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

import app.core.PreferenceApi;
import app.notifications.ProductLicense;

public class ResubscribeManager {

    public static final Logger LOG = MoboLogger.INSTANCE
            .getLogger(ResubscribeManager.class.getSimpleName());

    public final PreferenceApi settings;

    public ResubscribeManager(PreferenceApi settings2) {
        this.settings = settings2;
    }

    public void clearResubscribe(ProductLicense license) {
        if (isResubscribePending(license)) {
            // The stored set is copied into a new HashSet, changed and written back; it is never
            // edited in place.
            Set resubSet = new HashSet();

            // Non-null here, because isResubscribePending returns true only when the set exists.
            Set set = this.settings.getStringSet(LICENSES_TO_RESUBSCRIBE);
            resubSet.addAll(set);

            resubSet.remove(resubscribeKey(license));
            this.settings.setStringSet(LICENSES_TO_RESUBSCRIBE, resubSet);
            LOG.warn("Clearing resubscribe for {}", license.getLicenseId());
        }
    }

    public boolean isResubscribePending(ProductLicense license) {
        Set resubscribeSet = this.settings.getStringSet(LICENSES_TO_RESUBSCRIBE);
        return (resubscribeSet != null && resubscribeSet.contains(resubscribeKey(license)));
    }

    public final String resubscribeKey(ProductLicense license) {
        // Example: product "Pro" and licence "AB12" give the key "proab12", so IDs that differ
        // only in case map to the same entry.
        return license.getProductId().toLowerCase() + license.getLicenseId().toLowerCase();
    }

    public ProductLicense markForResubscribe(ProductLicense license) {
        // The cancelled date is reset to 0 on every call, even when the licence is already
        // pending.
        license.setCancelledDate(0L);
        if (!isResubscribePending(license)) {
            Set resubSet = new HashSet();

            Set set = this.settings.getStringSet(LICENSES_TO_RESUBSCRIBE);
            resubSet.addAll(set);

            resubSet.add(resubscribeKey(license));
            this.settings.setStringSet(LICENSES_TO_RESUBSCRIBE, resubSet);
            LOG.warn("Will resubscribe {}", license.getLicenseId());
        }
        return license;
    }

    public boolean isResubscribeIntervalReached(ProductLicense license) {
        long intervalLength = MoboConfigInstance.get().getGlobal()
                .getLicenseResubscribeAttemptIntervalInMillis();

        long commErrorInterval = MoboConfigInstance.get().getGlobal()
                .getCommunicationErrorRetryIntervalInMillis();

        long currentTime = System.currentTimeMillis();
        boolean hasExpired = false;
        // RESUBSCRIBE_TIME is one shared timestamp, not one per licence, so a single attempt
        // delays every pending licence.
        long timeSinceLastAttempt = currentTime - this.settings.getLong(RESUBSCRIBE_TIME);

        if (isResubscribePending(license)) {
            // An attempt is due if none was ever made (time 0), if the normal interval has passed,
            // or if the last attempt hit a communication error and the error interval has passed.
            // Example: interval 86400000, error interval 600000, last attempt 700000 ms ago with
            // the error flag set gives true.
            if ((this.settings.getLong(RESUBSCRIBE_TIME) == 0L)
                    || (timeSinceLastAttempt >= intervalLength)
                    || ((this.settings.getBoolean(RESUBSCRIBE_COMM_ERROR))
                            && (timeSinceLastAttempt >= commErrorInterval))) {
                hasExpired = true;
            }
        }
        LOG.warn("ResubscribeIntervalReached: {} timesinceAttempt: {}, comm error: {}",
                new Object[] { Boolean.valueOf(hasExpired), Long.valueOf(timeSinceLastAttempt),
                        Boolean.valueOf(this.settings.getBoolean(RESUBSCRIBE_COMM_ERROR)) });
        return hasExpired;
    }

    public boolean shouldResubscribe(ProductLicense license) {
        boolean allowInvisibleLicenses = MoboConfigInstance.get().getGlobal()
                .getBillingConfig().isAllowInvisibleLicenseResubscribe();

        // Hidden licences are refused unless the billing config allows invisible licences to
        // resubscribe.
        if (!allowInvisibleLicenses) {
            if (license.isHidden()) {
                LOG.warn("not allowing invisible license to resubscribe");
                return false;
            }
        }

        // Only levels 200 and 300 qualify, with a positive expiration date already in the past.
        // The interval check is evaluated last, so its log line appears only when the other
        // conditions hold.
        boolean valid = (((license.getLevel() == 200) || (license.getLevel() == 300))
                && (license.getLicenseExpirationDate() > 0L)
                && (System.currentTimeMillis() > license.getLicenseExpirationDate())
                && (isResubscribeIntervalReached(license)));

        if (valid) {
            LOG.warn("shouldResubscribe: true for {}", license.getLicenseId());
        } else {
            LOG.debug("shouldResubscribe: false for {}", license.getLicenseId());
        }
        return valid;
    }
}
