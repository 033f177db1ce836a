/*
 * Gates the inherited secure-wifi intent service on provider-specific state: which triggers it
 * accepts and whether purchasing is offered. Both decisions read the moboSharedPrefs inherited
 * from the base class.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.utilities.Constants;
import com.velledex.utilities.logging.MoboLogger;

import app.smf.SmfReadiness;
import app.smf.SmfSubscriberInfo;

import smf.SmfHelper;
import setupwizard.AbstractSetupWizard;

import org.slf4j.Logger;

public class SmfSecureWifiIntentService extends SecureWifiIntentService {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SmfSecureWifiIntentService.class.getSimpleName());

    @Override
    public boolean canHandleIntent(Constants.VpnEvent trigger) {
        // These two values exist only for the warning log below; retval evaluates the same calls
        // again, and because && short-circuits, super.canHandleIntent is reached inside it only
        // after the trigger and prereq checks pass.
        final boolean isSetupWizNeedsPrereqPhase = AbstractSetupWizard.needsPrereqSetup(moboSharedPrefs);
        final boolean superCanHandleIntent = super.canHandleIntent(trigger);
        // UI_OPENED and UNKNOWN are never handled; other triggers only once the Setup Wizard prereq phase is done
        final boolean retval = (
                !trigger.equals(Constants.VpnEvent.UI_OPENED)
                        && !trigger.equals(Constants.VpnEvent.UNKNOWN)
                        && !AbstractSetupWizard.needsPrereqSetup(moboSharedPrefs)
                        && super.canHandleIntent(trigger)
        );
        logger.warn("smf: canHandleIntent trigger={}, isSetupWizNeedsPrereqPhase={}, superCanHandleIntent={}, retval={}", trigger, isSetupWizNeedsPrereqPhase, superCanHandleIntent, retval);
        return retval;
    }

    @Override
    public boolean isSecureWifiPurchasingEnabled() {
        // Purchasing is enabled once the provider is ready, unless valid subscriber data marks an inactive user
        SmfSubscriberInfo smfSubscriberInfo = new SmfSubscriberInfo(moboSharedPrefs);
        // True only when the stored date-time is valid and the brand equals the inactive-user
        // value, ignoring case; such a user is refused purchasing even if the provider is ready.
        final boolean isSmfValidDataPresent = smfSubscriberInfo.isDateTimeValid()
                && smfSubscriberInfo.getBrand().equalsIgnoreCase(SmfHelper.UserStatus.INACTIVE_USER.getValue());
        final boolean backendDataSanity = SmfReadiness.isProviderReady(moboSharedPrefs);
        // Provider ready and no inactive-user data gives true; a provider that is not ready gives
        // false whatever the subscriber data says.
        return (backendDataSanity && !isSmfValidDataPresent);
    }
}
