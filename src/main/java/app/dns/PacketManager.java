/*
 * Receives raw IP packets from the tunnel, parses each one and routes it: packets that match a
 * capture rule go to an IP capture handler; TCP segments go to per-source-port TcpConnection
 * handlers kept in separate IPv4 and IPv6 maps; UDP goes to the DNS reader or to per-destination
 * UDP readers; ICMP goes to a per-IP-version worker. The handler maps are guarded by handlersLock,
 * which is taken before the deferred-packet queue and the time-wait list whenever both are needed.
 * A repeating maintenance task, scheduled by start3, expires TIME_WAIT handlers and resumes
 * deferred SYNs, while each new handler joins a retransmit list polled every second. A primary
 * connection change schedules this object's run(), which resets handlers opened on the old network
 * before the change. The constructor registers with the connection monitor, start3 must run before
 * packets arrive so the control handler exists, and stop undoes both.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.CaptureRuleConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.logger.MelvinorLogger;
import com.velledex.net.packets.IPPacket;
import com.velledex.net.packets.IcmpPacket;
import com.velledex.net.packets.PacketPorts;
import com.velledex.net.packets.TcpSegment;
import com.velledex.net.packets.UDPHeader;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.DnsReaderInstantiationException;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.utilities.logging.MoboLogger;

import app.accounts.VpnManager;
import app.bandwidth.ConnectionStats;
import app.bandwidth.SocketManager;
import app.cache3.BitrateManager;
import client.ClientContext;
import app.core.AppInfo;
import app.core.ConnectionInfo;
import app.core.PacketData;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import app.core.TextUtils2;
import app.core.ValueGetter;
import app.dcp.AddressResolver;
import app.dcp.CookieWatcher;
import app.dcp.ProxyTracker;
import app.dcp.HandlerContext;
import app.dcp.StopwatchListener;
import app.events.EventLog;
import app.files.io.CsvFileManagerApi;
import app.problemreport.SocketApi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Packet manager handles captured packets.
 */
public abstract class PacketManager implements ProxyTracker.ConnectionListener, Runnable {
    /**
     * Cap on the size of udpReaders: 50 on iOS, 200 elsewhere; forwardUdp evicts the least
     * recently used reader once this size is reached.
     */
    public static final int MAX_UDP_READERS = Platform.isOS(Platform.OperatingSystem.IOS_ANY) ?  50 : 200;

    public static final MelvinorLogger LOG = MoboLogger.INSTANCE.getLogger(PacketManager.class.getSimpleName());
    public final AddressResolver tunnelConfig;
    public final HostServices hostServices;

    public final CookieWatcher packetSink;
    public final ConnectionStats connectionDispatcher;
    public final HandlerContext routingConfig;

    public final BitrateManager proxyContext;
    public final GlobalConfig globalConfig;
    /**
     * Read once in the constructor from the VPN config; gives the base values that the two
     * adjustment fields below are added to.
     */
    public final GlobalConfig.VpnConfig.DeferredPacketConfig deferredPacketConfig;
    public final GlobalConfig.VpnConfig vpnConfig;

    /**
     * This object is registered as a listener in the constructor and removed in stop.
     */
    public ProxyTracker connectionMonitor;
    /**
     * Accessed under synchronized(this) in forwardToDnsReader, dnsQuery and setDnsFlag, which also
     * tolerate null; the other paths call it directly.
     */
    public DnsManager dnsReader;
    public final UiHelper managerCache;

    public final FeatureManager cacheConfig;
    /**
     * Refreshed by adjustHandlerLimits at most every 500 ms and passed on to
     * dnsReader.setDeferredUntil; it starts from getAvailableMemory, which this class answers with
     * Long.MAX_VALUE.
     */
    public long availableMemory;
    public static final long ONE_MINUTE_MS = TimeUnit.MINUTES.toMillis(1);

    public final VpnManager configProvider;
    /**
     * Created on first demand by getIpHandler and then reused.
     */
    public IpCaptureHandler ipHandler;

    /**
     * Static, so it is shared by every instance: slot 0 holds the IPv4 worker and slot 1 the IPv6
     * worker; stop empties both slots.
     */
    public static final ProxyWorker[] proxyWorkers = new ProxyWorker[2];
    public final SocketManager netStack;

    /**
     * Added to the configured concurrent handler limit in handlerLimit; rewritten by
     * adjustHandlerLimits according to available memory.
     */
    public int handlerLimitAdjustment = 0;
    /**
     * Added to the configured deferral delay in deferralDelayMs; it can be negative, which
     * shortens the delay.
     */
    public long deferralAdjustmentMs = 0;

    public final PacketStats stats = new PacketStats();

    /**
     * Created with port 0 in start3 and never put in a handler map; it is reinitialized per packet
     * to answer orphaned FIN and other stray segments, and handlerListener ignores its close.
     */
    public TcpConnection controlHandler;

    /**
     * Deferred packets in arrival order.
     */
    public final LinkedList<DeferredPacket> deferredPackets = new LinkedList<>();

    /**
     * Index of deferred packets by port.
     */
    public final Map<Integer, DeferredPacket> deferredByPort = new HashMap<>();

    /**
     * Keyed by the app-side source port of the TCP flow; read and written only while holding
     * handlersLock.
     */
    public final Map<Integer, TcpConnection> ipv4Handlers = new HashMap<>();
    public final Map<Integer, TcpConnection> ipv6Handlers = new HashMap<>();
    /**
     * Guarded by its own monitor; a handler stays in its port map while listed here and is removed
     * from both once cleanupTimeWaitHandlers sees its TIME_WAIT period end.
     */
    public final List<TcpConnection> timeWaitHandlers = new ArrayList<>();

    /**
     * Lock order used throughout: handlersLock first, then deferredPackets or timeWaitHandlers, as
     * in resumeDeferredPackets and cleanupTimeWaitHandlers.
     */
    public final Object handlersLock = new Object();
    /**
     * Access-ordered (third argument true), so every get moves an entry to the end and iteration
     * starts at the least recently used reader; keyed by destination address and port, with an
     * initial capacity of half the cap.
     */
    public final LinkedHashMap<InetSocketAddress, UdpChannelReader> udpReaders = new LinkedHashMap<>(MAX_UDP_READERS / 2, 0.75f, true);
    /**
     * Set on every TCP packet by processTcpPacket; UDP and ICMP traffic do not update it.
     */
    public AtomicLong lastPacketTimeMs = new AtomicLong();

    /**
     * Keep track of handlers that might need to be retransmitted.
     */
    public final ArrayList<TcpConnection> retransmitHandlers = new ArrayList<>();
    /**
     * Non-null while a retransmit pass is scheduled; read and written under the retransmitHandlers
     * monitor so that only one pass chain runs at a time.
     */
    public TaskScheduler2.TaskFuture retransmitTask;

    /**
     * When a connection type goes away, every handler opened on that type is reset on the
     * scheduler thread; handlers that isResetBlacklisted protects are spared.
     */
    @Override
    public void onDisconnected(final ConnectionType type) {
        resetHandlersMatching(true, new ValueGetter<TcpConnection, Boolean>() {
            @Override
            public Boolean func(TcpConnection x) {
                return x.getConnectionType() == type;
            }
        });
    }

    @Override
    public void onChanged(ConnectionType type, List<InetAddress> list) {
        // The address list is ignored; only the type is passed on to the host services.
        hostServices.onConnected(type);
    }

    /**
     * Given to the OpenVPN capture handler in getIpHandler: a closed connection is recycled out of
     * its map, and a move to TIME_WAIT puts it on the time-wait list.
     */
    public final TcpConnection.Listener handlerListener = new TcpConnection.Listener() {
        @Override
        public void onClosed(TcpConnection handler) {
            if (handler == controlHandler) {
                // ignore controlHandler
                return;
            }
            LOG.warn("RST: id={}, recycling", handler.getId());
            // recycleHandler takes handlersLock itself, so this callback may come from any thread.
            recycleHandler(handler);
        }

        @Override
        public void onStateChanged(TcpConnection tcpConnection, TcpSegment.TcpState newState) {
            if (newState == TcpSegment.TcpState.TIME_WAIT) {
                markTimeWait(tcpConnection);
            }
        }
    };

    public long getLastPacketTime() {
        return lastPacketTimeMs.get();
    }

    /**
     * Unless a subclass overrides this, adjustHandlerLimits always picks its most permissive
     * branch, because no threshold can exceed Long.MAX_VALUE.
     */
    public long getAvailableMemory() {
        return Long.MAX_VALUE;
    }

    /**
     * Get the idle time of the most recent active connection.
     */
    public long getNetworkIdleMs() throws NotFoundException {
        // The smallest elapsedMillis across both maps wins: for handlers idle 5000 ms and 300 ms
        // the result is 300, with that handler's package logged; if both maps are empty idleMs
        // stays null and NotFoundException is thrown.
        Long idleMs = null;
        String pkg = null;

        // Traverse all handlers to find the most recent connection activity.
        synchronized (handlersLock) {

            // Find minimum age
            for (TcpConnection h : ipv4Handlers.values()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Handler{} source={} idle={}",
                            h.getId(),
                            h.getAppHost().getPackageName(),
                            h.elapsedMillis());
                }
                // Despite the name, this is true for the first handler seen or for one idle less
                // than the current minimum, so the loop keeps the most recently active handler.
                if (isOlderHandler(idleMs, h)) {
                    idleMs = h.elapsedMillis();
                    pkg = h.getAppHost().getPackageName();
                }
            }

