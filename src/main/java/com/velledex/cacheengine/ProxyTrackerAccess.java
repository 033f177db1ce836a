package com.velledex.cacheengine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.posture.PostureChecker;
import com.velledex.manager.EventBus;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.accounts.VpnManager;
import app.cache.engine.NetworkRestrictionFilter;
import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.cache3.BitrateManager;
import app.cache3.CacheSettings;
import app.cache3.DeviceInfo;
import app.cache3.ServerQuotaManager;
import app.cache3.TimeoutConfig;
import app.core.AppInfo;
import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.dcp.AddressResolver;
import app.dcp.DcpAccessibilityTest;
import app.dcp.ProxyListener;
import app.dcp.ProxyTestState;
import app.dcp.UidResolverApi;
import app.dns2.NetworkController;
import app.files.io.TimestampProvider;
import app.problemreport.CacheFileManager;
import app.problemreport.Lifecycle;
import app.problemreport.ProxyController;
import controller.ConnectivityMonitor;
import datasource.DnsStatisticStore;

/**
 * What the engine's packet and proxy handling asks of the platform (CacheEngineModule.provideProxyPlatformAPI):
 * the settings and features, the connection in use and its data compression proxy configuration, the
 * apps behind connections (from the kernel's socket tables), the whitelisted hosts, the server quota,
 * and the posture verdict that blocks traffic.
 */
