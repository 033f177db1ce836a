/*
 * Decides whether a traffic redirecting VPN service should be paused or resumed, and tracks the
 * redirecting state that service reports. Triggers such as network changes, preference changes,
 * power saving or doze changes, captive portal flags and on-net check results all end in
 * evaluatePause. evaluatePause gets a NetworkStatus from the subclass, feeds it to the nested
 * NetworkTypeTracker, judges the network in shouldPause, then lets applyPausingState weigh that
 * verdict against global switches and call the subclass's pauseVpn, pauseForApp or resumeVpn. Much
 * of the shared state lives in preferences (SSID, BSSID, last network type, pause on startup),
 * which shouldPause reads and rewrites on each pass. Redirecting state updates go through
 * getRedirectingState, which drops out-of-order transitions before notifying the event bus, the
 * redirector helper and the feature handlers.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;
import com.velledex.common.posture.PostureChecker;
import com.velledex.logger.MelvinorLogger;
import com.velledex.manager.EventBus;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import app.cache2.DcpCacheState;
import app.cache2.ForwardingConfigFactory;
import app.cache2.NetworkStateTracker;

import app.reporting.AnalyticsTracker;
import setupwizard.BondStatusSource;
import setupwizard.EncryptStatusSource;
import setupwizard.UiStatusSource;
import setupwizard.ZtnaStatusSource;

import datasource.DataSourceFactory;

import app.stats3.MmcContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import app.problemreport.AutoSecureController;
import app.problemreport.CacheFileManager;
import app.problemreport.Lifecycle;
import app.problemreport.NetworkStatus;
import app.problemreport.ProxyController;

import client.ClientContext;
import problemreport.SimRestrictionListener;
import client.ConnectionMode;

import app.onnet.LocalServicesListener;
import app.onnet.LocalServicesManager;

import app.notification.StatusManager;

import app.dcp.ProxyListener;
import app.dcp.ProxyTracker;

import app.accounts.VpnManager;

import app.core.ActivityInjector;
import app.core.Assertions;
import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.FeatureType;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.SecuritySubType;
import com.velledex.apache.commons.StringUtils;
import app.core.TrialUtils;
import app.core.ValueGetter;

import app.cache3.CacheSettings;
import app.cache3.DeviceInfo;
import app.cache3.FeatureListener;
import app.cache3.ReportStateListener;

import session.SessionTracker;
/**
 * Subclasses supply the platform side through the abstract methods: network info, the pause and
 * resume actions, SSID and BSSID handling, and notifications. The decision methods evaluatePause,
 * shouldPause and applyPausingState are final, so subclasses cannot change the order of their
 * steps and can only hook into them.
 */
public abstract class BaseVpnPauseManager implements CacheService2, ReportStateListener {
    public static final MelvinorLogger LOG = MoboLogger.INSTANCE.getLogger(BaseVpnPauseManager.class.getSimpleName());

    public final ProxyController settingsCallbacks;
    public final PreferenceApi prefs;
    public final CacheSettings connectionInfo;
    public final NetworkStateTracker connectionMonitor;
    public final DcpCacheState settings;
    public final ConnectionManager networkPolicy;
    public final ClientContext networkInfoProvider;
    public final DataSourceFactory databaseManager;
    public final DeviceInfo simRestrictionSource;
    public final SimRestrictionListener mccMncBlocker;
    public final ProxyListener trafficRedirectorHelper;
    public final Lifecycle dozeHandler;
    public final ProxyTracker connectionChangeHandler;
    public AutoSecureController notificationHelper;
    public TrialUtils trialChecker;
    public final UiHelper serviceStateListener;
    public final VpnManager deviceStateProvider;
    public final AnalyticsTracker metricsReporter;
    public final PostureChecker postureChecker;
    public final StatusManager vpnServiceHelper;
    /**
     * Built in the constructor over the same preferences, so the last network type it saves sits
     * beside the SSID and BSSID prefs.
     */
    public final NetworkTypeTracker networkTypeTracker;
    public FeatureManager featureConfig;
    public final VpnStatusApi vpnController;
    public final ZtnaStatusSource ztnaController;
    public final LocalServicesManager onNetCheckers;
    /**
     * Filled in the constructor with one controller per feature from featureConfig. Each entry is
     * cast to FeatureListener when captive portal or redirecting state changes are broadcast, so
     * every controller added must implement it.
     */
    public final List featureHandlers;
    public SessionTracker wifiManagerHelper;

    /**
     * Written by setTethering and read by isDozeIdle and isEnabled. It is volatile so that a write
     * from one thread is seen by readers on another without locking.
     */
    public volatile boolean vpnForeground;
    /**
     * Id of the service instance whose redirecting updates are accepted. getRedirectingState
     * adopts a new id only on a STARTING or STARTED update.
     */
    public int serviceId;
    /**
     * Changed only through setServiceState, which also fires onServiceStateChanged.
     */
    public CacheService2.ServiceState2 serviceState = CacheService2.ServiceState2.UNINITIALIZED;
    public boolean powerSaveMode = false;
    public boolean dozeMode = false;
    /**
     * Set by markShouldWarn and cleared when the SSID changes or the network is lost. While it is
     * true, onConnectionChanged skips notificationHelper.update.
     */
    public boolean shouldWarn = false;
    /**
     * Latch that lets shouldPause report a VPN disconnect only once per SSID. It is set on the
     * first disconnected pass and cleared when the SSID changes.
     */
    public boolean vpnDisconnected = false;
    /**
     * Last value given to onFlagChanged. isPausingForCaptivePortal and isRunning read it.
     */
    public boolean captivePortal = false;
    public boolean unusedFlag = false;
    /**
     * Null until the first setApModeEnabled call, so that the first report always triggers an
     * evaluation, whatever its value.
     */
    public Boolean apModeEnabled;
    /**
     * Has three states: 0 means no failed MCC MNC read yet, a positive value is the time of the
     * first failed read, and -1 means isSimRestricted gave up retrying, which makes
     * isMccMncUnavailable report true.
     */
    public long mccMncRetryStart = 0L;
    /**
     * Names of the callers that currently show the main UI, kept by setPreference. It is
     * synchronized because those calls may come from several threads.
     */
    public final Set mainUiShowing = Collections.synchronizedSet(new HashSet());
    /**
     * Changed only by getRedirectingState, and read back through getNetworkTrafficRedirectingState
     * and the getter built in getTrafficStats.
     */
    public volatile NetworkTrafficRedirectingState trafficRedirectingState = NetworkTrafficRedirectingState.STOPPED;
    /**
     * A change to any of these preferences makes onPreferenceChanged re-run the pause evaluation,
     * unless the same change already restarted the VPN.
     */
    public Set pausingPrefs = new HashSet() {
        {
            add(PrefKey.ENABLED);
            add(PrefKey.LICENSE_ACTIVE);
            add(PrefKey.PAUSE_APP);
            add(PrefKey.OPTIMIZATION_LEVEL);
            add(PrefKey.WIFI_PRIVACY);
            add(PrefKey.BLACKLIST_ENABLED);
            add(PrefKey.DNS_USE_SAFE_DNS);
            add(PrefKey.ALLOW_WIFI_COMPRESSION);
            add(PrefKey.VPN_REVOKED_TIMESTAMP);
            add(PrefKey.FORWARD_ALL_CELLULAR_TRAFFIC);
            add(PrefKey.DCP_MAX_SERVER_QUOTA);
            add(PrefKey.DCP_SERVER_REGION);
            add(PrefKey.PROTECT_SECURE_WIFIS);
            add(PrefKey.WIFI_LOADBAL_ENABLED);
            add(PrefKey.DOUBLE_TAP);
            add(PrefKey.FEATURE_OVERRIDE_SECURE);
            add(PrefKey.FEATURE_OVERRIDE_BLOCK);
            add(PrefKey.FEATURE_OVERRIDE_OPTIMIZE);
            add(PrefKey.FEATURE_OVERRIDE_BOND);
            add(PrefKey.BOND_KEEP_VPN_ON_CELLULAR);
            add(PrefKey.SPS_AUTHZTOKEN);
            add(PrefKey.PROTECTED_NETWORK_ID);
            add(PrefKey.SPS_CUSTOMERID);
            add(PrefKey.UPGRADE_REQUIRED);
            add(PrefKey.MMC_CLIENT_DISABLED);
        }
    };
    /**
     * The connection seen on the last evaluation, or the one active when the user disabled the
     * service. shouldPause compares it with the current connection so that the REENABLE
     * notification is shown only for a connection not yet seen.
     */
    public ConnectionInfo lastPausedConnection = null;
    public CacheFileManager config;
    public EventBus eventBus;

