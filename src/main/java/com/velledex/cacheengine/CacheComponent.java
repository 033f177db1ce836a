package com.velledex.cacheengine;

import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.ManagedConfigBroadcastReceiver;
import com.velledex.cacheengine.manager.ManagedConfigIntentService;
import com.velledex.cacheengine.manager.ProxyManager;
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

import app.accounts.VpnManager;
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

    /** The status sources ConnectivityState is initialised with. */
    BaseStatusApi getNetworkMonitor();

    BaseStatusApi getWifiMonitor();

    BaseStatusApi getCellularMonitor();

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

    /** Per-network settings, told of every change of the connection type. */
    CacheSettings getCacheSettings();

    /** The bus on which the VPN state events (another app's VPN up or down) are posted. */
    EventBus getVpnEventBus();

    /** Applies managed (MDM) configuration; ManagedConfigBroadcastReceiver schedules it. */
    ManagedConfigActivationHelper getManagedConfigHandler();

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

    void injectProxyManager(ProxyManager manager);

    void injectScreenReceiver(ScreenReceiver receiver);

    void injectRetryServerIntentService(RetryServerIntentService service);

    void injectSecureWifiRetryServerIntentService(SecureWifiRetryServerIntentService service);

    void injectBaseProductIntentService(BaseProductIntentService service);
}