            // Find minimum age
            for (TcpConnection h : ipv6Handlers.values()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Handler{} source={} idle={}",
                            h.getId(),
                            h.getAppHost().getPackageName(),
                            h.elapsedMillis());
                }
                if (isOlderHandler(idleMs, h)) {
                    idleMs = h.elapsedMillis();
                    pkg = h.getAppHost().getPackageName();
                }
            }
        }

        LOG.info("Network idle MS: {} most recent app: {}", idleMs, pkg);
        if (idleMs != null) {
            return idleMs;
        }
        throw new NotFoundException("No pending connections");
    }

    /**
     * Wall-clock time of the last switch away from WIFI; run() compares request start times
     * against it. This field and the next three are guarded by primaryChangeLock.
     */
    public long primaryChangeTimeMs;
    public TaskScheduler2.TaskFuture primaryChangeTask;
    public ConnectionType pendingResetType;
    public final Object primaryChangeLock = new Object();

    /**
     * The primary connection type changed, try to reset the handlers.
     */
    @Override
    public void onConnected(final ConnectionType type) {
        // With the feature off, neither the deferred reset nor the UDP flush below happens.
        if (!tunnelConfig.getFeatures().isEnabled(PrefKey.BOND_SWITCH_RESETHANDLERS)) {
            // feature not enabled, ignore event and do nothing
            return;
        }

        synchronized (primaryChangeLock) {
            // The previous pending check is cancelled so that only the newest change drives the
            // reset; a failed cancel is only logged.
            if (primaryChangeTask != null && !primaryChangeTask.cancel()) {
                LOG.warn("Error cancelling previous primary change started at {}", primaryChangeTimeMs);
            }

            // Check to see if we're flapping back to WIFI, no reason to reset CELLULAR
            if (type == ConnectionType.WIFI) {
                LOG.warn("Primary change back to WIFI, skip resetting CELLULAR handlers");
                primaryChangeTask = null;
            } else {
                // Any primary other than WIFI marks WIFI handlers as the ones to reset; run() is
                // scheduled 2000 ms later so the switch can settle first.
                pendingResetType = ConnectionType.WIFI;
                primaryChangeTimeMs = System.currentTimeMillis();
                LOG.warn("Resetting handlers on primary change to {}: toReset={} numhandlers={}/{}",
                        type,
                        pendingResetType,
                        ipv4Handlers.size(),
                        ipv6Handlers.size());
                primaryChangeTask = TaskScheduler.INSTANCE.scheduleDelayed(this, 2000L);
            }
        }

        // Flush the UDP readers asynchronously
        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            @Override
            public void run() {
                flushUdpReaders();
            }
        });
    }

    /**
     * Deferred check after a primary connection change: resets the handlers of the previous
     * connection type that were opened before the change.
     */
    @Override
    public void run() {
        synchronized (primaryChangeLock) {
            ConnectionType current = connectionMonitor.getLastConnectionType();
            // If the primary is back on the type to reset, nothing is reset and the pending state
            // is cleared in the else branch.
            if (current != pendingResetType) {
                LOG.info("Deferred primary change handler, current primary={} toReset={}", connectionMonitor.getLastConnectionType(), pendingResetType);
                // A one-element array, because the anonymous criteria can't change a local
                // variable; it counts handlers that might still need a reset later.
                final int[] notReset = {0};
                // Runs synchronously, so the criteria below are evaluated while primaryChangeLock
                // is held together with handlersLock.
                resetHandlersMatching(false, new ValueGetter<TcpConnection, Boolean>() {
                    @Override
                    public Boolean func(TcpConnection h) {
                        StopwatchListener rh = h.getRequestHandler();

                        // Handlers on another network, or with no request handler yet, are left
                        // for the final pass.
                        if (h.getConnectionType() != pendingResetType || rh == null) {
                            LOG.info("Skip resetting id={} RH={} connectionType={} to={} statSource={}",
                                    h.getId(),
                                    rh,
                                    h.getConnectionType(),
                                    h.getRemoteAddress(),
                                    h.getAppHost());
                            return false;
                        }

                        // A start time of 0 or less means no request has started; a start at or
                        // after primaryChangeTimeMs means the flow was opened on the new network.
                        if (rh.getStartTimeMs() <= 0 || rh.getStartTimeMs() >= primaryChangeTimeMs) {
                            // Not connected before the primary change
                            LOG.info("Skip resetting id={} connected={} connectionType={} to={} statSource={}",
                                    h.getId(),
                                    primaryChangeTimeMs - rh.getStartTimeMs(),
                                    h.getConnectionType(),
                                    h.getRemoteAddress(),
                                    h.getAppHost());
                            return false;
                        }

                        // Check browser
                        boolean isBrowser = globalConfig.isBrowserApp(h.getAppHost().getPackageName());
                        ConnectionInfo typeInfo = tunnelConfig.getTypeInfo();
                        // With WIFI as the reset target and the current type info active, old WIFI
                        // flows are reset at once, browsers included.
                        if (pendingResetType == ConnectionType.WIFI && typeInfo.isActive()) {
                            LOG.warn("id={}, opened on {}, active {}, resetting",
                                    h.getId(),
                                    h.getConnectionType(),
                                    typeInfo.getDescription());
                            return true;
                        }

                        // reset it if not a browser and expired
                        if (!isBrowser && h.isExpired(1000L, 10000L)) {
                            return true;
                        }

                        // otherwise skip it
                        notReset[0]++;
                        LOG.info("Skip resetting id={} idle={} browser={} connectionType={} to={} statSource={}",
                                h.getId(),
                                h.elapsedMillis(),
                                isBrowser, h.getConnectionType(),
                                h.getRemoteAddress(),
                                h.getAppHost());
                        // not reset
                        return false;
                    }
                });

                if (notReset[0] > 0) {
                    long elapsedMs = System.currentTimeMillis() - primaryChangeTimeMs;
                    LOG.warn("Primary change to {}, still {} more {} handlers to reset, deferred={}ms", connectionMonitor.getLastConnectionType(), notReset[0], pendingResetType, elapsedMs);

                    // The check reruns every 500 ms for up to 90 s after the change; for example,
                    // with 3 handlers pending at 2.5 s the next check runs at about 3 s.
                    if (elapsedMs < 90000L) {
                        // re-run task
                        primaryChangeTask = TaskScheduler.INSTANCE.scheduleDelayed(this, 500L);
                    } else {
                        // Process handlers one more time
                        resetHandlersMatching(true, new ValueGetter<TcpConnection, Boolean>() {
                            @Override
                            public Boolean func(TcpConnection h) {
                                // The final pass, asynchronous, ignores browser and idle checks:
                                // every handler of the target type with no request handler or with
                                // a request started before the change is reset.
                                return h.getConnectionType() == pendingResetType &&
                                       (h.getRequestHandler() == null || h.getRequestHandler().getStartTimeMs() < primaryChangeTimeMs);
                            }
                        });
                        primaryChangeTask = null;
                        pendingResetType = null;
                    }
                } else {
                    LOG.warn("Primary change to {}: no more {} handlers to check", connectionMonitor.getLastConnectionType(), pendingResetType);
                }
            } else {
                LOG.warn("Primary changed back to {}, not resetting handlers", pendingResetType);
                primaryChangeTask = null;
                pendingResetType = null;
            }
        }
    }

    /**
     * Hook called before a new connection handler is created.
     */
    public void onStart() {}

    /**
     * Hook called by the periodic maintenance task.
     */
    public void onStop() {}

    /**
     * Creates the UDP reader for the given source and destination; implemented by subclasses.
     */
    public abstract UdpChannelReader createUdpReader(InetSocketAddress src, InetSocketAddress dst) throws IOException;

    /**
     * getAvailableMemory is called from here, so an override runs before the subclass's own fields
     * are initialized; the listener is registered before the remaining fields are assigned.
     */
    public PacketManager(AddressResolver tunnelConfig, HostServices hostServices, CookieWatcher packetSink, ConnectionStats connectionDispatcher, HandlerContext routingConfig, GlobalConfig globalConfig, ProxyTracker connectionMonitor, DnsManager dnsReader, final UiHelper cacheHelper, FeatureManager cacheConfig, VpnManager configProvider, SocketManager netStack, final EventLog eventLog, ClientContext clientContext, final SocketApi networkSupport, CsvFileManagerApi memoryMonitor) {
        this.tunnelConfig = tunnelConfig;
        this.hostServices = hostServices;
        this.packetSink = packetSink;
        this.connectionDispatcher = connectionDispatcher;
        this.routingConfig = routingConfig;
        // The bitrate manager comes from the resolver rather than a parameter; it is passed as
        // proxyCfg to every createHandler call.
        this.proxyContext = tunnelConfig.getBitrateManager();
        this.globalConfig = globalConfig;
        this.deferredPacketConfig = globalConfig.getVpn().getDeferredPacketConfig();
        this.vpnConfig = globalConfig.getVpn();
        this.connectionMonitor = connectionMonitor;
        this.connectionMonitor.addListener(this);

        this.dnsReader = dnsReader;
        this.managerCache = cacheHelper;
        this.cacheConfig = cacheConfig;
        this.configProvider = configProvider;

        this.availableMemory = getAvailableMemory();
        this.dnsReader.setDeferredUntil(availableMemory);

        this.netStack = netStack;
        this.eventLog = eventLog;
        this.clientContext = clientContext;
        this.networkSupport = networkSupport;
        this.memoryMonitor = memoryMonitor;
    }

    public final EventLog eventLog;
    public final ClientContext clientContext;
    public final SocketApi networkSupport;
    public final CsvFileManagerApi memoryMonitor;

    /**
     * Logs at most once per 60 s; lastStatsLogTimeMs starts at 0, so the first packet logs the
     * counters.
     */
    public final void logPacketStatsIfDue() {
        long curTime = System.currentTimeMillis();
        if (curTime - lastStatsLogTimeMs > 60000L) {
            // Throttle, log every minute
            LOG.warn("Packets: {}", stats);
            lastStatsLogTimeMs = curTime;
        }
    }

    /**
     * Start of the current UDP cleanup window; it starts at 0, so the first cleanupUdpReaders call
     * stops nothing, because no reader's lastUsed is older than that.
     */
    public long lastCleanupTime;

    public void touchLastPacketTime() {
        lastPacketTimeMs.set(System.currentTimeMillis());
    }

    public void processPacket(PacketData packet) {
        int protocol = -1;
        // Leaving the block with break skips UDP cleanup and falls through to the dropped count;
        // every other path returns from inside it.
        unreachable:
        {
            try {
                ByteBuffer b = packet.getBuffer();
                IPPacket p = new IPPacket(b);
                // Kept outside the try so that the dropped count after the block knows the
                // protocol.
                protocol = p.getProtocol();

                // See if packet needs to be handled by the IP capture handler
                if (captureIfRuleMatches(p)) {
                    // A captured packet returns here without stats logging or UDP cleanup.
                    return;
                }

                if (!(shouldHandlePacket(p))) {
                    LOG.error("Destination {} protocol {} unreachable, dropping packet", p.getDestination(), p.getProtocol());
                    break unreachable;
                }

                // onPacketTick recalculates handler limits, at most twice a second.
                onPacketTick();

                LOG.traceWithLong("IP {}", protocol);

                switch (protocol) {
                    // IP protocol 6; the segment is built over the same PacketData, using the IP
                    // header length and payload length to locate the TCP header and data.
                    case 6: {
                        // TCP
                        int headerLen = p.getHeaderLen();
                        int payloadLength = p.getPayloadLen();
                        processTcpPacket(p, new TcpSegment(packet, headerLen, payloadLength));
                    }
                    break;
                    case 17: {
                        // UDP
                        ByteBuffer c = packet.getBuffer();
                        processUdpPacket(p, c);
                    }
                    break;
                    // Protocols 58 and 1 share one path; processIcmpPacket uses the IP version to
                    // choose the worker.
                    case 58:
                    case 1: {
                        // ICMPv6, ICMP
                        processIcmpPacket(p);
                    }
                    break;
                    default: {
                        // Unknown protocols are logged but not counted in the stats.
                        LOG.warn("Unknown protocol: {} packet={}", protocol, p.toHexString());
                    }
                }

                // Periodically log packet stats
                logPacketStatsIfDue();

            } catch (RuntimeException | Error e) {
                // Only when handlePacketError asks for it is the error rethrown, wrapped in
                // FatalError; otherwise the packet is dropped and processing continues.
                if (handlePacketError(e)) {
                    LOG.error("Unexpected error, allowing runtime exception to be thrown", e);
                    throw new FatalError(e);
                }
            }

            // Clean up idle UDP readers
            cleanupUdpReaders();
            return;
        }

        // Unreachable packets are counted as dropped
        if (protocol >= 0) {
            // Counted as the protocol's *_DROPPED category; only IGMP (2) passes the argument
            // check among protocols with no category.
            stats.countProtocol(protocol, true);
        }
    }

    /**
     * @param e Exception to handle.
     * @return true if the exception should be rethrown.
     */
    public boolean handlePacketError(Throwable e) {
        // Every error counts as TCP_DROPPED, whatever the protocol; a
        // DnsReaderInstantiationException restarts the service and is never rethrown, and any
        // other error is rethrown only in debug builds or with THROW_RUNTIME_EXCEPTION enabled.
        LOG.error("Unexpected error, dropping packet", e);
        stats.countCategory(PacketStats.PacketCategory.TCP_DROPPED);

        if (tunnelConfig.getFeatures().isAllowed()) {
            managerCache.showError(e.getMessage(), 0);
        }

        if (e instanceof DnsReaderInstantiationException) {
            // restart service
            hostServices.restartService(e.getMessage(), false);
        } else {
            if (Preconditions2.isDebugEnabled() || tunnelConfig.getFeatures().isEnabled(PrefKey.THROW_RUNTIME_EXCEPTION)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The segment is counted and offered to capture before the map lookup; the lookup, the
     * deferral and any handler change happen under handlersLock.
     */
    public void processTcpPacket(IPPacket p, TcpSegment codedSegment) {
        stats.countCategory(PacketStats.PacketCategory.TCP);

        touchLastPacketTime();

        // see if segment needs to be captured
        hostServices.capture(p, codedSegment);

        synchronized (handlersLock) {
            switch (p.getVersion()) {
                case 4:
                    handleTcpSegment(p, codedSegment, ipv4Handlers);
                    break;
                case 6:
                    handleTcpSegment(p, codedSegment, ipv6Handlers);
                    break;
                default:
                    // The hex dump is added only in debug builds; a segment with an unknown IP
                    // version is dropped.
                    LOG.error("Unknown ip version: {} {}", p.getVersion(), Preconditions2.isDebugEnabled() ? p.toHexString() : "");
            }
        }
    }

    public long lastStatsLogTimeMs;

    public void processUdpPacket(IPPacket p, ByteBuffer packet) {
        stats.countCategory(PacketStats.PacketCategory.UDP);

        // check if UDP segment needs to be captured
        hostServices.capture(p, packet);

        // With no connection type, the DNS reader answers the packet as unreachable and nothing is
        // forwarded.
        if (tunnelConfig.getConnectionType() == null) {
            try {
                forwardToDnsReader(p);
            } catch (IOException ex) {
                LOG.error("PacketManager.sendUnreachable", ex);
            }
            return;
        }

        // UDP ports sit at the IP header length offset within the full packet buffer.
        int dstPort = UDPHeader.getDestinationPort(packet, p.getHeaderLen());

        try {
            final InetSocketAddress src = new InetSocketAddress(p.getSource(), UDPHeader.getSourcePort(packet, p.getHeaderLen()));
            final InetSocketAddress dst = new InetSocketAddress(p.getDestination(), dstPort);
            switch (dstPort) {
                case 53:
                    stats.countCategory(PacketStats.PacketCategory.UDP_DNS);
                    // DNS queries are counted separately and go only to the DNS reader, never to a
                    // UDP reader.
                    dnsReader.submitQuery(src, dst, p);
                    break;
                case 5353:
                    // mDNS/Bonjour
                    // ignore locally
                    LOG.warn("Dropping mDNS: from={} to={} {}", src, dst, p.getL4PayloadAsString());
                    // Recorded before dropping, so mDNS traffic still shows up in the resolver's
                    // packet records.
                    tunnelConfig.recordPacket(p.getProtocol(), src, dst);
                    stats.countCategory(PacketStats.PacketCategory.UDP_DROPPED);
                    break;
                default:
                    tunnelConfig.recordPacket(p.getProtocol(), src, dst);

                    // With port blocking disabled, every UDP packet other than DNS and mDNS is
                    // forwarded without the block checks.
                    if (tunnelConfig.getFeatures().isEnabled(PrefKey.DISABLE_PORT_BLOCKING)) {
                        stats.countCategory(PacketStats.PacketCategory.UDP_OTHER);
                        forwardUdp(p, src, dst);
                    } else {
                        // A one-element out parameter that isUdpBlockedByApp fills with the
                        // resolved app, used only for the drop log.
                        AppInfo[] apps = new AppInfo[] {null};
                        if (isUdpBlocked(p, src, dst, dstPort, apps)) {

                            LOG.debug("Dropping UDP: to={} source={}", dst, apps[0]);
                            stats.countCategory(PacketStats.PacketCategory.UDP_BLOCKED);
                        } else {
                            // keyed on destination address + port
                            stats.countCategory(PacketStats.PacketCategory.UDP_OTHER);
                            forwardUdp(p, src, dst);
                        }
                    }
                    break;
            }
        } catch (IOException ex) {
            LOG.error("PacketManager.parse", ex);
            stats.countCategory(PacketStats.PacketCategory.UDP_DROPPED);
        }
    }

    /**
     * Check if the UDP packet should be dropped.
     */
    public final boolean isUdpBlocked(IPPacket p, InetSocketAddress src, InetSocketAddress dst, int dstPort, AppInfo[] retAppSource) {
        // Checks run in this order and stop at the first hit; only the first one fills
        // retAppSource.
        return isUdpBlockedByApp(p, src, dst, dstPort, retAppSource) ||
                isDnsProxyRequired(dst) ||
                isDestinationBlocked(dst);
    }

    /**
     * Check the per-app UDP block list, falling back to the port block list when the app can't be resolved.
     */
    public final boolean isUdpBlockedByApp(IPPacket p, InetSocketAddress src, InetSocketAddress dst, int dstPort, AppInfo[] retAppSource) {
        // The caller must pass an array with at least one slot.
        Preconditions2.checkState(retAppSource.length > 0);

        retAppSource[0] = null;
        try {
            retAppSource[0] = tunnelConfig.getAppResolver().resolveApp(p.getProtocol(), src, dst);
            // If the app can't be resolved, retAppSource[0] stays null and the common port list
            // decides, as in the catch below.
            return globalConfig.getUdpBlockConfigByApp().isBlocked(retAppSource[0].getPackageName(), dstPort);
        } catch (NotFoundException ex) {
            // Source can't be resolved at this time - proceed to normal port blocking based on common list
            return globalConfig.getUdpBlockConfig().isBlocked(dstPort);
        }
    }

    /**
     * Only destination port 443 can match; for example UDP to port 443 while bonding is on returns
     * true, so the packet is dropped instead of forwarded.
     */
    public final boolean isDnsProxyRequired(InetSocketAddress dst) {
        // UDP 443 is blocked when secure forwarding is forced or bonding is on
        if(dst.getPort() == 443 && ((cacheConfig.isSecureOn() && DataCompressionProxyForwardingConfig.isAnyConfigForceEnable()) || cacheConfig.isBondOn())){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bypassed destinations are blocked silently; captured destinations are blocked with a
     * warning.
     */
    public final boolean isDestinationBlocked(InetSocketAddress dst) {
        VpnManager vpnCfg = tunnelConfig.getVpnManager();
        boolean blocked = vpnCfg.isBypassed(dst);
        if (!blocked) {
            blocked = vpnCfg.isCaptured(dst);
            if (blocked) {
                LOG.warn("Proxied destination blocked: {}", dst);
            }
        }
        return blocked;
    }

    /**
     * DNS packets always pass, even with connection type NONE; with the always-add-IPv4-route
     * option on, a packet passes only if the host services report a matching route.
     */
    public final boolean shouldHandlePacket(IPPacket p) {
        if (dnsReader.isDnsPacket(p)) {
            return true;
        }
        if (tunnelConfig.getConnectionType() == ConnectionType.NONE) {
            return false;
        }
        if (globalConfig.getVpn().isAlwaysAddIpv4Route()) {
            return hostServices.hasMatchingRoute(p.getDestination());
        }
        return true;
    }

    public final void processIcmpPacket(IPPacket p) {
        stats.countCategory(PacketStats.PacketCategory.ICMP);

        // Type and code are the first two bytes after the IP header, logged as unsigned values.
        LOG.info("Received ICMP{}: type={} code={}",
                p.getVersion() == 6 ? "6" : "4",
                TextUtils2.toUnsigned(p.getBuffer().get(p.getHeaderLen())),
                TextUtils2.toUnsigned(p.getBuffer().get(p.getHeaderLen() + 1)));

        // Destination-unreachable messages are only logged: the embedded original IP header is
        // parsed from the payload when the buffer has a backing array, and the packet is not
        // forwarded.
        if (IcmpPacket.IcmpMessage.TYPE_DESTUNREACHABLE.matches(p)) {
            if (p.getBuffer().hasArray()) {
                IPPacket ip = new IPPacket(ByteBuffer.wrap(p.getBuffer().array(), p.getHeaderLen(), p.getPayloadLen()));
                LOG.info("ICMP unreachable: src={} dst={}", ip.getSource(), ip.getDestination());
            } else {
                LOG.error("ICMP unreachable, but no data");
            }
            return;
        }

        // The creator runs only when the version's slot is empty, so the first ICMP packet's
        // source and destination build the worker that handles all later ones; a
        // RequestFailedException is wrapped so getOrStartWorker can turn it into
        // NotFoundException.
        try {
            ((IcmpHandler) getOrStartWorker(proxyWorkers, p.getVersion() == 6, new ValueGetter<Void, IcmpHandler>() {
                @Override
                public IcmpHandler func(Void x) {
                    try {
                        return new IcmpHandler(p.getSource(), p.getDestination(), networkSupport, hostServices, netStack);
                    } catch (RequestFailedException e) {
                        throw new RuntimeException(e);
                    }
                }
            })).handleRequest(null, null, p);
        } catch (NotFoundException e) {
            // The cause here is the RuntimeException from the creator, so this logs the failure to
            // create the handler.
            LOG.error("Unable to create handler, dropping ICMP: type={} {} {}", IcmpPacket.typeOf(p), e.getCause().getMessage(), p.getL4PayloadAsString());
        }
    }

    /**
     * Remove a closed connection from its handler map.
     * @param tcpConnection closing tcp connection
     */
    public void recycleHandler(TcpConnection tcpConnection) {
        synchronized (handlersLock) {
            // The map is chosen by the connection's IP version: 4 selects IPv4, anything else
            // IPv6.
            final Map<Integer, TcpConnection> handlers = (tcpConnection.getIpVersion() == 4) ? ipv4Handlers : ipv6Handlers;
            removeHandler(tcpConnection, handlers);
        }
    }

    public void removeHandler(TcpConnection c, Map<Integer, TcpConnection> handlers) {
        // The map entry is removed only if it still points at this object, so a newer handler that
        // took over the port after a SYN is left in place.
        if (handlers.get(c.getLocalAddress().getPort()) == c) {
            handlers.remove(c.getLocalAddress().getPort());
        }
        // Clean-up runs whether or not the map held this handler: unregister from the app
        // resolver, clear the session, release, and drop from the retransmit list.
        tunnelConfig.getAppResolver().unregisterHandler(c);
        // the flow is over: its request handlers go (their requests into the statistics), then the connection
        c.clearSession();
        c.release();
        removeRetransmit(c);
        // Buffers are destroyed only when the subclass says they are not still in use.
        if (!isRunningInSubclass()) {
            c.destroyBuffers();
        }
    }

    /**
     * Override for correct behavior when buffers may be in use after the call to removeHandler()
     */
    public abstract boolean isRunningInSubclass();

    /**
     * Remove a connection from the pending retransmissions.
     */
    public final void removeRetransmit(TcpConnection handler) {
        // Uses the list's own monitor, the same one retransmitPending and scheduleRetransmit use.
        synchronized (retransmitHandlers) {
            retransmitHandlers.remove(handler);
        }
    }

    /**
     * Reset and remove all handlers.
     */
    public void resetHandlers(boolean sendRst) {
        // Both maps are copied and cleared under the lock, and RSTs go out after it is released;
        // the handlers are not passed through removeHandler, and later segments for their ports
        // find no handler.
        LOG.warn("Reset handlers: blocking={}", sendRst);
        Collection<TcpConnection> ipv4Copy;
        Collection<TcpConnection> ipv6Copy;
        synchronized (handlersLock) {
            ipv4Copy = new ArrayList<>(ipv4Handlers.values());
            ipv6Copy = new ArrayList<>(ipv6Handlers.values());
            ipv4Handlers.clear();
            ipv6Handlers.clear();
        }

        for (TcpConnection h : ipv4Copy) {
            LOG.debug("Reset ipv4handler={}", h.getId());
            h.sendRst(sendRst);
        }
        for (TcpConnection h : ipv6Copy) {
            LOG.debug("Reset ipv6handler={}", h.getId());
            h.sendRst(sendRst);
        }
        LOG.warn("Handlers reset");
    }

    /**
     * Reset the handlers matching the criteria, now or asynchronously.
     */
    public final void resetHandlersMatching(boolean async, final ValueGetter<TcpConnection, Boolean> criteria) {
        // A null criteria is logged and ignored; with async true the scan runs on the scheduler
        // thread and this call returns at once.
        if (criteria == null) {
            LOG.warn("resetHandlers: no criteria given, skipping");
            return;
        }

        if (async) {
            TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
                @Override
                public void run() {
                    resetMatchingHandlers(criteria);
                }
            });
        } else {
            resetMatchingHandlers(criteria);
        }
    }

    /**
     * Each map is scanned first and RSTs are sent afterwards, all under handlersLock; an exception
     * from the criteria or the blacklist check is logged and skips only that handler.
     */
    public final void resetMatchingHandlers(ValueGetter<TcpConnection, Boolean> criteria) {
        List<TcpConnection> toReset = new ArrayList<>();
        synchronized (handlersLock) {
            for (TcpConnection h : ipv4Handlers.values()) {
                try {
                    if (criteria.func(h) && !isResetBlacklisted(h)) {
                        LOG.warn("Resetting ip4 id={} connectionType={} to={} statSource={}",
                                h.getId(), h.getConnectionType(), h.getRemoteAddress(), h.getAppHost().getPackageName());
                        toReset.add(h);
                    }
                } catch (Exception ex) {
                    LOG.error("Unexpected exception resetting handlers", ex);
                }
            }
            for (TcpConnection h : toReset) {
                h.sendRst(true);
            }
            toReset.clear();
            for (TcpConnection h : ipv6Handlers.values()) {
                try {
                    if (criteria.func(h) && !isResetBlacklisted(h)) {
                        LOG.warn("Resetting ip6 id={} connectionType={} to={} statSource={}",
                                h.getId(), h.getConnectionType(), h.getRemoteAddress(), h.getAppHost().getPackageName());
                        toReset.add(h);
                    }
                } catch (Exception ex) {
                    LOG.error("Unexpected exception resetting handlers", ex);
                }
            }
            for (TcpConnection h : toReset) {
                h.sendRst(true);
            }
            toReset.clear();
        }
    }

    /**
     * Returns true if the handler's destination is excluded from resets.
     */
    public final boolean isResetBlacklisted(TcpConnection h) {
        // A reset is refused only while bonding is active and the remote address, in its string
        // form, matches a blacklisted domain in the WiFi bonding config.
        if (connectionMonitor.isBondingActive() && h.getRemoteAddress() != null && globalConfig.getWifiBonding().isResetConnectionBlacklistedDomain(h.getRemoteAddress().toString())) {
            LOG.warn("Skip resetting id={} connectionType={} to={} statSource={}",
                    h.getId(), h.getConnectionType(), h.getRemoteAddress(), h.getAppHost().getPackageName());
            return true;
        }
        return false;
    }

    public boolean isOlderHandler(Long idleMs, TcpConnection h) {
        return idleMs == null || h.elapsedMillis() < idleMs;
    }

    // Called for TCP packets
    public final void handleTcpSegment(IPPacket p, TcpSegment data, Map<Integer, TcpConnection> handlers) {

        // Check to see if packet should be deferred.
        // If so, the maintenance task is responsible for processing it
        if (deferPacketIfNeeded(p, data, handlers)) {
            // The handler summary is built only at debug level, because describeHandlers walks the
            // whole map.
            LOG.warn("Deferred packet: port={}, seq={}, open handlers={} memoryAvail={} {}", data.getSrcPort(), data.getSeqNumber(), handlers.size(), availableMemory / 1024L, (LOG.isDebugEnabled() ? describeHandlers(handlers) : ""));
            return;
        }

        // Segments that are not deferred are dispatched at once on the caller's thread, which
        // still holds handlersLock.
        dispatchTcpSegment(p, data, handlers);
    }

    /**
     * Pass the segment to its connection handler.
     */
    public final void dispatchTcpSegment(IPPacket p, TcpSegment data, Map<Integer, TcpConnection> handlers) {
        try {
            // handleSegmentForConnection throws ClosedChannelException after it has sent a reset
            // itself, so the exception only ends processing of this segment.
            handleSegmentForConnection(p, data, handlers);
        } catch (ClosedChannelException ex) {
            // Reset has already been sent, the segment is dropped
            LOG.warn("Sent RST, port={}, {}", data.getSrcPort(), data.describe(LOG, 0L));
        }
    }

    /**
     * Counters in a plain long array indexed by category ordinal; toString prints every category
     * in enum order.
     */
    public static class PacketStats {
        public enum PacketCategory {
            TCP, UDP,
            ICMP,
            //
            TCP_DROPPED,
            //
            UDP_DNS,
            UDP_OTHER,
            UDP_DROPPED,
            UDP_BLOCKED,
            //
            ICMP_DROPPED,
            ;
        }

        public final long[] counts = new long[PacketCategory.values().length];

        /**
         * Maps an IP protocol number and a drop flag to a category; for example (17, true) gives
         * UDP_DROPPED and (6, false) gives TCP; any other number throws NotFoundException.
         */
        public static  PacketCategory protocolToCategory(int protocol, boolean dropped) throws NotFoundException {
            switch (protocol){
                case 1:  // ICMP
                case 58: // ICMPv6
                    return dropped ? PacketCategory.ICMP_DROPPED : PacketCategory.ICMP;
                case 6:  // TCP
                    return dropped ? PacketCategory.TCP_DROPPED : PacketCategory.TCP;
                case 17: // UDP
                    return dropped ? PacketCategory.UDP_DROPPED : PacketCategory.UDP;
                default:
                    throw new NotFoundException("Unknown protocol: " + protocol);
            }
        }

        /**
         * For an unmapped protocol nothing is counted, and any protocol other than 2 reaches
         * checkArgument with a false condition.
         */
        public void countProtocol(int protocol, boolean dropped) {
            try {
                countCategory(protocolToCategory(protocol, dropped));
            } catch (NotFoundException ex) {
                // IGMP = 2
                Preconditions2.checkArgument(protocol == 2, ex.getMessage());
            }
        }

        public void countCategory(PacketCategory packetCategory) {
            counts[packetCategory.ordinal()]++;
        }

        /**
         * describe format for metrics.
         * @return "TCP=5 UDP=6 ICMP=7 "
         */
        @Override
        public String toString() {
            // With all counters zero the result is "TCP=0 UDP=0 ICMP=0 TCP_DROPPED=0 ..." in enum
            // order, ending with a space.
            StringBuilder b = new StringBuilder();
            for (PacketCategory p : PacketCategory.values()) {
                b.append(p.name()).append("=").append(counts[p.ordinal()]).append(' ');
            }
            return b.toString();
        }
    }

    /**
     * A deferred TCP packet with the time after which it is resumed.
     */
    public static class DeferredPacket {
        public final IPPacket packet;
        public final TcpSegment tcpSegment;
        /**
         * Absolute wall-clock time in ms after which the maintenance task may resume the packet
         * whatever the handler count.
         */
        public final long deadlineMs;

        public DeferredPacket(IPPacket packet, TcpSegment tcpSegment, long deadlineMs) {
            this.packet = packet;
            this.tcpSegment = tcpSegment;
            this.deadlineMs = deadlineMs;
        }

        public long getDeadlineMs() {
            return deadlineMs;
        }

        public IPPacket getPacket() {
            return packet;
        }

        public TcpSegment getTcpSegment() {
            return tcpSegment;
        }

        public boolean isExpired() {
            // Strictly after the deadline: a packet with deadline 5000 is not expired at 5000 but
            // is at 5001.
            return System.currentTimeMillis() > deadlineMs;
        }
    }

    /**
     * Flush out pending packets while holding the handlers lock.
     */
    public final void resumeDeferredPackets() {

        // Runs from the maintenance task in two phases: expired packets are drained from the head
        // in arrival order, stopping at the first unexpired one; then more are resumed up to the
        // remaining handler capacity, even before their deadline.
        synchronized (handlersLock) {
            // Synchronize on packet buffer to prevent further packets from being queued
            synchronized (deferredPackets) {

                DeferredPacket d = deferredPackets.peek();

                while (d != null) {
                    if (d.isExpired()) {
                        // Process packet
                        int srcPort = d.getTcpSegment().getSrcPort();
                        LOG.warn("Deferred packet: Resuming from port={} memoryAvail={} waiting={}", srcPort, availableMemory / 1024L, deferredPackets.size());

                        // Both the list and the port index are updated, so deferPacketIfNeeded
                        // never finds a stale entry for this port.
                        deferredPackets.remove(d);
                        deferredByPort.remove(srcPort);

                        Map<Integer, TcpConnection> handlers = d.getPacket().getVersion() == 4 ? ipv4Handlers : ipv6Handlers;
                        dispatchTcpSegment(d.getPacket(), d.getTcpSegment(), handlers);
                    } else {
                        LOG.debug("Deferred packet: None ready, waiting={}", deferredPackets.size());
                        break;
                    }
                    // load next packet
                    d = deferredPackets.peek();
                }

                // Resume as many packets as the handler limit allows
                int deferredHandlerCount = handlerLimit() - ipv4Handlers.size();
                if (!deferredPackets.isEmpty() && deferredHandlerCount > 0) {
                    LOG.warn("Deferred packet: Resuming {} packets: memoryAvail={} waiting={}", Math.min(deferredHandlerCount, deferredPackets.size()), availableMemory / 1024L, deferredPackets.size());
                    for (int i = 0; i < deferredHandlerCount; i++) {
                        d = deferredPackets.poll();
                        if (d != null) {
                            int srcPort = d.getTcpSegment().getSrcPort();
                            deferredByPort.remove(srcPort);
                            LOG.warn("Deferred packet: Resuming from port={} waiting={}", srcPort, deferredPackets.size());
                            Map<Integer, TcpConnection> handlers = d.getPacket().getVersion() == 4 ? ipv4Handlers : ipv6Handlers;

                            dispatchTcpSegment(d.getPacket(), d.getTcpSegment(), handlers);
                        }
                    }
                }
            }
        }
    }


    /**
     * Defer packet if needed.  Returns boolean if deferred
     */
    public final boolean deferPacketIfNeeded(IPPacket p, TcpSegment data, Map<Integer, TcpConnection> handlers) {
        // With deferral off in the config, every segment goes straight to dispatch.
        if (!deferredPacketConfig.isDeferPackets()) {
            return false;
        }

        // Find out if packet needs to be deferred
        boolean postpone = false;

        // Make sure we are understanding handler limits appropriately
        adjustHandlerLimits();

        // Synchronize on packet buffer to prevent further packets from being queued
        int srcPort = data.getSrcPort();
        synchronized (deferredPackets) {
            // Flag value 2 is SYN, as elsewhere in this class.
            if (data.hasFlag(2)) {
                // New connection?
                if (handlers.get(srcPort) == null && handlers.size() > handlerLimit()) {
                    // isDnsBlocked is true when the DNS reader does not bandwidth-manage the
                    // destination; a port already waiting is not queued twice.
                    if (isDnsBlocked(p) && !deferredByPort.containsKey(srcPort)) {
                        DeferredPacket deferredPacket = new DeferredPacket(p, data, System.currentTimeMillis() + deferralDelayMs());
                        deferredPackets.offer(deferredPacket);
                        deferredByPort.put(srcPort, deferredPacket);
                        postpone = true;
                    }
                }
            }

            // Look up packet
            if (!postpone && deferredByPort.containsKey(srcPort)) {
                LOG.warn("Deferred packet: resent on port={} but already deferred", srcPort);
                DeferredPacket old = deferredByPort.get(srcPort);
                if (old != null) {
                    // The replacement keeps the original deadline, so a resent SYN doesn't push
                    // the resume time later.
                    DeferredPacket deferredPacket = new DeferredPacket(p, data, old.getDeadlineMs());
                    long oldSeq = old.getTcpSegment().getSeqNumber();
                    long newSeq = deferredPacket.getTcpSegment().getSeqNumber();
                    if (oldSeq == newSeq) {
                        LOG.debug("Deferred packet: Replaced deferred, port={} oldSeq={} newSeq={}", srcPort, oldSeq, newSeq);
                    } else {
                        LOG.error("Deferred packet: Replaced deferred, port={} seq changed (old={} new={})", srcPort, oldSeq, newSeq);
                    }

                    // indexOf finds the old entry, and set keeps its place, so the packet's turn
                    // in arrival order is kept.
                    int pos = deferredPackets.indexOf(old);
                    deferredPackets.set(pos, deferredPacket);
                    deferredByPort.put(srcPort, deferredPacket);

                    postpone = true;
                } else {
                    LOG.error("Deferred packet: Didn't find packet for port {}", srcPort);
                }
            }
        }

        return postpone;
    }

    /**
     * Lists only handlers whose data direction is null, as id:elapsed pairs; for example
     * "[3:1000,4:100], total: 2".
     */
    public final String describeHandlers(Map<Integer, TcpConnection> handlers) {
        // 3:1000,4:100,5:50
        StringBuilder b = new StringBuilder();
        b.append('[');
        int count = 0;
        for (TcpConnection h : handlers.values()) {
            if (h.getDataDirection() == null) {
                count++;
                b.append(h.getId());
                b.append(':');
                b.append(h.elapsedMillis());
                b.append(',');
            }
        }
        // Removes the comma left after the last pair; with no matching handler the result is "[],
        // total: 0".
        if (b.toString().endsWith(",")) {
            b.deleteCharAt(b.toString().length() -1);
        }
        b.append("]");

        return b.append(", total: ").append(count).toString();
    }

    /**
     * This includes IPv4 and IPv6 count.
     */
    public int totalHandlerCount() {
        return ipv4Handlers.size() + ipv6Handlers.size();
    }

    /**
     * Returns handler limit.
     * This can adjust up or down with memory usage.
     */
    public int handlerLimit() {
        // For example, a configured limit of 200 plus an adjustment of -150 gives 50, and the
        // plentiful-memory adjustment of 1000 gives 1200.
        return deferredPacketConfig.getConcurrentHandlerLimit() + handlerLimitAdjustment;
    }

    public long deferralDelayMs() {
        // For example, a 4000 ms configured delay with the -4000 adjustment applied under
        // plentiful memory gives 0.
        return deferredPacketConfig.getDeferralDelayMS() + deferralAdjustmentMs;
    }

    /**
     * Called with the segment's source port for each new flow, and with port 0 once in start3 for
     * the control handler.
     */
    public abstract TcpConnection createHandler(int port, AddressResolver cfg, HostServices services, CookieWatcher sink, HandlerContext routing, BitrateManager proxyCfg);

    public abstract int getMaxHandlers();

    public final void handleSegmentForConnection(IPPacket p, TcpSegment data, Map<Integer, TcpConnection> handlers) throws ClosedChannelException {
        if (Preconditions2.isDebugEnabled()) {
            // The caller must hold handlersLock; this is checked only in debug builds.
            Preconditions2.checkState(Thread.holdsLock(handlersLock));
        }
        int srcPort = data.getSrcPort();
        TcpConnection c = handlers.get(srcPort);

        // If SYN packet, clean up old handler
        if (data.hasFlag(2) && c != null) {
            LOG.warn("SYN on existing connection, state={}, port={} seq={}", c.state, srcPort, data.getSeqNumber());
            removeHandler(c, handlers);
            c = null;
        }

        if (c == null) {

            // With no connection type, the DNS reader answers the packet as unreachable and no
            // handler is created.
            if (tunnelConfig.getConnectionType() == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Sending Unreachable for no connection");
                }

                try {
                    forwardToDnsReader(p);
                } catch (IOException ex) {
                    LOG.error("PacketManager.add", ex);
                }
                // This is not an error, notify caller that handling is complete
                return;
            }

            // ACK only
            if (data.getFlags() == 16) {
                LOG.debug("Orphaned ACK packet, ignoring, port={}, {}", srcPort, data.describe(LOG, 0L));
                return;
            }

            // not a SYN, no connection for it
            if (!data.hasFlag(2)) {
                if (data.hasFlag(4)) {
                    // RST
                    LOG.debug("Orphaned RST packet, ignoring, port={}, {}", srcPort, data.describe(LOG, 0L));
                    return;
                } else if (data.hasFlag(1)) {
                    // FIN: ACK it using the control handler
                    LOG.debug("Orphaned FIN packet, acking, port={}, {}", srcPort, data.describe(LOG, 0L));

                    // The control handler takes over the stray flow's addresses; seqOut becomes
                    // the segment's ack number and ackNumber its sequence number plus 1 plus the
                    // payload length, for example 1000 + 1 + 0 = 1001 for an empty FIN.
                    controlHandler.reinitialize(p.getSource(), srcPort, p.getDestination(), data.getDstPort());
                    controlHandler.seqOut.set(data.getAckNumber());
                    controlHandler.ackNumber = data.getSeqNumber() + 1 + data.getPayloadLength();
                    controlHandler.sendAckFor(data);
                    return;
                } else {
                    LOG.warn("Orphaned packet, resetting, port={}, {}", srcPort, data.describe(LOG, 0L));

                    // re-use control handler
                    controlHandler.reinitialize(p.getSource(), srcPort, p.getDestination(), data.getDstPort());
                    // For any other stray segment, a reset uses the segment's ack number as our
                    // sequence number, and the exception tells dispatchTcpSegment that the RST was
                    // sent.
                    controlHandler.seqOut.set(data.getAckNumber());
                    controlHandler.resetConnection();
                    throw new ClosedChannelException();
                }
            }

            // SYN with FIN
            if (data.hasFlag(1)) {
                // A segment with both SYN and FIN is dropped without a reply.
                LOG.info("Dropping SYN with FIN: {}", data.getFlagsString());
                return;
            }

            onStart();

            c = createHandler(data.getSrcPort(), tunnelConfig, hostServices, packetSink, routingConfig, proxyContext);

            int remotePort = data.getDstPort();
            LOG.info("Opening VPN port. id={} local={}:{} remote={}:{} {}", c.getId(), p.getSource(), srcPort, p.getDestination(), remotePort, data);
            c.reinitialize(p.getSource(), srcPort, p.getDestination(), remotePort);
            // Keyed by the handler's local port, which reinitialize has just set to the packet's
            // source port, matching the key used for lookups.
            handlers.put(c.getLocalAddress().getPort(), c);

            // Registered so the app resolver can map this flow to an app; removeHandler undoes it.
            tunnelConfig.getAppResolver().registerHandler(c);

            // Every new handler joins the retransmit list and stays there until it is closed or a
            // retransmit fails.
            scheduleRetransmit(c);
        }

        // Checked again for existing handlers too: losing the connection type resets the flow and
        // ends processing of this segment.
        if (tunnelConfig.getConnectionType() == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Client: " + c.describeState() + " Packet: " + c.describePacket(data));
            } else {
                LOG.info("No connection type: id={} typeInfo={}", c.getId(), tunnelConfig.getTypeInfo());
            }
            c.resetConnection();

            throw new ClosedChannelException();
        }

        // After the handler consumes the segment, exactly one outcome applies: a closed handler
        // leaves the map, one in TIME_WAIT is listed for timed removal, and otherwise it is
        // registered with the dispatcher if it asked for a selector.
        c.handlePacket(data, p);
        if (c.isClosed()) {
            LOG.info("Closing VPN port (CLOSED). id={}, src={}, dst={}", c.getId(), c.getLocalAddress(), c.getRemoteAddress());
            // if connection is closed, remove from queue
            removeHandler(c, handlers);
        } else if (c.isTimeWait()) {
            LOG.info("Handler is closing: id={}", c.getId());
            markTimeWait(c);
        } else if (c.consumeSelectorNeeded()) {
            connectionDispatcher.register(c);
        }
    }

    public void markTimeWait(TcpConnection tcpConnection) {
        synchronized (timeWaitHandlers) {
            // Both the listener and the segment path can report the same handler, so duplicates
            // are skipped.
            if (!timeWaitHandlers.contains(tcpConnection)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Time waiting VPN port. id=" + tcpConnection.getId() + ", src=" + tcpConnection.getLocalAddress() + ", dst=" + tcpConnection.getRemoteAddress());
                }
                timeWaitHandlers.add(tcpConnection);
            }
        }
    }

    public void cleanupTimeWaitHandlers() {
        // Takes handlersLock before the list monitor, the same order as resumeDeferredPackets,
        // because removeHandler changes the port maps.
        synchronized (handlersLock) {
            synchronized (timeWaitHandlers) {
                Iterator<TcpConnection> it = timeWaitHandlers.iterator();
                while (it.hasNext()) {
                    TcpConnection handler = it.next();

                    if (handler.isTimedOutInTimeWait()) {
                        it.remove();

                        LOG.info("Closing VPN port, TIME_WAIT expired: id={} source={}", handler.getId(), handler.getLocalAddress());

                        switch (handler.getIpVersion()) {
                        case 4:
                            removeHandler(handler, ipv4Handlers);
                            break;
                        case 6:
                            removeHandler(handler, ipv6Handlers);
                            break;
                        default:
                            // An IP version other than 4 or 6 fails the argument check; the
                            // handler stays out of the list but is not released.
                            Preconditions2.checkArgument(false, "Handler with invalid IP version");
                            LOG.error("Unknown ip version: {}", handler);
                        }
                    }
                }
            }
        }
    }

    public final void retransmitPending() {
        final List<TcpConnection> retransmitHandlersCopy;
        // Take a snapshot of the connections but release retransmitHandlers lock in case it takes a while to process the list
        synchronized (retransmitHandlers) {
            // The loop below calls checkRetransmit and recycleHandler without the list monitor
            // held.
            retransmitHandlersCopy = new ArrayList<>(retransmitHandlers);
        }
        logStateCounts(retransmitHandlersCopy);
        for (TcpConnection h : retransmitHandlersCopy) {
            if (h.isClosed()) {
                // Socket is closed, so remove it from retransmit queue
                removeRetransmit(h);
            } else {
                // If the retransmit fails, we're better off deleting
                try {
                    // Closed handlers leave the list; open ones are checked with the 1000
                    // argument, and an IOException recycles the handler out of its map.
                    h.checkRetransmit(1000);
                } catch (IOException ex) {
                    LOG.warn("Retransmit failed, closing {}: {}", h, ex.getMessage());
                    recycleHandler(h);
                }
            }
        }
        synchronized (retransmitHandlers) {
            // While any handler remains listed, another pass is scheduled 1000 ms later, so the
            // chain lasts as long as any handler is open.
            if (retransmitHandlers.size() > 0) {
                // need to run again
                LOG.info("More retransmissions: {}", Preconditions2.isDebugEnabled() ? retransmitHandlers : retransmitHandlers.size());
                retransmitTask = TaskScheduler.INSTANCE.scheduleDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retransmitPending();
                    }
                }, 1000L);
            } else {
                // No scheduled retransmit
                retransmitTask = null;
            }
        }
    }

    public final void scheduleRetransmit(TcpConnection h) {
        synchronized (retransmitHandlers) {
            // A new pass chain starts only when none is pending; otherwise the handler is picked
            // up by the next pass.
            retransmitHandlers.add(h);
            if (retransmitTask == null) {
                retransmitTask = TaskScheduler.INSTANCE.scheduleDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retransmitPending();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Let the DNS manager answer the packet as unreachable.
     */
    private void forwardToDnsReader(final IPPacket p) throws IOException {
        // Shares the monitor of this object with dnsQuery, setDnsFlag and getIpHandler.
        synchronized (this) {
            DnsManager reader = dnsReader;
            if (reader == null) {
                LOG.error("DNS reader null, dropping packet");
            } else {
                reader.sendUnreachable(p);
            }
        }
    }

    public void logStateCounts(Collection<TcpConnection> connections) {
        // Avoid the cost of looping if we're not the right log level
        if (LOG.isDebugEnabled()) {
            // Counting runs only at debug level; handlers in states not listed below are not
            // counted.
            int lstn = 0, synr = 0, estb = 0, fwt1 = 0, fwt2 = 0, clsw = 0, lack = 0, timw = 0, closd = 0, clsing = 0;
            for (TcpConnection p : connections) {
                switch (p.state) {
                case CLOSE_WAIT:
                    clsw++;
                    break;
                case CLOSING:
                    clsing++;
                    break;
                case CLOSED:
                    closd++;
                    break;
                case ESTABLISHED:
                    estb++;
                    break;
                case FIN_WAIT_1:
                    fwt1++;
                    break;
                case FIN_WAIT_2:
                    fwt2++;
                    break;
                case LAST_ACK:
                    lack++;
                    break;
                case LISTEN:
                    lstn++;
                    break;
                case SYN_RECEIVED:
                    synr++;
                    break;
                case TIME_WAIT:
                    timw++;
                    break;
                }
            }


                LOG.debug("Listen:" + lstn + " SYN_RECEIVED:" + synr + " ESTABLISHED:" + estb + " FIN_WAIT_1:" + fwt1 + " FIN_WAIT_2:" + fwt2 + " CLOSE_WAIT:" + clsw + " CLOSING:" + clsing + " LAST_ACK:" + lack + " TIME_WAIT:" + timw + " CLOSED:" + closd);

        }
    }

    public final void flushUdpReaders() {
        Set<UdpChannelReader> cache;
        synchronized (udpReaders) {
            // The readers are copied under the lock so sendTimeExceeded is called without holding
            // the udpReaders monitor.
            cache = new HashSet<>(udpReaders.values());
        }
        for (UdpChannelReader udpChannelReader : cache) {
            udpChannelReader.sendTimeExceeded();
        }
    }

    public long lastAdjustTime;

    /**
     * Make sure memory is available for new connections.
     * This modifies the # of handlers and connection timeout.
     * @return delta of the last adjustment, 0 means change did not occur.
     */
    public long adjustHandlerLimits() {
        // Returns the change in the handler adjustment from this call; it returns 0 when throttled
        // or when the memory band is unchanged, for example -1100 when moving from 1000 to -100.
        long now = System.currentTimeMillis();
        // Only adjust at most twice per second
        boolean allow = System.currentTimeMillis() - lastAdjustTime > 500;
        if (allow) {
            lastAdjustTime = now;
        }
        int previous = handlerLimitAdjustment;
        if (allow) {
            availableMemory = getAvailableMemory();
            dnsReader.setDeferredUntil(availableMemory);

            // Bands are tested in order, so the severe branch applies whenever memory is below the
            // range end; for a limit of 200, the four branches give -150, -100, -50 or +1000
            // handlers, using integer division.
            if (availableMemory < globalConfig.getPacketTunnel().getLowMemoryAvailableRangeEnd()) {
                // Restrict severely
                handlerLimitAdjustment = -(3 * deferredPacketConfig.getConcurrentHandlerLimit() / 4);
                // Here the deferral grows by half the configured delay; the milder bands leave it
                // alone, cut it by half, or cancel it entirely.
                deferralAdjustmentMs = deferredPacketConfig.getDeferralDelayMS() / 2;
            } else if (availableMemory < globalConfig.getPacketTunnel().getLowMemoryAvailableRangeStart()) {
                // restrict
                handlerLimitAdjustment = -(deferredPacketConfig.getConcurrentHandlerLimit() / 2);
                deferralAdjustmentMs = 0;
            } else if (availableMemory < globalConfig.getPacketTunnel().getLowMemoryAvailableRangeStart() + 500 * 1024.0) {
                // Potential memory issues, temporarily reduce concurrency
                handlerLimitAdjustment = -(deferredPacketConfig.getConcurrentHandlerLimit() / 4);
                deferralAdjustmentMs = -(deferredPacketConfig.getDeferralDelayMS() / 2);
            } else {
                // Allow more concurrency
                handlerLimitAdjustment = 1000;
                deferralAdjustmentMs = -deferredPacketConfig.getDeferralDelayMS();
            }
            LOG.info("Available {}KB adjustment={}/{} handlers={}/{}",
                    availableMemory / 1024,
                    handlerLimitAdjustment,
                    deferralAdjustmentMs,
                    ipv4Handlers.size(),
                    ipv6Handlers.size());
        }
        return handlerLimitAdjustment - previous;
    }

    /**
     * Callback when the per-packet pulse fires off.
     */
    public void onPacketTick() {
        adjustHandlerLimits();
    }

    /**
     * Send packet over UDP.
     */
    public final void forwardUdp(IPPacket p, InetSocketAddress src, InetSocketAddress dst) throws IOException {
        // The lookup both finds the reader for this destination and marks it most recently used,
        // because the map is access-ordered.
        UdpChannelReader w;
        synchronized (udpReaders) {
            // Create a new handler if we don't already have a writer for that IP address and port number
            w = udpReaders.get(dst);
            if (w == null) {

                if (udpReaders.size() >= MAX_UDP_READERS) {
                    // remove the least recently used reader
                    Iterator<UdpChannelReader> it = udpReaders.values().iterator();
                    UdpChannelReader recycled = it.next();
                    it.remove();

                    Preconditions2.checkState(udpReaders.size() <= MAX_UDP_READERS);

                    LOG.warn("Max udpReaders reached ({}), recycling: {}", MAX_UDP_READERS, recycled);
                    stopUdpReader(recycled);
                }

                try {
                    // If creation or start throws IllegalStateException the packet is dropped,
                    // after checkArgumentFormat receives a false condition.
                    w = createUdpReader(src, dst);

                    w.start();
                    udpReaders.put(dst, w);
                } catch (IllegalStateException ex) {
                    // packet is allowed to be dropped if we can't open socket
                    Preconditions2.checkArgumentFormat(false, "UDP: can't create reader to={}, dropping: {}", dst, ex.getMessage());
                    return;
                }
            }
        }

        // send data to the reader/writer
        w.injectPacket(p);
    }

    public void stopUdpReader(UdpReader recycled) {
        LOG.debug("Freeing UDP reader: {}", recycled.getOutsidePort());
        recycled.stop();
    }

    /**
     * Once a minute, stop the UDP readers not used since the previous cleanup.
     */
    public void cleanupUdpReaders() {
        long time = System.currentTimeMillis();
        // Runs at most every 60 s and stops readers not used since the previous run; for example,
        // after cleanups at 60000 and at 120001, a reader last used at 59000 is stopped and one
        // used at 61000 is kept.
        if (time - lastCleanupTime > 60000L) {
            int removed = 0;
            int total;
            synchronized (udpReaders) {
                total = udpReaders.size();
                Iterator<Map.Entry<InetSocketAddress, UdpChannelReader>> it = udpReaders.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<InetSocketAddress, UdpChannelReader> entry = it.next();
                    UdpReader w = entry.getValue();
                    if (w.getLastUsed() < lastCleanupTime) {
                        stopUdpReader(w);
                        it.remove();
                        removed++;
                    }
                }
            }
            if (removed > 0) {
                LOG.warn("Removed udpreaders: total={} removed={}", total, removed);
            }
            lastCleanupTime = time;
        }
    }

    /**
     * Start the packet manager and its periodic maintenance task.
     */
    public void start3() {
        LOG.info("Starting packet manager");
        // The control handler must exist before TCP packets arrive, because orphaned segments are
        // answered through it.
        this.controlHandler = createHandler(0, tunnelConfig, hostServices, packetSink, routingConfig, proxyContext);
        this.dnsReader.start();

        // The maintenance period is the current deferral delay, capped at 2000 ms.
        long deltaMs = Math.min(2000L, deferralDelayMs());

        maintenanceTask = TaskScheduler.INSTANCE.scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                // Each tick handles incompatible foreground apps, expires TIME_WAIT handlers,
                // calls the onStop hook and then resumes deferred packets, in that order.
                hostServices.handleIncompatibleForegroundApps(tunnelConfig);

                cleanupTimeWaitHandlers();

                onStop();

                resumeDeferredPackets();
            }
        }, deltaMs, deltaMs);
    }

    public TaskScheduler2.TaskFuture maintenanceTask;

    public void dnsQuery(String host) {
        synchronized (this) {
            DnsManager reader = dnsReader;
            if (reader != null) {
                // Passes the host to blockDomainLater; with no reader the request is dropped with
                // an error log.
                reader.blockDomainLater(host);
                return;
            }
            LOG.error("DNS reader null, dropping packet");
        }
    }

    public void setDnsFlag(String host, boolean flag) {
        synchronized (this) {
            DnsManager reader = dnsReader;
            if (reader != null) {
                // Passes the host and flag to allowDomainLater; with no reader only an error is
                // logged.
                reader.allowDomainLater(host, flag);
            } else {
                LOG.error("DNS reader null, dropping packet");
            }
        }
    }

    public void stop() {
        // Tears down in order: maintenance, listener, retransmits, DNS reader, UDP readers, the
        // static ICMP workers, then TCP handlers reset with false, and the time-wait list.
        LOG.warn("Stopping");
        if (maintenanceTask != null) {
            maintenanceTask.cancel();
            maintenanceTask = null;
        }
        connectionMonitor.removeListener(this);

        synchronized (retransmitHandlers) {
            if (retransmitTask != null) {
                retransmitTask.cancel();
            }
            retransmitHandlers.clear();
        }

        this.dnsReader.stop();

        synchronized (udpReaders) {
            for (UdpReader entry : udpReaders.values()) {
                entry.stop();
            }
            udpReaders.clear();
        }

        // The worker slots are static, so this stops the workers for every instance of this class.
        for (int i = 0; i < proxyWorkers.length; i++) {
            if (proxyWorkers[i] != null) {
                proxyWorkers[i].stop();
                proxyWorkers[i] = null;
            }
        }

        resetHandlers(false);
        synchronized (timeWaitHandlers) {
            timeWaitHandlers.clear();
        }
        LOG.warn("Stopped");
    }

    public final boolean isDnsBlocked(IPPacket p) {
        // True when the DNS reader does not bandwidth-manage the destination's host address;
        // deferPacketIfNeeded defers only such SYNs.
        return !dnsReader.isBandwidthManaged(p.getDestination().getHostAddress());
    }

    public final synchronized IpCaptureHandler getIpHandler(OutsideProtocolConfig.OutsideProtocol protocol) throws NotFoundException {
        // Based on the configured protocol
        if (protocol != OutsideProtocolConfig.OutsideProtocol.OPENVPN) {
            throw new NotFoundException("No IP handler for " + protocol);
        }
        if (ipHandler == null) {
            // Built once and reused; it receives handlerListener, so its connections report closes
            // and TIME_WAIT back to this manager.
            this.ipHandler = new OpenVpnCaptureHandler(0, tunnelConfig, hostServices, packetSink, netStack, routingConfig, proxyContext, connectionMonitor, connectionDispatcher, this.configProvider.getActiveProfile(), managerCache, handlerListener, memoryMonitor);
        }

        return this.ipHandler;
    }

    /**
     * Return the worker for the IP version. If no worker exists, one is created and started.
     *
     * @param proxyWorkers
     *            worker slots for IPv4 and IPv6
     * @param isIpv6
     *            set to true for IPv6
     * @return the worker
     * @throws NotFoundException
     *             if the worker can't be created
     */
    public final ProxyWorker getOrStartWorker(ProxyWorker[] proxyWorkers, boolean isIpv6, final ValueGetter<Void, IcmpHandler> handlerCreator) throws NotFoundException {
        // Synchronized on the array so two threads can't both create the worker for the same slot;
        // index 1 is IPv6 and index 0 IPv4.
        synchronized (proxyWorkers) {
            if (proxyWorkers[isIpv6 ? 1 : 0] == null) {
                try {
                    proxyWorkers[isIpv6 ? 1 : 0] = handlerCreator.func(null);
                    proxyWorkers[isIpv6 ? 1 : 0].start();
                } catch (RuntimeException ex) {
                    // A RuntimeException from creation or start becomes NotFoundException, with
                    // the original as its cause.
                    throw new NotFoundException(ex);
                }
            }
            return proxyWorkers[isIpv6 ? 1 : 0];
        }
    }

    public final boolean captureIfRuleMatches(IPPacket p) {
        // Capture is tried only while ZTNA is on; otherwise every packet goes through normal
        // processing.
        if (!cacheConfig.isZtnaOn()) {
            return false;
        }

        boolean captured = false;
        try {
            // If there is a match on the inside then capture and send to outside capture handler.
            int dstPort;
            try {
                dstPort = PacketPorts.getPort(p);
            } catch (NotFoundException ex) {
                // If the packet contains no ports then we'll configure a wildcard port.
                dstPort = CaptureRuleConfig.PORT_WILDCARD;
            }

            CaptureRuleConfig.NetworkProtocol networkProtocol = CaptureRuleConfig.NetworkProtocol.lookup(p.getProtocol());
            // A NotFoundException from this lookup means no rule matched and ends in the outer
            // catch, leaving the packet uncaptured.
            CaptureRuleConfig captureRule = configProvider.getActiveProfile().findRule(p.getDestination(), dstPort, CaptureRuleConfig.ForwardMode.IP, networkProtocol);

            try {
                IpCaptureHandler ch = getIpHandler(captureRule.getOutsideProtocol());
                InetSocketAddress dst = new InetSocketAddress(p.getDestination(), dstPort);
                LOG.debug("Packet is captured: destination={} proto={}", dst, networkProtocol);
                // The whole IP packet buffer is sent, keyed by destination and port; a wildcard
                // port stands in for protocols without ports.
                ch.sendToServer(dst, p.getBuffer());

                captured = true;
            } catch (IOException | NotFoundException ex) {
                // Send fallback in the event of an an issue sending to the capture handler.
                LOG.warn("Error sending captured packet, fallback to origin: {} {}", p, ex.getMessage());
            }
        } catch (NotFoundException ex) {
            // No capture rule matches.
        } catch (InvalidInputException ex) {
            // Invalid input, not captured.
        }

        // True only after a successful send; a failed send returns false, so processPacket goes on
        // to handle the packet normally.
        return captured;
    }
}