    /**
     * The order of the body matters. The final fields and featureHandlers are set before initState
     * runs, and this object is added as a vpnController listener last, so no events reach it
     * before construction is done.
     */
    public BaseVpnPauseManager(ProxyController settingsCallbacks, PreferenceApi prefs, CacheSettings connectionInfo, NetworkStateTracker connectionMonitor, DcpCacheState settings, ConnectionManager networkPolicy, ClientContext networkInfoProvider,
                               DataSourceFactory connectionStateProvider, DeviceInfo simRestrictionSource, SimRestrictionListener mccMncBlocker, ProxyListener trafficRedirectorHelper, EventBus eventBus,

     Lifecycle dozeHandler, SessionTracker wifiManagerHelper, ProxyTracker connectionChangeHandler, FeatureManager featureConfig,
                               AutoSecureController notificationHelper, TrialUtils trialChecker, UiHelper serviceStateListener, VpnManager deviceStateProvider, AnalyticsTracker metricsReporter,
                               VpnStatusApi vpnController, ZtnaStatusSource ztnaController, EncryptStatusSource encryptController, BondStatusSource bondController, UiStatusSource optimizeController,
                               PostureChecker postureChecker, LocalServicesManager onNetCheckers, StatusManager vpnServiceHelper){
        this.settingsCallbacks = settingsCallbacks;
        this.prefs = prefs;
        this.connectionInfo = connectionInfo;
        this.connectionMonitor = connectionMonitor;
        this.settings = settings;
        this.networkPolicy = networkPolicy;
        this.networkInfoProvider = networkInfoProvider;
        this.databaseManager = connectionStateProvider;
        this.simRestrictionSource = simRestrictionSource;
        this.mccMncBlocker = mccMncBlocker;
        this.trafficRedirectorHelper = trafficRedirectorHelper;
        this.eventBus = eventBus;
        this.dozeHandler = dozeHandler;
        this.networkTypeTracker = new NetworkTypeTracker(prefs);
        this.wifiManagerHelper = wifiManagerHelper;
        this.connectionChangeHandler = connectionChangeHandler;
        this.featureConfig = featureConfig;
        this.notificationHelper = notificationHelper;
        this.trialChecker = trialChecker;
        this.serviceStateListener = serviceStateListener;
        this.deviceStateProvider = deviceStateProvider;
        this.metricsReporter = metricsReporter;
        this.vpnController = vpnController;
        this.ztnaController = ztnaController;
        this.postureChecker = postureChecker;
        this.onNetCheckers = onNetCheckers;
        this.vpnServiceHelper = vpnServiceHelper;

        // When an on-net check reports an event, a full non-report pause evaluation runs with that
        // event as the trigger.
        onNetCheckers.initialize2(new SimpleCallbackAPI() {
            public void onVpnEvent(Constants.VpnEvent event) {
                BaseVpnPauseManager.this.isFeatureEnabled(event);
            }

            @Override
            public void callback(Object value) {
                onVpnEvent((Constants.VpnEvent) value);
            }
        });

        // HOME features add no handler, and any feature type not listed makes construction fail
        // with IllegalStateException.
        this.featureHandlers = new ArrayList();

        for(FeatureType feature : (List<FeatureType>) featureConfig.getAllFeatures()){
            switch (feature){
                case BLOCK:
                    featureHandlers.add(vpnController); break;
                case BOND:
                    featureHandlers.add(bondController); break;
                case ENCRYPT:
                    featureHandlers.add(encryptController); break;
                case OPTIMIZE:
                    featureHandlers.add(optimizeController); break;
                case ZTNA:
                    featureHandlers.add(ztnaController); break;
                case HOME:
                    break;
                default:
                    throw new IllegalStateException("Unknown feature: " + feature);
            }
        }
        // Runs after every final field and featureHandlers are assigned, so subclass setup can use
        // them.
        initState();

        // The notification helper gets a getter rather than a value, so each read returns the
        // current redirecting state.
        notificationHelper.setStateGetter(getTrafficStats());
        connectionMonitor.registerCallback(new SimpleCallbackAPI() {
            public void handleConnection(ConnectionType connectionType) {
                // Any network change clears the flag that disabled the service after excessive
                // restarts, so the service can try again on the new network.
                PrefKey restartsKey = PrefKey.DISABLED_EXCESSIVE_RESTARTS;
                if(prefs.getBoolean(restartsKey)) {
                    LOG.warn("Clearing {} for network change", restartsKey.getKey());
                    prefs.putBoolean(restartsKey, false);
                }

                // Only the on-net listeners that accept the new connection type schedule a check,
                // and each check is asked to resume the VPN once it is authorized.
                for(LocalServicesListener onNetListener : (Collection<LocalServicesListener>) onNetCheckers.getChecks()) {
                    if(onNetListener.onConnectionChanged(connectionType)) {
                        LOG.warn("On-net: starting for connection change {}", connectionType);
                        onNetListener.scheduleCheck(connectionType, true, Constants.VpnEvent.CONNECTION_CHANGE);
                    }
                }
            }

            @Override
            public void callback(Object value) {
                handleConnection((ConnectionType) value);
            }
        }, true);
        // Registered last, so the vpnController cannot call back into a half-built object.
        vpnController.addListener(this);
    }

    /**
     * Static so that it can be called with only the preferences. applyPausingState calls it when
     * it pauses while VPN permission is granted.
     */
    public static void clearPauseOnStartup(PreferenceApi prefs) {
        LOG.warn("clearing pref PAUSE_ON_STARTUP");
        prefs.remove(PrefKey.PAUSE_ON_STARTUP);
    }

    public void onWifiApChanged(boolean state) {

    }

    public final boolean isPrivateDnsEnabled() {
        return false;
    }

    /**
     * True only after isSimRestricted has set mccMncRetryStart to -1 because the MCC MNC retry
     * window ran out. While it is true, isSimRestricted reports a restriction without checking
     * codes again.
     */
    public boolean isMccMncUnavailable() {
        if(this.mccMncRetryStart == -1L) {
            LOG.warn("Can't get MCC MNC, pausing");
            return true;
        } else {
            return false;
        }
    }

    public void onBlockChanged(boolean active) {

    }

    /**
     * The flag is stored before the handlers are told and before the evaluation runs, because
     * isPausingForCaptivePortal reads the field during that evaluation. The session tracker is
     * told last.
     */
    @Override
    public void onFlagChanged(boolean captivePortal) {
        this.captivePortal = captivePortal;
        for(Object handler : this.featureHandlers){
            ((FeatureListener)handler).onCaptiveChanged(captivePortal);
        }
        this.isFeatureEnabled(captivePortal ? Constants.VpnEvent.CAPTIVE_PORTAL_CAPTIVE : Constants.VpnEvent.CAPTIVE_PORTAL_LOGGED_IN);
        if(captivePortal) {
            this.wifiManagerHelper.setCaptive(true);
        } else {
            this.wifiManagerHelper.setCaptive(false);
        }
    }

