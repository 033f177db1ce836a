/*
 * Foreground IntentService that retries a purchase sync until the PURCHASE_TO_MMC_STATE_KNOWN
 * preference becomes true. onCreate starts foreground mode and injects dependencies;
 * onHandleIntent exits early when the preference is already true or there is no network, otherwise
 * loads a ProductHolder from the subclass's ProductManager and decides a result per product by
 * billing method. Google Play products wait, via polling, for onBillingSetupFinished to set
 * billingSetupFinished before syncing licenses. The result is written to the preference each round
 * and rounds repeat up to RETRIES times, LAUNCH_RETRY_THREAD_SLEEP apart, until it is true;
 * onDestroy hands teardown to the Foregrounder.
 */
package com.velledex.billing.services;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.activation.Foregrounder;
import app.cache2.NetworkStateTracker;
import app.cache3.DeviceInfo;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.notifications.ProductLicense;
import app.problemreport.PlatformRestrictions;

import billing.ProductManager;
import billing2.BillingResponseCode;
import billing2.WrappedException;

import datasource.DataSourceFactory;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import client.ClientContext;

import org.slf4j.Logger;

import listeners.BillingSetupListener;
import licensing.ProductHolder;

public abstract class RetryServerIntentService extends IntentService implements BillingSetupListener
{

  /**
   * Milliseconds between checks whether billing setup has finished.
   */
  private static final long GOOGLE_THREAD_SLEEP = 5000L;

  private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
      RetryServerIntentService.class.getName());

  /**
   * Read once at class load from the global config, so both the retry count and the delay
   * (milliseconds, as passed to Thread.sleep) stay fixed for the process lifetime.
   */
  private static final int RETRIES = MoboConfigInstance.get().getGlobal().getRetryPurchaseSyncTimes();

  private static final long LAUNCH_RETRY_THREAD_SLEEP = MoboConfigInstance.get().getGlobal().getRetryPurchaseSyncDelay();

  private ProductManager productManager;

  @Inject
  protected PreferenceApi moboSharedPrefs;

  @Inject
  protected DeviceInfo telephonyManager;

  @Inject
  protected NetworkStateTracker connDetailsManager;

  protected Foregrounder foregrounder;

  @Inject
  protected CacheService2 serviceManagerState;
  @Inject
  protected ClientContext clientContext;
  @Inject
  protected DataSourceFactory dataSourceFactory;

  @Inject
  protected PlatformRestrictions platformRestrictions;

  /**
   * Set only by onBillingSetupFinished on an OK code and never reset in this class, so once setup
   * succeeds, later syncs on this instance do not wait.
   */
  private boolean billingSetupFinished = false;

  public RetryServerIntentService(String name)
  {
    super(name);
  }

  private boolean syncWithGooglePlay(List<ProductLicense> purchases)
  {
    LOGGER.debug("syncPurchases with Google play");
    // Each pass either syncs once and ends, or sleeps and counts down; for example with RETRIES at
    // 3 and setup never finishing, the method sleeps three times, about 15 seconds, then returns
    // false.
    int retries = RETRIES;

    boolean googleBillingSetupAndSynced = true;

    do
    {
      if (billingSetupFinished)
      {
        googleBillingSetupAndSynced = productManager.syncLicenses(purchases);
        retries = 0;
      }
      else
      {
        LOGGER.debug("google billing setup not finished yet");
        retries--;
        try
        {
          // Interruption is ignored and the countdown continues.
          Thread.sleep(GOOGLE_THREAD_SLEEP);
        }
        catch (InterruptedException e)
        {
          // no op...
        }
        if (retries == 0)
        {
          LOGGER.debug("could not set up google billing.");
          googleBillingSetupAndSynced = false;
        }
      }
    }
    while (retries > 0);

    return googleBillingSetupAndSynced;
  }

  @Override
  public void onBillingSetupFinished(BillingResponseCode responseCode)
  {
    // Any other response code leaves the flag unchanged, so syncWithGooglePlay waits until its
    // retries run out.
    if (responseCode == BillingResponseCode.BILLING_RESPONSE_RESULT_OK)
    {
      billingSetupFinished = true;
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before injection; onDestroy depends on both this object and the injected fields.
    foregrounder = new Foregrounder(this);
    foregrounder.startForegroundNow();
    CacheComponent component = (CacheComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent();
    component.injectRetryServerIntentService(this);
  }

  @Override
  public void onDestroy()
  {
    foregrounder.onServiceDestroy(getApplicationContext(), clientContext, serviceManagerState, connDetailsManager);
    super.onDestroy();
  }

  @Override
  public void onHandleIntent(Intent intent)
  {
    LOGGER.debug("onHandleIntent");
    // Runs before any early return, so the Foregrounder sees every intent.
    foregrounder.onHandleIntent(intent, serviceManagerState.getNetworkTrafficRedirectingState());
    if (this.moboSharedPrefs.getBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN))
    {
      LOGGER.info("Purchases are already synchronized. Exiting...");
      return;
    }
    if (!connDetailsManager.isConnected())
    {
      LOGGER.debug("No intenet connection available. This service will not run but will be kicked off later by a conn. change.");
      return;
    }
    // Fetched per intent from the subclass and stored in the field that syncWithGooglePlay uses.
    productManager = getProductManager();
    int retries = RETRIES;

    ProductHolder productHolder = new ProductHolder();
    try
    {
      // Fetched once before the loop, so every retry round works on the same products and
      // licenses; on failure the wrapped cause's message is logged and the empty holder is used.
      productHolder = productManager.getProductHolderDefault(false, null);
    }
    catch (WrappedException e)
    {
      LOGGER.debug("WrappedException: {}", e.getWrappedException().getMessage());
    }
    Set<ProductForClient> packages = productHolder.getProducts();

    do
    {
      // True means the state is known and the loop stops; with several products the last one's
      // outcome overwrites earlier ones, so a failed Google Play product followed by a product
      // with another billing method still ends as true.
      boolean shouldRetry = false;
      if (packages != null)
      {
        List<ProductLicense> purchases = productHolder.getLicenses();

        if (purchases != null && purchases.size() > 0)
        {
          for (ProductForClient packageForClient : packages)
          {
            if (packageForClient.getProductBillingMethod() == ProductBillingMethod.GOOGLE_PLAY_STORE)
            {
              // Hands this service, as the BillingSetupListener, to the manager before polling for
              // setup.
              productManager.notifyProviders(this);
              shouldRetry = syncWithGooglePlay(purchases);
            }
            else if (packageForClient.getProductBillingMethod() == ProductBillingMethod.SPRINT_PREMIUM_SERVICE)
            {
              LOGGER.debug("Sprint premium service, set to known state.");
              shouldRetry = true;
            }
            else
            {
              LOGGER.warn("unsupported billing methods: {}, set to known state.", packageForClient.getProductBillingMethod());
              shouldRetry = true;
            }
          }
        }
      }
      // Written every round, so a failed round stores false and the early exit above will not
      // trigger on the next intent.
      moboSharedPrefs.putBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN, shouldRetry);
      LOGGER.warn("sync successful? {}", shouldRetry);
      try
      {
        // The delay happens even after a successful round, before returning.
        Thread.sleep(LAUNCH_RETRY_THREAD_SLEEP);
      }
      catch (InterruptedException e)
      {
        LOGGER.info("interrupted ", e);
      }
      // For example with RETRIES at 3 and no licenses, three rounds each write false and sleep,
      // and the method then ends with the preference false.
      retries--;
      if (shouldRetry)
      {
        // sync o.k.
        return;
      }
    }
    while (retries > 0);
  }

  public abstract ProductManager getProductManager();

}
