/*
 * Builds ActivityBillingFactory product managers and passes an Activity down to the license
 * provider factory and to the managers already created. newProductManager gives each manager a
 * fresh communications object and otherwise reuses the inherited fields. attachActivity first
 * checks that factoryConfig is an AndroidBillingProviderFactory. If it is not, the method logs an
 * error and returns without storing the Activity or touching any manager. Managers created after
 * attachActivity do not get the Activity until attachActivity is called again.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.SettingsDefaults;
import com.velledex.utilities.logging.MoboLogger;

import androidlicense.AndroidBillingProviderFactory;

import billing.AbstractProductManagerFactory;
import billing.ProductManager;

import java.util.Collection;

import client.ClientContext;

import billing.mmc.CommunicationsFactory;

import app.core.BillingCategory;
import app.core.PreferenceApi;

import datasource.DataSourceFactory;

import app.cache3.DeviceInfo;

import billing2.LicenseManagerFactory;

import org.slf4j.Logger;

import app.subscription.SubscriptionListener;

public class AndroidBillingFactory extends AbstractProductManagerFactory {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(AndroidBillingFactory.class.getSimpleName());

    public Activity activity;
    public Context context;

    public AndroidBillingFactory(final Context context, final ClientContext config, final LicenseManagerFactory factoryConfig,
                                 final DataSourceFactory store, final PreferenceApi settingsApi, final DeviceInfo deviceInfo, final CommunicationsFactory lifecycle,
                                 final SettingsDefaults settingsDefaults, final UiHelper chaches, final SubscriptionListener subscriptionListener) {
        // The context's package name is the first super argument, and the context is also kept in
        // a field.
        super(context.getPackageName(), config, factoryConfig, store, settingsApi, deviceInfo, lifecycle, settingsDefaults,
                chaches, subscriptionListener);
        this.context = context;

    }

    @Override
    public ProductManager newProductManager(final BillingCategory category, final boolean defaultProvider) {
        // lifecycle.create(defaultProvider) is called on every call, so each manager gets its own
        // communications object.
        return new ActivityBillingFactory(factoryConfig, config, store, lifecycle.create(defaultProvider), category, billingMethods, settings,
                billingConfig, utilities, cacheManager, reporter);
    }

    public void attachActivity(final Activity activity) {
        LicenseManagerFactory baseFactory = factoryConfig;
        if (!(baseFactory instanceof AndroidBillingProviderFactory)) {
            logger.error("billingProviderFactory not Android");
            return;
        }
        // The Activity is stored only after the factory type check passes.
        this.activity = activity;

        AndroidBillingProviderFactory base = (AndroidBillingProviderFactory) baseFactory;
        // The provider factory receives the Activity before any existing product manager does.
        base.attachActivity(activity);

        for (final ProductManager billingManager : (Collection<ProductManager>) productManagers.values()) {
            // The cast needs every entry in productManagers to be an ActivityBillingFactory, which
            // is what newProductManager returns. Any other type throws ClassCastException.
            ActivityBillingFactory androidBillingManager = (ActivityBillingFactory) billingManager;
            androidBillingManager.attachActivity(activity);
        }
    }

}