    /**
     * Acts only when the tracker sees a different network type from the saved one. The tracker
     * call also saves the new type, so a second call for the same network does nothing.
     */
    public void onConnectionEvaluated(Constants.VpnEvent trigger) {
        if(this.networkTypeTracker.checkNetworkTypeChanged()) {
            ConnectionType activeNetwork = this.connectionMonitor.getConnectionType();
            String curSsid = this.connectionInfo.getValue();
            LOG.warn("onConnectionEvaluated: active={} curSsid={} suppState={}", activeNetwork, curSsid, NetworkTypeTracker.getCurrentInfo(networkTypeTracker).getSupplicantState());
            this.wifiManagerHelper.onNetworkChanged(curSsid, activeNetwork);
        }

    }

    /**
     * True while at least one caller has registered the main UI as showing through setPreference.
     */
    @Override
    public boolean isConnected() {
        boolean isMainUIShowing = !this.mainUiShowing.isEmpty();
        LOG.info("isShowingMainUI: {}", Boolean.valueOf(isMainUIShowing));
        return isMainUIShowing;
    }

    public void updateNetworkTracker(NetworkStatus status, Constants.VpnEvent trigger) {
        networkTypeTracker.updateNetworkInfo(status);
    }

    @Override
    public void onConnectionTypeChanged(ConnectionType connectionType) {

    }

    /**
     * The redirector helper reads the field, not the argument, so the caller must assign
     * trafficRedirectingState before calling, as getRedirectingState does.
     */
    public void notifyTrafficRedirectingStateChanged(NetworkTrafficRedirectingState state) {
        this.eventBus.post(state);
        this.trafficRedirectorHelper.onRedirectState(this.trafficRedirectingState);

        for(Object handler : this.featureHandlers){
            ((FeatureListener)handler).onNetworkTrafficRedirectingStateChange(state);
        }
    }

    /**
     * Each call returns a new getter that reads the redirecting state at the moment of the call,
     * not when the getter was built.
     */
    @Override
    public ValueGetter getTrafficStats() {
        return new ValueGetter() {
            public NetworkTrafficRedirectingState get(Void v) {
                return BaseVpnPauseManager.this.getNetworkTrafficRedirectingState();
            }

            @Override
            public Object func(Object value) {
                return get((Void) value);
            }
        };
    }

    @Override
    public CacheService2.ServiceState2 getState() {
        return this.serviceState;
    }

    /**
     * Re-evaluates only when the value differs from the stored one or nothing was stored yet.
     * Repeated reports of the same state are ignored.
     */
    public void setApModeEnabled(boolean wifiTethering) {
        if(this.apModeEnabled == null || this.apModeEnabled.booleanValue() != wifiTethering) {
            this.apModeEnabled = Boolean.valueOf(wifiTethering);
            this.evaluatePause(false, null, Constants.VpnEvent.CONNECTION_CHANGE);
        }
    }

    /**
     * Resets the warning state for a new SSID and stores the SSID, so that the next shouldPause
     * pass compares against it and does not see it as changed again.
     */
    public void onSsidChanged(String ssid, boolean ssidChanged, boolean vpnDisconnectedChanged) {
        this.shouldWarn = false;
        this.prefs.putBoolean(PrefKey.SECURITY_DIALOG_SHOWN, false);
        this.prefs.putString(PrefKey.SSID, ssid);
    }

    /**
     * Runs a full evaluation that pauses or resumes. isFeatureActive runs the same steps without
     * acting.
     */
    @Override
    public boolean isFeatureEnabled(Constants.VpnEvent trigger) {
        return this.evaluatePause(false, null, trigger);
    }

    /**
     * Re-evaluates only on a real change, with POWER_SAVE_MODE_CHANGE as the trigger.
     */
    public void onPowerSaveModeChanged(boolean  active) {
        if(this.powerSaveMode != active) {
            this.powerSaveMode = active;
            this.isFeatureEnabled(Constants.VpnEvent.POWER_SAVE_MODE_CHANGE);
        }
    }

    public void onOnNetChanged(boolean onWhitelist) {
        isFeatureEnabled(Constants.VpnEvent.ONNET_CHANGE);
    }

    /**
     * A running service leads to a forced restart. A stopped one leads to a pause re-evaluation
     * with SERVICE_CHANGE as the trigger.
     */
    public void onVpnServiceChanged(boolean running, boolean inserviceUpdate) {
        if(running) {
            restartVpn(true, inserviceUpdate);
        } else {
            isFeatureEnabled(Constants.VpnEvent.SERVICE_CHANGE);
        }

    }

    /**
     * Counts a hotspot as active if either the stored AP flag is set or the network info says WiFi
     * AP. With a null argument it fetches fresh info from the subclass.
     */
    public boolean hasPermission(NetworkStatus networkInfo) {
        boolean activeHotspot = (networkInfo == null ? getNetworkInfo(null) : networkInfo).isWifiAp();
        if(activeHotspot) {
            LOG.warn("Hotspot on, AP state: {} wifiManager.isWifiAP state: {}", this.apModeEnabled, Boolean.valueOf(activeHotspot));
        }

        return this.apModeEnabled != null && this.apModeEnabled.booleanValue() || activeHotspot;
    }

    public void onVpnPermissionChanged(boolean granted) {

    }

    public void onServiceStatus(CacheService2 status) {

    }

    /**
     * Doze only counts while the VPN is not in the foreground, so a foreground VPN keeps running
     * through doze.
     */
    public boolean isDozeIdle() {
        return this.dozeMode && !this.vpnForeground;
    }

    public boolean isPowerSaveActive() {
        return this.powerSaveMode;
    }

    /**
     * Marks the current SSID as seen unsecured only when all of these hold: WiFi, the secure
     * feature off, an unmetered connection, a valid SSID, and a forwarding config built for the
     * current slot that uses SSL.
     */
    public void onNewSession(ConnectionType connectionType) {
        String currentSsid = StringUtils.nullToEmpty(connectionInfo.getValue());
        if(connectionType == ConnectionType.WIFI && !featureConfig.isSecureOn() && !connectionMonitor.isMetered() && connectionInfo.isValid(currentSsid)) {
            if(ForwardingConfigFactory.createForwardingConfig(settings, prefs, networkPolicy, settings.getCurrentSlot().isWifi()).isUseSSL()) {
                LOG.warn("New UnSecured Session SSID={}", currentSsid);
                connectionInfo.markSeenUnsecured(currentSsid);
            }
        }
    }

    public void onHostChanged(String host) {

    }

    public boolean shouldDisableOnWifi(boolean  permission) {
        return false;
    }

