package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.crypto.CryptoConstants;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.CryptoException;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.DefaultIdentityLoader;
import com.velledex.web.net.DnsBlockNotifier;
import com.velledex.web.net.DnsRouteMap.Route;
import com.velledex.web.net.InetHelper;
import com.velledex.web.net.NetMarker;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.cache2.ConnectionMonitor;
import app.core.AddressValidity;
import app.core.KeyStoreUtils;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TextUtils2;
import app.core.ValueGetter;
import app.dcp.HostFilter;
import app.dcp.ProxyConfigSource;
import app.files.io.CsvFileManagerApi;
import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

/**
 * Defaults for a NetworkController where heartbeat, routing and blocking are off; subclasses
 * supply getConfig() and override the policy hooks they need.
 */
public abstract class BaseDnsManager implements NetworkController {
    public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(
            BaseDnsManager.class.getSimpleName());
    public final PreferenceApi prefs;

    public enum ResolverType {
        DNS;
        public static ResolverType[] allValues() {
            return new ResolverType[]{DNS};
        }
    }

    /**
     * Maps a ResolverType to its cached TlsSocketFactoryProvider; every access goes through
     * synchronized (keystores).
     */
    public final Map keystores = new HashMap<>();

    public final com.velledex.web.net.SecureSockets.SocketConnector connector;
    public final com.velledex.cacheengine.manager.UiHelper cacheManager;
    public final ConnectionMonitor network;
    public final CsvFileManagerApi ipTracker;
    public final CryptoHelperAPI crypto;

    public BaseDnsManager(PreferenceApi prefs, com.velledex.web.net.SecureSockets.SocketConnector connector,
                   com.velledex.cacheengine.manager.UiHelper cacheManager, ConnectionMonitor network,
                   CsvFileManagerApi ipTracker, CryptoHelperAPI crypto) {
        this.prefs = prefs;
        this.connector = connector;
        this.cacheManager = cacheManager;
        this.network = network;
        this.ipTracker = ipTracker;
        this.crypto = crypto;
    }

    @Override
    public String getDnsHost(InetHelper.DnsProtocol protocol) {
        return getDnsServer(network.getConnectionType(), protocol);
    }