public class ProxyTrackerAccess implements AddressResolver {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProxyTrackerAccess.class.getSimpleName());
    public static final int PROTOCOL_TCP = 6;
    public static final int PROTOCOL_UDP = 17;

    private final Context context;
    private final CacheFileManager clientController;
    private final DcpCacheState cacheState;
    private final DataCompressionProxyManager dcpManager;
    private final NetworkStateTracker connectionDetails;
    private final BitrateManager bitrateManager;
    private final TimeoutConfig bandwidth;
    private final UidResolverApi uidResolver;
    private final ProxyController proxyController;
    private final CacheService2 cacheService;
    private final PreferenceApi prefs;
    private final DnsStatisticStore dnsStatistics;
    private final DcpAccessibilityTest proxyTester;
    private final Lifecycle lifecycle;
    private final ProxyTestState testState;
    private final ProxyListener proxyListener;
    private final DeviceInfo deviceInfo;
    private final ConnectionManager connectionManager;
    private final NetworkRestrictionFilter restrictionFilter;
    private final ConnectivityMonitor connectivityMonitor;
    private final ServerQuotaManager serverQuotaManager;
    private final TimestampProvider fileSpaceChecker;
    private final CacheSettings cacheSettings;
    private final VpnManager vpnManager;
    private final EventBus eventBus;
    private final UiHelper uiHelper;
    private final FeatureManager featureManager;

    private final Map<String, Integer> pendingByHost = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Object> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean forwardingEnabled = true;
    private volatile boolean postureBad;
    private volatile String foregroundApp;
    private volatile String currentDomain;
    private volatile AppInfo currentApp;
    public app.cache.engine.CacheEngine proxyCache;

    public ProxyTrackerAccess(Context context, CacheFileManager clientController, DcpCacheState cacheState,
                              DataCompressionProxyManager dcpManager, NetworkStateTracker connectionDetails,
                              BitrateManager bitrateManager, TimeoutConfig bandwidth, UidResolverApi uidResolver,
                              ProxyController proxyController, CacheService2 cacheService, PreferenceApi prefs,
                              DnsStatisticStore dnsStatistics, DcpAccessibilityTest proxyTester, Lifecycle lifecycle,
                              ProxyTestState testState, ProxyListener proxyListener, DeviceInfo deviceInfo,
                              ConnectionManager connectionManager, NetworkRestrictionFilter restrictionFilter,
                              ConnectivityMonitor connectivityMonitor, ServerQuotaManager serverQuotaManager,
                              TimestampProvider fileSpaceChecker, CacheSettings cacheSettings, VpnManager vpnManager,
                              EventBus eventBus, UiHelper uiHelper, FeatureManager featureManager,
                              PostureChecker postureChecker) {
        this.context = context;
        this.clientController = clientController;
        this.cacheState = cacheState;
        this.dcpManager = dcpManager;
        this.connectionDetails = connectionDetails;
        this.bitrateManager = bitrateManager;
        this.bandwidth = bandwidth;
        this.uidResolver = uidResolver;
        this.proxyController = proxyController;
        this.cacheService = cacheService;
        this.prefs = prefs;
        this.dnsStatistics = dnsStatistics;
        this.proxyTester = proxyTester;
        this.lifecycle = lifecycle;
        this.testState = testState;
        this.proxyListener = proxyListener;
        this.deviceInfo = deviceInfo;
        this.connectionManager = connectionManager;
        this.restrictionFilter = restrictionFilter;
        this.connectivityMonitor = connectivityMonitor;
        this.serverQuotaManager = serverQuotaManager;
        this.fileSpaceChecker = fileSpaceChecker;
        this.cacheSettings = cacheSettings;
        this.vpnManager = vpnManager;
        this.eventBus = eventBus;
        this.uiHelper = uiHelper;
        this.featureManager = featureManager;
        // A device with posture issues (rooted, instrumented) gets its traffic blocked.
        postureChecker.addListener(new SimpleCallbackAPI<Set>() {
            @Override
            public void callback(Set issues) {
                postureBad = issues != null && !issues.isEmpty();
            }
        });
    }

    // ------------------------------------------------------------------ settings and features

    private final Features features = new Features() {
        @Override
        public boolean isEnabled(PrefKey key) {
            return prefs.isPrefEnabled(key);
        }

        /** Errors of the packet engine are shown to the user only in debug mode. */
        @Override
        public boolean isAllowed() {
            return prefs.isDebugMode();
        }
    };

    /** The per-app policy: apps are told apart by their sockets while per-app statistics are on. */
    private final Policy policy = new Policy() {
        @Override
        public boolean isEnabled() {
            return uidResolver.isEnabled();
        }

        @Override
        public void clear() {
            currentApp = null;
        }
    };

    @Override
    public Features getFeatures() {
        return features;
    }

    @Override
    public PreferenceApi getSettings() {
        return prefs;
    }

    @Override
    public PreferenceApi getPreferences() {
        return prefs;
    }

    @Override
    public Policy getPolicy() {
        return policy;
    }

    @Override
    public BitrateManager getBitrateManager() {
        return bitrateManager;
    }

    @Override
    public VpnManager getVpnManager() {
        return vpnManager;
    }

    // ------------------------------------------------------------------ connections

    @Override
    public ConnectionType getConnectionType() {
        return connectionDetails.getConnectionType();
    }

    @Override
    public ConnectionInfo getTypeInfo() {
        return connectionDetails.getCurrentConnection();
    }

    @Override
    public ConnectionInfo getConfigContext() {
        return connectionDetails.getCurrentConnection();
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public ConnectionManager getConfigScope() {
        return connectionManager;
    }

    @Override
    public DataCompressionProxyManager getConfigManager() {
        return dcpManager;
    }

    /**
     * The active VPN profile; without a ZTNA or API profile the DCP profile the engine's connections
     * run through (PoolingPacketManager); null while there is none.
     */
    @Override
    public NetworkController getConfig() {
        try {
            return vpnManager.getActiveProfile();
        } catch (NotFoundException e) {
            try {
                return vpnManager.loadProfile("DCP");
            } catch (NotFoundException none) {
                return null;
            }
        }
    }

    /** Stops the use of the current network's state: the connection is read again and the DNS state refreshed. */
    @Override
    public DnsState stop() {
        return new DnsState() {
            @Override
            public void refresh() {
                connectionDetails.refreshConnection(false);
            }

            @Override
            public String getDomainKey(AppInfo app) {
                return app == null ? null : app.getPackageName();
            }
        };
    }

    @Override
    public InetSocketAddress resolveAddress(String host, int port) throws NotFoundException {
        try {
            return new InetSocketAddress(InetAddress.getByName(host), port);
        } catch (UnknownHostException | SecurityException e) {
            throw new NotFoundException("Cannot resolve " + host, e);
        }
    }

    // ------------------------------------------------------------------ blocking and recording

    @Override
    public boolean isBlocked() {
        return postureBad;
    }

    /** Whether the app's request to the host may go on: not while the device's posture blocks traffic. */
    @Override
    public boolean isAllowed(int appId, String host) {
        return !postureBad;
    }

    /** Whether the address may be reached on cellular: not a site-local or loopback address of the Wi-Fi. */
    @Override
    public boolean isAllowed(InetSocketAddress address) {
        InetAddress a = address == null ? null : address.getAddress();
        return a != null && !a.isSiteLocalAddress() && !a.isLinkLocalAddress() && !a.isLoopbackAddress();
    }

    /** Whether the data compression proxy passed its accessibility test on this network. */
    @Override
    public boolean isTestsPassed() {
        return Boolean.TRUE.equals(proxyListener.getState());
    }

    @Override
    public void setForwardingEnabled(boolean enabled) {
        forwardingEnabled = enabled;
    }

    @Override
    public void recordPacket(int protocol, InetSocketAddress source, InetSocketAddress destination) {
        if (destination != null && destination.getHostString() != null) {
            currentDomain = destination.getHostString();
        }
    }

    /** The host has a request pending with this sequence number (the channel worker's domain check). */
    @Override
    public void recordPending(String host, int sequence) {
        if (host != null) {
            pendingByHost.put(host, sequence);
        }
    }

    private final AppResolver appResolver = new AppResolver() {
        @Override
        public AppInfo resolveApp(int protocol, InetSocketAddress source, InetSocketAddress destination)
                throws NotFoundException {
            if (!(uidResolver instanceof ProcNetUidResolver) || source == null) {
                throw new NotFoundException("No app resolution");
            }
            String key = (protocol == PROTOCOL_UDP ? "udp:" : "tcp:") + source.getPort();
            int uid = ((ProcNetUidResolver) uidResolver).resolveUid(key);
            AppInfo app = appForUid(uid);
            currentApp = app;
            return app;
        }

        @Override
        public void registerHandler(Object connection) {
            handlers.addIfAbsent(connection);
        }

        @Override
        public void unregisterHandler(Object connection) {
            handlers.remove(connection);
        }
    };

    private AppInfo appForUid(int uid) {
        if (uid < 10000) {
            return AppInfo.SYSTEM_INFO;
        }
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            return AppInfo.UNINSTALLED_INFO;
        }
        String label = packages[0];
        try {
            ApplicationInfo info = pm.getApplicationInfo(packages[0], 0);
            label = String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            // the package went away meanwhile: its name stands for it
        }
        return new AppInfo(packages[0], label);
    }

    private final HandlerRegistry handlerRegistry = new HandlerRegistry() {
        @Override
        public void register(Object handler) {
            handlers.addIfAbsent(handler);
        }
    };

    @Override
    public AppResolver getAppResolver() {
        return appResolver;
    }

    @Override
    public HandlerRegistry getHandlerRegistry() {
        return handlerRegistry;
    }

    /** The app forced to count as the foreground app (a developer option); null for none. */
    @Override
    public String getForegroundApp() {
        return foregroundApp;
    }

    @Override
    public void applyForcedApp(String packageName) {
        foregroundApp = packageName;
    }

    @Override
    public String getCurrentDomain() {
        return currentDomain;
    }

    /** The hosts the proxy connects to directly, kept in the preferences across restarts. */
    @Override
    public Collection<String> loadWhitelistHosts() {
        Set<String> hosts = prefs.getStringSet(PrefKey.WHITELIST_ALTERNATE);
        return hosts == null ? Collections.<String>emptySet() : new HashSet<>(hosts);
    }

    @Override
    public void saveWhitelistHosts(Set<String> hosts) {
        prefs.putStringSet2(PrefKey.WHITELIST_ALTERNATE, hosts == null ? Collections.<String>emptySet() : new HashSet<>(hosts));
    }

    @Override
    public ServerQuotaManager getServerQuota() {
        return serverQuotaManager;
    }

    /**
     * The proxy's HTTP cache: the graph's (CacheEngineModule.provideHttpCache), else one made here
     * under the app's cache directory; its size is the user's cache percentage
     * (PrefKey.CACHE_PERCENT) of the space it may use.
     */
    @Override
    public synchronized app.cache.engine.CacheEngine createCacheEngine(Integer pidPrefix, int requestIndex, boolean legacyFlag,
                                                                    boolean ready, String runtimeDir, String protocol)
            throws java.io.FileNotFoundException {
        if (proxyCache == null) {
            LOG.debug("cache engine for {}: runtime dir {}", protocol, runtimeDir);
            app.cache.CacheDirectory.ensureCacheDir();
            proxyCache = new app.cache.engine.CacheEngine(cacheState, app.cache.CacheDirectory.getCacheDir());
            proxyCache.getCacheMaintenance().setAllocation(space -> space * prefs.getInt(PrefKey.CACHE_PERCENT) / 100);
        }
        return proxyCache;
    }

    /** The server quota is used up: the proxy stops forwarding until it is granted again. */
    @Override
    public void onServerQuotaUsedUp() {
        LOG.warn("server quota used up: forwarding off");
        setForwardingEnabled(false);
    }

    /** The quota's period ended with this much left: forwarding resumes. */
    @Override
    public void onServerQuotaExpired(long remaining) {
        LOG.info("server quota expired, remaining={}", remaining);
        featureManager.clearServerQuotaState();
        setForwardingEnabled(true);
    }

    /** A fatal engine error: the proxy is disabled and the process exits with the error's code. */
    @Override
    public void shutdown(FatalError error) {
        LOG.error("engine shutdown: {}", error.getMessage(), error);
        proxyController.disable();
        Platform.exit(error.getExitCode());
    }
}
