/*
 * Finds the DNS64 network prefix for one connection type and uses it to make IPv4-only names
 * reachable on an IPv6-only network. Discovery queries each of the connection's DNS servers in
 * turn for ipv4only.arpa AAAA through DiscoveryListener, and the /96 prefixes found land in
 * networkPrefixes. That set's monitor also guards discoveryState, discoveryAttempts, refreshFuture
 * and discoveryStartedAt. While synthesizing, rewriteRequest pairs AAAA-only queries with an A
 * query, and onResponseReceived maps responses back through pendingQueries and turns A answers
 * into AAAA answers. Discovery restarts on start, on new DNS servers, on certain preference
 * changes and on TTL-based refresh.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.logger.MelvinorLogger;
import com.velledex.net.packets.IPPacket;
import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.DnsRouteMap;
import com.velledex.web.net.InetHelper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import app.core.AddressValidity;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import app.dcp.ProxyTracker;
import app.cache2.NetworkStateTracker;
import app.accounts.VpnManager;
import app.dns2.NetworkController;
import client.ClientContext;

/**
 * Handles conversion between IPv6-only and IPv4 connections
 */
public class Dns64Manager implements Dns64Listener, ProxyTracker.ConnectionListener {

    /**
     * QUERY_TIMEOUT_MS is the per-server resolver timeout. RETRY_DELAY_MS is the wait before
     * restarting when no valid address is known or an IPv6-only network found no prefix.
     * DISCOVERY_TIMEOUT_MS is how long a DISCOVERING state blocks a new run.
     */
    public static final long QUERY_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(1);
    public static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(10);
    public static final long DISCOVERY_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Discovery progress
     */
    public enum DiscoveryState {
        /**
         * Discovery not running
         */
        UNKNOWN,

        /**
         * Discovery in progress
         */
        DISCOVERING,

        /**
         * Discovered
         */
        DISCOVERED,

        /**
         * Discovery failed
         */
        NOTFOUND
        ;

        /**
         * Builds a new array on every call, so a caller that changes it does not affect other
         * callers.
         */
        public static DiscoveryState[] allStates() {
            return new DiscoveryState[]{UNKNOWN, DISCOVERING, DISCOVERED, NOTFOUND};
        }
    }

    /**
     * IPv4-only well-known addresses
     */
    public static final Inet4Address[] WELL_KNOWN_IPV4_ADDRESSES;

    static {
        // These are the IPv4 addresses that ipv4only.arpa resolves to, so a DNS64 server's
        // synthesized AAAA answer for that name ends in one of them. A parse failure aborts class
        // initialisation with IllegalStateException.
        try {
            WELL_KNOWN_IPV4_ADDRESSES = new Inet4Address[]{
                    (Inet4Address) InetHelper.parseAddress(
                            "192.0.0.170", InetHelper.InetAddressType.IPv4),
                    (Inet4Address) InetHelper.parseAddress(
                            "192.0.0.171", InetHelper.InetAddressType.IPv4),
            };
        } catch (InvalidInputException e) {
            // should never happen
            throw new IllegalStateException("Invalid address given " + e.getMessage());
        }
    }

    public static final MelvinorLogger LOGGER = MoboLogger.INSTANCE.getLogger(Dns64Manager.class.getSimpleName());

    public final ProxyTracker networkManager;
    public final PreferenceApi preferences;
    public final FeatureManager settingsProvider;
    public final NetworkStateTracker connectionStateProvider;
    public final ConnectionType connectionType;
    public final DnsResolverPool dnsResolverPool;

    /**
     * Maps client-side (local) DNS message IDs to upstream (remote) ones for rewritten queries.
     * buildPacket looks routes up here, and onResponseReceived removes and completes them.
     */
    public final PendingQueryTable pendingQueries = new PendingQueryTable();
    public final ClientContext resolverConfig;

    /**
     * Set through setSessionManager. synthesizeAnswers, shouldDiscover and tryStartDiscovery
     * dereference it, so it must be set before any of them runs.
     */
    public VpnManager sessionManager;
    /**
     * Null until getDnsAddresses fetches it or onChanged sets it. reset4 nulls it again so the
     * next run re-reads the servers, and onChanged compares incoming lists against it to skip
     * duplicates.
     */
    public List<InetAddress> dnsAddresses;
    /**
     * Current /96 prefixes, each with its last four bytes zero. Its monitor is the lock for the
     * discovery state here and in DiscoveryListener, and readers copy the set under that lock and
     * work on the copy.
     */
    public final Set<Inet6Address> networkPrefixes = new LinkedHashSet<>();

    public DiscoveryState discoveryState = DiscoveryState.UNKNOWN;
    public TaskScheduler2.TaskFuture refreshFuture;

