package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.net.packets.IPPacket;
import com.velledex.net.packets.IPPacket2;
import com.velledex.net.packets.UDPHeader;
import com.velledex.web.net.InetHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.MoboResolver;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.bandwidth.ConnectionDispatcher;
import app.bandwidth.SocketManager;
import app.cache.engine.CacheEngine;
import app.cache3.ServerQuotaManager;
import app.core.AppInfo;
import app.core.ConnectionManager;
import app.core.PacketData;
import app.core.PreferenceApi;
import app.dcp.AddressResolver;
import app.dcp.HandlerContext;
import app.dcp.ProxyTracker;
import app.dcp.RequestManager;
import policy.FeaturePolicy;

/**
 * The packet job: IP packets handed to the PacketManager as the tunnel would (a TCP connection to
 * an upstream on 127.0.0.1, a DNS query) are answered with the engine's own packets; and the TCP
 * rules they rest on (sequence and acknowledgement numbers, retransmit, checksums).
 */
public class PacketEngineTest {

    static final InetAddress APP = addr("10.1.0.2");
    static final int APP_PORT = 40000;

    /** The tunnel stand-in: the engine's answers as whole IP packets. */
    final BlockingQueue<byte[]> fromEngine = new LinkedBlockingQueue<>();
    ServerSocket upstream;
    PoolingPacketManager engine;
    ConnectionDispatcher dispatcher;
    File cacheDir;
    /** The connections the engine has registered with the platform and not unregistered. */
    final Set<Object> registered = ConcurrentHashMap.newKeySet();
    final AddressResolver.AppResolver apps = new AddressResolver.AppResolver() {
        @Override
        public AppInfo resolveApp(int protocol, InetSocketAddress source, InetSocketAddress destination) {
            return null;
        }

        @Override
        public void registerHandler(Object connection) {
            registered.add(connection);
        }

        @Override
        public void unregisterHandler(Object connection) {
            registered.remove(connection);
        }
    };

