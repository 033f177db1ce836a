package com.velledex.cacheengine.vpn;

import android.content.Context;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.GetDasNetworkAuth;
import com.velledex.utilities.Constants;

import app.bandwidth.SocketProtectorHolder;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.posture.PostureChecker;
import com.velledex.manager.EventBus;
import app.accounts.VpnManager;
import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.cache3.CacheSettings;
import app.core.ConnectionManager;
import app.core.TrialUtils;
import app.dcp.ProxyListener;
import app.dcp.ProxyTracker;
import app.notification.StatusManager;
import app.onnet.LocalServicesManager;
import app.cache3.ReportStateListener;
import app.cache2.ConnectionMonitor;
import app.problemreport.MdnsServiceQuery;
import app.problemreport.MetricsRecorder;
import app.core.PrefKey;
import app.problemreport.AutoSecureController;
import app.problemreport.Lifecycle;
import app.problemreport.ProxyController;
import app.reporting.AnalyticsTracker;
import datasource.DataSourceFactory;
import problemreport.SimRestrictionListener;
import session.SessionTracker;
import setupwizard.BondStatusSource;
import setupwizard.EncryptStatusSource;
import setupwizard.UiStatusSource;
import setupwizard.ZtnaStatusSource;
import app.cache3.DeviceInfo;
import app.core.ControlMessageFactory;
import app.core.PreferenceApi;
import app.core.SettingsReader;
import app.problemreport.ConnectionInfo;
import billing.mmc.CommunicationsFactory;
import billing.mmc.MmcCommunicationsFactory;
import billing2.BillingProvider;
import client.ClientContext;
import dat.CachedDatTokenProvider;
import dagger.Module;
import dagger.Provides;
import platform.CacheController;
import platform.SystemConnectionMonitor;

import javax.inject.Singleton;

/**
 * The VPN app's own bindings on top of the engine's CacheModule: the app as the engine's client
 * ({@link ClientDependencies}), the settings reader, and the MMC communications used by billing.
 * The checked-in factories of this package (ClientContextFactory, SharedPrefsHelperFactory,
 * ServiceProviderFactory, ...) call these methods.
 */
@Module
public class VpnModule {

    @Provides
    public ClientContext provideClientContext(ClientDependencies dependency) {
        return dependency;
    }

    /** The preferences, read-only. */
    @Provides
    public SettingsReader provideSettingsReader(PreferenceApi moboSharedPrefs) {
        return moboSharedPrefs;
    }

    /**
     * MMC communications under this app's id. The billing provider is not used by the factory: it
     * is a parameter so that Dagger builds it first (ServiceProviderFactory).
     */
    @Provides
    public CommunicationsFactory provideCommunicationsFactory(Context context, DeviceInfo telephonyManager,
                                                              PreferenceApi moboSharedPrefs,
                                                              ControlMessageFactory controlMessageFactory,
                                                              BillingProvider clientEngineProvider,
                                                              UiHelper uiHelper) {
        return new MmcCommunicationsFactory(Constants.getAppId(), telephonyManager, moboSharedPrefs,
                controlMessageFactory, uiHelper);
    }
    /**
     * The holder of the run-time broadcast receivers (service manager, software update, secure Wi-Fi
     * prompt), each made once. The checked-in BroadcastFactoryProvider calls it.
     */
    @Provides
    public ConnectionInfo provideBroadcastReceiverFactory() {
        return new ConnectionInfo();
    }
    /**
     * The captive-portal tester for code that runs outside the graph's connection tracking: the
     * system's view of the active network, the service's socket protector and the platform resolver.
     * The checked-in ClientHelperFactory calls it.
     */
    @Provides
    public GetDasNetworkAuth provideClientHelper(ClientContext clientContext, Context context, UiHelper uiHelper,
                                                 PreferenceApi moboSharedPrefs) {
        return new GetDasNetworkAuth(new SystemConnectionMonitor(context), SocketProtectorHolder.INSTANCE,
                new DnsOverHttpsClient.DnsResolver() {
                    @Override
                    public java.util.List resolve(String hostname) throws java.net.UnknownHostException {
                        return java.util.Arrays.asList(java.net.InetAddress.getAllByName(hostname));
                    }
                }, context);
    }