    /**
     * Number of consecutive discovery runs that exhausted every server. It is zeroed on success,
     * when prefixes are cleared, and when a run ends as NOTFOUND.
     */
    public int discoveryAttempts = 0;
    /**
     * Set by tryStartDiscovery, true only on an IPv6-only network where shouldDiscover held.
     * Together with a non-empty prefix set it gates every rewrite through shouldHandle.
     */
    public boolean synthesizing;
    /**
     * Wall-clock milliseconds at which the current DISCOVERING run began.
     */
    public long discoveryStartedAt;

    public Dns64Manager(ConnectionType connectionType,
                        ProxyTracker proxyTracker,
                        PreferenceApi preferenceManager,
                        NetworkStateTracker netController,
                        FeatureManager settingsProvider,
                        DnsResolverPool dnsResolverPool,
                        ClientContext resolverConfig) {
        this.connectionType = connectionType;
        this.networkManager = proxyTracker;
        this.preferences = preferenceManager;
        this.connectionStateProvider = netController;
        this.settingsProvider = settingsProvider;
        this.resolverConfig = resolverConfig;
        this.dnsResolverPool = dnsResolverPool;

        // Registers for connection callbacks so that onChanged and onDisconnected can drive
        // discovery for this connection type.
        proxyTracker.addListener(this);
    }

    /**
     * Retrieves the /96 IPv6 network prefix from the given address. Assumes all addresses are IPv4 embedded.
     *
     * @param ipv6 The IP address to extract prefix from
     * @param v4wkn The well known IPv4 address
     * @return IPv6 address with embedded prefix
     * @throws NotFoundException if the given address does not have embedded prefix
     * @throws UnknownHostException if the given input is invalid
     */
    public static Inet6Address extractNetworkPrefix(Inet6Address ipv6, Inet4Address v4wkn)
            throws NotFoundException, UnknownHostException {
        // A mismatch throws NotFoundException, so the caller can go on to the next well-known
        // address.
        if (!matchesIpv4Prefix(ipv6, v4wkn)) {
            throw new NotFoundException(ipv6 + " does not have prefix for " + v4wkn);
        }
        final byte[] ipBytes = ipv6.getAddress();
        final byte[] bytes = new byte[ipBytes.length];
        Preconditions2.check(bytes.length == 16 && v4wkn.getAddress().length == 4);
        for (int i = 0; i < bytes.length - v4wkn.getAddress().length; i++) {
            bytes[i] = (byte) (ipBytes[i] & 0xFF);
        }
        return (Inet6Address) InetAddress.getByAddress(bytes);
    }

