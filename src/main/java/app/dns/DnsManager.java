package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.net.packets.IPPacket;
import com.velledex.net.packets.UDPHeader;
import com.velledex.utilities.Constants;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.MoboResolver;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.SocketBinder;

import app.core.PrefKey;
import app.core.TextUtils2;
import app.dcp.ProxyTracker;

/**
 * The tunnel's DNS: answers the DNS queries the device's apps send into the tunnel (the packet
 * engine hands it every UDP packet to port 53). A query to the tunnel's virtual DNS addresses goes
 * to the DNS servers of the active connection, a query to any other server goes to that server;
 * the sockets are bound by the socket binder (protected from the tunnel) and the answer is written
 * back into the tunnel as a UDP packet from the address the app asked. Domains the engine blocks are
 * answered NXDOMAIN without asking anyone; a query no server answers is answered SERVFAIL. A packet
 * that holds no DNS message is dropped and counted.
 */
public class DnsManager {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DnsManager.class.getSimpleName());

    /** The first of the tunnel's virtual DNS addresses (its DNS64 discovery queries go out from here). */
    public static final InetSocketAddress testAddress1 = virtualAddress(0);
    /** The second virtual DNS address (the other end of the discovery packets). */
    public static final InetSocketAddress testAddress2 = virtualAddress(1);

    /**
     * A snapshot of the DNS handlers and virtual addresses of the connection types (indexed by
     * ConnectionType ordinal) and the DNS protocol each connection uses; DnsHandlerManager makes them.
     */
    public interface DnsAddressTable {
        DnsHandler[][] getHandlers();

        InetAddress[][] getAddresses();

        InetHelper.DnsProtocol getProtocol2(ConnectionType connectionType) throws NotFoundException;
    }

    public final ProxyTracker tracker;
    public final PacketWriter tunnel;
    public final SocketBinder binder;
    public final MoboResolver.WorkQueue workQueue;
    public final long timeoutMs;

    /** Domains answered NXDOMAIN, lower case without the root dot. */
    public final Set<String> blockedDomains = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Addresses the tunnel's DNS answered (A/AAAA records), the most recent last. */
    public final Map<String, Boolean> answeredAddresses = Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > MAX_ANSWERED_ADDRESSES;
                }
            });
    public static final int MAX_ANSWERED_ADDRESSES = 4096;

    public volatile boolean running = true;
    /** The packet engine's deferral mark (it hands its available memory when it is made). */
    public volatile long deferredUntil;

    public final AtomicLong queries = new AtomicLong();
    public final AtomicLong answered = new AtomicLong();
    public final AtomicLong failed = new AtomicLong();
    public final AtomicLong malformed = new AtomicLong();
    /** The engine's DNS statistics (requests, blocks, response times) and the per-domain requests, when kept. */
    public volatile app.stats3.MmcSession stats;
    public volatile app.problemreport.ConnectionState requestStats;
    /** The program's domain blacklist (the VPN service's domainBlacklist): its listed domains are blocked too. */
    public volatile app.identity.BlacklistStore blacklist;
    /** The program's settings: with safe DNS on, the tunnel's DNS asks the primary DNS server they name. */
    public volatile app.core.SettingsReader settings;

    public DnsManager(ProxyTracker tracker, PacketWriter tunnel, SocketBinder binder,
                      MoboResolver.WorkQueue workQueue, long timeoutMs) {
        this.tracker = tracker;
        this.tunnel = tunnel;
        this.binder = binder;
        this.workQueue = workQueue;
        this.timeoutMs = timeoutMs;
    }

    private static InetSocketAddress virtualAddress(int index) {
        List<InetAddress> addresses = Constants.getDnsAddresses();
        InetAddress address = addresses.get(Math.min(index, addresses.size() - 1));
        return new InetSocketAddress(address, 53);
    }

    /** Whether {@code address} is one of the tunnel's virtual DNS addresses. */
    public static boolean isVirtualAddress(InetAddress address) {
        return address != null && Constants.getDnsAddresses().contains(address);
    }

    // ------------------------------------------------------------------ life

    public void start() {
        running = true;
    }

    /** Stops answering (answers still on their way are dropped) and forgets the answered addresses. */
    public void stop() {
        running = false;
        answeredAddresses.clear();
    }

    public void setDeferredUntil(long value) {
        this.deferredUntil = value;
    }

    /** Whether {@code packet} is a DNS query to the tunnel's virtual DNS (answered even without a connection). */
    public boolean isDnsPacket(IPPacket packet) {
        return packet.getProtocol() == 17 && isVirtualAddress(packet.getDestination())
                && UDPHeader.getDestinationPort(packet.getBuffer(), packet.getHeaderLen()) == 53;
    }

    /** Whether the tunnel's DNS answered with {@code hostAddress} (an app looked it up through the tunnel). */
    public boolean isBandwidthManaged(String hostAddress) {
        return answeredAddresses.containsKey(hostAddress);
    }

    // ------------------------------------------------------------------ queries

    /**
     * Answers the DNS query {@code packet} an app sent from {@code src} to {@code dst}. The answer is
     * written into the tunnel later, when the server answered.
     *
     * @return false when the packet held no DNS query (it is dropped)
     */
    public boolean submitQuery(final InetSocketAddress src, final InetSocketAddress dst, IPPacket packet) {
        if (!running) {
            LOG.debug("DNS: stopped, dropping the query from {}", src);
            return false;
        }
        final Message query;
        try {
            query = new Message(InetHelper.getPayloadBuffer(packet));
        } catch (IOException | RuntimeException e) {
            malformed.incrementAndGet();
            LOG.warn("DNS: dropping malformed query from {} to {}: {}", src, dst, e.getMessage());
            return false;
        }
        if (query.getHeader().getFlag(Flags.QR) || query.getQuestion() == null) {
            malformed.incrementAndGet();
            LOG.warn("DNS: dropping packet from {} to {}: not a query", src, dst);
            return false;
        }
        queries.incrementAndGet();

        String domain = query.getQuestion().getName().toString(true).toLowerCase(Locale.ROOT);
        final app.stats3.MmcSession stats = this.stats;
        final long started = System.currentTimeMillis();
        if (stats != null) {
            stats.setEnabled(false);
        }
        if (requestStats != null) {
            // the operating mode (domain_statistic.operating_mode, not null): the engine's "PROXY", the column's default
            requestStats.recordDnsStat(src.getAddress().getHostAddress(), null, domain, "PROXY",
                    tracker == null ? null : tracker.getActiveConnectionType(), null, false, false);
        }
        if (isBlocked(domain)) {
            LOG.debug("DNS: {} blocked", domain);
            if (stats != null) {
                stats.stop();
            }
            answer(src, dst, rcodeAnswer(query, Rcode.NXDOMAIN));
            return true;
        }

        final MoboResolver resolver;
        try {
            resolver = resolverFor(dst);
        } catch (UnknownHostException e) {
            LOG.warn("DNS: no server for {} to {}: {}", domain, dst, e.getMessage());
            failed.incrementAndGet();
            answer(src, dst, rcodeAnswer(query, Rcode.SERVFAIL));
            return true;
        }
        resolver.submit(query, new ResolverListener() {
            @Override
            public void receiveMessage(Object id, Message response) {
                response.getHeader().setID(query.getHeader().getID());
                rememberAddresses(response);
                if (stats != null) {
                    stats.setPaused(System.currentTimeMillis() - started, true);
                }
                answer(src, dst, response);
            }

            @Override
            public void handleException(Object id, Exception e) {
                LOG.warn("DNS: {} via {} failed: {}", query.getQuestion().getName(), resolver, e.getMessage());
                failed.incrementAndGet();
                answer(src, dst, rcodeAnswer(query, Rcode.SERVFAIL));
            }
        });
        return true;
    }

    /**
     * The resolver of a query to {@code dst}: for a virtual address the active connection's servers, or with safe
     * DNS on the primary DNS server of the settings (by default the server of the chosen safe DNS level).
     */
    public MoboResolver resolverFor(InetSocketAddress dst) throws UnknownHostException {
        MoboResolver resolver;
        if (isVirtualAddress(dst.getAddress())) {
            ConnectionType type = tracker == null ? null : tracker.getActiveConnectionType();
            List<?> servers = DnsServerSource.INSTANCE.getServers(tracker, type);
            String safeDns = settings != null && settings.getBoolean(PrefKey.DNS_USE_SAFE_DNS)
                    ? settings.getString(PrefKey.DNS_PRIMARY_DNS_IP) : null;
            if (TextUtils2.isNotEmpty(safeDns)) {
                servers = Collections.singletonList(safeDns);
            }
            resolver = MoboResolver.makeResolver(String.valueOf(type), servers, binder, workQueue, timeoutMs);
        } else {
            resolver = MoboResolver.makeResolver(dst.getAddress().getHostAddress(), binder, workQueue, timeoutMs);
            resolver.setPort(dst.getPort());
        }
        return resolver;
    }

    private void rememberAddresses(Message response) {
        for (Record record : response.getSection(Section.ANSWER)) {
            if (record instanceof ARecord) {
                answeredAddresses.put(((ARecord) record).getAddress().getHostAddress(), Boolean.TRUE);
            } else if (record instanceof AAAARecord) {
                answeredAddresses.put(((AAAARecord) record).getAddress().getHostAddress(), Boolean.TRUE);
            }
        }
    }

    private void answer(InetSocketAddress src, InetSocketAddress dst, Message response) {
        if (!running) {
            LOG.debug("DNS: stopped, dropping the answer to {}", src);
            return;
        }
        try {
            tunnel.write(InetHelper.buildPacket(response, dst, src));
            answered.incrementAndGet();
        } catch (IOException | RuntimeException e) {
            LOG.error("DNS: could not write the answer to {}: {}", src, e.getMessage());
        }
    }

    /** An answer to {@code query} carrying only its question and {@code rcode}. */
    public static Message rcodeAnswer(Message query, int rcode) {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        response.getHeader().setRcode(rcode);
        Record question = query.getQuestion();
        if (question != null) {
            response.addRecord(question, Section.QUESTION);
        }
        return response;
    }

    // ------------------------------------------------------------------ blocking

    /** Whether {@code domain} or a domain it is under is blocked. */
    public boolean isBlocked(String domain) {
        if (blacklist != null && blacklist.isBlacklisted(domain)) {
            return true;
        }
        String d = domain;
        while (d != null && !d.isEmpty()) {
            if (blockedDomains.contains(d)) {
                return true;
            }
            int dot = d.indexOf('.');
            d = dot < 0 ? null : d.substring(dot + 1);
        }
        return false;
    }

    /** Blocks {@code host} from the next query on. */
    public void blockDomainLater(String host) {
        blockedDomains.add(normalize(host));
    }

    /** Allows ({@code allow}) or blocks {@code host} from the next query on. */
    public void allowDomainLater(String host, boolean allow) {
        if (allow) {
            blockedDomains.remove(normalize(host));
        } else {
            blockDomainLater(host);
        }
    }

    private static String normalize(String host) {
        String h = host.trim().toLowerCase(Locale.ROOT);
        return h.endsWith(".") ? h.substring(0, h.length() - 1) : h;
    }

    // ------------------------------------------------------------------ unreachable

    /**
     * Answers {@code packet} with an ICMP port unreachable (no connection to send it on): the
     * error quotes the packet's IP header and first 8 payload bytes, from its destination to its
     * source.
     */
    public void sendUnreachable(IPPacket packet) throws IOException {
        tunnel.write(new IPPacket(buildUnreachable(packet)));
    }

    /** The ICMP (ICMPv6) port unreachable error for {@code packet}. */
    public static ByteBuffer buildUnreachable(IPPacket packet) {
        boolean v4 = packet.getSource() instanceof Inet4Address;
        int quoted = Math.min(packet.getHeaderLen() + packet.getPayloadLen(), packet.getHeaderLen() + 8);
        int ipLen = v4 ? 20 : 40;
        int icmpLen = 8 + quoted;
        ByteBuffer b = ByteBuffer.allocate(ipLen + icmpLen);
        byte[] s = packet.getDestination().getAddress();
        byte[] d = packet.getSource().getAddress();
        if (v4) {
            b.put((byte) 0x45).put((byte) 0).putShort((short) (ipLen + icmpLen));
            b.putShort((short) 0).putShort((short) 0);
            b.put((byte) 64).put((byte) 1).putShort((short) 0);
            b.put(s).put(d);
            b.putShort(10, (short) ~fold(sum(0, b.array(), 0, 20)));
            b.put((byte) 3).put((byte) 3);            // destination unreachable, port unreachable
        } else {
            b.putInt(0x60000000).putShort((short) icmpLen).put((byte) 58).put((byte) 64);
            b.put(s).put(d);
            b.put((byte) 1).put((byte) 4);            // destination unreachable, port unreachable
        }
        b.putShort((short) 0).putInt(0);
        b.put(packet.getBuffer().array(), packet.getBuffer().arrayOffset(), quoted);
        long sum = sum(0, b.array(), ipLen, icmpLen);
        if (!v4) {
            sum = sum(sum, s, 0, s.length);
            sum = sum(sum, d, 0, d.length);
            sum += icmpLen + 58;
        }
        b.putShort(ipLen + 2, (short) ~fold(sum));
        b.flip();
        return b;
    }

    private static long sum(long sum, byte[] data, int offset, int len) {
        for (int i = 0; i + 1 < len; i += 2) {
            sum += ((data[offset + i] & 0xFF) << 8) | (data[offset + i + 1] & 0xFF);
        }
        if ((len & 1) != 0) {
            sum += (data[offset + len - 1] & 0xFF) << 8;
        }
        return fold(sum);
    }

    private static long fold(long sum) {
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return sum;
    }

    @Override
    public String toString() {
        return "DnsManager[queries=" + queries + " answered=" + answered + " failed=" + failed
                + " malformed=" + malformed + " blocked=" + blockedDomains.size() + "]";
    }
}
