/*
 * Secure Wi-Fi service for the preload build that narrows when intents are handled and where
 * products come from. getProductManager fetches the SECURE_WIFI manager from the registry on first
 * use and caches it in the inherited productManager field, which isPurchasingEnabled then scans.
 * canHandleIntent combines the base decision with a trigger filter and the setup wizard's
 * prerequisite state.
 */
package com.melvinor.cachefront.preload.wifisecurity;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.utilities.Constants;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import core.engine.product.SetupWizardState;
import core.engine.product.manager.ProductManager;
import core.engine.product.manager.model.Product;

import org.slf4j.Logger;

public class PreloadSecureWifiIntentService extends SecureWifiIntentService
{
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PreloadSecureWifiIntentService.class.getSimpleName());

    @Override
    public boolean isPurchasingEnabled() {
        boolean retval = false;
        // Reads the inherited field directly rather than through getProductManager, so that field
        // must already be set. Stops at the first product that allows purchasing; an empty map
        // gives false.
        for ( Product product : productManager.products.values()) {
            if ( product.isPurchasingEnabled() ) {
                retval = true;
                ProductManager.LOGGER.debug("isPurchasingEnabled for: {}", product.getProductName());
                break;
            }
        }

        ProductManager.LOGGER.warn("isPurchasingEnabled: {}", retval);
        return retval;
    }

    @Override
    public boolean canHandleIntent(Constants.StateChangeReason trigger) {
        boolean isSetupWizNeedsPrereqPhase = SetupWizardState.needsPrereqPhase(moboSharedPrefs);
        // The base check runs before the combined test, so it is evaluated and logged on every
        // call, even when the trigger alone rules the intent out.
        boolean superCanHandleIntent = super.canHandleIntent(trigger);

        // True only when the trigger is neither UI_OPENED nor UNKNOWN, the wizard needs no
        // prerequisite phase, and the base check passes. A null trigger would throw at equals.
        boolean retval = (!(trigger.equals(Constants.StateChangeReason.UI_OPENED) || trigger.equals(Constants.StateChangeReason.UNKNOWN) || isSetupWizNeedsPrereqPhase)
                && superCanHandleIntent);

        LOGGER.warn("canHandleIntent trigger={}, isSetupWizNeedsPrereqPhase={}, superCanHandleIntent={}, retval={}", trigger, isSetupWizNeedsPrereqPhase,
            superCanHandleIntent, retval);

        return retval;
    }

    @Override
    public ProductManager getProductManager() {
        if (productManager == null) {
            productManager = productManagerRegistry.forCategory(ProductCategory.SECURE_WIFI);
        }
        return productManager;
    }
}
