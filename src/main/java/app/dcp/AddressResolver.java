package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Set;

import app.accounts.VpnManager;
import app.cache3.BitrateManager;
import app.core.AppInfo;
import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.dns2.NetworkController;

/**
 * The engine's view of the platform it runs on (the proxy platform): its settings and features, the
 * connection traffic leaves on, the DNS manager, the apps behind connections and the places the
 * engine records traffic. The packet engine (PacketManager, TcpConnection), the proxy
 * (ClientConnection, RequestManager, ThrottleController, ChannelServerWorker) and the bonding
 * manager read everything platform-side through it.
 */
public interface AddressResolver {

    /** Settings the engine switches on and off. */
    interface Features {
        boolean isEnabled(PrefKey key);

        /** Whether engine errors may be shown to the user. */
        boolean isAllowed();
    }

    /** The app-level traffic policy the proxy applies to client requests. */
    interface Policy {
        boolean isEnabled();

        void clear();
    }

    /** Resolves the app behind a flow and learns the flows of TCP connections while they are open. */
    interface AppResolver {
        AppInfo resolveApp(int protocol, InetSocketAddress source, InetSocketAddress destination) throws NotFoundException;

        void registerHandler(Object connection);

        void unregisterHandler(Object connection);
    }

    /** Keeps the proxy's request handlers while they serve a client. */
    interface HandlerRegistry {
        void register(Object handler);
    }

    /** The DNS side the TCP handlers ask: blocked addresses, domain keys, refreshing. */
    interface DnsState {
        void refresh();

        String getDomainKey(AppInfo app);
    }

    // ------------------------------------------------------------------ settings and features

    Features getFeatures();

    PreferenceApi getSettings();

    PreferenceApi getPreferences();

    Policy getPolicy();

    BitrateManager getBitrateManager();

    VpnManager getVpnManager();

    // ------------------------------------------------------------------ connections

    ConnectionType getConnectionType();

    ConnectionInfo getTypeInfo();

    ConnectionInfo getConfigContext();

    ConnectionManager getConnectionManager();

    ConnectionManager getConfigScope();

    DataCompressionProxyManager getConfigManager();

    /** The DNS manager of the tunnel (null before it runs). */
    NetworkController getConfig();

    /** Stops the current DNS lookups of the tunnel and hands back its DNS state. */
    DnsState stop();

    InetSocketAddress resolveAddress(String host, int port) throws NotFoundException;

    // ------------------------------------------------------------------ blocking and recording

    boolean isBlocked();

    boolean isAllowed(int appId, String host);

    boolean isAllowed(InetSocketAddress address);

    boolean isTestsPassed();

    void setForwardingEnabled(boolean enabled);

    void recordPacket(int protocol, InetSocketAddress source, InetSocketAddress destination);

    void recordPending(String host, int sequence);

    AppResolver getAppResolver();

    HandlerRegistry getHandlerRegistry();

    String getForegroundApp() throws NotFoundException;

    void applyForcedApp(String packageName);

    String getCurrentDomain();

    Collection<String> loadWhitelistHosts();

    void saveWhitelistHosts(Set<String> hosts);

    /** The data-compression server's remaining quota (bytes), as stored. */
    app.cache3.ServerQuotaManager getServerQuota();

    /**
     * The HTTP cache the proxy looks requests up in, made on the first call (later calls return it):
     * {@code pidPrefix} null for the app's own process, the request index, legacy and ready flags,
     * the runtime directory and the protocol it serves ("PROXY").
     */
    app.cache.engine.CacheEngine createCacheEngine(Integer pidPrefix, int requestIndex, boolean legacyFlag, boolean ready,
                                                   String runtimeDir, String protocol) throws java.io.FileNotFoundException;

    void onServerQuotaUsedUp();

    void onServerQuotaExpired(long remaining);

    /** The engine cannot go on: the service stops it. */
    void shutdown(FatalError error);
}
