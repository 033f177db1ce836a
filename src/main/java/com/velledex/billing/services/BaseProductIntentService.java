/*
 * Base for IntentServices that act on a VPN event together with a ProductHolder built from license
 * data. onCreate injects dependencies through the cache component and then asks the subclass for
 * its ProductManager. Each incoming intent passes through onHandleIntent(Intent): it turns the
 * ENABLED preference on, maps the "extraInfo" extra to an event, lets the subclass reject it,
 * stops when LicenseHelper.isUpgradeRequired() is false, and only then builds a ProductHolder with
 * a LicenseRefreshManager and passes it to the subclass's two-argument onHandleIntent.
 */
package com.velledex.billing.services;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.utilities.Constants;
import com.velledex.utilities.logging.MoboLogger;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.otp.LicenseHelper;

import billing.LicenseRefreshManager;
import billing.ProductManager;

import billing2.WrappedException;

import datasource.DataSourceFactory;

import javax.inject.Inject;

import client.ClientContext;

import org.slf4j.Logger;

import licensing.ProductHolder;

/**
 * Base class fetching licenses for product intent services.
 */
public abstract class BaseProductIntentService extends IntentService
{
    protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(BaseProductIntentService.class.getSimpleName());

    @Inject
    protected PreferenceApi moboSharedPrefs;
    @Inject
    protected ClientContext clientContext;
    @Inject
    protected DataSourceFactory dataUsageDataSourceFactory;

    /**
     * Null until onCreate assigns it, so getProductHolder must run after onCreate.
     */
    protected ProductManager productManager = null;
    /**
     * Passed to refreshLicenses; this class only reads it and never changes it from false.
     */
    protected boolean updateLicenses = false;

    public BaseProductIntentService(String intentservicename)
    {
        super(intentservicename);
    }

    public abstract ProductManager getProductManager();

    public abstract void onHandleIntent(ProductHolder productHolder, Intent intent);

    public abstract boolean canHandleIntent(Constants.VpnEvent event);

    public ProductHolder getProductHolder()
    {
        // A new refresh manager is built per call from injected fields, so injection in onCreate
        // must already have happened.
        LicenseRefreshManager licenseRefreshManager = new LicenseRefreshManager(productManager, moboSharedPrefs, dataUsageDataSourceFactory);
        ProductHolder productHolder = new ProductHolder();
        try
        {
            productHolder = licenseRefreshManager.refreshLicenses(updateLicenses);
        }
        catch (WrappedException e)
        {
            // On failure only the message is logged and the empty holder created above is
            // returned, so callers receive a holder rather than an exception.
            LOGGER.info("smf: wrappedException: {}", e.getMessage());
        }
        return productHolder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        CacheComponent component = (CacheComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent();

        // Fills the @Inject fields first; getProductManager is called afterwards, so subclass
        // implementations may use them.
        component.injectBaseProductIntentService(this);
        productManager = getProductManager();
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        // Runs for every intent, including ones rejected just below.
        if (!this.moboSharedPrefs.getBoolean(PrefKey.ENABLED))
        {
            this.moboSharedPrefs.putBoolean(PrefKey.ENABLED, true);
        }
        // A missing extra defaults to the ordinal of UNKNOWN before fromIndex maps the int back to
        // an event.
        Constants.VpnEvent event = Constants.VpnEvent.fromIndex(intent.getIntExtra(
            "extraInfo", Constants.VpnEvent.UNKNOWN.ordinal()));
        if (!canHandleIntent(event))
        {
            LOGGER.warn("can't handle intent service.");
            return;
        }
        if (!LicenseHelper.isUpgradeRequired())
        {
            LOGGER.warn("No license enabled features.");
            return;
        }
        onHandleIntent(getProductHolder(), intent);
    }

}
