/*
 * Returns the billing method saved in preferences under BILLING_METHOD. If none is stored, it
 * falls back to the first supported billing method in the global configuration.
 */
package app.billing;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Map;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;

public class ConfigBillingMethodProvider implements BillingMethodProvider {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ConfigBillingMethodProvider.class.getSimpleName());

    public final PreferenceApi settings;

    public ConfigBillingMethodProvider(PreferenceApi settings) {
        this.settings = settings;
    }

    @Override
    public String getBillingMethod() {
        String method = settings.getStringPref(PrefKey.BILLING_METHOD);
        // Only null triggers the fallback; an empty stored string is returned as it is.
        if (method == null) {
            method = getDefaultBillingMethod();
        }
        return method;
    }

    public String getDefaultBillingMethod() {
        // Returns the value, not the key, of the first entry in the map's iteration order. An
        // empty map makes next() throw NoSuchElementException.
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().entrySet()
                .iterator().next();
        return (String) entry.getValue();
    }
}
