/*
 * Handles queued license refresh requests on the IntentService worker thread, taking its
 * dependencies from the app graph when it is created. The refresh_extra action on each intent
 * decides whether cached licenses are cleared and the SECURE_WIFI product holder refreshed. A SOC
 * change refreshes only when one of the added SOC codes matches an active license's service id,
 * and when there are no active licenses it retrieves licenses instead. Any other action refreshes
 * without checks. After a refresh that is not expired, a welcome notification is shown if setup is
 * not yet complete, and validation failures reported through the listener are only logged.
 */
package com.melvinor.cachefront.preload.smf;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import lib.di.graph.app.AppComponent;
import lib.engine.billing.product.LicenseManager;
import lib.engine.billing.product.LicenseRetrievalCallback;
import lib.engine.billing.product.ProductHolder;
import lib.engine.billing.product.listener.ProductStatus;
import lib.engine.billing.product.listener.ServiceValidationListener;
import lib.engine.billing.product.provider.smf.SmfLicenseCache;
import lib.engine.billing.product.provider.smf.SmfLicenseProvider;
import lib.engine.billing.session.SessionStore;
import lib.engine.prefs.PreferenceStore;
import lib.engine.service.ServiceLifecycle;
import lib.engine.ui.setup.AppSettings;
import lib.engine.ui.setup.NotificationController;
import lib.engine.ui.setup.SetupState;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Service that refreshes the SMF license after a pub/sub licensing notification.
 */
public class PubSubLicenseRefreshService extends IntentService implements ServiceValidationListener
{
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PubSubLicenseRefreshService.class.getSimpleName());

    @Inject
    public AppSettings settings;

    @Inject
    public PreferenceStore preferences;

    @Inject
    public NotificationController notifier;

    @Inject
    public LicenseManager licenseManager;

    @Inject
    public SetupState setupState;

    @Inject
    public SessionStore sessionStore;

    /**
     * Created and started in onCreate, once per service instance.
     */
    public ServiceLifecycle lifecycle;

    public PubSubLicenseRefreshService()
    {
        super("PubSubLicenseRefreshService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Injection must finish before any intent is handled, because onHandleIntent and
        // refreshLicense use the injected license manager, preferences, setup state and notifier.
        AppComponent appGraph = (AppComponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent();
        appGraph.inject(this);

        lifecycle = new ServiceLifecycle(this);
        lifecycle.start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The receiver's sendLicenseChange always sets this extra; switch on a null string throws
        // NullPointerException, so an intent without it cannot be handled.
        String action = intent.getStringExtra("refresh_extra");
        LOG.warn("pubsub: Service handle intent: {}", action);
        switch (action)
        {
            case "com.evdaro.ms.services.action.SOC_CHANGE":
                // The receiver attaches this list only for SOC changes; when it is null or empty,
                // doRefresh stays false and the intent does nothing.
                List<String> socCodeList = intent.getStringArrayListExtra("addedSOCList");
                boolean doRefresh = false;
                if (socCodeList != null && !socCodeList.isEmpty())
                {
                    ProductHolder productHolder = licenseManager.getProductHolder(ProductCategory.SECURE_WIFI);
                    List<ProductLicense> activeLicenses = productHolder.getActiveLicenses();
                    if (activeLicenses == null || activeLicenses.isEmpty())
                    {
                        // No active licenses known yet: request them from SMF instead of refreshing
                        try
                        {
                            // Passing this as the listener sends validation failures to
                            // unableToValidateService; the break below skips the refresh for this
                            // intent.
                            productHolder.retrieveLicenses(new LicenseRetrievalCallback(productHolder), true, this);
                        }
                        catch (SmfWrappedException e)
                        {
                            LOG.warn("pubsub: failed to retrieve licenses: {}", e);
                        }
                        break;
                    }

                    // Every matching license is logged, not only the first; for example, added
                    // codes [A, B] and an active license whose service id is B set doRefresh.
                    for (ProductLicense license : activeLicenses)
                    {
                        String socCode = license.getBokuServiceId();
                        if (socCodeList.contains(socCode))
                        {
                            doRefresh = true;
                            SmfLicenseProvider.LOG.warn("pubsub: socCode: {} in license: {}",
                                    socCode, license.getLicenseId());
                        }
                    }

                    if (doRefresh)
                    {
                        LOG.warn("pubsub: socCode update found in licenses: {}", socCodeList);
                    }
                    else
                    {
                        LOG.warn("pubsub: socCode update not found in licenses : {}", socCodeList);
                    }
                }
                if (doRefresh)
                {
                    refreshLicense();
                }
                break;
            default:
                // Device, account and plan changes, and any action not matched above, refresh
                // without checking SOC codes.
                refreshLicense();
        }
    }

    /**
     * The initialized-license set and the SMF license cache are cleared before refresh(true, this)
     * is called, and this order matters; an SmfWrappedException from any step ends the method with
     * only a log entry and no notification.
     */
    public final void refreshLicense()
    {
        // Let's clear out our cached licenses so they are queried again and restart code flow
        ProductStatus productHolder;
        try
        {
            preferences.putStringSet(MelvinorPreference.BILLING_PROVIDER_INITIALIZED_LICENSES, Collections.<String>emptySet());
            SmfLicenseCache.clear(preferences);
            productHolder = licenseManager.getProductHolder(ProductCategory.SECURE_WIFI).refresh(true, this);
        }
        catch (SmfWrappedException e)
        {
            LOG.error("pubsub failed to get productHolder: {}", e);
            return;
        }

        // An expired result is only logged; the welcome notification needs a live license and
        // setup that is still incomplete.
        if (productHolder.expired)
        {
            LOG.warn("pubsub: productHolder expired after refresh");
        }
        else
        {
            if (!setupState.isComplete())
            {
                // The enum constant names are used as keys for the LocalizedTextConfig lookups
                // below.
                String notificationTitle = LocalizedTextConfig.CustomizableStrings.notifWelcomeTitle.name();
                String notificationDesc = LocalizedTextConfig.CustomizableStrings.notifWelcomeText.name();
                LOG.warn("pubsub: notifying {}", notificationDesc);

                String title = LocalizedTextConfig.get(notificationTitle);
                String description = LocalizedTextConfig.get(notificationDesc);
                String sswfWizardScreen = "sswf://setupscreen/wizard";
                notifier.showNotification(17, title, description, true, true, true, sswfWizardScreen);
            }
        }
    }

    /**
     * Called back by retrieveLicenses and refresh, which both receive this service as their
     * listener; the failure is logged and not retried.
     */
    @Override
    public void unableToValidateService(String moduleName,
                                        String licenseDataTransactionId,
                                        String errorMessage)
    {
        LOG.error("pubsub: unableToValidateService {} : code: {} reason: {}",
                moduleName, licenseDataTransactionId, errorMessage);

    }
}
