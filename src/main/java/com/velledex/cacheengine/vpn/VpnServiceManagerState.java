package com.velledex.cacheengine.vpn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.AbstractSecureWifiService;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.posture.PostureChecker;
import com.velledex.manager.EventBus;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.accounts.VpnManager;
import app.activation.ServiceLauncher;
import app.cache.engine.HttpCacheHandler;
import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.cache3.CacheSettings;
import app.cache3.DeviceInfo;
import app.core.ConnectionManager;
import app.core.OtherVpnActiveEvent;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TrialUtils;
import app.dcp.ProxyListener;
import app.dcp.ProxyTracker;
import app.events.EventSubscriber;
import app.notification.StatusManager;
import app.onnet.LocalServicesManager;
import app.problemreport.AutoSecureController;
import app.problemreport.Lifecycle;
import app.problemreport.ProxyController;
import app.reporting.AnalyticsTracker;
import client.ClientContext;
import datasource.DataSourceFactory;
import permissions.PermissionUtils;
import problemreport.PermissionType;
import problemreport.SimRestrictionListener;
import session.SessionTracker;
import setupwizard.BondStatusSource;
import setupwizard.EncryptStatusSource;
import setupwizard.UiStatusSource;
import setupwizard.ZtnaStatusSource;

/**
 * The VPN app's service controller (the graph's CacheService2, VpnModule.provideServiceManagerState):
 * the state machine of the VPN service (UNINITIALIZED, STOPPED, STARTING, STARTED, STOPPING, FAILED,
 * each change broadcast as the STATE_CHANGE intent by AbstractSecureWifiService) and the pause
 * rules of BaseVpnPauseManager, applied to the VPN engine: a pause takes the traffic redirection
 * down (STOPPING, STOPPED), a resume brings it up again (STARTING, STARTED) with the VPN service
 * (ClientContext.getServiceClass, the Android VpnService) running. The system's and the app's
 * commands reach it through ServiceManager/ServiceManagerIntentService and VpnServiceManager; its
 * periodic work runs on its own thread (getHandler).
 */
public class VpnServiceManagerState extends AbstractSecureWifiService {

    /** Name of the controller's own thread. */
    public static final String THREAD_NAME = "ServiceManagerState";

    public HandlerThread thread;
    public Handler handler;

    /** The HTTP request handler of the engine's cache (CacheInitializer.initComponent hands it over). */
    public volatile HttpCacheHandler requestHandler;

    public VpnServiceManagerState(Context context, ProxyController proxyController, PreferenceApi toolbox, CacheSettings cacheSettings,
                                  NetworkStateTracker networkStateTracker, DcpCacheState dcpCacheState, ConnectionManager connectionManager,
                                  ClientContext clientContext, DataSourceFactory dataSourceFactory, DeviceInfo deviceInfo,
                                  SimRestrictionListener simRestrictionListener, ProxyListener proxyListener, EventBus bus, Lifecycle lifecycle,
                                  SessionTracker sessionTracker, ProxyTracker proxyTracker, FeatureManager featureManager,
                                  AutoSecureController autoSecureController, TrialUtils trialUtils, UiHelper uiHelper, VpnManager vpnManager,
                                  AnalyticsTracker analyticsTracker, VpnStatusApi vpnStatusApi, ZtnaStatusSource ztnaStatusSource,
                                  EncryptStatusSource encryptStatusSource, BondStatusSource bondStatusSource, UiStatusSource optimizeStatusSource,
                                  PostureChecker postureChecker, LocalServicesManager localServicesManager, StatusManager statusManager) {
        super(context, proxyController, toolbox, cacheSettings, networkStateTracker, dcpCacheState, connectionManager, clientContext,
                dataSourceFactory, deviceInfo, simRestrictionListener, proxyListener, bus, lifecycle, sessionTracker, proxyTracker,
                featureManager, autoSecureController, trialUtils, uiHelper, vpnManager, analyticsTracker, vpnStatusApi, ztnaStatusSource,
                encryptStatusSource, bondStatusSource, optimizeStatusSource, postureChecker, localServicesManager, statusManager);
        // The injection of AbstractSecureWifiService may run before the graph has a Context for it.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        // Preference changes (PrefChangedEvent) reach onPreferenceChanged through the event bus.
        eventBus.register(this);
        // The VPN manager tells its connection handler when its state changes (notifyStateChanged).
        vpnManager.addConnectionHandler(this);
    }

    // ------------------------------------------------------------------ thread

    @Override
    public synchronized void initialize() {
        if (handler == null) {
            thread = new HandlerThread(THREAD_NAME);
            thread.start();
            handler = new Handler(thread.getLooper());
            LOG.debug("{} thread started", THREAD_NAME);
        }
    }

    @Override
    public Handler getHandler() {
        initialize();
        return handler;
    }

    @Override
    public void setRequestHandler(HttpCacheHandler handler) {
        this.requestHandler = handler;
    }

    // ------------------------------------------------------------------ state machine

    @Override
    public Class getServiceClass() {
        return networkInfoProvider.getServiceClass();
    }