    @Override
    public boolean isSupportedHost(String hostname) {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void setBlocking(boolean active) {
    }

    @Override
    public String getStatus() {
        return null;
    }

    @Override
    public boolean isVpnActive() {
        // Always reports the VPN as active, even though start() and setActive() do nothing here.
        return true;
    }

    @Override
    public boolean addRoute(String logId, ConnectionCallback target, HttpResponse resp) {
        return false;
    }

    @Override
    public boolean handleDnsMessage(Message query) {
        return false;
    }

    @Override
    public boolean updateTimeout(long timeCreated, boolean tunnelEnabled) {
        // Heartbeat is off in this base class, so calling this is a usage error rather than a soft
        // failure.
        throw new IllegalStateException("Not possible if isEnableDnsHeartbeat() returns false");
    }

    @Override
    public String getLocalAddress() {
        return null;
    }

    @Override
    public void addListener(NetworkListener listener) {
    }

    @Override
    public void reset() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public long getActivePowerRetryTimeout() throws NotFoundException {
        throw new NotFoundException();
    }

    @Override
    public void start() {
    }

    @Override
    public void setPort(int port) {
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void setRoutes(Collection resolvers) {
    }

    @Override
    public void setServers(Collection addresses, ConnectionType type) {
        // Only CELLULAR and WIFI have a stored preference key; any other type fails before prefs
        // are touched.
        Preconditions2.checkArgument(type == ConnectionType.CELLULAR || type == ConnectionType.WIFI,
                "Invalid connectionType {}", type);

        // Addresses are stored as host-address strings in a set, so duplicates collapse and order
        // is lost.
        Set addrs = new HashSet<>();
        for (InetAddress addr : (Collection<InetAddress>) addresses) {
            addrs.add(addr.getHostAddress());
        }
        // Replaces the whole stored set for that network type; an empty collection stores an empty
        // set.
        prefs.setStringSet((type == ConnectionType.CELLULAR) ?
                PrefKey.LAST_CELL_EXPLICIT_DNS_ADDRS : PrefKey.LAST_WIFI_EXPLICIT_DNS_ADDRS, addrs);
    }

    @Override
    public Collection getServers(ConnectionType type) throws NotFoundException {
        Preconditions2.checkArgument(type == ConnectionType.CELLULAR || type == ConnectionType.WIFI,
                "Invalid connectionType {}", type);

        Set addrs = prefs.getStringSet((type == ConnectionType.CELLULAR) ?
                PrefKey.LAST_CELL_EXPLICIT_DNS_ADDRS : PrefKey.LAST_WIFI_EXPLICIT_DNS_ADDRS);
        // An empty stored set is reported as NotFoundException, so callers never receive an empty
        // collection.
        if (addrs.isEmpty()) {
            throw new NotFoundException("No stored DNS addresses");
        }

        Set resolvers = new HashSet<>();
        for (String addrString : (Set<String>) addrs) {
            try {
                InetAddress addr = InetHelper.parseAddress(addrString, InetHelper.InetAddressType.UNKNOWN);
                resolvers.add(addr);
            } catch (InvalidInputException e) {
                // A stored string that no longer parses fails the precondition instead of being
                // dropped.
                Preconditions2.checkArgument(false, "Invalid address {}", addrString);
            }
        }
        return resolvers;
    }

    @Override
    public String getDnsServer(ConnectionType connectionType, InetHelper.DnsProtocol protocol) {
        try {
            DnsProtocolConfig dnsConfig = DnsProtocolConfig.getDnsProtocolConfig(prefs, connectionType);
            // A config for another protocol counts as no config, so callers get null rather than a
            // server for the wrong protocol.
            if (!protocol.matches(dnsConfig.getProtocol())) {
                throw new NotFoundException("No matching config for " + protocol);
            }
            // May still be null when the matching config has no server set.
            return dnsConfig.getServerOrNull();
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Override
    public void setMtu(int mtu) {
        // Do nothing
    }

    @Override
    public byte[] encrypt(byte[] payload, int readMode, boolean useExactAddress, String dstAddress) {
        // Pass-through: the same array is returned unchanged.
        return payload;
    }

    @Override
    public String getHost() throws NotFoundException {
        throw new NotFoundException();
    }

    @Override
    public int getDnsPort(InetHelper.DnsProtocol protocol) throws NotFoundException {
        throw new NotFoundException("Not applicable");
    }

    @Override
    public long getUptime() throws NotFoundException {
        throw new NotFoundException("HB not enabled");
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public Runnable createTask() throws NotFoundException {
        throw new NotFoundException("HB not enabled");
    }

    @Override
    public void flush() {
        // Do nothing
    }

    @Override
    public ConnectionCallback rewriteTarget(ConnectionCallback source,
                                            boolean canCache, String hostname) {
        return source;
    }

    @Override
    public ConnectionCallback resolveTarget(ConnectionCallback targetAddress) throws NotFoundException {
        return targetAddress;
    }

    @Override
    public InetSocketAddress redirect(InetSocketAddress targetAddress, ConnectionCallback target,
                                      String ip) {
        return targetAddress;
    }

    @Override
    public List queryDns(ConnectionType connectionType, InetHelper.DnsProtocol dnsProtocol,
                         HostFilter bypassCheck,
                         ProxyConfigSource configProvider) {
        try {
            // A missing or mismatched active config falls through to the outer catch and yields an
            // empty list.
            DnsProtocolConfig activeConfig = getActiveConfig(connectionType, dnsProtocol);
            try {
                // An explicit server in the active config wins over the network-supplied
                // resolvers.
                List servers = Arrays.asList(activeConfig.getServer());
                return servers;
            } catch (NotFoundException e1) {
                // With no explicit server, the network's resolvers are used, but only those
                // bypassCheck accepts.
                List<String> active = configProvider.getActiveConfigs(connectionType);
                List<String> servers = new ArrayList<>(active.size());
                for (String addr : active) {
                    // Addresses not accepted are logged and left out; if none pass, the list is
                    // empty.
                    if (bypassCheck.isBypassed(addr)) {
                        servers.add(addr);
                    } else {
                        logger.warn("DNS: not using {} for {}", addr, connectionType);
                    }
                }
                logger.warn("DNS: network DNS: {} verified: {}", active, servers);
                return servers;
            }
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
    }

    public DnsProtocolConfig getActiveConfig(ConnectionType connectionType,
                                      InetHelper.DnsProtocol protocol) throws NotFoundException {
        DnsProtocolConfig dnsConfig = DnsProtocolConfig.getDnsProtocolConfig(prefs, connectionType);

        if (!protocol.matches(dnsConfig.getProtocol())) {
            throw new NotFoundException("Active config doesn't match protocol");
        }
        return dnsConfig;
    }

    @Override
    public boolean setOption(String optId, boolean enable) {
        return false;
    }

    @Override
    public boolean updateBlocking(boolean blocking) {
        return false;
    }

    @Override
    public boolean isHostBlocked(String host) {
        return false;
    }

    @Override
    public boolean isBypassed(InetSocketAddress targetAddress) {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean transformPayload(final NetworkController.Transformer transformer, final ByteBuffer destBuf) {
        boolean shouldAmend;
        try {
            // One-slot holder, so parsePolicyHeader can hand back an already parsed DNS message
            // and collectProxyAddresses does not parse it again.
            final Message[] record = {null};
            String header = parsePolicyHeader(transformer, destBuf, record);
            logger.warn("Policy header: {}", header);
            // With the default hooks, parsePolicyHeader always throws, so only
            // handleUnmatchedPolicy decides the result.
            shouldAmend = isPolicyAllowed(header);

            // Proxy collection runs after the allow decision and does not change the returned
            // value.
            if (hasProxyHeader(header)) {
                collectProxyAddresses(destBuf, header, record);
            }
        } catch (NotFoundException e) {
            shouldAmend = handleUnmatchedPolicy(destBuf);
        }
        return shouldAmend;
    }

    /**
     * Hook for subclasses; it may fill record[0] with the parsed message. Throwing
     * NotFoundException sends the call to handleUnmatchedPolicy.
     */
    public String parsePolicyHeader(final NetworkController.Transformer transformer,
                                    final ByteBuffer destBuf, final Message[] record) throws NotFoundException {
        throw new NotFoundException("No policy header value");
    }

    public boolean handleUnmatchedPolicy(ByteBuffer destBuf) {
        return false;
    }

    public boolean isPolicyAllowed(final String header) {
        return false;
    }

    public boolean hasProxyHeader(String header) {
        return false;
    }

    @Override
    public boolean handleOutbound(ByteBuffer buf) {
        return false;
    }

    @Override
    public long getTimeout() throws NotFoundException {
        throw new NotFoundException("Use default");
    }

    @Override
    public HostnameVerifier getHostnameVerifier(String forHostname) throws NotFoundException {
        throw new NotFoundException("Use default");
    }

    @Override
    public boolean isAllowed(Route route, boolean isCell, ValueGetter<NetworkController.RequestTarget, Object> valueGetter,
                             final ConnectionType activeConnection,
                             final ConnectionType defaultConnection,
                             final AddressValidity activeAddrValidity,
                             final AddressValidity defaultConnAddrValidity) {
        // The blocked flag is set on the route as a side effect; the method still always returns
        // false.
        route.setBlocked(DnsBlockNotifier.checkDnsResponseBlocked(route.getResponseMsg(isCell),
                route.getStatSource().getDisplayName(), route.getStatSource().getPackageName(), prefs, cacheManager,
                network.getCurrentConnection().getConnectionType(), ipTracker));
        return false;
    }

    @Override
    public boolean isRoutable(HttpResponse response) {
        return false;
    }

    public boolean isValidResponse(Message reply) {
        // Returns whether the reply is blocked, as reported by DnsBlockNotifier.
        return DnsBlockNotifier.isDnsResponseBlocked(reply, prefs, network.getConnectionType());
    }

    @Override
    public SslContextProvider getSslProvider(ConnectionType connectionType) throws NotFoundException {
        TlsSocketFactoryProvider factory;
        // Throws NotFoundException when there is no DNS config for the type, before any keystore
        // is loaded.
        final char[] keystorePassword = getExtraConnectionInfo2(connectionType).toCharArray();
        final String[] CAs = getServerCAs2(connectionType);
        // The first caller builds the provider and later callers reuse it. The cache key is only
        // ResolverType.DNS, so the password and CAs of the first call apply to every connection
        // type afterwards.
        synchronized (keystores) {
            factory = (TlsSocketFactoryProvider) keystores.get(ResolverType.DNS);
            if (factory == null) {
                try {
                    final File keyStoreFile = KeyStoreUtils.defaultKeystoreFile();
                    factory = new TlsSocketFactoryProvider(
                            loadKeyStore(keyStoreFile, keystorePassword),
                            CAs, connector);
                    keystores.put(ResolverType.DNS, factory);
                } catch (NotFoundException e) {
                    // A password is configured at this point, so a missing keystore is a
                    // configuration inconsistency.
                    throw new IllegalStateException("Missing keystore when keystore pw configured");
                } catch (KeyStoreException | CertificateException | IOException
                        | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException e) {
                    throw new IllegalStateException("Unexpected error creating SocketFactory " + e.getMessage());
                }
            }
        }
        return factory;
    }

    @Override
    public NetMarker getTxRxQueue(ConnectionType connectionType) throws NotFoundException {
        final String keystorePassword = getExtraConnectionInfo2(connectionType);
        final String[] CAs = getServerCAs2(connectionType);
        try {
            final File keyStoreFile = KeyStoreUtils.defaultKeystoreFile();
            KeyStoreUtils.KeyStoreSource keystore = loadKeyStore(keyStoreFile,
                    keystorePassword.toCharArray());

            DefaultIdentityLoader.INSTANCE.loadIdentity(keystore, CAs);

            // The identity is loaded before this check, so on other platforms the loading side
            // effect has already happened when the check fails.
            Preconditions2.checkState(Platform.isApple(), "SecIdentityLoaderAPI only applicable on apple");

            return null;
        } catch (KeyStoreException e) {
            throw new IllegalStateException("Unexpected error creating SecIdentityLoader " + e.getMessage());
        }
    }

    public final KeyStoreUtils.KeyStoreSource loadKeyStore(
            final File keyStoreFile, final char[] keyStorePassword)
            throws NotFoundException, KeyStoreException {
        // Client-auth cert and key in prefs take priority over the keystore file; both must be
        // non-empty.
        if (TextUtils2.isNotEmpty(prefs.getValue(PrefKey.TLS_CLIENT_AUTH_PRIVATE_KEY)) &&
                TextUtils2.isNotEmpty(prefs.getValue(PrefKey.TLS_CLIENT_AUTH_CERT))) {
            try {
                byte[] certBytes = crypto.createPkcs12(prefs.getValue(PrefKey.TLS_CLIENT_AUTH_CERT),
                        prefs.getValue(PrefKey.TLS_CLIENT_AUTH_PRIVATE_KEY),
                        CryptoConstants.defaultText,
                        new String(keyStorePassword));

                logger.warn("Loading keystore from prefs");
                return new KeyStoreUtils.Pkcs12KeyStoreSource(certBytes, keyStorePassword);
            } catch (InvalidInputException | CryptoException | OutOfMemoryError e) {
                throw new KeyStoreException("Error creating p12", e);
            }
        }
        File file = KeyStoreUtils.resolveKeystoreFile(keyStoreFile);
        logger.warn("Loading keystore from {}", file);
        return new KeyStoreUtils.FileKeyStoreSource(file, keyStorePassword);
    }

    public final String getExtraConnectionInfo2(ConnectionType connectionType) throws NotFoundException {
        return DnsProtocolConfig.getDnsProtocolConfig(prefs, connectionType).getExtraConnectionInfo();
    }

    public final String[] getServerCAs2(ConnectionType connectionType) {
        try {
            return DnsProtocolConfig.getDnsProtocolConfig(prefs, connectionType).getServerCAs();
        } catch (NotFoundException e) {
            // Missing config means no pinned CAs, not an error.
            return new String[0];
        }
    }

    @Override
    public boolean removeListener(NetworkListener listener) {
        // Nothing is registered, so removal always reports success.
        return true;
    }

    @Override
    public void stop() {
        /// nothing
    }

    @Override
    public abstract ProxyApi getConfig();

    @Override
    public boolean isExpired(long expiry) {
        return false;
    }

    // Registers the A/AAAA addresses of the answer section as proxies
    public final void collectProxyAddresses(ByteBuffer destBuf,
                                       String header, final Message[] maybeDnsMsg) {
        // The header check is enforced only in debug builds.
        Preconditions2.checkArgument(!Preconditions2.isDebug() || hasProxyHeader(
                header));

        final ProxyApi manager = getConfig();
        try {
            if (maybeDnsMsg[0] == null) {
                // Parses the buffer only when the policy parser did not already supply a message.
                // The whole backing array is used regardless of position or limit.
                maybeDnsMsg[0] = new Message(destBuf.array());
            }
            Record[] records = maybeDnsMsg[0].getSectionArray(Section.ANSWER);
            Set<String> proxies = new HashSet<>();
            if (records != null && records.length > 0) {
                for (Record record : records) {
                    if (record.getType() == Type.A
                            || record.getType() == Type.AAAA) {
                        final String ip = record.rdataToString();
                        // Records with empty rdata are skipped and logged.
                        if (ip.length() > 0) {
                            proxies.add(ip);
                            if (!manager.isProxied(ip)) {
                                logger.warn("{}: adding proxy {}", header, ip);
                                try {
                                    // -1L is passed as the third argument for every proxy added
                                    // here.
                                    manager.addProxiedHost(ip, record.getType() == Type.AAAA, -1L);
                                } catch (InvalidInputException e) {
                                    logger.warn("{}: invalid proxy IP, skipping: {}", header, ip);
                                }
                            }
                        } else {
                            logger.warn("{}: no proxy IP, skipping: {}", header, record);
                        }
                    }
                }
                // Runs only when the answer section has records. An answer with no A or AAAA
                // records replaces the proxies with an empty set.
                manager.setProxies(proxies);
            }
            logger.warn("Proxy found: IPs={} header={}", proxies, header);
        } catch (IOException e) {
            logger.warn("DNS: error parsing response {}", e.getMessage());
        }
    }
}
