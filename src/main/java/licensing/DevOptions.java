package licensing;

import android.content.Context;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;

import java.util.ArrayList;
import java.util.List;

import app.notifications.ProductLicense;

/**
 * The billing code's developer switches: every mock and debug switch is off and licences keep the
 * expiry their billing method gives.
 */
public final class DevOptions {

    /** The source reported to analytics for a purchase made through the normal purchase flow. */
    public static final String DEFAULT_SOURCE = "purchase";

    private DevOptions() {
    }

    public static boolean isMockLicensing() {
        return false;
    }

    public static boolean isMockPurchasing() {
        return false;
    }

    public static boolean isMockServer() {
        return false;
    }

    public static boolean isTelephonyAdaptersDebugEnabled() {
        return false;
    }

    /** Minutes that replace a licence's expiry; 0 keeps the billing method's own. */
    public static long getMinutesToExpire(Context context) {
        return 0;
    }

    /** DLP (the Dish licensing provider) is supported when the configuration lists its billing method. */
    public static boolean isDlpSupported() {
        return MoboConfigInstance.get().getGlobal().isBillingProviderSupported(ProductBillingMethod.DISH_PREMIUM_SERVICE);
    }

    /** The products that can be bought. */
    public static List<ProductLicense> filterAvailable(List<ProductLicense> products) {
        List<ProductLicense> available = new ArrayList<>();
        for (ProductLicense product : products) {
            if (product.isAvailableForPurchase()) {
                available.add(product);
            }
        }
        return available;
    }
}
