package com.velledex.cacheengine;

import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.ManagedConfigBroadcastReceiver;
import com.velledex.cacheengine.manager.ManagedConfigIntentService;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.cacheengine.vpn.DnsOverHttpsClient;
import com.velledex.common.BaseStatusApi;
import com.velledex.common.VpnStatusApi;
import com.velledex.manager.EventBus;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.GenericNotificationPublisher;
import com.velledex.util.StartServiceJob;
import com.velledex.util.SurveyNotificationPublisher;
import com.velledex.util.UpgradeNotificationPublisher;

import android.content.SharedPreferences;

import javax.inject.Named;

import app.accounts.VpnManager;
import app.cache.engine.HttpCacheHandler;
import app.notification.StatusManager;
import platform.NetworkStatsCollector;
import session.SessionTracker;
import startup.PeriodicUsageFlush;
import startup.VpnStateHolder;
import startup.VpnStatusBridge;
import app.cache2.ConnectionMonitor;
import app.cache3.CacheSettings;
import app.cache3.ManagedConfigActivationHelper;
import app.core.PreferenceApi;

/**
 * The engine's part of the app's Dagger graph (the VPN app's {@code vpn.VpnComponent} extends it):
 * what CacheInitializer.initComponent reads from the graph while the application starts, and the
 * injection of the engine's services, receivers and jobs, which reach it through
 * {@code (CacheComponent) ComponentProvider.INSTANCE.get(ctx).getComponent()}.
 */
public interface CacheComponent {

    // ------------------------------------------------------------------ read by CacheInitializer.initComponent

    PreferenceApi getPreferences();

    FeatureManager getFeatureManager();

    VpnManager getVpnManager();

    /** The status of the VPN feature. */
    VpnStatusApi getVpnStatus();

    /** The status sources ConnectivityState is initialised with (CacheEngineModule's qualified bindings). */
    @Named(CacheEngineModule.NETWORK_MONITOR)
    BaseStatusApi getNetworkMonitor();

    @Named(CacheEngineModule.WIFI_MONITOR)
    BaseStatusApi getWifiMonitor();

    @Named(CacheEngineModule.CELLULAR_MONITOR)
    BaseStatusApi getCellularMonitor();

    @Named(CacheEngineModule.LOCATION_MONITOR)
    BaseStatusApi getLocationMonitor();

    /** The connection (type, connected, metered) the engine follows. */
    ConnectionMonitor getConnectionMonitor();

    /** The connection the captive-portal tester checks before it sends its request. */
    ConnectionMonitor getNetworkClient();

    /** The resolver the captive-portal tester looks hosts up with (outside the tunnel). */
    DnsOverHttpsClient.DnsResolver getDnsResolver();

    /** The state machine of the engine's service. */
    CacheService2 getCacheService();

    /** The app's notifications. */
    UiHelper getNotifications();
    /** Runs the tasks of push (FCM) data messages; FcmMessagingService hands them on. */
    fcm.push.FcmMessageHandler getFcmMessageHandler();

    /** Per-network settings, told of every change of the connection type. */
    CacheSettings getCacheSettings();

    /** The bus on which the VPN state events (another app's VPN up or down) are posted. */
    EventBus getVpnEventBus();

    /** Applies managed (MDM) configuration; ManagedConfigBroadcastReceiver schedules it. */
    ManagedConfigActivationHelper getManagedConfigHandler();

    /** The advertising-id tracker; it keeps its state statically, so any instance serves. */
    default AppTracker getAppTracker() {
        return new AppTracker();
    }

    /** What AppTracker.configure reads the tracking settings from and stores the advertising id in. */
    SharedPreferences getTrackingOptions();

    /** Holds the VPN manager for code outside the graph. */
    VpnStateHolder getVpnStateHolder();

    /** Counts the app's own traffic from the engine's start. */
    NetworkStatsCollector getTrafficMonitor();

    /** Writes the usage counted in memory to the database now and then, on the service's handler. */
    PeriodicUsageFlush getUsageTracker();

    /** The MITM state of the Wi-Fi session. */
    SessionTracker getSessionTracker();

    /** The engine's local proxy (its port becomes the process's default proxy). */
    VpnManager getProxyServer();

    /** The request handler (the HTTP cache) the service hands the proxied requests to. */
    HttpCacheHandler getRequestHandler();

    /** The management console's thread, started with the engine (BaseVpnCacheService.onCreate). */
    app.stats3.ManagementConsoleManager getConsoleManager();

    /** Connects the VPN manager's state to the VPN status. */
    VpnStatusBridge getVpnStatusBridge();

    /** The protection status the foreground notification shows. */
    StatusManager getForegroundMonitor();

    /**
     * Builds the singletons the start needs before the first request, so that their construction
     * (configuration listeners, databases) happens now and not on the first packet.
     */
    default void warmUp() {
        getFeatureManager();
        getVpnStatus();
        getForegroundMonitor();
        getRequestHandler();
    }

    // ------------------------------------------------------------------ services, receivers, jobs

    void registerSurveyPublisher(SurveyNotificationPublisher publisher);

    void registerUpgradePublisher(UpgradeNotificationPublisher publisher);

    void registerReceiver(ConnectivityPoller receiver);

    void injectReceiver(GenericNotificationPublisher receiver);

    void injectJob(StartServiceJob job);

    void injectAndroidCasHeartbeatService(AndroidCasHeartbeatService service);

    void injectRequestActivity(PermissionRequestActivity activity);

    void inject(StatisticsProvider provider);

    void inject(ManagedConfigIntentService service);

    void inject(ManagedConfigBroadcastReceiver receiver);

    void injectScreenReceiver(ScreenReceiver receiver);

    void injectRetryServerIntentService(RetryServerIntentService service);

    void injectSecureWifiRetryServerIntentService(SecureWifiRetryServerIntentService service);

    void injectBaseProductIntentService(BaseProductIntentService service);
}
