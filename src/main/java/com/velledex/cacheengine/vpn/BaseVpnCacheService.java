package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.manager.EventBus;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.net.SslChannel;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

import activation.TcpHandler;
import app.account.Account2;
import app.accounts.VpnManager;
import app.activation.Foregrounder;
import app.bandwidth.SocketManager;
import app.bandwidth.SocketProtectorHolder;
import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.cache3.BitrateManager;
import app.cache3.CacheSettings;
import app.cache3.DeviceInfo;
import app.cache3.ManagedConfiguration;
import app.cache3.ProblemReportService;
import app.cache3.TimeoutConfig;
import app.core.ConnectionManager;
import app.core.IpCaptureRuleRegistry;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.VpnController;
import broadcast.BroadcastHelper;
import app.dcp.AddressResolver;
import app.dcp.ProxyListener;
import app.dcp.ProxyTestState;
import app.dcp.ProxyTracker;
import app.dcp.RequestManager;
import app.dcp.UidResolverApi;
import app.dns.Dns64ManagerProvider;
import app.dns.DnsResolverPool;
import app.events.EventLog;
import app.events.EventSubscriber;
import app.files.io.CsvFileManagerApi;
import app.identity.BlacklistStore;
import app.json.JsonParser;
import app.model.Preferences;
import app.notification.StatusManager;
import app.problemreport.CacheFileManager;
import app.problemreport.ConnectionInfo;
import app.problemreport.ConnectionState;
import app.problemreport.FileStore;
import app.problemreport.Lifecycle;
import app.problemreport.NetworkConfig;
import app.problemreport.PlatformRestrictions;
import app.problemreport.ProblemReporterSubmitter;
import app.problemreport.ProxyController;
import app.stats3.ManagementConsoleManager;
import app.stats3.MmcSession;
import client.ClientContext;
import datasource.DataSourceFactory;
import datasource.DomainCachedBytesDataSource;
import objectstore.ObjectStoreException;
import objectstore.ObjectStoreManager2;
import session.SessionTracker;
import permissions.PermResultHandlerFactory;
import problemreport.SharedPrefsListener;
import vpn.auth.EventBus2;

/**
 * Base of the VPN app's foreground service (VpnCacheService): the Android {@link VpnService} the
 * engine runs in. It keeps the service's life (foreground while started, the service commands it
 * is sent, the user revoking the VPN), follows configuration and preference changes, and is the
 * engine's {@link SocketManager}: the sockets the engine opens for its own connections are
 * protected from the VPN ({@link VpnService#protect}) so their traffic does not loop back into
 * the tunnel. The engine finds it through SocketProtectorHolder while it runs.
 *
 * While the controller redirects traffic (NetworkTrafficRedirectingState STARTED) the service
 * holds the tunnel: the interface established as the vpn settings describe it, with the packet
 * engine over it ({@link VpnTunnel}); when redirection stops or the service ends, both go.
 *
 * The graph injects the fields below (VpnComponent.inject; BaseVpnCacheServiceMembersInjector
 * writes them by name), after {@link #onCreateImpl()} of this class has run.
 */
