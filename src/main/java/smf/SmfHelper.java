package smf;

import com.velledex.agent.messaging.model.ProductBillingMethod;

import java.util.Set;

import app.core.PrefKey;
import app.core.PreferenceApi;

/** State of the carrier's subscriber-management (SMF) billing kept in the preferences. */
public final class SmfHelper {

    private SmfHelper() {
    }

    /**
     * True when SMF billing was turned off and the subscriber is not active: then licence refreshes
     * are not scheduled for it.
     */
    public static boolean isInactiveUserDisabled(PreferenceApi settings) {
        Set<String> disabled = settings.getStringSet(PrefKey.DISABLED_BILLING_METHODS);
        boolean smfDisabled = disabled != null && (disabled.contains(ProductBillingMethod.SPRINT_PREMIUM_SERVICE.name())
                || disabled.contains(ProductBillingMethod.SPRINT_PREMIUM_SERVICE_IOS.name()));
        return smfDisabled && !settings.getBoolean(PrefKey.SMF_ISACTIVEUSER);
    }
}