    /**
     * Checks run in order of priority. A disabled service always pauses, then an app that requests
     * a pause, then the combined device and network conditions, else the service resumes. With
     * reportOnly set it only computes the answer and calls no pause or resume hooks.
     */
    public final boolean applyPausingState(boolean vpnPaused, boolean reportOnly, Constants.VpnEvent trigger) {
        boolean paused = false;
        if(!this.prefs.getBoolean(PrefKey.ENABLED)) {
            LOG.warn("setPausingState: ENABLED false, pause (MMC disabled {})", Boolean.valueOf(MmcContext.hasDisablingFlag(this.prefs)));
            if(!reportOnly) {
                this.pauseVpn(trigger);
            }

            paused = true;
        } else {
            // A non-null PAUSE_APP value pauses on behalf of that app, and the general conditions
            // below are not checked.
            String pausingApp = this.getPausingApp();
            if(pausingApp != null) {
                LOG.warn("setPausingState: pausingApp=" + pausingApp);
                if(!reportOnly) {
                    this.pauseForApp(pausingApp);
                }

                paused = true;
            } else {
                boolean privateDnsEnabled = this.isPrivateDnsEnabled();
                boolean resumeForCaptivePortal = false;
                boolean servicePaused = false;
                boolean vpnRevoked = false;
                // An always-on connection type resumes regardless of power, doze or revocation state
                if(privateDnsEnabled || !this.deviceStateProvider.isEnabled() || this.deviceStateProvider.isConnected() || this.vpnController.isVpnPermissionGranted() || (!this.featureConfig.isVpnAlwaysOnFor(this.connectionMonitor.getConnectionType()) && (this.isPowerSaveActive() || this.isDozeIdle() || vpnPaused || (resumeForCaptivePortal = this.isPausingForCaptivePortal()) || (servicePaused = this.featureConfig.isServicePaused(true, this.connectionMonitor.getCurrentConnection())) || (vpnRevoked = this.prefs.getLong(PrefKey.VPN_REVOKED_TIMESTAMP) > 0L)))) {
                    paused = true;
                    LOG.warn("setPausingState: PAUSE: powerSaveMode={} dozeMode={} foregroundService={} pauseForConnectionState={} pauseForCaptivePortal={} isServicePaused={} isVpnRevoked={} authProvidersRegistered={} authProviderDisabled={}, networkProtected={}", Boolean.valueOf(this.powerSaveMode), Boolean.valueOf(this.dozeMode), Boolean.valueOf(this.vpnForeground), Boolean.valueOf(vpnPaused), Boolean.valueOf(resumeForCaptivePortal), Boolean.valueOf(servicePaused), Boolean.valueOf(vpnRevoked), Boolean.valueOf(this.deviceStateProvider.isEnabled()), Boolean.valueOf(this.deviceStateProvider.isConnected()), Boolean.valueOf(this.vpnController.isVpnPermissionGranted()));
                    if(!reportOnly) {
                        this.pauseVpn(trigger);
                    }
                } else {
                    LOG.debug("{}: RESUME", reportOnly ? "queryPausingState" : "setPausingState");
                    if(!reportOnly) {
                        this.resumeVpn(trigger);
                        this.onResumed();
                    }
                }
            }
        }

        // Whenever the result is paused and VPN permission is granted, the saved pause-on-startup
        // connection is dropped, including for report-only queries.
        if(paused && this.vpnController.isVpnPermissionGranted()) {
            clearPauseOnStartup(this.prefs);
        }

        // Only pausing is pushed to the status helper. A resume leaves it to resumeVpn or
        // onResumed to clear the flag.
        if(paused && !reportOnly) {
            this.vpnServiceHelper.setPaused(true);
        }

        return paused;
    }

    /**
     * The captive portal flag leads to a pause only in VPN connection mode. In other modes the
     * result is false whatever the flag says.
     */
    public boolean isPausingForCaptivePortal() {
        if(networkInfoProvider.getConnectionMode() == ConnectionMode.VPN) {
            LOG.warn("Pausing for CP: " + captivePortal);

            return captivePortal;
        }
        return false;
    }

    /**
     * When doze ends, the doze handler is told before the re-evaluation, so its state is updated
     * when the resume decision is made.
     */
    public void onDozeModeChanged(boolean active) {
        if(this.dozeMode != active) {
            this.dozeMode = active;
            if(!this.dozeMode) {
                this.dozeHandler.onStateChanged(false, true);
            }

            this.isFeatureEnabled(Constants.VpnEvent.DOZE_MODE_CHANGE);
        }
    }

    /**
     * Keeps the set of callers showing the main UI. Adding a name twice and removing it once
     * leaves it empty, since a set holds each name only once.
     */
    @Override
    public void setPreference(String name, boolean active) {
        if(active) {
            this.mainUiShowing.add(name);
        } else {
            this.mainUiShowing.remove(name);
        }

        LOG.info("setShowingMainUI: {}/{}", name, Boolean.valueOf(active));
    }