    /**
     * Starts the service: STARTING, the VPN service is launched (onServiceStart), the pause rules
     * decide whether traffic is redirected (INITIALIZATION), then STARTED. A running service is left
     * as it is.
     */
    @Override
    public void start() {
        initialize();
        if (serviceState == ServiceState2.STARTING || serviceState == ServiceState2.STARTED) {
            LOG.debug("start: already {}", serviceState);
            return;
        }
        setServiceState(ServiceState2.STARTING);
        onServiceStart();
        isFeatureEnabled(Constants.VpnEvent.INITIALIZATION);
        setServiceState(ServiceState2.STARTED);
    }

    /** Launches the VPN service (the Android VpnService) while the app is enabled. */
    @Override
    public void onServiceStart() {
        if (!prefs.getBoolean(PrefKey.ENABLED)) {
            LOG.warn("onServiceStart: not enabled, service not launched");
            return;
        }
        Class serviceClass = getServiceClass();
        if (serviceClass != null) {
            ServiceLauncher.launch(context, new Intent(context, serviceClass), serviceConfig, networkInfoProvider, prefs);
        }
    }

    /**
     * Forgets what kept the service down (the exhausted MCC/MNC retries, the VPN disconnect seen on
     * the current network) and starts it again, or, when it runs, evaluates its state again.
     */
    @Override
    public void resetState() {
        LOG.warn("resetState: state={}", serviceState);
        mccMncRetryStart = 0L;
        vpnDisconnected = false;
        if (serviceState == ServiceState2.STARTING || serviceState == ServiceState2.STARTED) {
            isFeatureEnabled(Constants.VpnEvent.SERVICE_CHANGE);
        } else {
            start();
        }
    }

    @Override
    public ServiceState2 transition(ServiceState2 state) {
        return setServiceState(state);
    }

    @Override
    public ServiceState2 nextState(ServiceState2 state) {
        switch (state) {
            case UNINITIALIZED:
            case STOPPING:
            case FAILED:
                return ServiceState2.STOPPED;
            case STOPPED:
                return ServiceState2.STARTING;
            case STARTING:
                return ServiceState2.STARTED;
            case STARTED:
            default:
                return ServiceState2.STOPPING;
        }
    }

    // ------------------------------------------------------------------ pause and resume of the VPN engine

    @Override
    public void pauseVpn(Constants.VpnEvent trigger) {
        LOG.warn("pauseVpn: trigger={} ntrs={}", trigger, trafficRedirectingState);
        updateRedirectingState(NetworkTrafficRedirectingState.STOPPING);
        updateRedirectingState(NetworkTrafficRedirectingState.STOPPED);
    }

    @Override
    public void resumeVpn(Constants.VpnEvent trigger) {
        LOG.warn("resumeVpn: trigger={} ntrs={}", trigger, trafficRedirectingState);
        if (trafficRedirectingState == NetworkTrafficRedirectingState.STARTED) {
            return;
        }
        updateRedirectingState(NetworkTrafficRedirectingState.STARTING);
        onServiceStart();
        updateRedirectingState(NetworkTrafficRedirectingState.STARTED);
    }

    @Override
    public void onResumed() {
        vpnServiceHelper.setPaused(false);
        notificationHelper.update();
    }

    /** An app the VPN must not run under is in the foreground (PAUSE_APP). */
    @Override
    public void pauseForApp(String app) {
        LOG.warn("pausing for app {}", app);
        pauseVpn(Constants.VpnEvent.APPS_CHANGED);
    }

    /**
     * Takes the VPN down and evaluates again whether it may run; without force a VPN that
     * redirects traffic is left running.
     */
    @Override
    public void restartVpn(boolean force, boolean inserviceUpdate) {
        if (!force && trafficRedirectingState == NetworkTrafficRedirectingState.STARTED) {
            LOG.debug("restartVpn: running, not forced");
            return;
        }
        LOG.warn("restartVpn: force={} inserviceUpdate={}", force, inserviceUpdate);
        pauseVpn(Constants.VpnEvent.SERVICE_CHANGE);
        isFeatureEnabled(inserviceUpdate ? Constants.VpnEvent.SERVICE_STATE_UPDATE : Constants.VpnEvent.SERVICE_CHANGE);
    }

    /** Restarts the VPN connection (VpnServiceManager command 127); resetState forgets the failures first. */
    @Override
    public void reconnect(boolean force, boolean resetState) {
        if (resetState) {
            mccMncRetryStart = 0L;
            vpnDisconnected = false;
        }
        restartVpn(force, false);
    }

    /** The user answered the VPN consent (VpnServiceManager commands 120 and 121). */
    @Override
    public void onSetupResult(boolean success) {
        LOG.warn("VPN setup result: {}", success);
        prefs.putBoolean(PrefKey.HASVPN, success);
        prefs.putBoolean(PrefKey.VPN_USER_CANCELLED, !success);
        if (success) {
            if (serviceState == ServiceState2.STARTING || serviceState == ServiceState2.STARTED) {
                isFeatureEnabled(Constants.VpnEvent.ESTABLISHING_VPN);
            } else {
                start();
            }
        } else {
            pauseVpn(Constants.VpnEvent.ESTABLISHING_VPN);
            setServiceState(ServiceState2.FAILED);
        }
    }

