/*
 * Service that cancels active service plans once a subscription with an expiration date is
 * present. onHandleIntent decides, from the caller extra and the CLEANED_SERVICE_PLANS preference,
 * whether to call cleanupServicePlans. That method changes licenses through the inherited
 * productManager and sets the preferences that make the cleanup run once.
 */
package com.melvinor.cachefront.preload.wifisecurity;

import android.content.Intent;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import core.engine.product.manager.license.LicenseResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class PreloadServiceIntentService extends PreloadSecureWifiIntentService
{
    public static final Logger LOGGER2 = MoboLogger.INSTANCE.getLogger(PreloadServiceIntentService.class.getSimpleName());

    public void cleanupServicePlans(LicenseResult licenseResult) {
        // Once this preference is set, every later call returns here, whichever onHandleIntent
        // branch made the call.
        if ( moboSharedPrefs.getBoolean(MelvinorPreference.CLEANED_SERVICE_PLANS) ) {
            LOGGER2.warn("Already cleaned service plans");
            return;
        }

        LOGGER2.warn("cleanupServicePlans");
        // A failed result skips all cancelling but still falls through to set
        // CLEANED_SERVICE_PLANS at the end, so the cleanup is not retried.
        if ( ! licenseResult.failed ) {
            List<ProductLicense> licenses = licenseResult.licenses;
            if (licenses != null) {
                ArrayList<ProductLicense> serviceplans2Cancel = new ArrayList<ProductLicense>();
                boolean foundValidSubscription = false;
                // One pass both gathers the plans and checks for a subscription, so list order
                // does not matter. For example, [SERVICE_PLAN exp 5000, SUBSCRIPTION exp 0,
                // SUBSCRIPTION exp 9000] collects the plan and finds the second subscription. A
                // nonzero expiration is the only test, and past dates also count.
                for ( ProductLicense l : licenses ) {
                    if ( l.getLicenseType() == LicenseType.SERVICE_PLAN ) {
                        if (l.getLicenseExpirationDate() > 0) {
                            LOGGER2.warn("Found valid service plan: {}", l);
                            serviceplans2Cancel.add(l);
                        }
                    } else {
                        if ( ! foundValidSubscription && l.getLicenseType() == LicenseType.SUBSCRIPTION ) {
                            if (l.getLicenseExpirationDate() > 0) {
                                foundValidSubscription = true;
                                LOGGER2.warn("Found valid subscription: {}", l);
                            }
                        }
                    }
                }

                // Plans are cancelled only when both kinds were found. Otherwise nothing is
                // changed, and UPGRADE_SERVICE_PLAN_FIX stays unset.
                if ( foundValidSubscription && !serviceplans2Cancel.isEmpty()) {
                    long now = System.currentTimeMillis();

                    for ( ProductLicense servicePlan : serviceplans2Cancel) {
                        LOGGER2.warn("Cancelling license {}", servicePlan);
                        // Every plan gets the same timestamp as its cancel date and its verified
                        // expiration, so hasVerifiedExpiration becomes true. Each plan is then
                        // saved on its own.
                        servicePlan.setCancelledDate(now);
                        servicePlan.setLicenseExpirationDate(now, true);
                        productManager.saveLicense(servicePlan);
                    }

                    moboSharedPrefs.putBoolean(MelvinorPreference.UPGRADE_SERVICE_PLAN_FIX, true);
                }
            }
        }

        moboSharedPrefs.putBoolean(MelvinorPreference.CLEANED_SERVICE_PLANS, true);
    }

    @Override
    public void onHandleIntent(LicenseResult licenseResult, Intent intent) {
        LOGGER2.warn("onHandleIntent(), cleaning service plans");
        // A missing extra gives null, which the check below handles and routes to the preference
        // branch.
        String caller = intent.getStringExtra("extracaller");
        // Both branches end in cleanupServicePlans, which returns early once CLEANED_SERVICE_PLANS
        // is set. After that, the upgrade branch differs only in its log line.
        if (caller != null && caller.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            LOGGER2.warn("On upgrade, cleaning service plans");
            cleanupServicePlans(licenseResult);
        } else if (!moboSharedPrefs.getBoolean(MelvinorPreference.CLEANED_SERVICE_PLANS)) {
            LOGGER2.warn("Cleaning service plans");
            cleanupServicePlans(licenseResult);
        }
    }
}