    /**
     * The VPN service controller (CacheService2: the service's state machine and the pause rules),
     * one for the process; it injects the rest of its fields itself (ProviderInjector).
     */
    @Provides
    @Singleton
    public CacheService2 provideServiceManagerState(Context context, ProxyController proxyController, PreferenceApi prefs,
                                                    CacheSettings ssidPrefs, NetworkStateTracker networkStateTracker,
                                                    DcpCacheState cacheEngineContext, ConnectionManager effectiveOptimizationLevel,
                                                    ClientContext clientContext, DataSourceFactory dataSourceFactory,
                                                    DeviceInfo telephonyManager, SimRestrictionListener simRestrictionListener,
                                                    ProxyListener proxyListener, EventBus eventBus, Lifecycle lifecycle,
                                                    SessionTracker sessionTracker, ProxyTracker proxyTracker, FeatureManager featureManager,
                                                    AutoSecureController autoSecureController, TrialUtils trialUtils, UiHelper uiHelper,
                                                    VpnManager vpnManager, AnalyticsTracker analyticsTracker, VpnStatusApi vpnStatusApi,
                                                    ZtnaStatusSource ztnaStatusSource, EncryptStatusSource encryptStatusSource,
                                                    BondStatusSource bondStatusSource, UiStatusSource optimizeStatusSource,
                                                    PostureChecker postureChecker, LocalServicesManager localServicesManager,
                                                    StatusManager statusManager) {
        return new VpnServiceManagerState(context, proxyController, prefs, ssidPrefs, networkStateTracker, cacheEngineContext,
                effectiveOptimizationLevel, clientContext, dataSourceFactory, telephonyManager, simRestrictionListener,
                proxyListener, eventBus, lifecycle, sessionTracker, proxyTracker, featureManager, autoSecureController,
                trialUtils, uiHelper, vpnManager, analyticsTracker, vpnStatusApi, ztnaStatusSource, encryptStatusSource,
                bondStatusSource, optimizeStatusSource, postureChecker, localServicesManager, statusManager);
    }

    /**
     * The on-net checks of the service controller (BaseVpnPauseManager starts them): their results go
     * to the graph's ReportStateListener (the VPN status, which tells the controller); services on the
     * local network are looked up with mDNS.
     */
    @Provides
    @Singleton
    public LocalServicesManager provideLocalServicesManager(ConnectionMonitor connectionMonitor, PreferenceApi prefs,
                                                            ReportStateListener onNetSink, VpnManager vpnManager) {
        return new LocalServicesManager(connectionMonitor, prefs, onNetSink, vpnManager, new MdnsServiceQuery());
    }

    /**
     * The carrier subscriber client of the billing code: T-Mobile's VAS subscriber service, reached with
     * the device's DAT token (dat.CachedDatTokenProvider), profile = the app's package. Not forced to DAT;
     * the lite token allowed. The GetDasNetworkAuth parameter only orders the graph (ClientEngineFactory).
     */
    @Provides
    @Singleton
    public BillingProvider provideBillingProvider(ClientContext clientContext, Context context, DeviceInfo telephonyManager,
                                                  PreferenceApi moboSharedPrefs, GetDasNetworkAuth cacheEngineContext) {
        return new CachedDatTokenProvider(clientContext, context,
                new CacheController(context, moboSharedPrefs, clientContext), moboSharedPrefs,
                false, context.getPackageName(), true);
    }

    /**
     * What the boot broadcast clears (ServiceManager.onDeviceBoot): the service shutdowns counted before the
     * device restarted (SHUTDOWN_TIMES, which ShutdownChecker reads to stop a service that keeps being shut down).
     */
    @Provides
    public MetricsRecorder provideMetricsRecorder(PreferenceApi prefs) {
        return () -> prefs.clearPref(PrefKey.SHUTDOWN_TIMES);
    }
}