    // ------------------------------------------------------------------ what the system and the app report

    /** A connectivity broadcast (or null: the current network) is evaluated as a connection change. */
    @Override
    public void dispatchIntent(Intent intent) {
        onConnectionChanged((Object) intent);
    }

    /** A new session on the given connection type (CacheEngineManager). */
    @Override
    public void onConnectionChanged(ConnectionType newConnectionType) {
        onNewSession(newConnectionType);
    }

    /** Doze entered (true, command 122) or left (false, command 123). */
    @Override
    public void setPaused(boolean paused) {
        onDozeModeChanged(paused);
    }

    /** Power save on (true, command 125) or off (false, command 126). */
    @Override
    public void setFeatureEnabled(boolean enabled) {
        onPowerSaveModeChanged(enabled);
    }

    @Override
    public void setCaptivePortalState(boolean captive) {
        onFlagChanged(captive);
    }

    @Override
    public void setWifiApState(boolean enabled) {
        setApModeEnabled(enabled);
    }

    @Override
    public void setActivityShowing(String activityName, boolean showing) {
        setPreference(activityName, showing);
    }

    @Override
    public void notifyEvent(Constants.VpnEvent event) {
        isFeatureEnabled(event);
    }

    /** New scan results: the tracker reads the Wi-Fi networks again. */
    @Override
    public void onScanResults() {
        connectionMonitor.refreshConnection(true);
    }

    /** The VPN manager's state changed: the service evaluates its state again. */
    @Override
    public void notifyStateChanged() {
        isFeatureEnabled(Constants.VpnEvent.SERVICE_STATE_UPDATE);
    }

    /** The heads-up notification was dismissed (CANCEL_MOBO_HEADSUP_NOTIFICATION). */
    @Override
    public void handleResult(Object result) {
        serviceStateListener.cancelNotification(UiHelper.NotificationType.HEADS_UP_OPEN_WIFI);
    }

    /**
     * The secure Wi-Fi service (app.wifisecurity.SecureWifiIntentService, declared in the manifest);
     * looked up by name so that the controller does not tie the graph to the screens' package.
     */
    public static final String SECURE_WIFI_SERVICE = "com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService";

    /** Checks the Wi-Fi security of the network (the secure Wi-Fi service, started with the event). */
    @Override
    public void disableFeature(Constants.VpnEvent vpnEvent) {
        try {
            launchSecureWifiService(Class.forName(SECURE_WIFI_SERVICE), vpnEvent);
        } catch (ClassNotFoundException e) {
            LOG.error("No secure Wi-Fi service: {}", e.getMessage());
        }
    }

    @Override
    public boolean hasPermission(PermissionType permissionType) {
        switch (permissionType) {
            case VPN:
                return VpnService.prepare(context) == null;
            case LOCATION:
                return PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            case NOTIFICATIONS:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionUtils.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            case PHONE_STATE:
            default:
                return PermissionUtils.hasRequiredPermission(context);
        }
    }

    @EventSubscriber
    public void onEvent(PrefChangedEvent event) {
        onPreferenceChanged(event);
    }

    // ------------------------------------------------------------------ the VPN status it listens to (VpnStatusApi.addListener)

    @Override
    public void reset2() {
        reset();
    }

    @Override
    public void onReset() {
        reset();
    }

    @Override
    public void onVpnActiveChanged(boolean active) {
        onVpnPermissionChanged(active);
    }

    /** A captive portal the status saw: evaluated like the captive-portal command when it is news. */
    @Override
    public void onCaptivePortalChanged(boolean active) {
        if (active != captivePortal) {
            onFlagChanged(active);
        }
    }

    @Override
    public boolean shouldHandleHotspot(boolean active) {
        return shouldDisableOnWifi(active);
    }

    @Override
    public boolean shouldHandleTethering(boolean active) {
        return shouldSuppressPause(active);
    }

    /** Another VPN app took over or let go: the network tracker follows it (OtherVpnActiveEvent). */
    @Override
    public void onOtherVpnActiveChanged(OtherVpnActiveEvent event) {
        LOG.warn("other VPN: {}", event);
    }

    @Override
    public void onSplitCallTrackingChanged(boolean trackSplitCalls) {
        setOptionEnabled(trackSplitCalls);
    }

    @Override
    public void onProxyActiveChanged(boolean active) {
        onBlockChanged(active);
    }

    @Override
    public void onThreatCached(int threatCached) {
        LOG.debug("threats cached: {}", threatCached);
    }

    /** The status's display (enabled, text, active) is for the screens; the controller keeps its own state. */
    @Override
    public void setEnabled(boolean enabled) {
        LOG.debug("status enabled: {}", enabled);
    }

    @Override
    public void setStatus(String status) {
        LOG.debug("status: {}", status);
    }

    @Override
    public void setActive(boolean active) {
        LOG.debug("status active: {}", active);
    }
}