    /**
     * Returns true if the given IPv6 address embeds the given IPv4 address in its last four bytes
     */
    public static boolean matchesIpv4Prefix(Inet6Address ipv6, Inet4Address ipv4) {
        byte[] bytes = ipv6.getAddress(), bytes1 = ipv4.getAddress();
        Preconditions2.check(bytes.length == 16 && bytes1.length == 4);
        // Compares bytes 12 to 15 of the IPv6 address with the four IPv4 bytes as unsigned values;
        // the first mismatch returns false.
        for (int j = 0; j < 4; j++) {
            if ((bytes1[j] & 0xFF) != (bytes[j + 12] & 0xFF)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPreferenceChange(PrefKey key, ValidAddressListener vpnListener) {
        // Only these preference keys restart discovery; any other key is ignored.
        if (PrefKey.DNS_USE_SAFE_DNS == key
                || PrefKey.DNS_EXPLICIT == key
                || PrefKey.DOUBLE_TAP == key
                || PrefKey.WIFI_LOADBAL_ENABLED == key
        ) {
            LOGGER.warn("DNS64: {} onPreferenceChange {}", connectionType, key);
            startDiscovery(vpnListener);
        }
    }

    @Override
    public void onStart(ValidAddressListener vpnListener) {
        LOGGER.warn("DNS64: {} start", connectionType);
        startDiscovery(vpnListener);
    }

    @Override
    public boolean matchesNetworkPrefix(Inet6Address address) {
        // Takes a snapshot under the lock, so the loop below runs without holding it while
        // discovery may replace the contents.
        final Set<Inet6Address> copy;
        synchronized (networkPrefixes) {
            copy = new LinkedHashSet<>(networkPrefixes);
        }
        if (copy.isEmpty()) {
            return false;
        }
        for (final Inet6Address prefix : copy) {
            // Last four bytes should be ignored, so 12 bytes prefix
            if (InetHelper.sameIPv6Prefix(prefix, address, 12)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synthesizes the IPv6 address for the given IPv4 address using the discovered network prefixes.
     *
     * @return The synthesized address
     * @throws NotFoundException If no network prefixes are known
     */
    @Override
    public InetAddress synthesizeAddress(Inet4Address ipv4) throws NotFoundException {
        final Set<Inet6Address> prefixes;
        synchronized (networkPrefixes) {
            prefixes = new LinkedHashSet<>(networkPrefixes);
        }

        if (prefixes.isEmpty()) {
            throw new NotFoundException("No network prefixes for " + connectionType);
        }

        // Only the first address that the returned set yields is used, so with several prefixes
        // the choice depends on that set's iteration order.
        Set<byte[]> converted = InetHelper.embedIpv4(ipv4.getAddress(), prefixes);
        if (!converted.isEmpty()) {
            int i = 0;
            byte[] bytes = converted.toArray(new byte[0][])[i++];
            try {
                InetAddress address = InetAddress.getByAddress(bytes);
                LOGGER.debug("DNS64: {} updated {} -> {}", connectionType, ipv4, address);
                return address;
            } catch (UnknownHostException e) {
                // should never happen
                Preconditions2.verify(false, "Invalid input address " + ipv4);
            }
        }
        // should never happen
        throw new IllegalStateException("IPv6 prefix unexpectedly failed for " + ipv4);
    }

    /**
     * Returns true if any network prefixes are known
     */
    @Override
    public boolean hasNetworkPrefixes() {
        return !networkPrefixes.isEmpty();
    }

    /**
     * Rewrites the answer section in place and returns true, or leaves the message untouched and
     * returns false when there are no prefixes or synthesis is off. Each A record becomes one AAAA
     * record per address that embedIpv4 returns, keeping the A record's name, class and TTL. Other
     * non-AAAA records are added back in their original order.
     */
    public boolean synthesizeAnswers(Message message) {
        final Set<Inet6Address> copy;
        synchronized (networkPrefixes) {
            copy = new LinkedHashSet<>(networkPrefixes);
        }
        if (copy.isEmpty() || !shouldHandle("updateAnswers")) {
            return false;
        }
        Record[] records = message.getSectionArray(Section.ANSWER);
        // All answers are removed first and added back selectively; this is how existing AAAA
        // records end up dropped.
        message.removeAllRecords(Section.ANSWER);
        Set<byte[]> converted;
        for (Record record : records) {
            if (record instanceof ARecord) {
                // Embed IPv4 in IPv6
                converted = InetHelper.embedIpv4(((ARecord) record).getAddress().getAddress(), copy);
                // Collects this A record's IPv4-to-IPv6 pairs so they can be handed to the DNS
                // provider's profile as routes.
                Set<NetworkController.ResolvedAddress> aaaaRecords = new HashSet<>();
                for (byte[] ipv6Bytes : converted) {
                    try {
                        Record aaaa = new AAAARecord(
                                record.getName(),
                                record.getDClass(),
                                record.getTTL(),
                                InetAddress.getByAddress(ipv6Bytes)
                        );
                        message.addRecord(aaaa, Section.ANSWER);
                        final String ipv4Addr = record.rdataToString();
                        final String ipv6Addr = aaaa.rdataToString();
                        LOGGER.info("DNS64: {} synthesized AAAA {} -> {}", connectionType, ipv4Addr, ipv6Addr);
                        try {
                            aaaaRecords.add(new NetworkController.ResolvedAddress(
                                    ipv4Addr,
                                    new InetHelper.IpAddrWithTtl(ipv6Addr, true, record.getTTL())));
                        } catch (InvalidInputException e) {
                            Preconditions2.verifyFormatted(false, "Invalid IP address {}", ipv6Addr);
                        }
                    } catch (UnknownHostException e) {
                        Preconditions2.verify(false, "Error synthesizing address " + e.getMessage());
                        LOGGER.error("DNS64: {} error synthesizing address {}: rec={}",
                                connectionType, e.getMessage(), record);
                    }
                }
                // Routes are pushed once per A record, after all of its AAAA records are built.
                // The profile is found through the DNS provider configured for this connection
                // type.
                try {
                    final DnsProtocolConfig dnsProtocolConfig =
                            DnsProtocolConfig.getDnsProtocolConfig(preferences, connectionType);
                    sessionManager.findProfile(dnsProtocolConfig.getProvider()).setRoutes(aaaaRecords);
                } catch (NotFoundException ignore) {
                    // profile might not be created yet
                }
            } else if(!(record instanceof AAAARecord)) {
                // Just copy, we don't know this record
                message.addRecord(record, Section.ANSWER);
            }
            // Else, drop existing AAAA records
        }
        return true;
    }

    /**
     * Synthesizes the answers, then encodes the message. Callers must use the returned buffer,
     * because it is either recvBuffer refilled or a new one.
     */
    public final ByteBuffer encodeSynthesizedResponse(Message msg, ByteBuffer recvBuffer) {
        synthesizeAnswers(msg);
        Record[] questions = msg.getSectionArray(Section.QUESTION);
        // A single non-AAAA question, such as "name A", is replaced by "name AAAA", so the
        // response matches the AAAA question the client originally sent.
        if (questions.length == 1 && questions[0].getType() != Type.AAAA) {
            msg.addRecord(
                    Record.newRecord(questions[0].getName(), Type.AAAA, DClass.IN),
                    Section.QUESTION);
            msg.removeRecord(questions[0], Section.QUESTION);
        }
        LOGGER.trace("DNS64: {} returning synthesized {}", connectionType, msg);
        byte[] data = msg.toWire();
        ByteBuffer out;
        // Clear, put and flip leave position 0 and the limit at the encoded length; a buffer that
        // is too small is replaced by a new buffer wrapping the encoding.
        if (recvBuffer.capacity() >= data.length) {
            out = recvBuffer;
            ByteBufferHelper.clear(recvBuffer);
            recvBuffer.put(data);
            ByteBufferHelper.flip(recvBuffer);
        } else {
            out = ByteBuffer.wrap(msg.toWire());
        }
        return out;
    }

    @Override
    public ByteBuffer onResponseReceived(int[] ports, ByteBuffer recvBuffer, boolean port0Matches, Message msg)
            throws NotFoundException {
        if (!shouldHandle("onBeforeHandleDns")) {
            return recvBuffer;
        }
        Message origMsg;
        // ports[0] holds the upstream message ID on entry. It is overwritten with the client's
        // local ID when the response is handled, so it also serves as an output.
        DnsRouteMap.Route route = pendingQueries.findRoute(ports[0]);
        // No route means this ID was not rewritten here. A route whose matching half was already
        // received means the response is a duplicate. In both cases the response passes through
        // unchanged.
        if (route == null || matchesRequest(route, port0Matches)) {
            LOGGER.debug("DNS64: {} passing through rid={}", connectionType, ports[0]);
            // fall through, not a pending request
        } else {
            // The route is removed before parsing, so a response that then fails to parse passes
            // through with its route already gone.
            pendingQueries.removeRoute(ports[0]);

            try {
                origMsg = msg != null ? msg : new Message(recvBuffer.array());
                // A response without A or AAAA answers is dropped when pendingQueries says so for
                // the local ID. The NotFoundException reaches the caller, and completeRoute is not
                // called.
                if (!hasAddressRecords(origMsg.getSectionArray(Section.ANSWER))
                        && pendingQueries.shouldDrop(route.localId)) {
                    LOGGER.info("DNS64: {} lid={} rid={} dropping {}",
                            connectionType, route.localId, route.remoteId, origMsg);
                    throw new NotFoundException("No address, drop it");
                }
                final Record[] records = origMsg.getSectionArray(Section.QUESTION);
                Preconditions2.verifyFormatted(records.length == 1, "Unexpected msg: {}", origMsg);
                try {
                    // This resolver replaces the Answer section with IPv4 embedded in IPv6 prefixes
                    if (records[0].getType() == Type.A) {
                        // The response to the added A query becomes the synthesized AAAA answer.
                        // The buffer ID and ports[0] switch to the local ID so the client sees its
                        // own query ID.
                        recvBuffer = encodeSynthesizedResponse(origMsg, recvBuffer);
                        DnsRouteMap.setBufferId(recvBuffer, route.localId);
                        ports[0] = route.localId;
                        LOGGER.info("DNS64: {} lid={} rid={} returning synthesized {}",
                                connectionType, ports[0], route.remoteId, origMsg);
                    } else {
                        // Any other question type, such as the client's original AAAA query, goes
                        // back with only its ID changed.
                        DnsRouteMap.setBufferId(recvBuffer, route.localId);
                        ports[0] = route.localId;
                        LOGGER.info("DNS64: {} lid={} rid={} returning original {}",
                                connectionType, ports[0], route.remoteId, origMsg);
                    }
                } finally {
                    // Runs whether encoding succeeds or throws, so the route's received state is
                    // updated once this block is entered.
                    pendingQueries.completeRoute(route, port0Matches);
                }
            } catch (IOException e) {
                // A parse failure leaves recvBuffer and ports[0] as received.
                LOGGER.warn("DNS64: {} unable to parse response {}", connectionType, e.getMessage());
                LOGGER.debug("DNS64: {} passing through rid={}", connectionType, ports[0]);
            }
        }
        return recvBuffer;
    }

    /**
     * When the question asks for AAAA but not A, returns two packets: first a new A query for the
     * same name with the same ID, then the original AAAA query, each given a remote ID by
     * buildPacket. Any other query, or one that cannot be parsed, comes back as the single
     * original packet.
     */
    @Override
    public IPPacket[] rewriteRequest(IPPacket data) {
        if (!shouldHandle("onBeforeSendDns")) {
            return new IPPacket[] { data };
        }
        try {
            ByteBuffer buffer = InetHelper.getPayloadBuffer(data);
            // Parsing a duplicate leaves the payload buffer's own position and limit untouched.
            Message message = new Message(buffer.duplicate());
            final int id = message.getHeader().getID();
            final Record[] records = message.getSectionArray(Section.QUESTION);
            final boolean hasIpv6 = hasRecordType(message, Type.AAAA);
            final boolean hasIpv4 = hasRecordType(message, Type.A);
            if (hasIpv6 && !hasIpv4 && records.length > 0) {
                Preconditions2.verifyFormatted(records.length == 1, "Unexpected DNS query: {}", message);

                // Send an additional A query alongside the AAAA query
                IPPacket origPacket = buildPacket(message);

                // Add A Record
                Message query = Message.newQuery(Record.newRecord(records[0].getName(), Type.A, DClass.IN));
                // Uses the same ID as the original, so buildPacket looks up a route for the same
                // client ID for both packets.
                query.getHeader().setID(id);
                IPPacket newPacket = buildPacket(query);
                return new IPPacket[] { newPacket, origPacket };
            }
        } catch (IOException e) {
            LOGGER.warn("DNS64: {} unable to parse request {}", connectionType, e.getMessage());
            // ignore issues here
        }
        return new IPPacket[]{ data };
    }

    @Override
    public void onConnected(ConnectionType connectionType) {
        // do nothing, wait for onChanged/onDisconnected separately
    }

    /**
     * Handles a connection with new DNS addresses
     */
    @Override
    public void onChanged(ConnectionType connectionType, List<InetAddress> addresses) {
        // Ignores other connection types and server lists equal to the current one. A new list
        // replaces the cached one and restarts discovery with the shared platform listener; if
        // getInstance throws NotFoundException, no discovery starts.
        if (connectionType == this.connectionType) {
            if (addresses.equals(dnsAddresses)) {
                LOGGER.warn("DNS64: {} ignoring duplicate connected (incoming={} existing={})",
                        connectionType, addresses, dnsAddresses);
            } else {
                LOGGER.warn("DNS64: {} connected dnsAddrs {}", connectionType, addresses);
                dnsAddresses = addresses;
                try {
                    startDiscovery(SharedVpnPlatformProvider.getInstance());
                } catch (NotFoundException e) {
                    // fall through
                }
            }
        }
    }

    /**
     * Handles disconnect of this connection type
     */
    @Override
    public void onDisconnected(ConnectionType info) {
        if (info == connectionType) {
            LOGGER.warn("DNS64: {} disconnected", info);
            reset4();
        }
    }

    /**
     * Stops discovery and clears its state
     */
    @Override
    public void stop() {
        LOGGER.warn("DNS64: {} stop", connectionType);
        reset4();
    }

    /**
     * Resets discovery state on disconnect or stop
     */
    public final void reset4() {
        // Nulling dnsAddresses makes the next getDnsAddresses fetch the servers again, and makes
        // onChanged treat any list as new.
        clearPrefixes();
        dnsAddresses = null;
        LOGGER.warn("DNS64: {} clearing validAddress", connectionType);
    }

    public final void clearPrefixes() {
        LOGGER.info("DNS64: {} clear networkPrefixes", connectionType);
        synchronized (networkPrefixes) {
            // Clearing leaves the state at DISCOVERED, so isDiscovered reports true and a later
            // tryStartDiscovery is not blocked as in progress.
            discoveryState = DiscoveryState.DISCOVERED;
            networkPrefixes.clear();
            // Cancels any pending TTL refresh so a cleared connection is not rediscovered by an
            // old timer.
            if (refreshFuture != null) {
                refreshFuture.cancel();
                refreshFuture = null;
            }
            discoveryAttempts = 0;
        }
    }

    @Override
    public void setSessionManager(VpnManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public boolean isDiscovered() {
        // DISCOVERED and NOTFOUND both count, meaning a run has finished whether or not it found a
        // prefix.
        boolean isDiscovered;
        synchronized (networkPrefixes) {
            DiscoveryState state = discoveryState;
            isDiscovered = (state == DiscoveryState.DISCOVERED
                    || state == DiscoveryState.NOTFOUND);
        }
        return isDiscovered;
    }

    @Override
    public void notifyPrefixesDiscovered() {
        // Sends a snapshot of the current prefixes to the shared platform listener; nothing is
        // sent when the set is empty.
        final Set<Inet6Address> discovered;
        synchronized (networkPrefixes) {
            discovered = new LinkedHashSet<>(networkPrefixes);
        }
        if (!discovered.isEmpty()) {
            try {
                SharedVpnPlatformProvider.getInstance().onDns64PrefixesDiscovered(
                        discovered, connectionType);
            } catch (NotFoundException e) {
                Preconditions2.report("VPN established but SharedVpnPlatformProvider not set");
            }
        }
    }

    @Override
    public void onRemoteIdDropped(DnsRouteMap.Route route) {
        // takeRemoteIds may return null when nothing is tracked for the remote ID; either way only
        // logging follows.
        List<?> remoteIds = pendingQueries.takeRemoteIds(route.remoteId);
        if (remoteIds != null) {
            LOGGER.debug("DNS64: {} dropping remoteIds {} for {}", connectionType, remoteIds, route.remoteId);
        }
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
        // When traffic redirection starts, any known prefixes are sent again to the shared
        // platform listener; other states are ignored.
        if (state == NetworkTrafficRedirectingState.STARTED) {
            final Set<Inet6Address> ipv6Addrs;
            synchronized (networkPrefixes) {
                ipv6Addrs = new HashSet<>(networkPrefixes);
            }
            if (!ipv6Addrs.isEmpty()) {
                try {
                    SharedVpnPlatformProvider.getInstance()
                            .onDns64PrefixesDiscovered(ipv6Addrs, connectionType);
                } catch (NotFoundException e) {
                    Preconditions2.verify(false,
                            "SharedVpnPlatformProvider.setSharedVpnPlatform() must be called before VPN started");
                }
            }
        }
    }

    /**
     * Discards the started flag that tryStartDiscovery returns.
     */
    public final void startDiscovery(ValidAddressListener listener) {
        tryStartDiscovery(listener);
    }

    /**
     * Decides under the lock whether a new run is needed and marks it DISCOVERING, then sends the
     * first query after leaving the lock. Returns true only when a run was started. A run still
     * DISCOVERING blocks a new one until it is older than DISCOVERY_TIMEOUT_MS.
     */
    public final boolean tryStartDiscovery(ValidAddressListener listener) {
        boolean started = false;
        // The servers are read before the lock is taken; an empty list means no run, and the
        // prefixes are cleared.
        final List<InetAddress> dnsAddresses = getDnsAddresses();
        try {
            synchronized (networkPrefixes) {
                if ((discoveryState == DiscoveryState.DISCOVERING) && !isDiscoveryTimedOut()) {

                    LOGGER.warn("DNS64: {} discovery already in progress", connectionType);
                    return false;
                } else if (!preferences.isPrefEnabled(PrefKey.DNS64_SUPPORTED)
                        || dnsAddresses.isEmpty()) {

                    // fall through
                } else {
                    // Throws NotFoundException when the connection has no usable address; the
                    // catch below then retries the whole start after RETRY_DELAY_MS.
                    final AddressValidity validAddr =
                            listener.getValidAddressOrThrow(true, connectionType);
                    LOGGER.debug("DNS64: validAddr {}: {} isSafeWebEnabled={} authMgr.shouldDiscover={} pm.shouldDiscover={}",
                            connectionType, validAddr, settingsProvider.isBlockOn(),
                            sessionManager.isReady(), networkManager.isStarted());

                    // Discovery is only needed on IPv6-only networks
                    if (validAddr.hasIpv6() && !validAddr.hasIpv4()) {
                        started = true;
                        // synthesizing follows shouldDiscover, so discovery can start while
                        // rewriting stays off.
                        synthesizing = shouldDiscover();
                    } else {
                        synthesizing = false;
                    }

                    // The listener receives the validity read above through the scheduler, both
                    // for IPv6-only networks and for any other network.
                    TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
                        @Override
                        public void run() {
                            listener.onValidAddressChange(getConnectionType(Dns64Manager.this), validAddr);
                        }
                    });
                }
                // Each case that did not start a run — preference off, no servers, or a network
                // that is not IPv6-only — clears the prefixes. That also sets DISCOVERED, cancels
                // refreshes and resets the attempt count. The early in-progress return skips this.
                if (started) {
                    discoveryState = DiscoveryState.DISCOVERING;
                    discoveryStartedAt = System.currentTimeMillis();
                } else {
                    LOGGER.warn("DNS64: prefixes not used");
                    clearPrefixes();
                }
            }
        } catch (NotFoundException e) {
            // track if this is an overall connected state failure or just specific to this account
            final ConnectionType current = connectionStateProvider.getConnectionType();
            // Logs at WARNING only when this manager's connection type is the one currently
            // connected, otherwise at FINE.
            final Level level = Objects.equals(current, connectionType) ? Level.WARNING : Level.FINE;
            LOGGER.log(level, "DNS64: {} not connected, retry in {} MS", connectionType, RETRY_DELAY_MS);
            TaskScheduler.INSTANCE.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    restartDiscovery(Dns64Manager.this, listener);
                }
            }, RETRY_DELAY_MS);
        }
        if (started) {
            // Each run gets a fresh prefix set and a TTL tracker at -1, shared by all of its
            // DiscoveryListeners, and starts with attempt 0.
            Set<Inet6Address> prefixes = new LinkedHashSet<>();
            LOGGER.warn("DNS64: {} starting discovery", connectionType);
            queryNextServer(dnsAddresses.iterator(), prefixes, new AtomicLong(-1), 0, listener);
            return true;
        }
        return false;
    }

    public static void restartDiscovery(Dns64Manager manager, ValidAddressListener listener) {
        manager.startDiscovery(listener);
    }

    /**
     * Servers are fetched only when shouldDiscover holds, then cached. An empty list is returned
     * while none are known.
     */
    public final List<InetAddress> getDnsAddresses() {
        if (dnsAddresses == null) {
            if (shouldDiscover()) {
                dnsAddresses = networkManager.getDnsServers(connectionType);
                LOGGER.warn("DNS64: setting dnsAddresses {}", dnsAddresses);
            }
        }
        return dnsAddresses != null ? dnsAddresses : Collections.emptyList();
    }

    /**
     * Sends an asynchronous ipv4only.arpa AAAA query to the next server. The new DiscoveryListener
     * keeps the iterator, prefix set and TTL tracker, so on failure it can continue with the
     * following server.
     */
    public final void queryNextServer(final Iterator<InetAddress> serverIterator,
            final Set<Inet6Address> prefixes,
            final AtomicLong minTtl,
            final int attempt,
            final ValidAddressListener listener) {
        if (!serverIterator.hasNext()) {
            // Should never happen
            Preconditions2.verify(false, "DNS64: No servers to run discovery");
            return;
        }
        final String serverAddress = serverIterator.next().getHostAddress();
        try {
            Object id = dnsResolverPool
                    .createResolver(connectionType, serverAddress, networkManager,
                                 QUERY_TIMEOUT_MS, preferences)
                    .sendAsync(
                            Message.newQuery(Record.newRecord(Name.fromString("ipv4only.arpa", Name.root), Type.AAAA, DClass.IN)),
                            new DiscoveryListener(this, serverAddress, minTtl, prefixes, serverIterator, attempt, listener)
                    );
            LOGGER.debug("DNS64: {} enqueued id={}", connectionType, id);
        } catch (UnknownHostException e) {
            // Should not happen. We should have already validated the input.
            Preconditions2.verify(false, "Invalid DNS address" + e.getMessage());
            LOGGER.warn("DNS64: {} invalid DNS address {}", connectionType, e.getMessage());
            // A server address that cannot be used is skipped at once with the same attempt
            // number. If it was the last one and no query was ever sent (attempt 0), the state
            // returns to UNKNOWN so a later start is not blocked.
            if (serverIterator.hasNext()) {
                queryNextServer(serverIterator, prefixes, minTtl, attempt, listener);
            } else if (attempt == 0) {
                LOGGER.error("DNS64: all DNS addresses bad");
                discoveryState = DiscoveryState.UNKNOWN;
            }
        } catch (TextParseException e) {
            // Should not happen. We should have already validated the input.
            Preconditions2.verify(false, "Invalid WKN " + e.getMessage());
            LOGGER.error("DNS64: {} invalid WKN {}", connectionType, e.getMessage());
            // Returns the state to UNKNOWN so that a later start is not refused as in progress.
            discoveryState = DiscoveryState.UNKNOWN;
        }
    }

    /**
     * Entry points DiscoveryListener calls to query the next server and to schedule a TTL refresh.
     */
    public static void continueDiscovery(
            Dns64Manager dns64Manager,
            Iterator<InetAddress> serverIterator,
            Set<Inet6Address> prefixes,
            AtomicLong minTtl,
            int attempt,
            ValidAddressListener listener
    ) {
        dns64Manager.queryNextServer(serverIterator, prefixes, minTtl, attempt, listener);
    }

    public static void scheduleRefreshFor(Dns64Manager dns64Manager, long ttl, ValidAddressListener listener) {
        dns64Manager.scheduleRefresh(ttl, listener);
    }

    /**
     * True as soon as any record is A or AAAA; an empty array gives false.
     */
    public final boolean hasAddressRecords(Record[] records) {
        for (Record rec: records) {
            if (rec.getType() == Type.AAAA || rec.getType() == Type.A) {
                return true;
            }
        }
        return false;
    }

    /**
     * port0Matches selects which half of the route this response belongs to. True means that half
     * was already received, so onResponseReceived treats the response as not pending.
     */
    public final boolean matchesRequest(final DnsRouteMap.Route route, final boolean port0Matches) {
        return (port0Matches && route.hasPrimaryReceived()) || (!port0Matches && route.hasSecondaryReceived());
    }

    /**
     * Only a DISCOVERING state can time out; for example, a run started six minutes ago exceeds
     * the five-minute limit. Calling this from tryStartDiscovery, which already holds the lock,
     * works because Java monitors are reentrant.
     */
    public final boolean isDiscoveryTimedOut() {
        boolean isTimedOut;
        synchronized (networkPrefixes) {
            isTimedOut =
                    discoveryState == DiscoveryState.DISCOVERING
                    && (System.currentTimeMillis() - discoveryStartedAt) > DISCOVERY_TIMEOUT_MS;
        }
        if (isTimedOut) {
            LOGGER.warn("DNS64: {} discovery time out (started {})", connectionType, discoveryStartedAt);
        }
        return isTimedOut;
    }

    /**
     * Determines if discovery should be done based on what features are enabled or not.
     */
    public final boolean shouldDiscover() {
        // True when any of the three features is active. It decides both whether DNS servers are
        // fetched and whether synthesis turns on.
        return settingsProvider.isBlockOn()
                || sessionManager.isReady()
                || networkManager.isStarted();
    }

    /**
     * Return true if packet duplication should happen
     */
    public final boolean shouldHandle(String msgPrefix) {
        // msgPrefix only labels the trace log.
        final boolean should = synthesizing && !networkPrefixes.isEmpty();
        if (!should) {
            LOGGER.trace("DNS64: {} {} not handling (synthesizing={} prefixes={})",
                    connectionType, msgPrefix, synthesizing, networkPrefixes);
        }
        return should;
    }

    /**
     * Check if the question section contains given record type
     * @param msg DNS message
     * @param qqType record type
     */
    public final boolean hasRecordType(final Message msg, final int qqType) {
        // Looks only at the question section and stops at the first match.
        boolean hasType = false;
        Record[] queries = msg.getSectionArray(Section.QUESTION);
        for (Record qq : queries) {
            if (qq.getType() == qqType) {
                hasType = true;
                break;
            }
        }
        return hasType;
    }

    /**
     * The message's header ID must be a client ID known to pendingQueries. It is replaced in place
     * by the route's remote ID before the packet is built, so the caller's message object changes.
     */
    public final IPPacket buildPacket(Message aQuery) {
        final int rid = aQuery.getHeader().getID();
        final DnsRouteMap.Route route = pendingQueries.lookupRoute(rid);
        aQuery.getHeader().setID(route.remoteId);
        LOGGER.debug("DNS64: {} lid={} rid={} {}",
                connectionType, route.localId, route.remoteId, aQuery);

        return InetHelper.buildPacket(aQuery, DnsManager.testAddress1, DnsManager.testAddress2);
    }

    public final void scheduleRefresh(final long ttl, final ValidAddressListener listener) {
        synchronized (networkPrefixes) {
            // A still-pending refresh is cancelled before a new one is scheduled, so at most one
            // refresh is queued per manager.
            if (refreshFuture != null && !refreshFuture.isDone()) {
                Preconditions2.verify(refreshFuture.cancel(), "Do not enqueue multiple refreshes");
            }
            // Refresh 10 seconds before the TTL expires
            long refreshTime = ttl > 10 ? ttl - 10 : ttl;
            // ttl is in seconds. For example, 3600 gives a refreshTime of 3590, scheduled after
            // 3,590,000 ms, while a ttl of 10 or less is used as is, so 0 reruns at once.
            LOGGER.debug("DNS64: {} scheduling network prefix refresh in {} MS", connectionType, refreshTime * 1000);
            refreshFuture = TaskScheduler.INSTANCE.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    // The refresh runs a full startDiscovery, subject to the same in-progress and
                    // preference checks.
                    startDiscovery(listener);
                }
            }, refreshTime * 1000);
        }
    }


    /**
     * Gets the network prefix for the IPv6 address, which must embed the given IPv4 address.
     *
     * @return The network prefix
     * @throws NotFoundException If no network prefix can be extracted from the supplied address
     */
    public static Inet6Address getNetworkPrefix(Inet6Address ipv6Addr, Inet4Address ipv4Addr)
            throws NotFoundException, UnknownHostException {
        return extractNetworkPrefix(ipv6Addr, ipv4Addr);
    }

    public static MelvinorLogger getLogger() {
        return LOGGER;
    }

    public static Inet4Address[] getWellKnownAddresses() {
        return WELL_KNOWN_IPV4_ADDRESSES;
    }

    public static Set<Inet6Address> getNetworkPrefixes(Dns64Manager manager) {
        return manager.networkPrefixes;
    }

    public static DiscoveryState setDiscoveryState(Dns64Manager manager, DiscoveryState newVal) {
        // Returns the value just assigned.
        return manager.discoveryState = newVal;
    }

    public static int getDiscoveryAttempts(Dns64Manager manager) {
        return manager.discoveryAttempts;
    }

    public static int setDiscoveryAttempts(Dns64Manager manager, int newVal) {
        return manager.discoveryAttempts = newVal;
    }

    public static int incrementDiscoveryAttempts(Dns64Manager manager) {
        // Post-increment: returns the count before adding one. Callers read the new count with
        // getDiscoveryAttempts.
        return manager.discoveryAttempts++;
    }

    public static long getRetryDelayMs() {
        return RETRY_DELAY_MS;
    }

    public static ConnectionType getConnectionType(Dns64Manager manager) {
        return manager.connectionType;
    }
}
