/*
 * Performs one managed-configuration activation attempt per delivered intent. onCreate hands the
 * service to a Foregrounder and moves it to the foreground, then injects its dependencies.
 * onHandleIntent gives the intent and the traffic-redirect state to the Foregrounder, updates the
 * managed-configuration preferences, and then starts activation. The receiver's repeating schedule
 * is cancelled when activation declines to start or when its callback reports a result, whatever
 * that result is. onDestroy passes injected dependencies back to the Foregrounder, so it relies on
 * the injection done in onCreate.
 */
package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Intent;

import app.activation.Foregrounder;
import app.cache2.ConnectionMonitor;
import app.cache3.ManagedConfigActivationHelper;
import app.cache3.ManagedConfiguration;
import app.core.PreferenceApi;

import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.CacheComponent;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import client.ClientContext;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ManagedConfigIntentService extends IntentService {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ManagedConfigIntentService.class.getSimpleName());

    public ManagedConfigIntentService() {
        super(ManagedConfigIntentService.class.getSimpleName());
    }

    @Inject
    public ManagedConfigActivationHelper activationState;

    @Inject
    public CacheService2 configFeatures;

    @Inject
    public PreferenceApi configStore;

    @Inject
    public UiHelper configSession;

    @Inject
    public ConnectionMonitor sessionManager;

    @Inject
    public ClientContext configProvider;

    @Inject
    public ManagedConfiguration managedConfig;

    public Foregrounder activationHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground before injection runs.
        activationHandler = new Foregrounder(this);
        activationHandler.startForegroundNow();

        CacheComponent configWrapper = (CacheComponent) ComponentProvider.INSTANCE.from(getApplicationContext()).getComponent();
        configWrapper.inject(this);
    }

    @Override
    public void onDestroy() {
        this.activationHandler.onServiceDestroy(getApplicationContext(), configProvider, configFeatures, sessionManager);
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time.
        activationHandler.onHandleIntent(intent, configFeatures.getNetworkTrafficRedirectingState());
        // The device name and owner the administrator set are kept (MDM_DEVICE_NAME, MDM_USER_ID).
        MoboConfigInstance.get().getGlobal().getManagedConfiguration().updateMdmPrefs(managedConfig, configSession, configStore);

        SimpleCallbackAPI<Boolean> activationCallback = (result) -> this.onActivationResult(result);

        try {
            // A true result means an attempt has started and its outcome will come through the
            // callback; false means no attempt, so the schedule is stopped right away.
            if (activationState.startActivation(activationCallback)) {
                logger.warn("MDM: onHandleIntent() Started auth.");
            } else {
                logger.warn("MDM: onHandleIntent() Not authenticating");
                ManagedConfigBroadcastReceiver.cancelSchedule(getApplicationContext());
            }
        } catch (NotFoundException e) {
            logger.warn("MDM: onHandleIntent() Empty activationValue");
        }
    }

    /**
     * The schedule is cancelled whether the reported result is true or false.
     */
    public final void onActivationResult(final Boolean result) {
        logger.warn("MDM: Activation success: {}", result);
        ManagedConfigBroadcastReceiver.cancelSchedule(getApplicationContext());
    }
}
