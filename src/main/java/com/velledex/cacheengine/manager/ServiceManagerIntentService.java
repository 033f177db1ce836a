/*
 * Runs on an IntentService worker thread, one intent at a time, and handles what the receiver
 * forwards inside the "nestedIntent" extra. Each delivery first goes to the Foregrounder, then the
 * nested intent's action selects the work. Connectivity and Wi-Fi broadcasts go through
 * handleConnectivityChange, which may drop transient changes before dispatching them to
 * serviceController, while ACTION_COMMAND intents are switched on their int command code. The
 * service enters the foreground in onCreate before injection, and onDestroy hands the injected
 * objects back to the Foregrounder. FCM tokens are processed off this thread through
 * TaskScheduler.
 */
package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureFlags;
import com.velledex.cacheengine.ProviderInjector;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.logger.LogLevel;
import com.velledex.utilities.Constants;
import com.velledex.utilities.logging.MoboLogger;

import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.json.JsonParser;
import app.stats3.FcmTokenSender;
import com.velledex.cacheengine.GetDasNetworkAuth;
import billing.mmc.MmcCommunications;
import app.problemreport.CacheFileManager;
import app.problemreport.PlatformRestrictions;
import client.ClientContext;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.dcp.ProxyTracker;
import wa.ShutdownChecker;
import app.activation.Foregrounder;
import app.activation.NetworkUtils2;
import app.activation.ServiceLauncher;
import app.core.ConnectionManager;
import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;

/**
 * Handles the intents that ServiceManager forwards to it, one at a time on a
 * worker thread.
 */
public class ServiceManagerIntentService extends IntentService {

    public final static Logger logger = MoboLogger.INSTANCE.getLogger(ServiceManagerIntentService.class.getSimpleName());
    public Foregrounder networkTrafficHandler;
    @Inject public PreferenceApi preferences;
    @Inject public ConnectionManager dcpConfig;
    @Inject public CacheFileManager cacheRefresher;
    @Inject public ProxyTracker wifiHandler;
    @Inject public NetworkStateTracker netTracker;
    @Inject public CacheService2 serviceController;
    @Inject public PlatformRestrictions serviceStarter;
    @Inject public ControlMessageFactory fcmSettings;
    @Inject public ClientContext jobQueue;

    @Inject public DcpCacheState configCache;

    /**
     * Static, so the VPN-disconnect window in shouldIgnoreNetworkChange spans service instances
     * for the life of the process; 0 means no disconnect is being tracked.
     */
    public static long lastVpnDisconnectTime = 0;
    public static long vpnDisconnectWindowMs = 60 * 1000;

    public ServiceManagerIntentService() {
        super(ServiceManagerIntentService.class.getSimpleName());
    }

