package smf;

import com.velledex.agent.messaging.model.ProductBillingMethod;

import java.util.Set;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.tmo.vasp.SubscriberCache;

/** State of the carrier's subscriber-management (SMF) billing kept in the preferences. */
public final class SmfHelper {

    /** Error codes the identity SDK reports for the carrier's subscriber services. */
    public enum ErrorCode {
        NO_CARRIER_PRIVILEGES("121");

        private final String code;

        ErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The subscriber states SMF reports, by the value it sends. */
    public enum UserStatus {
        INACTIVE_USER("subscriber_inactive");

        private final String value;

        UserStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private SmfHelper() {
    }

    /** The carrier's subscriber service has answered that this device's subscriber is active. */
    public static boolean isTMoSubscriber(PreferenceApi prefs) {
        return new SubscriberCache(prefs).isActive();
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
