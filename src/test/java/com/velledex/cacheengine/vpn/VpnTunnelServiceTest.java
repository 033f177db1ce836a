package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.ComponentHost;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.CacheService2.ServiceState2;
import com.velledex.cacheengine.manager.P02Fakes;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.EventBus;
import com.velledex.net.packets.IPPacket;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.web.net.InetHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import app.cache3.ThreadedEventBus;
import app.core.PreferenceApi;
import app.dcp.ProxyListener;
import app.problemreport.ConnectionInfo;
import app.reporting.AnalyticsTracker;
import sun.misc.Unsafe;
import tun.ShadowTunVpnService;
import tun.TunStandIn;

/**
 * The tunnel job: the program's VPN service runs (Robolectric's service controller), the pause
 * controller resumes the VPN, and the service brings up the tunnel with the packet engine over it.
 * IP packets put into the tunnel's stand-in (a DNS query, a TCP SYN) are answered by the engine
 * through the tunnel; when the controller pauses, the tunnel goes down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunVpnService.class)
public class VpnTunnelServiceTest {

    final Map<Object, Object> store = new HashMap<>();
    final List<String> calls = new ArrayList<>();
    final EventBus bus = new ThreadedEventBus();
    TunStandIn tun;
    VpnServiceManagerState controller;
    ServiceController<VpnCacheService> service;
    ServerSocket upstream;

    @Before
    public void setUp() throws Exception {
        System.setProperty("velledex.unitTest", "true");
        GlobalConfig global = new GlobalConfig();
        global.doTestSetup();
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);
        upstream = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        tun = TunStandIn.install();

        // The pause controller with the fields its resume and pause use (see VpnServiceManagerStateTest).
        Application app = RuntimeEnvironment.getApplication();
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        controller = (VpnServiceManagerState) ((Unsafe) theUnsafe.get(null)).allocateInstance(VpnServiceManagerState.class);
        set(controller, "context", app);
        set(controller, "prefs", P02Fakes.prefs(store));
        set(controller, "eventBus", bus);
        set(controller, "trafficRedirectorHelper", P02Fakes.recorder(ProxyListener.class, calls));
        set(controller, "metricsReporter", P02Fakes.recorder(AnalyticsTracker.class, calls));
        set(controller, "featureHandlers", new ArrayList<>());
        set(controller, "trafficRedirectingState", NetworkTrafficRedirectingState.STOPPED);
        set(controller, "serviceState", ServiceState2.STARTED);

        ComponentProvider.INSTANCE.register(new Host(app));
        service = Robolectric.buildService(VpnCacheService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        TunStandIn.uninstall();
        MoboConfigInstance.reset(); // the next start in this sandbox loads the app's own configuration
        ComponentProvider.INSTANCE.register(null);
        upstream.close();
        MoboConfigInstance.setMoboConfig(null);
    }

    @Test
    public void resumedVpnAnswersDnsAndTcpThroughTheTunnelAndPauseTakesItDown() throws Exception {
        controller.resumeVpn(Constants.VpnEvent.CONNECTION_CHANGE);
        VpnCacheService svc = service.get();
        assertTrue("tunnel up", waitFor(() -> svc.tunnel != null));
        assertNotNull("established through VpnService.Builder", tun.builder);

        InetAddress app = InetAddress.getByName("10.8.0.1");
        Message query = Message.newQuery(Record.newRecord(Name.fromString("www.example.com."), Type.A, DClass.IN));
        InetSocketAddress dns = new InetSocketAddress(Constants.getDnsAddresses().get(0), 53);
        IPPacket q = InetHelper.buildPacket(query, new InetSocketAddress(app, 5353), dns);
        tun.send(bytes(q.getBuffer()));
        byte[] answer = next(p -> p[9] == 17);
        assertNotNull("DNS answer", answer);
        Message m = new Message(InetHelper.getPayloadBuffer(new IPPacket(ByteBuffer.wrap(answer))));
        assertEquals(query.getHeader().getID(), m.getHeader().getID());
        assertTrue(m.getHeader().getFlag(Flags.QR));
        assertEquals(dns.getAddress(), new IPPacket(ByteBuffer.wrap(answer)).getSource());

        int port = upstream.getLocalPort();
        tun.send(syn(app, 40000, InetAddress.getByName("127.0.0.1"), port, 1000));
        byte[] synAck = next(p -> p[9] == 6 && (p[33] & 0x12) == 0x12);
        assertNotNull("SYN-ACK", synAck);
        assertEquals(1001, ByteBuffer.wrap(synAck, 28, 4).getInt());
        assertEquals(40000, ByteBuffer.wrap(synAck, 22, 2).getShort() & 0xffff);

        controller.pauseVpn(Constants.VpnEvent.DOZE_MODE_CHANGE);
        assertTrue("tunnel down", waitFor(() -> svc.tunnel == null));
        assertFalse("device closed", tun.open);
    }

    @Test
    public void udpDatagramIsRelayedOverAProtectedSocketAndTheAnswerComesBackToTheApp() throws Exception {
        controller.resumeVpn(Constants.VpnEvent.CONNECTION_CHANGE);
        VpnCacheService svc = service.get();
        assertTrue("tunnel up", waitFor(() -> svc.tunnel != null));
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try {
                    DatagramPacket d = new DatagramPacket(new byte[100], 100);
                    echo.receive(d);
                    byte[] reply = ("pong:" + new String(d.getData(), 0, d.getLength(), StandardCharsets.ISO_8859_1))
                            .getBytes(StandardCharsets.ISO_8859_1);
                    echo.send(new DatagramPacket(reply, reply.length, d.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();

            InetAddress app = InetAddress.getByName("10.8.0.1");
            tun.send(udp(app, 41000, InetAddress.getByName("127.0.0.1"), echo.getLocalPort(), "ping"));
            byte[] answer = next(p -> p[9] == 17);
            assertNotNull("relayed answer", answer);
            ByteBuffer b = ByteBuffer.wrap(answer);
            assertEquals(echo.getLocalPort(), b.getShort(20) & 0xffff);
            assertEquals(41000, b.getShort(22) & 0xffff);
            assertEquals("pong:ping", new String(answer, 28, answer.length - 28, StandardCharsets.ISO_8859_1));
            assertEquals("UDP checksum", 0xffff, sum(answer, 20, answer.length - 20, sum(answer, 12, 8, 0) + 17 + answer.length - 20));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A UDP/IPv4 packet carrying the text (UDP checksum left 0: none, as IPv4 allows). */
    static byte[] udp(InetAddress src, int sport, InetAddress dst, int dport, String text) {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer b = ByteBuffer.allocate(28 + data.length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) (28 + data.length)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0);
        b.put(src.getAddress()).put(dst.getAddress());
        b.putShort((short) sport).putShort((short) dport).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        b.putShort(10, (short) ~sum(b.array(), 0, 20, 0));
        return b.array();
    }

    static byte[] bytes(ByteBuffer b) {
        ByteBuffer d = b.duplicate();
        d.rewind();
        byte[] out = new byte[d.remaining()];
        d.get(out);
        return out;
    }

    /** A TCP SYN with valid IPv4 and TCP checksums. */
    static byte[] syn(InetAddress src, int sport, InetAddress dst, int dport, int seq) {
        ByteBuffer b = ByteBuffer.allocate(40);
        b.put((byte) 0x45).put((byte) 0).putShort((short) 40).putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0);
        b.put(src.getAddress()).put(dst.getAddress());
        b.putShort((short) sport).putShort((short) dport).putInt(seq).putInt(0);
        b.put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putShort((short) 0).putShort((short) 0);
        byte[] p = b.array();
        b.putShort(10, (short) ~sum(p, 0, 20, 0));
        b.putShort(36, (short) ~sum(p, 20, 20, sum(p, 12, 8, 0) + 6 + 20));
        return p;
    }

    static int sum(byte[] a, int off, int len, long start) {
        long s = start;
        for (int i = 0; i < len; i += 2) {
            s += ((a[off + i] & 0xff) << 8) | (i + 1 < len ? a[off + i + 1] & 0xff : 0);
        }
        while ((s >> 16) != 0) s = (s & 0xffff) + (s >> 16);
        return (int) s;
    }

    byte[] next(Predicate<byte[]> check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            byte[] p = tun.receive(100);
            if (p != null && check.test(p)) {
                return p;
            }
        }
        return null;
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static void set(Object target, String name, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // the superclass declares it
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** An interface double answering from the map by method name, otherwise defaults. */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (answers.containsKey(m.getName())) return answers.get(m.getName());
            if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, args);
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == long.class) return 0L;
            if (r == int.class) return 0;
            if (m.getName().equals("toString")) return type.getSimpleName();
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (m.getName().equals("equals")) return p == args[0];
            if (r.isInterface()) return stub(r, Map.of());
            return null;
        });
    }

    /** The graph stand-in: the service's injected members are the controller, the bus and doubles. */
    class Host implements ComponentHost {
        final Context context;

        Host(Context context) {
            this.context = context;
        }

        @Override
        public Context getApplicationContext() {
            return context;
        }

        /** The component: what it injects (a receiver, a job) gets the same doubles. */
        @Override
        public Object getComponent() {
            Class<?> type = com.velledex.cacheengine.CacheComponent.class;
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
                if (m.getReturnType() == void.class && args != null && args.length == 1) {
                    injectMembers(args[0]);
                    return null;
                }
                return m.invoke(stub(type, Map.of()), args);
            });
        }

        @Override
        public void injectMembers(Object obj) {
            try {
                for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (!f.isAnnotationPresent(Inject.class)) continue;
                        f.setAccessible(true);
                        f.set(obj, doubleFor(f));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        Object doubleFor(Field f) {
            Class<?> t = f.getType();
            if (f.getName().equals("serviceManagerState")) return controller;
            if (t == EventBus.class) return bus;
            if (t.isAssignableFrom(PreferenceApi.class)) return P02Fakes.prefs(store);
            if (t == ConnectionInfo.class) return new ConnectionInfo();
            if (t == FeatureManager.class) return new FeatureManager(P02Fakes.prefs(store), null, null, null, null, null, null, null, null) {
                @Override
                public java.util.List getItems() {
                    return java.util.Collections.emptyList();
                }
            };
            if (t == app.dcp.AddressResolver.class) return stub(t, Map.of("getConnectionType", ConnectionType.WIFI,
                    "getServerQuota", stub(app.cache3.ServerQuotaManager.class, Map.of())));
            if (t == com.velledex.cacheengine.manager.UiHelper.class) return new platform.CacheController(context, P02Fakes.prefs(store),
                    stub(client.ClientContext.class, Map.of()));
            if (t.isInterface()) return stub(t, Map.of());
            return null;
        }
    }
}
