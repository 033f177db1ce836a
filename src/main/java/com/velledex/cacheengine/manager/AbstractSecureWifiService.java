/*
 * Adapts the base VPN pause manager to Android. It answers platform questions such as doze, power
 * save, SIM restriction and hotspot, and records the current Wi-Fi access point. It turns
 * background-restriction, connectivity and forwarding-config changes into pause, resume or disable
 * calls on the superclass. Most decisions read the shared prefs store, the global config from
 * MoboConfigInstance and the inherited shouldWarn flag. initState seeds that flag only while the
 * SERVICE_MANAGER_STATE_INITIALIZED preference is unset, and shouldPauseForSsid reads it.
 * Subclasses supply pauseVpn, and initState must run while the service state is still
 * UNINITIALIZED.
 */
package com.velledex.cacheengine.manager;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.bandwidth.Clock;
import app.bandwidth.SocketProtectorHolder;
import app.cache2.DcpCacheState;
import app.cache2.ForwardingConfigFactory;
import app.cache2.NetworkStateTracker;
import app.reporting.AnalyticsTracker;
import setupwizard.EncryptStatusSource;
import setupwizard.BondStatusSource;
import setupwizard.UiStatusSource;
import setupwizard.ZtnaStatusSource;
import datasource.DataSourceFactory;
import broadcast.BroadcastHelper;
import app.netstats.ConnectionSnapshot;
import app.problemreport.AndroidNetworkInfoSource;
import app.problemreport.AutoSecureController;
import app.core.ConnectionInfo;
import problemreport.SimRestrictionListener;
import app.problemreport.Lifecycle;
import app.problemreport.NetworkInfoSource;
import app.problemreport.PlatformRestrictions;
import app.problemreport.ProxyController;
import client.ClientContext;
import client.ConnectionMode;
import app.onnet.LocalServicesManager;
import app.notification.StatusManager;
import app.dcp.ProxyListener;
import app.dcp.ProxyTracker;
import permissions.PermissionUtils;
import app.accounts.VpnManager;
import app.activation.NetworkUtils2;
import app.activation.ServiceLauncher;
import app.core.ConnectionManager;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TrialUtils;
import app.core.VpnController;
import app.cache3.CacheSettings;
import app.cache3.DeviceInfo;
import session.SessionTracker;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.ConnectionModeHelper;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.ProviderInjector;
import com.velledex.cacheengine.VpnDetector;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;
import com.velledex.common.posture.PostureChecker;
import com.velledex.manager.EventBus;
import com.velledex.utilities.Constants;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.MissingPermissionException;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public abstract class AbstractSecureWifiService extends BaseVpnPauseManager {
    @Inject public Context context;
    @Inject public PlatformRestrictions serviceConfig;
    /**
     * Shared time source; registerCallback passes its current time into the cellular connection
     * test.
     */
    public final Clock clock;
    /**
     * Receives the access point record value in updateBssid when that record has no latitude yet.
     */
    @Inject public VpnController accessPointLocator;
    public ConnectionInfo connectivityMonitor;

    public AbstractSecureWifiService(Context context, ProxyController proxyController, PreferenceApi toolbox, CacheSettings cacheSettings, NetworkStateTracker networkStateTracker, DcpCacheState dcpCacheState, ConnectionManager connectionManager, ClientContext clientContext, DataSourceFactory dataSourceFactory, DeviceInfo zLog, SimRestrictionListener gateManager, ProxyListener proxyListener, EventBus bus, Lifecycle lifecycle, SessionTracker sessionTracker, ProxyTracker debugLogManager, FeatureManager cacheServiceIntentWrapper, AutoSecureController reportUploader, TrialUtils smsForwarder, UiHelper dnsCache, VpnManager sermoStatusProvider, AnalyticsTracker analyticsTracker, VpnStatusApi vpnStatusApi, ZtnaStatusSource ztnaStatusProvider, EncryptStatusSource dnsRedirectionManager, BondStatusSource osDetailsProvider, UiStatusSource diagnosticsNotifierProvider, PostureChecker postureBackgroundProcessor, LocalServicesManager localServicesManager, StatusManager statusManager) {
        // The superclass constructor runs before the component injection that follows, so the
        // @Inject fields are still null while it runs; only the constructor's context parameter is
        // usable there.
        super(proxyController, toolbox, cacheSettings, networkStateTracker, dcpCacheState, connectionManager, clientContext, dataSourceFactory, zLog, gateManager, proxyListener, bus, lifecycle, sessionTracker, debugLogManager, cacheServiceIntentWrapper, reportUploader, smsForwarder, dnsCache, sermoStatusProvider, analyticsTracker, vpnStatusApi, ztnaStatusProvider, dnsRedirectionManager, osDetailsProvider, diagnosticsNotifierProvider, postureBackgroundProcessor, localServicesManager, statusManager);
        ((ProviderInjector) ComponentProvider.INSTANCE.get(context.getApplicationContext()).getComponent()).inject(this);
        // Every connection-type change reported by the tracker is forwarded to
        // onConnectionTypeChanged for as long as the tracker keeps this callback.
        networkStateTracker.setConnectionTypeCallback(new SimpleCallbackAPI<ConnectionType>() {
            @Override
            public void callback(ConnectionType data) {
                onConnectionTypeChanged(data);
            }
        });
        clock = Clock.INSTANCE;
    }

    @Override
    public void handleRestrictBackground(){
        // initialize runs before the check is started, so whatever it prepares is in place before
        // the callback can run.
        initialize();
        SimpleCallbackAPI<Boolean> callback = new SimpleCallbackAPI<Boolean>() {
            @Override
            public void callback(Boolean data) {
                // A null result is treated like false, so the VPN is resumed rather than paused.
                if (data != null && data) {
                    LOG.warn("Background restrictions enabled, pausing");
                    pauseVpn(Constants.VpnEvent.BACKGROUND_RESTRICTIONS_CHANGE);
                } else {
                    LOG.warn("Background restrictions changed");
                    resumeVpn(Constants.VpnEvent.BACKGROUND_RESTRICTIONS_CHANGE);
                }
            }
        };
        // When Wi-Fi is connected, registerCallback answers false at once, so this always ends in
        // the resume branch in that case.
        registerCallback(callback);
    }

    @Override
    public boolean isWifiHotspotOn() {
        // The answer depends only on the API level: true on Android 9 (API 28) and later, false
        // below, whatever the real hotspot state.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? true : false;
    }
    @Override
    public NetworkInfoSource getNetworkInfo(Object connectivityMgr) {
        // A new source is built on each call, wrapping the given connectivity manager object with
        // the context and prefs.
        return new AndroidNetworkInfoSource(context, connectivityMgr, prefs);
    }

    @Override
    public abstract void pauseVpn(Constants.VpnEvent event);

    @Override
    public void updateBssid(final String bssid, final String ssid) {
        ConnectionSnapshot connectivityRecord = null;
        try {
            // The store is opened just for this lookup and closed in the finally block, even when
            // the lookup throws.
            databaseManager.getNetworkAccessPointStore().open();
            connectivityRecord = databaseManager.getNetworkAccessPointStore().findOrCreateAccessPoint(bssid, ssid, ConnectionModeHelper.getNetworkType(context));
        } catch (SQLException e) {
            LOG.error("findOrCreateAccessPoint bssid={}, ssid={}", bssid, ssid, e);
        } finally {
            databaseManager.getNetworkAccessPointStore().close();
        }
        // A failed lookup leaves the record null, so 0 is stored; for example, an SQLException for
        // any BSSID leads to NETWORK_ACCESS_POINT_ID = 0.
        long networkAccessPointId = connectivityRecord == null ? 0 : connectivityRecord.getDurationMillis();
        // The BSSID and id are written even when the lookup failed, so prefs always reflect the
        // latest call.
        prefs.putString(PrefKey.BSSID, bssid);
        prefs.putLong(PrefKey.NETWORK_ACCESS_POINT_ID, networkAccessPointId);
        LOG.warn("newBssid bssid={}, ssid={}, networkAccessPointId={}", bssid, ssid, networkAccessPointId);

        if(MoboConfigInstance.get().getGlobal().isTrackWifiApLocation()){
            // A missing latitude and a latitude of exactly 0 both count as an unknown location, so
            // the locator is only asked for records without a stored position.
            if( connectivityRecord != null && (connectivityRecord.getLatitude()==null || connectivityRecord.getLatitude() == 0 )){
                try {
                    accessPointLocator.setStartTime(connectivityRecord.getDurationMillis());
                } catch (MissingPermissionException e) {
                    // A missing permission is only logged, so bssid tracking still completes
                    // without a location.
                    LOG.info("Missing permission for location of AP: {}", e.getMessage());
                }
            }
        }
    }

    @Override
    public void onServiceStateChanged(CacheService2.ServiceState2 serviceState) {
        LOG.debug("onServiceStateChanged: {}", serviceState);
        // Each state change is sent as a STATE_CHANGE broadcast with the state in the
        // "com.velledex.cacheengine.state" extra; receivers must use these exact strings.
        broadcastIntent(
                new Intent("com.velledex.cacheengine.STATE_CHANGE").putExtra("com.velledex.cacheengine.state",
                    serviceState));
    }

    @Override
    public boolean isDozeIdle() {
        // While enabled, doze is never reported, so no doze-based pause can come from here.
        if(isEnabled()){
            return false;
        }

        // Otherwise doze counts if either the superclass or the platform device-idle check reports
        // it.
        return super.isDozeIdle() || CacheInitializer.isDeviceIdle(context);
    }

    @Override
    public boolean isPowerSaveActive() {
        // Same rule as isDozeIdle: when enabled, power save is ignored; otherwise either source is
        // enough.
        if (isEnabled()){
            return false;
        }
        return super.isPowerSaveActive() || CacheInitializer.isPowerSaveMode(context);
    }

    @Override
    public void delayRetry(){
        SimRestrictionConfig config = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Command 510 is delivered again once the SIM restriction retry interval has passed
        Intent runServiceIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("com.velledex.cacheengine.command", 510);
        // The pending broadcast is built before the null check, so with no AlarmManager the method
        // returns without scheduling anything.
        PendingIntent pendingIntent = BroadcastHelper.createPendingBroadcast(context, runServiceIntent);
        if (alarmManager == null) {
            return;
        }
        // Wall-clock time plus the configured interval; with a retry interval of 60000 the
        // broadcast is due one minute from now. An RTC alarm does not wake the device and is
        // delivered at the next wake after that time.
        long alarmRunTime = System.currentTimeMillis() + config.getRetryIntervalMillis();
        alarmManager.set(AlarmManager.RTC, alarmRunTime, pendingIntent);
    }

    @Override
    public void markShouldWarn(Constants.VpnEvent event) {
        super.markShouldWarn(event);

        LOG.warn("onWifiConnected: enabled={}, disabledExcessiveRestarts={}", prefs.getBoolean(PrefKey.ENABLED), prefs.getBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS));
        // Nothing beyond the superclass work happens unless the feature is enabled and has not
        // been disabled for excessive restarts.
        if (prefs.getBoolean(PrefKey.ENABLED)
            && !prefs.getBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS)) {
            DataCompressionProxyForwardingConfig config = ForwardingConfigFactory.create(settings, prefs, networkPolicy, false);
            boolean canStartVpn = VpnDetector.canStartVpn(context, prefs);
            ConnectionMode serviceType = networkInfoProvider.getConnectionMode();
            LOG.warn("isEnableForwarding: {}, useSSL: {}, canStartVpn: {}, serviceType: {}, serviceState: {}, HasVpn: {}", config.isEnableForwarding(), config.isUseSSL(), canStartVpn, serviceType, serviceState, prefs.getBoolean(PrefKey.HASVPN));
            // All three are needed; for example, forwarding on with SSL on, no VPN permission but
            // PROXY mode still leads to disableFeature, while SSL off only logs.
            if (config.isEnableForwarding() && config.isUseSSL() && (canStartVpn || serviceType == ConnectionMode.PROXY)) {
                disableFeature(event);
            } else {
                LOG.warn("dcp configuration does not have enable forwarding and does not use SSL.");
            }
        }

    }

    @Override
    public boolean shouldPauseForSsid(boolean shouldWarn, String ssid) {
        // The field this.shouldWarn decides whether the helper is asked; if it is false, the
        // caller's own shouldWarn argument is returned unchanged.
        if(this.shouldWarn){
            return notificationHelper.shouldPauseForSsid(shouldWarn, ssid);
        } else {
            return shouldWarn;
        }
    }

    @Override
    public boolean isSimRestricted() {
        // Unavailable MCC/MNC counts as restricted before any config is read.
        if (isMccMncUnavailable()) {
            return true;
        }
        SimRestrictionConfig config = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
        if(config != null && config.hasRestriction() ){
            // On Android 8 (API 26) and later, a restriction config without the required
            // permission is reported with empty MCC and MNC and treated as restricted, since the
            // SIM cannot be checked.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && !PermissionUtils.hasRequiredPermission(context)) {
                mccMncBlocker.onRestrictedSimDetected("", "");
                return true;
            }
        }
        return super.isSimRestricted();
    }

    @Override
    public void updateNotification() {
        int apiLevel = Build.VERSION.SDK_INT;
        LOG.debug("Android API level: {}", apiLevel);

        // Keeps the unsecured Wi-Fi screen out of the recent apps list when it is on top
        try {
            // Despite its name, this method only hides the app's task from recents when the config
            // flag is set and the unsecured Wi-Fi screen is on top.
            if (MoboConfigInstance.get().getGlobal().shouldExcludeFromRecents()) {
                final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    final List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                    // Only the first app task is inspected; any other tasks are left as they are.
                    if (appTasks != null && appTasks.size() > 0) {
                        final ActivityManager.AppTask appTask = appTasks.get(0);
                        final ComponentName topActivity = appTask == null || appTask.getTaskInfo() == null ? null : appTask.getTaskInfo().topActivity;
                        if (topActivity != null) {
                            LOG.warn("topActivity: " + topActivity.getClassName());

                            // A substring match on the class name, so any activity whose class
                            // name contains "UnsecuredWifiNetworkActivity" qualifies.
                            if (topActivity.getClassName().contains(getUnsecuredActivityName())) {
                                appTasks.get(0).setExcludeFromRecents(true);
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            LOG.error("Unexpected error", e);
        }
    }

    public void broadcastIntent(Intent intent) {
        BroadcastHelper.sendBroadcast(context, intent);
    }

    @Override
    public void registerCallback(final SimpleCallbackAPI cb) {
        // Off Wi-Fi, the result comes from a cellular connection test started with the current
        // time; debug builds also show a toast.
        if (!NetworkUtils2.isWifiConnected(context)) {
            if (Preconditions2.isDebugBuild()) {
                serviceStateListener.showToast("WiFi not connected, testing cell", 1);
            }
            NetworkUtils2.testCellularConnection(context, cb, clock.now());
        } else {    
            // On Wi-Fi the callback is answered at once with false, without any network test.
            cb.callback(false);
        }
    }

    public void showOpenWifiNotification(Context context) {
        // The context argument is not used; the notification goes through serviceStateListener.
        serviceStateListener.showNotification(UiHelper.NotificationType.HEADS_UP_OPEN_WIFI);
    }

    public String getUnsecuredActivityName() {
        return "UnsecuredWifiNetworkActivity";
    }

    public void launchSecureWifiService(Class intentService, Constants.VpnEvent extraInfo) {
        LOG.warn("launchSecureWifiIntentService: " + extraInfo);
        Intent intent = new Intent(context, intentService)
                .putExtra("extraInfo", extraInfo.ordinal());
        ServiceLauncher.launch(context,
                intent,
                serviceConfig,
                networkInfoProvider,
                prefs,
                true
        );
    }

    @Override
    public void handleNetworkBlocked(){
        CacheInitializer.handleBackgroundExecutionLimits(serviceConfig, context, networkInfoProvider, prefs);
    }

    @Override
    public void checkWifiAllowed(Constants.VpnEvent event) {
        // All three must hold: a connection-change event, a connection state that cannot be
        // evaluated, and a Wi-Fi connection type.
        if (event.equals(Constants.VpnEvent.CONNECTION_CHANGE)
                && !ConnectionModeHelper.canEvaluateConnectionState(context, prefs)
                && connectionMonitor.getConnectionType() == ConnectionType.WIFI) {
            LOG.warn("launching securewifiIntentService due to unable to evaluate conn state");
            disableFeature(event);
        }
    }


    @Override
    public void initState(){
        // The check requires the UNINITIALIZED state, so a second call after the move to STOPPED
        // fails it.
        Preconditions2.checkState(serviceState == CacheService2.ServiceState2.UNINITIALIZED);
        serviceState = CacheService2.ServiceState2.STOPPED;
        // The saved flag makes the Wi-Fi check and SSID store run only the first time; on later
        // runs shouldWarn is not set here.
        if(!prefs.getBoolean(PrefKey.SERVICE_MANAGER_STATE_INITIALIZED)) {
            prefs.putBoolean(PrefKey.SERVICE_MANAGER_STATE_INITIALIZED, true);
            shouldWarn = connectionMonitor.getConnectionType() == ConnectionType.WIFI;
            if (shouldWarn) {
                // On Wi-Fi the current SSID is saved; otherwise any saved SSID is cleared to null.
                prefs.putString(PrefKey.SSID, connectionInfo.getSsid());
            } else {
                prefs.putString(PrefKey.SSID, null);
            }
            LOG.warn("initializeServiceState: isWifiConnectedForSecure=" + shouldWarn + " SSID=" + prefs.getString(PrefKey.SSID));
        }
    }

    @Override
    public void onConnectionChanged(Object connectivityManager) {
        super.onConnectionChanged(connectivityManager);
        // The notification is shown in every case except a connected network that is neither Wi-Fi
        // nor mobile.
        if (!NetworkUtils2.isNetworkConnected(context) || NetworkUtils2.isWifiConnected(context) || NetworkUtils2.isMobileConnected(context)) {
            showOpenWifiNotification(context);
        }

        // The captive flag is reset whenever Wi-Fi is not connected, so a captive state cannot
        // outlast the Wi-Fi connection.
        if(!NetworkUtils2.isWifiConnected(context)) {
            connectionMonitor.setCaptive(false);
        }
    }

}
