/*
 * Subclass of RetryServerIntentService that supplies a secure-WiFi product manager. Each
 * getProductManager call first has the application's CacheComponent inject this service, then asks
 * the injected factory for the SECURE_WIFI manager with the flag set to true.
 */
package com.velledex.billing.services;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;

import billing.ProductManager;
import billing.AbstractProductManagerFactory;

import javax.inject.Inject;

import app.core.BillingCategory;

public class SecureWifiRetryServerIntentService extends RetryServerIntentService {

    public SecureWifiRetryServerIntentService(){
        super("SecureWifiRetryServerIntentService");
    }

    /**
     * Stays null until getProductManager has run once, because injection happens only there.
     */
    @Inject AbstractProductManagerFactory productManagerFactory;

    @Override
    public ProductManager getProductManager() {
        ((CacheComponent) ComponentProvider.INSTANCE.getHost(getApplicationContext()).getComponent()).injectSecureWifiRetryServerIntentService(this);
        return productManagerFactory.getProductManager(BillingCategory.SECURE_WIFI, true);
    }
}