    /**
     * Checks only the ENABLED preference; serviceController supplies the class of the service that
     * gets started.
     */
    public void startServiceIfEnabled(Context context) {
        if (preferences.isPrefEnabled(PrefKey.ENABLED)) {
            logger.warn("startService: enabled, starting service");
            ServiceLauncher.start(context, new Intent(context, serviceController.getServiceClass()), serviceStarter, jobQueue,
                    preferences);
        } else {
            logger.warn("startService: Not enabled, not starting service");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        // The Foregrounder is built and put in the foreground before injectService runs, so it
        // uses none of the injected fields.
        networkTrafficHandler = new Foregrounder(this);
        networkTrafficHandler.startForegroundNow();

        final ProviderInjector tracker = (ProviderInjector) ComponentProvider.INSTANCE.getComponent(context).get();
        tracker.injectService(this);
    }

    @Override
    public void onDestroy() {
        // Needs the jobQueue, serviceController and netTracker that onCreate injected, and runs
        // its cleanup before the superclass teardown.
        networkTrafficHandler.onServiceDestroy(getApplicationContext(), jobQueue, serviceController, netTracker);
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {

        // Called before the null check, so the Foregrounder sees every delivery, including a null
        // intent.
        networkTrafficHandler.onHandleIntent(intent, serviceController.getNetworkTrafficRedirectingState());

        if (intent == null) {
            return;
        }

        // An intent that carries no nestedIntent, which is how ServiceManager.onReceive wraps
        // forwarded broadcasts, is ignored.
        Intent nestingExtra = intent.getParcelableExtra("nestedIntent");
        if (nestingExtra == null) {
            return;
        }

        final String action = nestingExtra.getAction();
        logger.info("Action: {}", action);
        if (nestingExtra.getAction().equals("com.velledex.cacheengine.CANCEL_MOBO_HEADSUP_NOTIFICATION")) {
            serviceController.handleResult(nestingExtra);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                || WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)
                || WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)
                || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            handleConnectivityChange(nestingExtra);
        } else if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED.equals(action)) {
            serviceController.handleRestrictBackground();
        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            // Only the last decimal digit is tested: a state of 3 or 13 gives 3, so it counts as
            // enabled, while 11 gives 1 and does not. A missing extra gives 0, which means
            // disabled.
            int wifiApState = nestingExtra.getIntExtra("wifi_state", 0);
            boolean isEnabled = (3 ==
                    wifiApState % 10);
            logger.warn("Wifi state changed: {} wifiManager.isWifiAP={}", wifiApState, isEnabled);
            serviceController.setWifiApState(isEnabled);
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            serviceController.onScanResults();
        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action)) {
            // A command intent without a code defaults to 500, so it resets the service state.
            int command = nestingExtra.getIntExtra("com.velledex.cacheengine.command", 500);
            logger.warn("Command: {}", command);

            if (command == 513) {
                wifiHandler.setSecured(true);
            } else if (command == 512) {
                wifiHandler.setSecured(false);
            } else if (command == 500) {
                serviceController.resetState();
            } else if (command == 501) {
                serviceController.start();
            } else if (command == 16) {
                serviceController.dispatchIntent(null);
                // The int extra defaults to 1, so the flag is set only when the sender passed 0
                // explicitly; a flag that is already set is left alone.
                if (nestingExtra.getIntExtra("com.velledex.cacheengine.int", 1) == 0) {
                    FeatureFlags flag = FeatureFlags.INSTANCE;
                    if (!flag.isFlagSet()) {
                        flag.setFlag(true);
                    }
                }
            } else if (command == 111) {
                // start the VPN: its senders had the user's consent (or needed none) or finished the setup
                preferences.setBoolPref(PrefKey.ENABLED, true);
                serviceController.onSetupResult(true);
            } else if (command == 502) {
                startServiceIfEnabled(getApplicationContext());
            } else if (command == 122) {
                serviceController.setPaused(true);
            } else if (command == 123) {
                serviceController.setPaused(false);
            } else if (command == 125) {
                serviceController.setFeatureEnabled(true);
            } else if (command == 126) {
                serviceController.setFeatureEnabled(false);
            } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && command == 118) {
                serviceController.setCaptivePortalState(true);
            } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && command == 116) {
                // A null app name leaves PAUSE_APP untouched. Otherwise the name is stored and
                // APPS_CHANGED is raised, and ServiceManager.resumeApps clears it again.
                String pausingApp = nestingExtra.getStringExtra("com.velledex.cacheengine.string");

                if (pausingApp != null) {
                    logger.warn("Pausing for f/g app: {}", pausingApp);
                    preferences.setPrefString(PrefKey.PAUSE_APP, pausingApp);
                    serviceController.isFeatureEnabled(Constants.VpnEvent.APPS_CHANGED);
                } else {
                    logger.warn("INCOMPATIBLE_FOREGROUND_APP: No pausing app specified");
                }


            } else if (command == 400) {
                serviceController.isFeatureEnabled(Constants.VpnEvent.DCP_CHANGE);
            } else if (command == 505) {
                // The token is read from the extra named by FCM_TOKEN's key and handled off this
                // thread.
                final String token = nestingExtra.getStringExtra(PrefKey.FCM_TOKEN.getKey());
                handleFcmToken(token);
            } else if (command == 509) {
                serviceController.isFeatureEnabled(Constants.VpnEvent.APP_PERMISSIONS_CHANGE);
            } else if (command == 510) {
                serviceController.isFeatureEnabled(Constants.VpnEvent.SERVICE_CHANGE);
            } else if (command == 516) {
                // Command 516 reuses the connectivity path, so the command intent itself receives
                // the networkInfo extra and is dispatched.
                handleConnectivityChange(nestingExtra);
            }
        }
    }

    /**
     * Takes the NetworkInfo from the broadcast extra or, failing that, from the active network,
     * and writes it back so dispatchIntent finds it under "networkInfo" whenever one exists. With
     * no network at all, the ignore check is skipped and the change still goes on, subject to the
     * shutdown-frequency limit.
     */
    public final void handleConnectivityChange(Intent nestingExtra) {
        NetworkInfo networkInfo = nestingExtra.getParcelableExtra("networkInfo");
        if (networkInfo == null) {
            networkInfo = NetworkUtils2.getActiveNetworkInfo(getApplicationContext());
            if (networkInfo == null) {
                logger.debug("Conn change, no networkinfo");
            } else {
                // Simulate the broadcast extra
                nestingExtra.putExtra("networkInfo", networkInfo);
            }
        }

        if (networkInfo != null) {
            NetworkUtils2.logNetwork(LogLevel.DEBUG,"conn change", getApplicationContext(), networkInfo);
            if (shouldIgnoreNetworkChange(networkInfo)) {
                return;
            }
        }

        // When ShutdownChecker reports too many shutdowns under the global config, the change is
        // dropped before the auth verifier or the service sees it.
        if (ShutdownChecker.exceedsMaxShutdownFrequency(preferences, MoboConfigInstance.get().getGlobal())) {
            logger.warn("exceedMaxShutdownFrequency !start");
            return;
        }

        // Only a GetDasNetworkAuth implementation of the tracker is told about the change, and it
        // can receive a null NetworkInfo.
        if (wifiHandler instanceof GetDasNetworkAuth) {
            GetDasNetworkAuth netAuthVerifier = ((GetDasNetworkAuth) wifiHandler);
            netAuthVerifier.onNetworkChange(networkInfo);
        }

        serviceController.dispatchIntent(nestingExtra);
    }

    /**
     * Returns true for changes that should not be acted on. For a VPN DISCONNECTED, the first one
     * records the time and passes, and another within 60000 ms of it is ignored. One that comes
     * later clears the time and passes. For example, with disconnects at 0 s, 30 s and 70 s, the
     * first passes, the second is ignored, and the third resets the window and passes.
     */
    public final boolean shouldIgnoreNetworkChange(NetworkInfo networkInfo) {
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_VPN:
                if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    if (lastVpnDisconnectTime == 0) {
                        logger.warn("Unexpected VPN disconnect {}", networkInfo);
                        lastVpnDisconnectTime = System.currentTimeMillis();
                    } else {
                        if ((System.currentTimeMillis() - lastVpnDisconnectTime) < 60000L) {
                            logger.debug("Ignoring excessive VPN disconnect {}", networkInfo);
                            return true;
                        } else {
                            lastVpnDisconnectTime = 0;
                        }
                    }
                }
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIFI:
                // The active network is read when the intent is handled, not when it was
                // broadcast, so a switch that has already finished is not ignored.
                if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    NetworkInfo currentNetworkInfo = NetworkUtils2.getActiveNetworkInfo(getApplicationContext());
                    // DISCONNECTED followed immediately by CONNECTING indicates a network switch in progress
                    if (currentNetworkInfo != null && currentNetworkInfo.getState() == NetworkInfo.State.CONNECTING) {
                        logger.warn("Conn change still in progress, ignoring: prev={}/{} new={}/{}",
                                networkInfo.getType(), networkInfo.getState(), currentNetworkInfo.getType(), currentNetworkInfo.getState());
                        return true;
                    }
                }
                break;
            // Other network types are logged and never ignored.
            default:
                logger.warn("Unexpected network change: {}", networkInfo);
        }
        return false;
    }

    /**
     * Runs on TaskScheduler rather than this worker thread and replaces the preferences field with
     * what FcmTokenSender returns; any Exception is logged and not rethrown.
     */
    public final void handleFcmToken(final String token) {
        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            @Override
            public void run() {
                try {
                    preferences = FcmTokenSender.handleFcmToken(token, preferences, new JsonParser(), fcmSettings, logger);
                } catch (Exception e) {
                    logger.error("handleFcmToken", e);
                }
            }
        });
    }
}