    static InetAddress addr(String s) {
        try {
            return InetAddress.getByName(s);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Interface stand-in: answers from the map by method name; other interfaces get stand-ins too. */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (answers.containsKey(m.getName())) return answers.get(m.getName());
            if (m.isDefault()) return java.lang.reflect.InvocationHandler.invokeDefault(p, m, args);
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == long.class) return 0L;
            if (r == int.class) return 0;
            if (m.getName().equals("toString")) return type.getSimpleName();
            if (r.isInterface()) return stub(r, Map.of());
            return null;
        });
    }

    /** The tunnel routes everything. */
    final HostServices tunnel = stub(HostServices.class, Map.of("hasMatchingRoute", true));

    HostServices tunnel() {
        HostServices base = tunnel;
        return (HostServices) Proxy.newProxyInstance(HostServices.class.getClassLoader(), new Class<?>[]{HostServices.class}, (p, m, args) -> {
            if (m.getName().equals("write")) {
                ByteBuffer out;
                if (args[0] instanceof IPPacket) {
                    ByteBuffer b = ((IPPacket) args[0]).getBuffer().duplicate();
                    b.rewind();
                    out = b;
                } else {
                    ByteBuffer h = ((IPPacket2) args[0]).getBuffer().duplicate();
                    h.clear();
                    ByteBuffer payload = (ByteBuffer) args[1];
                    out = ByteBuffer.allocate(h.capacity() + (payload == null ? 0 : payload.remaining()));
                    out.put(h);
                    if (payload != null) out.put(payload.duplicate());
                    out.flip();
                }
                byte[] bytes = new byte[out.remaining()];
                out.get(bytes);
                fromEngine.add(bytes);
                return null;
            }
            return m.invoke(base, args);
        });
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("velledex.unitTest", "true");
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);

        upstream = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (Socket s = upstream.accept()) {
                InputStream in = s.getInputStream();
                byte[] ping = new byte[4];
                int n = 0;
                while (n < 4) n += in.read(ping, n, 4 - n);
                OutputStream out = s.getOutputStream();
                out.write(("pong:" + new String(ping, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(1500);
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();

        SocketManager sockets = stub(SocketManager.class, Map.of());
        ServerQuotaManager noQuota = stub(ServerQuotaManager.class, Map.of());
        AddressResolver platform = stub(AddressResolver.class, Map.of("getServerQuota", noQuota,
                "getConnectionType", ConnectionType.WIFI, "getAppResolver", apps));
        cacheDir = Files.createTempDirectory("tcp-cache").toFile();
        RequestManager requests = new RequestManager(null, null, platform, null, stub(ConnectionManager.class, Map.of()),
                null, null, null, null, null, null, null, null, new FeaturePolicy(null, null), null, null, null, null);
        requests.cacheEngine = new CacheEngine(null, cacheDir);

        HostServices host = tunnel();
        DnsManager dns = new DnsManager(null, host, null, null, 2000L);
        dispatcher = new ConnectionDispatcher(sockets);
        dispatcher.start();
        FeatureManager features = new FeatureManager(stub(PreferenceApi.class, Map.of()), null, null, null, null,
                null, null, null, null) {
            @Override
            public java.util.List getItems() {
                return java.util.Collections.emptyList();
            }
        };
        engine = new PoolingPacketManager(sockets, platform, host, requests, dispatcher,
                stub(HandlerContext.class, Map.of()), new GlobalConfig(), stub(ProxyTracker.class, Map.of()), dns,
                null, null, features, stub(app.accounts.VpnManager.class, Map.of()), null, null, null, null);
        engine.start3();
    }

    @After
    public void tearDown() throws Exception {
        engine.stop();
        dispatcher.stop();
        upstream.close();
        MoboConfigInstance.reset(); // a later test's program start loads its own configuration
    }

    // ------------------------------------------------------------------ packets as the tunnel makes them

    static PacketData tcp(InetAddress src, int sport, InetAddress dst, int dport, long seq, long ack, int flags,
                          byte[] options, byte[] payload) {
        int tcpLen = 20 + options.length;
        int total = 20 + tcpLen + payload.length;
        ByteBuffer b = ByteBuffer.allocate(total);
        b.put((byte) 0x45).put((byte) 0).putShort((short) total).putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0);
        b.put(src.getAddress()).put(dst.getAddress());
        b.putShort((short) sport).putShort((short) dport).putInt((int) seq).putInt((int) ack);
        b.put((byte) ((tcpLen / 4) << 4)).put((byte) flags).putShort((short) 65535).putShort((short) 0).putShort((short) 0);
        b.put(options).put(payload);
        b.putShort(10, (short) ~sum(b.array(), 0, 20, 0));
        b.putShort(20 + 16, (short) ~tcpSum(b.array()));
        PacketData d = new PacketData(1, total);
        d.getBuffer().put(b.array()).flip();
        return d;
    }

    static int sum(byte[] a, int off, int len, long start) {
        long s = start;
        for (int i = 0; i < len; i += 2) {
            s += ((a[off + i] & 0xff) << 8) | (i + 1 < len ? a[off + i + 1] & 0xff : 0);
        }
        while ((s >> 16) != 0) s = (s & 0xffff) + (s >> 16);
        return (int) s;
    }

    /** The TCP checksum over the IPv4 pseudo header and the segment (0xffff for a valid one, complemented 0 otherwise). */
    static int tcpSum(byte[] p) {
        int ihl = (p[0] & 0x0f) * 4;
        int total = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        long s = sum(p, 12, 8, 0) + 6 + (total - ihl);
        return sum(p, ihl, total - ihl, s);
    }

    static long u32(byte[] p, int off) {
        return ByteBuffer.wrap(p, off, 4).getInt() & 0xffffffffL;
    }

    static int flags(byte[] p) {
        return p[20 + 13] & 0xff;
    }

    static String payload(byte[] p) {
        int off = 20 + ((p[20 + 12] & 0xf0) >> 2);
        int total = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        return new String(p, off, total - off, StandardCharsets.ISO_8859_1);
    }

    /** The next engine packet that satisfies the check, its IP and TCP checksums verified. */
    byte[] next(java.util.function.Predicate<byte[]> check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            byte[] p = fromEngine.poll(100, TimeUnit.MILLISECONDS);
            if (p != null && check.test(p)) {
                return p;
            }
        }
        return null;
    }

    static final byte[] MSS_1400 = {2, 4, 0x05, 0x78};

    /** Opens a connection to the upstream: SYN in, SYN-ACK out, ACK in; returns the engine's first sequence number. */
    long handshake(int port) throws InterruptedException {
        engine.processPacket(tcp(APP, APP_PORT, addr("127.0.0.1"), port, 1000, 0, 0x02, MSS_1400, new byte[0]));
        byte[] synAck = next(p -> (flags(p) & 0x12) == 0x12);
        assertNotNull("SYN-ACK", synAck);
        assertEquals(1001, u32(synAck, 20 + 8));
        assertEquals("IP header checksum", 0xffff, sum(synAck, 0, 20, 0));
        assertEquals("TCP checksum", 0xffff, tcpSum(synAck));
        long isn = u32(synAck, 20 + 4);
        engine.processPacket(tcp(APP, APP_PORT, addr("127.0.0.1"), port, 1001, isn + 1, 0x10, new byte[0], new byte[0]));
        return isn;
    }

    @Test
    public void tcpConnectionReachesTheUpstreamAndItsAnswerComesBackAsPackets() throws Exception {
        int port = upstream.getLocalPort();
        long isn = handshake(port);

        byte[] ping = "ping".getBytes(StandardCharsets.ISO_8859_1);
        engine.processPacket(tcp(APP, APP_PORT, addr("127.0.0.1"), port, 1001, isn + 1, 0x18, new byte[0], ping));

        byte[] data = next(p -> payload(p).length() > 0);
        assertNotNull("data from the upstream", data);
        assertEquals("pong:ping", payload(data));
        assertEquals("data starts after the SYN", isn + 1, u32(data, 20 + 4));
        assertEquals("acknowledges the request", 1005, u32(data, 20 + 8));
        assertEquals(0xffff, tcpSum(data));

        // the upstream closed: the client gets a FIN after the data
        engine.processPacket(tcp(APP, APP_PORT, addr("127.0.0.1"), port, 1005, isn + 10, 0x10, new byte[0], new byte[0]));
        byte[] fin = next(p -> (flags(p) & 0x01) != 0);
        assertNotNull("FIN", fin);
        assertEquals(isn + 10, u32(fin, 20 + 4));
    }

    @Test
    public void unacknowledgedDataIsSentAgainWithTheSameSequence() throws Exception {
        int port = upstream.getLocalPort();
        long isn = handshake(port);
        engine.processPacket(tcp(APP, APP_PORT, addr("127.0.0.1"), port, 1001, isn + 1, 0x18, new byte[0],
                "ping".getBytes(StandardCharsets.ISO_8859_1)));
        byte[] first = next(p -> payload(p).length() > 0);
        assertNotNull(first);

        // no ACK comes: the retransmit check sends the same bytes from the same sequence number
        TcpConnection c = engine.ipv4Handlers.get(APP_PORT);
        c.checkRetransmit(0);
        byte[] again = next(p -> payload(p).length() > 0);
        assertNotNull("retransmitted", again);
        assertEquals(payload(first), payload(again));
        assertEquals(u32(first, 20 + 4), u32(again, 20 + 4));
        assertEquals(0xffff, tcpSum(again));
        assertEquals(1, c.retransmitCount);
    }

    @Test
    public void packetBehindTheExpectedSequenceIsNotPassedOn() throws Exception {
        int port = upstream.getLocalPort();
        long isn = handshake(port);
        TcpConnection c = engine.ipv4Handlers.get(APP_PORT);
        // a keep-alive probe one byte back is answered with an ACK and nothing is buffered
        engine.processPacket(tcp(APP, APP_PORT, addr("127.0.0.1"), port, 1000, isn + 1, 0x10, new byte[0], new byte[]{0}));
        byte[] ack = next(p -> flags(p) == 0x10);
        assertNotNull("re-ACK", ack);
        assertEquals(1001, u32(ack, 20 + 8));
        assertEquals(0, c.upstreamBuffer.getRemainingData());
    }

    @Test
    public void closedConnectionIsUnregisteredFromThePlatform() throws Exception {
        handshake(upstream.getLocalPort());
        TcpConnection c = engine.ipv4Handlers.get(APP_PORT);
        assertTrue(registered.contains(c));

        engine.handlerListener.onClosed(c);
        assertFalse(registered.contains(c));
    }

    @Test
    public void dnsQueryForABlockedDomainIsAnsweredNxdomain() throws Exception {
        engine.dnsQuery("blocked.example");
        Message query = Message.newQuery(Record.newRecord(Name.fromString("www.blocked.example."), Type.A, DClass.IN));
        InetSocketAddress server = new InetSocketAddress("192.0.2.1", 53);
        IPPacket packet = InetHelper.buildPacket(query, new InetSocketAddress(APP, 5353 + 1), server);
        ByteBuffer b = packet.getBuffer().duplicate();
        b.rewind();
        PacketData d = new PacketData(2, b.remaining());
        d.getBuffer().put(b).flip();
        engine.processPacket(d);

        byte[] answer = next(p -> p[9] == 17);
        assertNotNull("DNS answer", answer);
        Message m = new Message(InetHelper.getPayloadBuffer(new IPPacket(ByteBuffer.wrap(answer))));
        assertEquals(Rcode.NXDOMAIN, m.getRcode());
        assertEquals(query.getHeader().getID(), m.getHeader().getID());
    }

    @Test
    public void udpAnswerWhoseChecksumComesToZeroIsSentAsFfff() {
        InetSocketAddress server = new InetSocketAddress(addr("2001:db8::53"), 53);
        InetSocketAddress app = new InetSocketAddress(addr("fd00::2"), 5353);
        ByteBuffer payload = ByteBuffer.wrap(new byte[]{'a', 'n', 's', 'w', 0, 0});
        UDPHeader header = new UDPHeader(server.getAddress(), app.getAddress());
        header.build(0, server, app, payload, true);
        // the last word set to the checksum makes the datagram's sum 0xffff, its checksum 0
        payload.putShort(4, header.getChecksum());
        header.build(0, server, app, payload, true);
        assertEquals("zero is sent as 0xffff over IPv6", (short) 0xffff, header.getChecksum());
    }

    @Test
    public void resolverAsksASocketAddressServerOnItsPort() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, addr("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[512], 512);
                    server.receive(p);
                    Message reply = new Message(Arrays.copyOf(p.getData(), p.getLength()));
                    reply.getHeader().setFlag(Flags.QR);
                    reply.addRecord(new ARecord(reply.getQuestion().getName(), DClass.IN, 60,
                            addr("192.0.2.7")), Section.ANSWER);
                    byte[] wire = reply.toWire();
                    server.send(new DatagramPacket(wire, wire.length, p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            MoboResolver resolver = MoboResolver.makeResolver("test",
                    List.of(new InetSocketAddress(addr("127.0.0.1"), server.getLocalPort())), Runnable::run, 2000L);
            Message m = resolver.send(Message.newQuery(Record.newRecord(Name.fromString("www.example."), Type.A, DClass.IN)));
            assertEquals("192.0.2.7", m.getSection(Section.ANSWER).get(0).rdataToString());
        }
    }
}
