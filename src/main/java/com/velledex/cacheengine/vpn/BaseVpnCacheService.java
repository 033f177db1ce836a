package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.net.VpnService;
import android.preference.PreferenceManager;

import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.manager.EventBus;
import com.velledex.utilities.Constants;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SslChannel;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.slf4j.Logger;

import activation.TcpHandler;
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
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.VpnController;
import broadcast.BroadcastHelper;
import app.dcp.AddressResolver;
import app.dcp.ProxyListener;
import app.dcp.ProxyTestState;
import app.dcp.ProxyTracker;
import app.dcp.UidResolverApi;
import app.dns.Dns64ManagerProvider;
import app.dns.DnsResolverPool;
import app.events.EventLog;
import app.files.io.CsvFileManagerApi;
import app.identity.BlacklistStore;
import app.json.JsonParser;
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
import app.stats3.MmcSession;
import client.ClientContext;
import datasource.DataSourceFactory;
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

    /** Whether the Wi-Fi privacy notification is up (subclasses reset it with their notifications). */
    public boolean wifiPrivacyNotificationShown = false;

    public Foregrounder foregrounder;
    public SharedPreferences sharedPreferences;
    /** Hands the controller's STATE_CHANGE broadcasts (and the service commands) to this service. */
    public CacheStateReceiver cacheStateReceiver;

    public final AtomicInteger openCount = new AtomicInteger();
    public final AtomicInteger closedCount = new AtomicInteger();
    /** TLS sessions kept for reuse, by their channel. */
    public final Map<SocketChannel, SslChannel> sessions = new ConcurrentHashMap<>();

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
        LOGGER.warn("SVC: created");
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
        moboSharedPrefs.putLong(PrefKey.VPN_REVOKED_TIMESTAMP, System.currentTimeMillis());
        serviceManagerState.isFeatureEnabled(Constants.VpnEvent.SERVICE_CHANGE);
        handleState();
    }

    @Override
    public void onDestroy() {
        LOGGER.warn("SVC: destroy");
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (cacheStateReceiver != null) {
            BroadcastHelper.unregisterReceiver(this, cacheStateReceiver);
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

    /** A new configuration: the Wi-Fi privacy notification follows the DCP forwarding settings it brings. */
    @Override
    public void callback(MoboConfig config) {
        LOGGER.warn("New yml");
        doOnWifiPrivacychanged(featureManager.isWifiConnected());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    /** Shows the notifications of the service's current state. */
    public abstract void handleState();

    /** Shows or clears the Wi-Fi privacy notification for the DCP being reachable or not. */
    public abstract void doDcpAccessibleNotification(boolean isDcpAccessible);

    /** Shows or clears the Wi-Fi privacy notification when Wi-Fi comes or goes. */
    public abstract void doOnWifiPrivacychanged(boolean isWifiConnected);

    /** The callback registered for configuration reloads. */
    public abstract SimpleCallbackAPI<MoboConfig> getSimpleCallbackAPI();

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
