/*
 * Lets a product manager hand an Android Activity to the license managers that can use one. The
 * constructor passes every dependency to ProductManager unchanged. attachActivity goes through the
 * inherited billingProviders map and forwards the Activity only to providers that implement
 * ActivityAwareManager.
 */
package app.billing;

import android.app.Activity;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.SettingsDefaults;

import androidlicense.ActivityAwareManager;

import billing.ProductManager;

import java.util.Collection;

import client.ClientContext;

import billing.mmc.MmcCommunications;

import app.core.BillingCategory;
import app.core.PreferenceApi;

import datasource.DataSourceFactory;

import app.cache3.DeviceInfo;

import billing2.LicenseManager;
import billing2.LicenseManagerFactory;

import app.subscription.SubscriptionListener;

public class ActivityBillingFactory extends ProductManager {

    public ActivityBillingFactory(final LicenseManagerFactory factoryConfig, final ClientContext config, final DataSourceFactory store,
                                  final MmcCommunications factory, final BillingCategory category, final ProductBillingMethod[] billingMethods, PreferenceApi settingsApi,
                                  DeviceInfo deviceInfo, SettingsDefaults settingsDefaults, UiHelper uiHelper, SubscriptionListener subscriptionListener) {
        super(factoryConfig, config, store, factory, category, billingMethods, settingsApi, deviceInfo,
                settingsDefaults, uiHelper, subscriptionListener);
    }

    public void attachActivity(final Activity activity) {
        // billingProviders is cast to a collection of LicenseManager, so every value in it must be
        // a LicenseManager or the loop throws ClassCastException.
        for (final LicenseManager provider : (Collection<LicenseManager>) billingProviders.values()) {
            // Providers that do not implement ActivityAwareManager are skipped without any log or
            // error.
            if (provider instanceof ActivityAwareManager) {
                ((ActivityAwareManager) provider).attachActivity(activity);
            }
        }
    }


}