public abstract class BaseVpnCacheService extends VpnService implements SocketManager, CommandListener,
        SimpleCallbackAPI<MoboConfig>, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(BaseVpnCacheService.class.getSimpleName());

    /** Commands the engine hands this service (CommandListener; same numbers as the proxy-mode CacheService). */
    public static final int COMMAND_DCP_ENABLED = 400;
    public static final int COMMAND_DCP_DISABLED = 401;
    public static final int COMMAND_STOP_SERVICE = 503;

    @Inject public SessionTracker mITMState;
    @Inject public ManagedConfiguration managedConfiguration;
    @Inject public PreferenceApi moboSharedPrefs;
    @Inject public EventLog opcDirecter;
    @Inject public ProxyTracker pathManager;
    @Inject public PermResultHandlerFactory permResultHandlerFactory;
    @Inject public PlatformRestrictions platformRestrictions;
    @Inject public ProblemReportService prHelper;
    @Inject public ProblemReporterSubmitter problemReporterSubmitter;
    @Inject public UidResolverApi procReader;
    @Inject public AddressResolver proxyPlatform;
    @Inject public ProxyController proxyServiceManager;
    @Inject public DnsResolverPool resolverFactory;
    @Inject public FileStore responseEventHandlerFactory;
    @Inject public IpCaptureRuleRegistry routeState;
    @Inject public CacheService2 serviceManagerState;
    @Inject public SharedPrefsListener sharedPrefsListener;
    @Inject public CacheSettings ssidPrefs;
    @Inject public TcpHandler startServiceWaitLock;
    @Inject public ConnectionState statHandler;
    @Inject public DeviceInfo telephonyManager;
    @Inject public UiHelper uiHelper;
    @Inject public StatusManager uiStatus;
    @Inject public NetworkConfig activationHandler;
    @Inject public VpnManager authManager;
    @Inject public EventBus2 authenticationPreference;
    @Inject public BitrateManager bitrateManager;
    @Inject public ConnectionInfo broadcastReceiverFactory;
    @Inject public DcpCacheState cacheEngineContext;
    @Inject public ClientContext clientContext;
    @Inject public CacheFileManager clientController;
    @Inject public ConfigUpdateNotifierAPI configUpdateNotifier;
    @Inject public TimeoutConfig connectionClassManager;
    @Inject public NetworkStateTracker connectionDetailsManager;
    @Inject public CryptoHelperAPI cryptoHelper;
    @Inject public CsvFileManagerApi csvFileManager;
    @Inject public DataSourceFactory dataUsageFactory;
    @Inject public Lifecycle dcpLauncher;
    @Inject public DataCompressionProxyManager dcpManager;
    @Inject public ProxyListener dcpNotificationState;
    @Inject public ProxyTestState dcpTestResults;
    @Inject public Dns64ManagerProvider dns64ManagerProvider;
    @Inject public MmcSession dnsStatisticsManager;
    @Inject public BlacklistStore domainBlacklist;
    @Inject public ConnectionManager effectiveOptimizationLevel;
    @Inject public EventBus eventBus;
    @Inject public FeatureManager featureManager;
    @Inject public VpnController gpsLocation;
    @Inject public JsonParser jsonParser;
    @Inject public ObjectStoreManager2 objectStore;

    /** Whether the Wi-Fi privacy notification is up (subclasses reset it with their notifications). */
    public boolean wifiPrivacyNotificationShown = false;

    public Foregrounder foregrounder;
    public SharedPreferences sharedPreferences;
    /** Hands the controller's STATE_CHANGE broadcasts (and the service commands) to this service. */
    public CacheStateReceiver cacheStateReceiver;
    /** The screen's on and off (registered while the service runs). */
    public ScreenReceiver screenReceiver;

    public final AtomicInteger openCount = new AtomicInteger();
    public final AtomicInteger closedCount = new AtomicInteger();
    /** TLS sessions kept for reuse, by their channel. */
    public final Map<SocketChannel, SslChannel> sessions = new ConcurrentHashMap<>();

    /**
     * Opens the TUN device of a configured builder: on a device the descriptor
     * {@link Builder#establish()} returns; a host without TUN devices sets an opener of its own.
     */
    public static volatile TunDevice.Opener tunDeviceOpener = ParcelTunDevice::establish;

    /** The tunnel while traffic is redirected; null otherwise. */
    public volatile VpnTunnel tunnel;
    /** The engine's HTTP request handling (its cache); made with the first tunnel. */
    public RequestManager requestManager;

    // ------------------------------------------------------------------ life

    @Override
    public void onCreate() {
        super.onCreate();
        onCreateImpl();

        // From here on the injected fields are set (the subclass injects in onCreateImpl).
        SocketProtectorHolder.setProtector(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        MoboConfigInstance.get(getSimpleCallbackAPI());
        cacheStateReceiver = new CacheStateReceiver(this);
        BroadcastHelper.registerReceiver(this, cacheStateReceiver, cacheStateReceiver.filter);
        // The controller posts each redirecting state change (onEvent brings the tunnel up or down).
        eventBus.register(this);
        // a cache-clear request made while the service was down
        clearCacheIfRequested();

        // The app's run-time receivers listen while the service runs (as in the proxy-mode CacheService):
        // connectivity broadcasts reach no receiver declared in the manifest.
        CacheInitializer.registerNetworkReceiver(featureManager, this,
                broadcastReceiverFactory.getServiceManager(this), LOGGER,
                "Registered ServiceManager for Connectivity and AP broadcast");
        if (!CacheInitializer.registerConnectivityReceiver(this, broadcastReceiverFactory.getSoftwareUpdateManager())) {
            LOGGER.error("Failed to register SoftwareUpdateManager");
        }
        if (!CacheInitializer.registerConnectivityReceiver(this, broadcastReceiverFactory.getSecureWifiReceiver())) {
            LOGGER.error("Failed to register SecureWifiHeadsUpNotificationReceiver");
        }
        startConsoleSession();
        // the screen going on and off (ScreenReceiver, which also starts the user-activity detection)
        uiHelper.setScreenOn(((android.os.PowerManager) getSystemService(POWER_SERVICE)).isInteractive());
        screenReceiver = new ScreenReceiver(getApplicationContext(), uiHelper);
        android.content.IntentFilter screenFilter = new android.content.IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        BroadcastHelper.registerReceiver(this, screenReceiver, screenFilter);
        startServiceWaitLock.setRunning(true);
        LOGGER.warn("SVC: created");
    }

    /**
     * The management console's session starts with the engine, once per process (initMmc of the
     * proxy-mode engine); the engine state holds it, where the service manager wakes it.
     */
    public void startConsoleSession() {
        Object graph = com.velledex.cacheengine.ComponentProvider.INSTANCE.get(this).getComponent();
        ManagementConsoleManager console = graph instanceof com.velledex.cacheengine.CacheComponent
                ? ((com.velledex.cacheengine.CacheComponent) graph).getConsoleManager() : null;
        if (console != null && console.getState() == Thread.State.NEW) {
            cacheEngineContext.setCacheInfo(console);
            console.startThread();
            console.updateSchedule();
        }
    }

    /** The service's own setup, before injection; subclasses inject after calling it. */
    public void onCreateImpl() {
        foregrounder = new Foregrounder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        foregrounder.startForegroundIfNeeded(intent, serviceManagerState.getNetworkTrafficRedirectingState());

        // Commands reach the engine through the ServiceManager receiver; a start (launcher, boot job,
        // keep-alive) starts the engine's state machine unless it is already running.
        if (serviceManagerState.getState() == CacheService2.ServiceState2.UNINITIALIZED
                || serviceManagerState.getState() == CacheService2.ServiceState2.STOPPED) {
            serviceManagerState.start();
        }
        handleState();
        syncTunnel();
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        onRevokeImpl();
        super.onRevoke();
    }

    /**
     * The user gave the VPN to another app or turned it off in the system settings: the revocation
     * time is kept (VPN_REVOKED_TIMESTAMP pauses the VPN until the network changes) and the
     * controller evaluates its state again.
     */
    public void onRevokeImpl() {
        LOGGER.warn("SVC: VPN revoked");
        stopTunnel();
        moboSharedPrefs.putLong(PrefKey.VPN_REVOKED_TIMESTAMP, System.currentTimeMillis());
        serviceManagerState.isFeatureEnabled(Constants.VpnEvent.SERVICE_CHANGE);
        handleState();
    }

    @Override
    public void onDestroy() {
        LOGGER.warn("SVC: destroy");
        startServiceWaitLock.setRunning(false);
        stopTunnel();
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (cacheStateReceiver != null) {
            BroadcastHelper.unregisterReceiver(this, cacheStateReceiver);
        }
        if (screenReceiver != null) {
            BroadcastHelper.unregisterReceiver(this, screenReceiver);
        }
        MoboConfigInstance.unregister(getSimpleCallbackAPI());
        if (broadcastReceiverFactory != null) {
            BroadcastHelper.unregisterReceiver(this, broadcastReceiverFactory.getServiceManager(this));
            BroadcastHelper.unregisterReceiver(this, broadcastReceiverFactory.getSoftwareUpdateManager());
            BroadcastHelper.unregisterReceiver(this, broadcastReceiverFactory.getSecureWifiReceiver());
        }
        if (SocketProtectorHolder.protector == this) {
            SocketProtectorHolder.setProtector(null);
        }
        super.onDestroy();
    }

    /** Whether the service opens a screen instead of running (the VPN app: never). */
    public boolean isStartActivity() {
        return false;
    }

    // ------------------------------------------------------------------ commands, state, configuration

    @Override
    public void onCommand(Context context, int command, int requestID, String response) {
        switch (command) {
            case COMMAND_DCP_ENABLED:
                LOGGER.warn("DCP accessible");
                doDcpAccessibleNotification(true);
                break;
            case COMMAND_DCP_DISABLED:
                LOGGER.warn("DCP not accessible");
                doDcpAccessibleNotification(false);
                break;
            case COMMAND_STOP_SERVICE:
                LOGGER.warn("STOP_SERVICE");
                stopSelf();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStateChanged(Context context, CacheService2.ServiceState2 state) {
        handleState();
    }

    /**
     * A new configuration (the argument is the new one): the Wi-Fi privacy notification follows the
     * DCP forwarding settings it brings; a changed data whitelist opens its update screen.
     */
    @Override
    public void callback(MoboConfig config) {
        LOGGER.warn("New yml");
        doOnWifiPrivacychanged(featureManager.isWifiConnected());
        CacheInitializer.checkDataWhitelistConfigChange(MoboConfigInstance.get(), moboSharedPrefs, getApplicationContext(),
                CacheInitializer.getOptimizeWhitelistActivityClass(), LOGGER);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    /** A preference changed: manage space's cache-clear request is carried out. */
    @EventSubscriber
    public void onEvent(PrefChangedEvent event) {
        if (PrefKey.CACHE_CLEAR_FLAG.getKey().equals(event.getKey())) {
            clearCacheIfRequested();
        }
    }

    /**
     * Manage space's request (CACHE_CLEAR_FLAG): the cache is emptied, the statistics reset, the
     * object store's backups and the logs folder cleared (the program's log goes on in a new file),
     * then the request reset.
     */
    public void clearCacheIfRequested() {
        if (moboSharedPrefs.getBoolean(PrefKey.CACHE_CLEAR_FLAG)) {
            clientController.clearCache();
            resetStatistics();
            LOGGER.debug("Clear ODB backups result: {}", objectStore.clearBackups());
            try {
                FileUtils.cleanDirectory(new File(MoboPaths.getLogsPath()));
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.warn("Clearing the logs: {}", e.toString());
            }
            MoboLogger.INSTANCE.rollOver(LOGGER);
            moboSharedPrefs.putBoolean(PrefKey.CACHE_CLEAR_FLAG, false);
        }
    }

    /** The statistics: the preferences' and each account's counters, and the usage tables' rows. */
    public void resetStatistics() {
        Preferences prefs = objectStore.getPreferencesManager().getActualPreferences();
        prefs.getStatistics().resetStats();
        try {
            objectStore.getPreferencesManager().updateObject(prefs);
            for (Account2 account : objectStore.getAccountManager().findAllIncludingReserved()) {
                account.getPrimaryState().reset();
                objectStore.getAccountManager().updateObject(account);
            }
            DomainCachedBytesDataSource[] tables = {dataUsageFactory.getDailyDomainCachedBytesDataSource(),
                    dataUsageFactory.getDomainStatisticDataSource(), dataUsageFactory.getUserStatisticDataSource(),
                    dataUsageFactory.getMonthlyStatisticDataSource(), dataUsageFactory.getTrackedResourceDataSource()};
            try {
                for (DomainCachedBytesDataSource table : tables) {
                    table.open();
                }
                dataUsageFactory.getDailyDomainCachedBytesDataSource().reset();
                dataUsageFactory.getDomainStatisticDataSource().reset();
                dataUsageFactory.getUserStatisticDataSource().reset();
                dataUsageFactory.getMonthlyStatisticDataSource().reset();
                dataUsageFactory.getTrackedResourceDataSource().reset();
            } finally {
                for (DomainCachedBytesDataSource table : tables) {
                    table.close();
                }
            }
        } catch (ObjectStoreException | NotFoundException | SQLException e) {
            LOGGER.error("Error resetting stats", e);
        }
    }

    /** Shows the notifications of the service's current state. */
    public abstract void handleState();

    /** Shows or clears the Wi-Fi privacy notification for the DCP being reachable or not. */
    public abstract void doDcpAccessibleNotification(boolean isDcpAccessible);

    /** Shows or clears the Wi-Fi privacy notification when Wi-Fi comes or goes. */
    public abstract void doOnWifiPrivacychanged(boolean isWifiConnected);

    /** The callback registered for configuration reloads. */
    public abstract SimpleCallbackAPI<MoboConfig> getSimpleCallbackAPI();

    // ------------------------------------------------------------------ tunnel

    /** The controller's redirecting state changed: the tunnel follows it. */
    @EventSubscriber
    public void onEvent(NetworkTrafficRedirectingState state) {
        syncTunnel();
    }

    /** Brings the tunnel up while the controller redirects traffic, takes it down when it stops. */
    public void syncTunnel() {
        NetworkTrafficRedirectingState state = serviceManagerState.getNetworkTrafficRedirectingState();
        if (state == NetworkTrafficRedirectingState.STARTED) {
            startTunnel();
        } else if (state == NetworkTrafficRedirectingState.STOPPING || state == NetworkTrafficRedirectingState.STOPPED) {
            stopTunnel();
        }
    }

    /** Establishes the interface and starts the packet engine over it (once). */
    public synchronized void startTunnel() {
        if (tunnel != null) {
            return;
        }
        GlobalConfig.VpnConfig vpn = MoboConfigInstance.get().getGlobal().getVpn();
        int mtu = getTunnelMtu(vpn);
        TunDevice device = null;
        try {
            device = tunDeviceOpener.open(configureTunnel(new Builder(), vpn, mtu));
            if (device == null) {
                LOGGER.error("SVC: no tunnel, the VPN is not prepared");
                return;
            }
            VpnTunnel t = new VpnTunnel(this, device, mtu, vpn);
            t.start();
            tunnel = t;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("SVC: could not bring up the tunnel", e);
            if (device != null) {
                try {
                    device.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Stops the engine and closes the interface. */
    public synchronized void stopTunnel() {
        VpnTunnel t = tunnel;
        tunnel = null;
        if (t != null) {
            t.stop();
        }
    }

    /** The interface's MTU: the VPN_MTU setting (the vpn settings' mtu unless overridden). */
    public int getTunnelMtu(GlobalConfig.VpnConfig vpn) {
        try {
            int mtu = Integer.parseInt(moboSharedPrefs.getStringValue(PrefKey.VPN_MTU).trim());
            if (mtu >= GlobalConfig.VpnConfig.VPN_MTU_MIN) {
                return mtu;
            }
        } catch (RuntimeException e) {
            LOGGER.debug("VPN_MTU not set: {}", e.getMessage());
        }
        return vpn.getMtu();
    }

    /**
     * The interface as the vpn settings describe it: the session name, the MTU, the tunnel's own
     * addresses (VPN_ADDR4, VPN_ADDR6), the default routes (IPv6 only when allowed) less the
     * excluded prefixes, the tunnel's virtual DNS servers, and the apps kept out of the VPN.
     */
    public Builder configureTunnel(Builder builder, GlobalConfig.VpnConfig vpn, int mtu) throws IOException {
        if (vpn.getSessionName() != null) {
            builder.setSession(vpn.getSessionName());
        }
        builder.setMtu(mtu);
        builder.addAddress(InetAddress.getByName(setting(PrefKey.VPN_ADDR4, vpn.getVpnAddr4())), 32);
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        for (String dns : Constants.DNS_VIRTUAL_ADDRESSESv4) {
            builder.addDnsServer(InetAddress.getByName(dns));
        }
        if (vpn.allowIpV6()) {
            builder.addAddress(InetAddress.getByName(setting(PrefKey.VPN_ADDR6, vpn.getVpnAddr6())), 128);
            builder.addRoute(InetAddress.getByName("::"), 0);
            for (String dns : Constants.DNS_VIRTUAL_ADDRESSESv6) {
                builder.addDnsServer(InetAddress.getByName(dns));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (Map.Entry<String, Integer> e : vpn.getExcludedIpv4Prefixes().entrySet()) {
                builder.excludeRoute(new IpPrefix(InetAddress.getByName(e.getKey().trim()), e.getValue()));
            }
            if (vpn.allowIpV6()) {
                for (Map.Entry<String, Integer> e : vpn.getExcludedIpv6Prefixes().entrySet()) {
                    builder.excludeRoute(new IpPrefix(InetAddress.getByName(e.getKey().trim()), e.getValue()));
                }
            }
        }
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        if (global.isExcludeSelfVpn()) {
            disallow(builder, getPackageName());
        }
        if (global.getExcludedAppsVpn() != null) {
            for (String packageName : global.getExcludedAppsVpn().values()) {
                disallow(builder, packageName);
            }
        }
        return builder;
    }

    private String setting(PrefKey key, String configured) {
        String value = moboSharedPrefs.getStringValue(key);
        return value == null || value.isEmpty() ? configured : value;
    }

    /** Keeps an installed app out of the VPN (apps not installed are skipped). */
    private void disallow(Builder builder, String packageName) {
        try {
            getPackageManager().getApplicationInfo(packageName, 0);
            builder.addDisallowedApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.debug("Not installed, not excluded: {}", packageName);
        }
    }

    /** The engine's HTTP request handling, made once with the service's graph. */
    public synchronized RequestManager getRequestManager() {
        if (requestManager == null) {
            requestManager = new RequestManager(this, statHandler, proxyPlatform, ssidPrefs, effectiveOptimizationLevel,
                    pathManager, null, clientContext, dcpLauncher, mITMState, uiHelper, authenticationPreference,
                    authManager, opcDirecter, cryptoHelper, featureManager, csvFileManager, gpsLocation);
            requestManager.initCacheEngine();
        }
        return requestManager;
    }

    // ------------------------------------------------------------------ sockets

    @Override
    public SocketChannel createChannel(InetSocketAddress address) throws IOException {
        SocketChannel channel = SocketChannel.open();
        openCount.incrementAndGet();
        channel.configureBlocking(false);
        protectSocket(channel.socket(), address);
        return channel;
    }

    @Override
    public DatagramChannel createDatagramChannel(InetSocketAddress address, boolean shouldProtect) throws IOException {
        DatagramChannel channel = DatagramChannel.open();
        channel.configureBlocking(false);
        protectSocket(channel.socket(), shouldProtect);
        return channel;
    }

    @Override
    public void close(Channel socket) {
        if (socket == null) {
            return;
        }
        if (socket instanceof SocketChannel) {
            sessions.remove(socket);
            try {
                TrafficStats.untagSocket(((SocketChannel) socket).socket());
            } catch (SocketException e) {
                LOGGER.error("Could not untag socket.", e);
            }
        }
        try {
            if (socket.isOpen()) {
                socket.close();
                closedCount.incrementAndGet();
            }
        } catch (IOException e) {
            LOGGER.error("Could not close.", e);
        }
    }

    @Override
    public void close(DatagramChannel socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.error("Could not close.", e);
            }
        }
    }

    @Override
    public int getOpenSockets() {
        return openCount.get() - closedCount.get();
    }

    @Override
    public void incrementOpenSocket() {
        openCount.incrementAndGet();
    }

    @Override
    public SslChannel getSession(SocketChannel socket) {
        return socket == null ? null : sessions.get(socket);
    }

    @Override
    public void recycle(SslChannel ssl) {
        if (ssl == null || ssl.getSelectionKey() == null) {
            return;
        }
        try {
            ssl.getSelectionKey().interestOps(0);
        } catch (CancelledKeyException e) {
            return;
        }
        sessions.put((SocketChannel) ssl.getSelectionKey().channel(), ssl);
    }

    /** Charges the socket's traffic to the app with the uid (the app the connection serves). */
    @Override
    public void tagSocket(SocketChannel socket, int uid) {
        try {
            TrafficStats.setThreadStatsUid(uid);
            TrafficStats.tagSocket(socket.socket());
        } catch (Exception e) {
            LOGGER.error("Tag error", e);
        } finally {
            TrafficStats.clearThreadStatsUid();
        }
    }

    @Override
    public boolean protectSocket(int socketfd) {
        return protect(socketfd);
    }

    @Override
    public boolean protectSocket(DatagramSocket socket, boolean shouldProtect) {
        return !shouldProtect || protect(socket);
    }

    @Override
    public boolean protectSocket(Socket socket, InetSocketAddress address) {
        return protect(socket);
    }
}