    /**
     * Pauses only when the global config forbids cellular and the current slot is cellular.
     */
    public boolean isCellularBlocked(GlobalConfig config) {
        if(!config.isCellularAllowed() && this.isNetworkRestricted()) {
            LOG.warn("Cellular not allowed, pausing");
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void setConfig(CacheFileManager config) {
        this.config = config;
    }

    public void onNetworkInfoChanged(NetworkStatus networkInfo) {
    }

    /**
     * Judges the current network and returns whether it should pause. Along the way it also
     * updates the SSID and BSSID prefs, the REENABLE notification, the on-net checks and the
     * warning state, and it does all of this even in report-only evaluations. The subclass hooks
     * shouldPauseForSsid, checkWifiAllowed and handleNetworkBlocked are called from here.
     */
    public final boolean shouldPause(NetworkStatus networkInfo, Constants.VpnEvent trigger) {
        LOG.warn("shouldPause: trigger={} service manager state: {}", trigger, networkInfo);
        // Set before each early return, so that the finally block logs the value that is actually
        // returned.
        boolean shouldPause = false;

        try {
            postureChecker.runCheck();
            GlobalConfig config = MoboConfigInstance.get().getGlobal();

            // A license change pauses before any network work only if the subclass requires a
            // license check. The base class never requires one.
            if(trigger.equals(Constants.VpnEvent.LICENSES_CHANGE) && this.isLicenseCheckRequired()) {
                shouldPause = true;
                return true;
            }

            if(this.trialChecker.isTrialExpired()) {
                LOG.warn("Trial: pausing due to passing trial end date");
                shouldPause = true;
                return true;
            }

            // Built only for a connected network. The name is the SSID on WiFi and the enum
            // constant name of the connection type otherwise, and it is used for pause-on-startup
            // matching, REENABLE handling and on-net checks.
            ConnectionInfo statusResult = null;
            if(networkInfo.isNetworkConnected()) {
                statusResult = new ConnectionInfo(networkInfo.getConnectionType(), null, SecuritySubType.NOT_APPLICABLE, networkInfo.getConnectionType() == ConnectionType.WIFI ? connectionInfo.getValue() : networkInfo.getConnectionType().name(), true);
            }

            // Pause on startup only applies to the INITIALIZATION trigger on packet tunnel
            // platforms. The saved value is cleared on first use once a network is connected, and
            // the service pauses only if the value names the current connection.
            if(trigger.equals(Constants.VpnEvent.INITIALIZATION) && Platform.isPacketTunnel()) {
                String pauseOnStartup = this.prefs.getString(PrefKey.PAUSE_ON_STARTUP);
                if(pauseOnStartup != null && statusResult != null) {
                    clearPauseOnStartup(this.prefs);
                    // Runs only with a connected network, so statusResult is set here. While
                    // disconnected, the saved value is kept untouched.
                    Assertions.checkState(statusResult.getName() != null);
                    if(StringUtils.equalsNullSafe(pauseOnStartup, statusResult.getName(), false)) {
                        LOG.warn("pausing PAUSE_ON_STARTUP={}", pauseOnStartup);
                        shouldPause = true;
                        return true;
                    }

                    LOG.warn("ignoring PAUSE_ON_STARTUP={}, does not match connectionName={}", pauseOnStartup, statusResult.getName());
                }
            }

            // The redirector helper gets the host on WiFi and a timestamp on other networks.
            if(networkInfo.isWifiConnected()) {
                this.trafficRedirectorHelper.onHost(connectionInfo.getValue());
            } else {
                this.trafficRedirectorHelper.onProgress(System.currentTimeMillis());
            }

            // Passes the network's restricted flag on to the connection manager on every
            // evaluation, before any pause decision is made.
            this.networkPolicy.setPaused(networkInfo.isRestricted());
            // While the service is disabled, a connection whose type the config marks for disable
            // notifications shows REENABLE, but only when it differs from lastPausedConnection.
            // Otherwise the notification is cancelled. The disabled case itself is paused later by
            // applyPausingState.
            if(!this.prefs.getBoolean(PrefKey.ENABLED)) {
                if(statusResult != null && MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig().isNotifyOnDisable(statusResult.getConnectionType())) {
                    if(this.lastPausedConnection == null || !this.lastPausedConnection.equals(statusResult)) {
                        this.serviceStateListener.showNotification(UiHelper.NotificationType.REENABLE);
                    }
                } else {
                    this.serviceStateListener.cancelNotification(UiHelper.NotificationType.REENABLE);
                }
            } else {
                this.serviceStateListener.cancelNotification(UiHelper.NotificationType.REENABLE);
                // With no network at all the service pauses and forgets the SSID and the pending
                // warning.
                if(!networkInfo.isNetworkAvailable()) {
                    LOG.warn("No network, pausing vpn");
                    shouldPause = true;
                    this.prefs.putString(PrefKey.SSID, null);
                    this.shouldWarn = false;
                } else {
                    LOG.warn("networkInfo type: {} type name: {}", Integer.valueOf(networkInfo.getNetworkType()), networkInfo.getTypeName());
                    this.onNetworkInfoChanged(networkInfo);
                    boolean onDemandWifi = networkInfo.isWifiAp();
                    boolean vpnActive = false;
                    boolean clearSsid = false;
                    // With a hotspot active the service pauses if the config disables the VPN
                    // during a hotspot, or if the subclass reports the hotspot is not on.
                    // vpnActive marks this case for the ActivityInjector event.
                    if(this.apModeEnabled != null && this.apModeEnabled.booleanValue() || onDemandWifi) {
                        shouldPause = config.getVpn().isDisableWhileHotspot() || !this.isWifiHotspotOn();
                        if(shouldPause) {
                            LOG.warn("Hotspot on, {} vpn WIFI_AP_CHANGE AP state: {} wifiManager.isWifiAP state: {}", shouldPause ? "pausing" : "keeping", this.apModeEnabled, Boolean.valueOf(onDemandWifi));
                        }
                        vpnActive = true;
                    } else if(networkInfo.isWifiConnected()) {
                        // On WiFi, a network that is both blocking-enabled and blocked pauses. An
                        // associated network is checked against the WiFi allowed config. A
                        // connected but unassociated network gets its SSID cleared.
                        if(networkInfo.isBlockingEnabled() && networkInfo.isBlocked()) {
                            shouldPause = true;
                        } else if(networkInfo.isWifiAssociated()) {
                            this.checkWifiAllowed(trigger);
                            if(!config.isWifiAllowed()) {
                                LOG.warn("Wifi not allowed, pausing vpn");
                                shouldPause = true;
                            }
                        } else {
                            clearSsid = true;
                        }
                    } else {
                        // A non-WiFi network drops the stored SSID and the pending warning.
                        this.prefs.putString(PrefKey.SSID, null);
                        this.shouldWarn = false;
                        clearSsid = true;
                    }

                    // The event is true only when a hotspot made the service pause.
                    eventBus.postIfChanged(new ActivityInjector(vpnActive && shouldPause));
                    // A network reached with clearSsid set pauses if it is blocked.
                    if(clearSsid) {
                        this.prefs.putString(PrefKey.SSID, null);
                        if(networkInfo.isBlocked()) {
                            LOG.warn("Network blocked, pausing vpn");
                            shouldPause = true;
                        }
                    }
                }
            }

            // ONNET_CHANGE triggers are skipped so that an on-net result does not reschedule the
            // same checks. Checks started here do not resume the VPN after authorization.
            if(statusResult != null && trigger != Constants.VpnEvent.ONNET_CHANGE) {
                this.lastPausedConnection = statusResult;
                this.startOnNetChecks(statusResult, false, trigger);
            }

            String previousSsid = StringUtils.nullToEmpty(this.prefs.getString(PrefKey.SSID));
            String currentSsid = StringUtils.nullToEmpty(connectionInfo.getValue());
            // The SSID pref is cleared when WiFi is enabled but disconnected, or when the network
            // is available with type 0. The log line only records whether a stored or differing
            // SSID existed before the clear.
            if(networkInfo.isWifiEnabled() && networkInfo.isWifiDisconnected() || networkInfo.getNetworkType() == 0 && networkInfo.isNetworkAvailable()) {
                if(!previousSsid.isEmpty() || !currentSsid.equals(previousSsid)) {
                    LOG.warn("Clearing SSID");
                }

                this.prefs.putString(PrefKey.SSID, null);
            }

            String newBssid = null;
            boolean bssidChanged;
            // The BSSID counts as changed only when connected on WiFi with network type 1 and the
            // value differs from the stored one, ignoring case. Any other state clears the stored
            // BSSID and access point id.
            if(networkInfo.isWifiConnected() && networkInfo.isNetworkConnected() && networkInfo.getNetworkType() == 1) {
                newBssid = connectionInfo.getBssid();
                bssidChanged = !StringUtils.nullToEmpty(newBssid).equalsIgnoreCase(StringUtils.nullToEmpty(this.prefs.getString(PrefKey.BSSID)));
                // A null BSSID or one shorter than 8 characters is treated as invalid. The stored
                // BSSID is cleared and updateBssid is not called.
                if(newBssid == null || newBssid.length() < 8) {
                    LOG.error("Invalid bssid={}, ssid={}", newBssid, currentSsid);
                    clearBssid();
                    bssidChanged = false;
                }
            } else {
                clearBssid();
                bssidChanged = false;
            }

            if(bssidChanged) {
                this.updateBssid(newBssid, currentSsid);
                LOG.warn("New bssid={}, networkAccessPointID={}", this.prefs.getString(PrefKey.BSSID), Long.valueOf(this.prefs.getLong(PrefKey.NETWORK_ACCESS_POINT_ID)));
            }

            // This compares against the SSID pref as it stands now, after the clears above. After
            // a clear, any non-empty current SSID counts as changed; for example, a stored SSID
            // that was cleared on this pass makes the current SSID compare as new.
            boolean ssidChanged = !currentSsid.equalsIgnoreCase(StringUtils.nullToEmpty(this.prefs.getString(PrefKey.SSID)));
            boolean warnForSsid = false;
            if(networkInfo.isWifiEnabled() && networkInfo.isWifiAssociated() && networkInfo.getNetworkType() == 1 && networkInfo.isNetworkConnected()) {
                boolean vpnJustDisconnected = false;
                // vpnJustDisconnected is true only on the first pass that sees the VPN configured
                // but disconnected. Later passes on the same SSID keep the latch set and do not
                // report it again.
                if(networkInfo.isVpnConfigured() && networkInfo.isVpnDisconnected()) {
                    LOG.warn("Vpn disconnected");
                    if(!this.vpnDisconnected) {
                        this.vpnDisconnected = true;
                        vpnJustDisconnected = true;
                    }
                }

                if(ssidChanged) {
                    LOG.warn("New SSID={}, previous SSID={}", currentSsid, this.prefs.getString(PrefKey.SSID));
                    this.vpnDisconnected = false;
                }

                if(ssidChanged || vpnJustDisconnected) {
                    this.onSsidChanged(currentSsid, ssidChanged, vpnJustDisconnected);
                }

                // A warning is raised only for an SSID the connection info calls secured and a
                // connection that is not metered.
                if(connectionInfo.isSecured(currentSsid) && !connectionMonitor.isMetered()) {
                    warnForSsid = true;
                }
            }

            LOG.warn("wifi state: isWifiConnectedForSecure={} enabled={} connected={} suppState={} ssid={} ssidChanged={} shouldWarn={}/{} isCaptive={}", Boolean.valueOf(this.shouldWarn), Boolean.valueOf(networkInfo.isWifiEnabled()), Boolean.valueOf(networkInfo.isWifiConnected()), networkInfo.getSupplicantState(), currentSsid, Boolean.valueOf(ssidChanged), Boolean.valueOf(warnForSsid), Boolean.valueOf(connectionInfo.isSecured(currentSsid)), Boolean.valueOf(connectionMonitor.isMetered()));
            // CONNECTION_CHANGE passes skip the refresh, because onConnectionChanged has already
            // handed the new info to the monitor before evaluating.
            if(trigger != Constants.VpnEvent.CONNECTION_CHANGE) {
                this.connectionMonitor.refreshConnection(true);
            }

            this.onNetworkChecked(networkInfo, ssidChanged);
            this.updateNotification();
            // The warning is not raised while the VPN is being established, for license changes,
            // or for service state updates.
            if(warnForSsid && trigger != Constants.VpnEvent.ESTABLISHING_VPN && trigger != Constants.VpnEvent.LICENSES_CHANGE && trigger != Constants.VpnEvent.SERVICE_STATE_UPDATE) {
                this.markShouldWarn(trigger);
            }

            // The subclass gets the decision made so far and may change it. After that, private
            // DNS, SIM restriction and cellular blocking can only turn a resume into a pause,
            // never the other way round.
            shouldPause = this.shouldPauseForSsid(shouldPause, currentSsid);
            if(!shouldPause && this.isPrivateDnsEnabled()) {
                LOG.error("Pausing due to private DNS");
                shouldPause = true;
            }

            if(!shouldPause) {
                shouldPause = this.isSimRestricted();
            }

            if(!shouldPause && this.isCellularBlocked(config)) {
                shouldPause = true;
            }

            // A blocked network that did not lead to a pause is handed to the subclass.
            if(!shouldPause && networkInfo.isBlocked()) {
                LOG.error("{} NETWORK BLOCKED", networkInfo.getTypeName());
                this.handleNetworkBlocked();
            }

            return shouldPause;
        } finally {
            LOG.warn("shouldPause: {}", Boolean.valueOf(shouldPause));
        }
    }

    public void markShouldWarn(Constants.VpnEvent trigger) {
        this.shouldWarn = true;
    }

    /**
     * Returns true when the service should pause for the SIM, and tells mccMncBlocker whether a
     * restriction was detected or cleared. For example, with codes A and B both disallowed, errors
     * is 2, which equals the size, so A is reported. If only A is disallowed, errors is 1, nothing
     * is reported and the restriction is cleared.
     */
    public boolean isSimRestricted() {
        if(this.isMccMncUnavailable()) {
            return true;
        }
        boolean found = false;
        SimRestrictionConfig restriction = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
        if(restriction != null && restriction.hasRestriction()) {
            List mccMnc = this.simRestrictionSource.getMccMncList();
            String country = this.simRestrictionSource.getCountry();
            // Set once a blocked SIM has been reported, so the block is not cleared again
            boolean reported = false;
            if(mccMnc != null && !mccMnc.isEmpty()) {
                int errors = 0;
                Iterator iterator = mccMnc.iterator();

                while(iterator.hasNext()) {
                    String code = (String)iterator.next();
                    // A code is checked against the restriction unless it is blank and delayed
                    // start on error is enabled. Only that blank case enters the retry logic
                    // below.
                    if(!code.trim().isEmpty() || !restriction.isDelayStartOnError()) {
                        if(!restriction.isAllowed(code, country)) {
                            ++errors;
                        }
                        continue;
                    }

                    // Retries while within the retry window, counted from the first failure. For
                    // example, with a first failure at 1000 and a 30000 ms window, a blank code at
                    // 31000 still retries and one at 31001 gives up. found is true while retrying,
                    // so the service pauses until a code arrives.
                    if(this.mccMncRetryStart == 0L || this.mccMncRetryStart + restriction.getMaxRetryIntervalMillis() >= System.currentTimeMillis()) {
                        LOG.warn("Couldn't get MCC MNC, retrying after delay");
                        if(this.mccMncRetryStart == 0L) {
                            this.mccMncRetryStart = System.currentTimeMillis();
                        }

                        this.delayRetry();
                        found = true;
                        continue;
                    }

                    // Giving up sets the -1 state, which makes later calls return true at once
                    // through isMccMncUnavailable.
                    this.mccMncRetryStart = -1L;
                    LOG.warn("Couldn't get MCC MNC");
                    this.mccMncBlocker.onRestrictedSimDetected(code, country);
                    reported = true;
                    found = true;
                    break;
                }

                // A SIM counts as restricted only when every code is disallowed. A blank code that
                // is being retried adds no error, so it keeps this count below the size.
                if(errors == mccMnc.size()) {
                    LOG.warn("Disallowed MCC MNC, pausing " + (String)mccMnc.get(0));
                    this.mccMncBlocker.onRestrictedSimDetected((String)mccMnc.get(0), country);
                    found = true;
                    reported = true;
                }
            }

            if(!reported) {
                this.mccMncBlocker.onSimRestrictionCleared();
            }
        }
        return found;
    }

    @Override
    public NetworkTrafficRedirectingState getNetworkTrafficRedirectingState() {
        return this.trafficRedirectingState;
    }

    public void setFreeLimitReached(boolean reached) {

    }

    public boolean isLicenseCheckRequired() {
        return false;
    }

    public void setOptionEnabled(boolean enabled) {

    }

    /**
     * Schedules a check on every on-net checker for the connection type of statusResult.
     * statusResult must not be null.
     */
    public final void startOnNetChecks(ConnectionInfo statusResult, boolean resumeVpnAfterAuthorized, Constants.VpnEvent trigger) {
        for(LocalServicesListener onNetChecker : (Collection<LocalServicesListener>) this.onNetCheckers.getChecks()) {
            LOG.warn("On-net: starting for {}", trigger);
            onNetChecker.scheduleCheck(statusResult.getConnectionType(), resumeVpnAfterAuthorized, trigger);
        }

    }

    /**
     * Returns the captive portal flag last given to onFlagChanged.
     */
    @Override
    public boolean isRunning() {
        return this.captivePortal;
    }

    /**
     * Clears the BSSID and resets the access point id to 0 together, so that the two prefs never
     * disagree.
     */
    public final void clearBssid() {
        this.prefs.putString(PrefKey.BSSID, null);
        this.prefs.putLong(PrefKey.NETWORK_ACCESS_POINT_ID, 0L);
    }

    /**
     * Returns the foreground flag last set by setTethering.
     */
    @Override
    public boolean isEnabled() {
        return this.vpnForeground;
    }

    public boolean shouldSuppressPause(boolean paused) {
        return false;
    }

    /**
     * Fires onServiceStateChanged only on a real change, and returns the requested state either
     * way. Debug builds add a stack trace to the log.
     */
    public CacheService2.ServiceState2 setServiceState(CacheService2.ServiceState2 state) {
        CacheService2.ServiceState2 previous = this.serviceState;
        if(state != previous) {
            LOG.warn("Service state change: {} to {} {}", previous, state, Assertions.isDebugBuild() ? Assertions.getStackTrace(3) : "");
            this.serviceState = state;
            this.onServiceStateChanged(state);
        } else {
            LOG.debug("Service state unchanged: {} to {}", previous, state);
        }

        return state;
    }

    /**
     * On a WiFi slot, every check re-enables SWF for the SSID.
     */
    public void onNetworkChecked(NetworkStatus networkInfo, boolean isNewSession) {
        if(settings.getCurrentSlot().isWifi()) {
            prefs.putBoolean(PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID, false);
        }

    }

    /**
     * Filters redirecting state updates and returns the resulting state. An update carrying a
     * different service id is handled first. STARTING or STARTED adopt the new id, and STOPPED is
     * returned as given without changing anything, so a stale instance cannot stop the current
     * one. A null id skips this step.
     */
    @Override
    public NetworkTrafficRedirectingState getRedirectingState(Integer serviceId, NetworkTrafficRedirectingState newState) {
        if(serviceId != null && serviceId.intValue() != this.serviceId) {
                if(newState != NetworkTrafficRedirectingState.STARTING && newState != NetworkTrafficRedirectingState.STARTED) {
                    if(newState == NetworkTrafficRedirectingState.STOPPED) {
                        LOG.warn("Service ID changed, ignoring STOPPED: was={} now={}", serviceId, Integer.valueOf(this.serviceId));
                        return newState;
                    }
                } else {
                    LOG.warn("Service ID changed: was={} now={}", Integer.valueOf(this.serviceId), serviceId);
                    this.serviceId = serviceId.intValue();
                }
        }

        // Out-of-order updates are dropped and the current state is returned. STARTING is dropped
        // while STARTED. STOPPED is dropped unless the platform is Apple or the current state is
        // STOPPING. STOPPING is dropped while STOPPED. For example, STARTED to STOPPED on a
        // non-Apple platform keeps STARTED until a STOPPING update arrives first.
        if(this.trafficRedirectingState != newState) {
            switch(newState) {
            case STARTING:
                if(this.trafficRedirectingState == NetworkTrafficRedirectingState.STARTED) {
                    LOG.log(this.trafficRedirectingState == newState?Level.FINE: Level.WARNING, "Ignoring NTRS update: newState={} current={} svcState={}", newState, this.trafficRedirectingState, this.serviceState);
                    return this.trafficRedirectingState;
                }
                break;
            case STOPPED:
                if(!Platform.isApple() && this.trafficRedirectingState != NetworkTrafficRedirectingState.STOPPING) {
                    LOG.log(this.trafficRedirectingState == newState?Level.FINE:Level.WARNING, "Ignoring NTRS update: newState={} current={} svcState={}", newState, this.trafficRedirectingState, this.serviceState);
                    return this.trafficRedirectingState;
                }
                break;
            case STOPPING:
                if(this.trafficRedirectingState == NetworkTrafficRedirectingState.STOPPED) {
                    LOG.log(this.trafficRedirectingState == newState?Level.FINE:Level.WARNING, "Ignoring NTRS update: newState={} current={} svcState={}", newState, this.trafficRedirectingState, this.serviceState);
                    return this.trafficRedirectingState;
                }
                break;
            default:
                break;
            }
        }

        // The field is assigned before the notification, which reads it. STARTED records metric
        // code 9 and STOPPED records code 8, while STARTING and STOPPING record nothing.
        if(this.trafficRedirectingState != newState) {
            LOG.warn("NTRS updated: {}->{} id={} svcState={}", this.trafficRedirectingState, newState, Integer.valueOf(this.serviceId), this.serviceState);
            this.trafficRedirectingState = newState;
            this.notifyTrafficRedirectingStateChanged(this.trafficRedirectingState);
            long updateTime = System.currentTimeMillis();
            if(this.trafficRedirectingState == NetworkTrafficRedirectingState.STARTED) {
                this.metricsReporter.record(updateTime, 9);
            } else if(this.trafficRedirectingState == NetworkTrafficRedirectingState.STOPPED) {
                this.metricsReporter.record(updateTime, 8);
            }

            return this.trafficRedirectingState;
        } else {
            LOG.log(this.trafficRedirectingState == newState?Level.FINE:Level.WARNING, "Ignoring NTRS update: newState={} current={} svcState={}", newState, this.trafficRedirectingState, this.serviceState);
            return this.trafficRedirectingState;
        }
    }

    /**
     * Report-only form of the evaluation: it computes the pause answer without calling pauseVpn,
     * pauseForApp or resumeVpn. shouldPause still updates prefs and notifications.
     */
    @Override
    public boolean isFeatureActive(Constants.VpnEvent trigger) {
        return this.evaluatePause(true, null, trigger);
    }

    /**
     * The tracker is updated before shouldPause and onConnectionEvaluated run, so the network type
     * check sees this pass's status. The subclass maps the raw argument, or null, to a
     * NetworkStatus.
     */
    public final boolean evaluatePause(boolean reportOnly, Object networkInfo, Constants.VpnEvent trigger) {
        NetworkStatus networkStatus = this.getNetworkInfo(networkInfo);
        this.updateNetworkTracker(networkStatus, trigger);
        boolean pauseForConnectionState = this.shouldPause(networkStatus, trigger);
        this.onConnectionEvaluated(trigger);
        return this.applyPausingState(pauseForConnectionState, reportOnly, trigger);
    }

    /**
     * A null service id skips the id check in getRedirectingState, so only the transition rules
     * apply.
     */
    @Override
    public NetworkTrafficRedirectingState updateRedirectingState(NetworkTrafficRedirectingState state) {
        return this.getRedirectingState(null, state);
    }

    public void reset() {

    }

    /**
     * The name of the app asking for a pause, or null if none has asked.
     */
    public final String getPausingApp() {
        return this.prefs.getString(PrefKey.PAUSE_APP);
    }

    /**
     * Re-evaluates with SETTINGS_CHANGE so that the new provider is taken into account.
     */
    public void onAuthProviderRegistered() {
        LOG.warn("onAuthProviderRegistered");
        this.isFeatureEnabled(Constants.VpnEvent.SETTINGS_CHANGE);
    }

    public void onServiceIdChanged(int serviceId) {

    }

    /**
     * Restarts or re-evaluates depending on which preference changed, and then offers the change
     * to every on-net checker.
     */
    public void onPreferenceChanged(PrefChangedEvent event) {
        PrefKey changedPref = PrefKey.fromKey(event.getKey());
        boolean restarted = false;
        switch(changedPref) {
            case ENABLED:
                // Disabling while connected records the current connection as
                // lastPausedConnection. shouldPause then sees the same connection and does not
                // show REENABLE until the device moves to a different one.
                if(this.connectionMonitor.isConnected() && !this.prefs.getBoolean(PrefKey.ENABLED)) {
                    this.lastPausedConnection = new ConnectionInfo(this.connectionMonitor.getConnectionType(), null, SecuritySubType.NOT_APPLICABLE,
                            this.connectionMonitor.getConnectionType() == ConnectionType.WIFI ? this.connectionInfo.getValue() : this.connectionMonitor.getConnectionType().name(),
                            true);
                }
                this.vpnController.setUserDisabled(!this.prefs.getBoolean(PrefKey.ENABLED));
                this.ztnaController.refresh();
                break;
            // ZTNA changes restart the VPN but leave restarted false. Neither key is in
            // pausingPrefs, so no evaluation follows.
            case FEATURE_OVERRIDE_ZTNA:
            case ZTNA_ENABLED:
                LOG.warn("ZTNA enabled pref changed, forcing restart");
                this.restartVpn(true, true);
                break;
            // The VPN restarts only when the changed feature is the only one of bond, optimize and
            // secure that affects the decision, which means both of the other two are off. For
            // example, toggling BOND while SECURE is on skips the restart, and since BOND is in
            // pausingPrefs it triggers a re-evaluation instead.
            case FEATURE_OVERRIDE_BOND:
            case FEATURE_OVERRIDE_OPTIMIZE:
            case FEATURE_OVERRIDE_SECURE:
                if(changedPref.equals(PrefKey.FEATURE_OVERRIDE_BOND)) {
                    if(this.featureConfig.isOptimizeOn() || this.featureConfig.isSecureOn()) {
                        break;
                    }
                } else if(changedPref.equals(PrefKey.FEATURE_OVERRIDE_OPTIMIZE)) {
                    if(this.featureConfig.isBondOn() || this.featureConfig.isSecureOn()) {
                        break;
                    }
                } else {
                    Assertions.checkState(changedPref.equals(PrefKey.FEATURE_OVERRIDE_SECURE));
                    if(this.featureConfig.isBondOn() || this.featureConfig.isOptimizeOn()) {
                        break;
                    }
                }
                this.restartVpn(true, true);
                restarted = true;
                break;
            default:
                break;
        }

        // Re-evaluates only in processes that run the pause logic: on iOS, outside the SDK, or in
        // the VPN process.
        if(!restarted && this.pausingPrefs.contains(changedPref) && (Platform.isOS(Platform.OperatingSystem.IOS_ANY) || !Platform.isSdk() || Platform.isVpnProcess())) {
            LOG.warn("Pref change triggering pausing update: {}={}", changedPref, this.prefs.getValue(changedPref));
            this.isFeatureEnabled(Constants.VpnEvent.SETTINGS_CHANGE);
        }

        // Checkers that accept the change schedule a check for the current connection type and
        // resume once authorized.
        for(LocalServicesListener onNetChecker : (Collection<LocalServicesListener>) this.onNetCheckers.getChecks()) {
            if(onNetChecker.onPreferenceChanged(event)) {
                LOG.warn("On-net: starting for {}", event.getKey());
                onNetChecker.scheduleCheck(this.connectionMonitor.getConnectionType(), true, Constants.VpnEvent.SETTINGS_CHANGE);
            }
        }

    }

    /**
     * The boolean is passed as the running flag, so true forces a restart and false re-evaluates
     * for SERVICE_CHANGE.
     */
    public void onServiceStateUpdate(boolean inserviceUpdate) {
        this.onVpnServiceChanged(inserviceUpdate, false);
    }

    /**
     * Logs only real changes, but stores the value on every call.
     */
    @Override
    public void setTethering(boolean active) {
        if(this.vpnForeground != active) {
            LOG.warn("SVC: VPN f/g {}->{}", Boolean.valueOf(this.vpnForeground), Boolean.valueOf(active));
        }

        this.vpnForeground = active;
    }

    /**
     * The monitor gets the new info first, so the handler and the evaluation see the new
     * connection type. The notification is updated only when this evaluation left no pending
     * warning.
     */
    public void onConnectionChanged(Object networkInfo) {
        LOG.debug("onConnectionChange: {}", networkInfo);
        this.connectionMonitor.onConnectionChange(networkInfo);
        this.connectionChangeHandler.setConnectionType(this.connectionMonitor.getConnectionType());
        this.evaluatePause(false, networkInfo, Constants.VpnEvent.CONNECTION_CHANGE);
        if(!this.shouldWarn) {
            this.notificationHelper.update();
        }

    }

    /**
     * True when the current slot is cellular. isCellularBlocked uses it.
     */
    public final boolean isNetworkRestricted() {
        return this.settings.getCurrentSlot().isCellular();
    }

    public abstract boolean isWifiHotspotOn();

    /**
     * Maps the raw info from a connection event, or null for the current state, to the
     * NetworkStatus used throughout one evaluation.
     */
    public abstract NetworkStatus getNetworkInfo(Object networkInfo);

    /**
     * Called only when a valid BSSID (at least 8 characters) differs from the stored one.
     */
    public abstract void updateBssid(String bssid, String ssid);

    public abstract void onServiceStart();

    public abstract void resumeVpn(Constants.VpnEvent trigger);

    public abstract void onServiceStateChanged(CacheService2.ServiceState2 state);

    public abstract void pauseVpn(Constants.VpnEvent trigger);

    public abstract void pauseForApp(String app);

    public abstract void restartVpn(boolean force, boolean inserviceUpdate);

    public abstract void onResumed();

    /**
     * Called on each MCC MNC retry inside the retry window, so the subclass can schedule another
     * evaluation.
     */
    public abstract void delayRetry();

    /**
     * Receives the pause decision made so far for the current SSID, which may be empty, and
     * returns the decision to keep.
     */
    public abstract boolean shouldPauseForSsid(boolean shouldPause, String ssid);

    public abstract void updateNotification();

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState networkTrafficRedirectingState) {
    }

    public abstract void handleNetworkBlocked();

    public abstract void checkWifiAllowed(Constants.VpnEvent trigger);

    public abstract void initState();

    /** Sets up what the service needs before it acts on a change (idempotent). */
    public abstract void initialize();

    /**
     * Remembers the last network type in preferences across evaluations, so that
     * onConnectionEvaluated can tell when the device moved to a different network type. It ignores
     * transient statuses and networks with no VPN configured.
     */
    public static class NetworkTypeTracker {
        public NetworkStatus currentInfo;
        public final PreferenceApi prefs;

        public NetworkTypeTracker(PreferenceApi prefs) {
            this.prefs = prefs;
        }

        public static NetworkStatus getCurrentInfo(NetworkTypeTracker tracker) {
            return tracker.currentInfo;
        }

        public final Integer getLastNetworkType() {
            return this.prefs.getInt(PrefKey.LAST_NETWORK_TYPE);
        }

        /**
         * Compares the saved type with the current one and then saves the current one. For
         * example, after a disconnect saved -1, connecting with type 1 returns true and saves 1,
         * and the next call with type 1 returns false.
         */
        public boolean checkNetworkTypeChanged() {
            boolean haveNetworkTypeChanged = false;
            if(this.isTracking() && this.currentInfo.isNetworkConnected()) {
                int currentNetworkType = this.currentInfo.getNetworkType();
                if(this.getLastNetworkType().intValue() != currentNetworkType) {
                    haveNetworkTypeChanged = true;
                }

                if(haveNetworkTypeChanged) {
                    BaseVpnPauseManager.LOG.warn("Connection changed: lastNetworkType={} currentNetworkType={}", this.getLastNetworkType(), Integer.valueOf(currentNetworkType));
                }

                this.saveNetworkType(currentNetworkType);
            }

            return haveNetworkTypeChanged;
        }

        public final boolean hasLastNetworkType() {
            return this.prefs.hasBooleanPref(PrefKey.LAST_NETWORK_TYPE, false);
        }

        public final void saveNetworkType(int networkType) {
            this.prefs.putInt(PrefKey.LAST_NETWORK_TYPE, networkType);
        }

        /**
         * Stores the status for the checks that follow. The first connected sighting saves its
         * type, and a disconnect saves -1, so the next connection always counts as a change.
         */
        public void updateNetworkInfo(NetworkStatus networkStatus) {
            this.currentInfo = networkStatus;
            if(this.isTracking()) {
                if(networkStatus.isNetworkConnected()) {
                    if(!this.hasLastNetworkType()) {
                        this.saveNetworkType(networkStatus.getNetworkType());
                        BaseVpnPauseManager.LOG.warn("Initialized network type {}", this.getLastNetworkType());
                    }
                } else {
                    BaseVpnPauseManager.LOG.warn("Disconnected from network type {}", this.getLastNetworkType());
                    this.saveNetworkType(-1);
                }
            }
        }

        /**
         * Tracking needs a non-null, non-transient status with a VPN configured. Otherwise the
         * tracker neither saves nor compares types.
         */
        public final boolean isTracking() {
            NetworkStatus info = this.currentInfo;
            return info != null && !info.isTransient() && this.currentInfo.isVpnConfigured();
        }
    }
}
