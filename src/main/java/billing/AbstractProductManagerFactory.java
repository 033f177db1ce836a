/*
 * Base factory that keeps one ProductManager per BillingCategory. getProductManager returns the
 * cached manager for a category, or has the subclass's newProductManager build one and then stores
 * it. The constructor keeps the shared collaborators for subclasses and turns the globally
 * configured billing-method names into ProductBillingMethod values. refreshAll clears the local
 * products of every manager created so far.
 */
package billing;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SettingsDefaults;
import com.velledex.utilities.logging.MoboLogger;

import datasource.DataSourceFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import client.ClientContext;

import org.slf4j.Logger;

import app.cache3.DeviceInfo;
import app.core.BillingCategory;
import app.core.PreferenceApi;
import app.subscription.SubscriptionListener;
import billing.mmc.CommunicationsFactory;
import billing2.LicenseManagerFactory;

public abstract class AbstractProductManagerFactory implements ProductManagerFactory {

    public static final Logger LOG = MoboLogger.INSTANCE
            .getLogger(AbstractProductManagerFactory.class
                    .getSimpleName());

    public final String name;

    public final ClientContext config;

    public final LicenseManagerFactory factoryConfig;

    public final DataSourceFactory store;

    public final PreferenceApi settings;

    public final DeviceInfo billingConfig;

    public final CommunicationsFactory lifecycle;

    public final SettingsDefaults utilities;

    public final UiHelper cacheManager;

    public final SubscriptionListener reporter;

    /**
     * Maps each BillingCategory to its ProductManager and is written only inside the synchronized
     * getProductManager.
     */
    public Map productManagers = new HashMap<>();

    public final ProductBillingMethod[] billingMethods;

    public AbstractProductManagerFactory(String name, ClientContext config,
            LicenseManagerFactory factoryConfig, DataSourceFactory store,
            PreferenceApi settings,
            DeviceInfo billingConfig, CommunicationsFactory lifecycle,
            SettingsDefaults utilities, UiHelper cacheManager,
            SubscriptionListener reporter) {
        this.name = name;
        this.config = config;
        this.factoryConfig = factoryConfig;

        this.store = store;
        this.settings = settings;
        this.billingConfig = billingConfig;
        this.lifecycle = lifecycle;
        this.utilities = utilities;
        this.cacheManager = cacheManager;
        this.reporter = reporter;

        // The configured billing methods arrive as a map whose values are enum constant names.
        // ProductBillingMethod.valueOf throws IllegalArgumentException for a name that matches no
        // constant, which fails construction. For example, two configured values give a
        // two-element array in the map's iteration order.
        Collection<String> methods = MoboConfigInstance.get().getGlobal()
                .getSupportedBillingMethods()
                .values();
        String[] billingMethod = methods.toArray(new String[0]);
        billingMethods = new ProductBillingMethod[billingMethod.length];
        for (int i = 0; i < billingMethod.length; i++) {
            billingMethods[i] = ProductBillingMethod.valueOf(billingMethod[i]);
        }

    }

    @Override
    public synchronized ProductManager getProductManager(BillingCategory category, boolean register) {
        if (this.productManagers.containsKey(category)) {
            LOG.info("PMFactory: using existing PM: {}", category);
            return (ProductManager) this.productManagers.get(category);
        }
        LOG.info("PMFactory: creating new ProductManager: {}", category);
        ProductManager manager = newProductManager(category, register);
        this.productManagers.put(category, manager);

        return manager;
    }

    public abstract ProductManager newProductManager(BillingCategory category,
            boolean register);

    public void refreshAll() {
        // Clears local products on each cached manager; categories that were never requested have
        // no manager and are skipped.
        for (ProductManager pm : (Collection<ProductManager>) this.productManagers.values()) {
            pm.clearLocalProducts();
        }
    }
}
