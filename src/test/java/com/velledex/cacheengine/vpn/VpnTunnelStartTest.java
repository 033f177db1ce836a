package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Looper;

import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.ProtectionStatusMonitor;
import com.velledex.net.packets.IPPacket;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.web.net.InetHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.core.PrefKey;
import app.stats5.DnsStatsCollector;
import tun.TunStandIn;

/**
 * The VPN from the program's start: the main screen's VPN prompt, the user's consent, command 111;
 * the VPN service comes up in the foreground with its tunnel (the TUN stand-in), and an app's
 * traffic flows through it: DNS answered by the resolver the Wi-Fi network names (a server on this
 * machine) and counted in the DNS statistics, a blacklisted name blocked, UDP relayed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class VpnTunnelStartTest {

    static final InetAddress APP = address("10.8.0.1");
    static final InetAddress LOCAL = address("127.0.0.1");

    VpnApplication app;
    TunStandIn tun;
    DatagramSocket resolver;
    final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (VpnApplication) RuntimeEnvironment.getApplication();
        tun = TunStandIn.install();
        // the Wi-Fi network's DNS server: names under app.test answer this machine, others do not exist
        resolver = new DatagramSocket(53, LOCAL);
        Thread t = new Thread(this::resolve, "resolver");
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        TunStandIn.uninstall();
        resolver.close();
        CacheInitializer.cacheModule = null;
    }

    @Test
    public void consentBringsTheVpnUpAndAppTrafficFlowsThroughTheTunnel() throws Exception {
        wifiUp();
        // the main screen's VPN prompt (VpnMainMoboActivity.handlePermissions) asks the system for consent
        Intent prompt = new Intent(app, VpnPromptActivity.class).putExtra("enable_and_close", true).putExtra("force_check_vpn", true);
        Activity activity = Robolectric.buildActivity(VpnPromptActivity.class, prompt).setup().get();
        ShadowActivity.IntentForResult consent = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the system's consent screen", consent);
        // the user agrees: from now on the system holds the app's consent
        ShadowVpnService.setPrepareResult(null);
        Shadows.shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        runStartedServices();
        // the platform tells the network callbacks the service registered of the Wi-Fi network that is up
        wifiUp();

        VpnCacheService svc = service(VpnCacheService.class);
        assertTrue(app.component2.getPreferences().getBoolean(PrefKey.ENABLED));
        assertTrue("tunnel up", waitFor(() -> svc.tunnel != null));
        assertTrue(tun.open);
        assertEquals(NetworkTrafficRedirectingState.STARTED, svc.serviceManagerState.getNetworkTrafficRedirectingState());
        // the redirect reports reached the feature statuses' listener, the status monitor (the event bus
        // delivers them on a pool, so the last one it heard may lag)
        assertNotNull(((ProtectionStatusMonitor) app.component2.getForegroundMonitor()).redirectingState);
        assertNotNull("in the foreground with its status", Shadows.shadowOf(svc).getLastForegroundNotification());
        CharSequence status = Shadows.shadowOf(svc).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
        assertTrue("the first feature's status, placeholders filled: " + status, status != null && !status.toString().contains("%%"));
        assertTrue(Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size() > 0);

        // DNS: two names answered by the network's resolver, one that does not exist, each counted
        DnsStatsCollector stats = (DnsStatsCollector) svc.dnsStatisticsManager;
        long counted = stats.getScheduler().requestCount;
        assertEquals("127.0.0.1", dns("www.app.test", Rcode.NOERROR));
        assertEquals("127.0.0.1", dns("cdn.app.test", Rcode.NOERROR));
        dns("missing.example", Rcode.NXDOMAIN);
        assertEquals(counted + 3, stats.getScheduler().requestCount);
        // a domain the blacklist file adds under a malware category, with blocking on in the settings, is blocked
        app.component2.getPreferences().putBoolean(PrefKey.BLACKLIST_ENABLED, true);
        svc.domainBlacklist.add("bad.app.test", "malware");
        dns("bad.app.test", Rcode.NXDOMAIN);

        // UDP: a datagram is relayed over a protected socket and the answer comes back
        try (DatagramSocket echo = new DatagramSocket(0, LOCAL)) {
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
            tun.send(udp(41000, LOCAL, echo.getLocalPort(), "ping".getBytes(StandardCharsets.ISO_8859_1)));
            byte[] answer = next(p -> p[9] == 17 && (ByteBuffer.wrap(p).getShort(22) & 0xffff) == 41000);
            assertNotNull("relayed answer", answer);
            assertEquals("pong:ping", new String(answer, 28, answer.length - 28, StandardCharsets.ISO_8859_1));
        }
    }

    // ------------------------------------------------------------------ the platform

    /** The Wi-Fi network comes up, with this machine as its DNS server (its link properties). */
    void wifiUp() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network wifi = null;
        for (Network n : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(n);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                wifi = n;
            }
        }
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(LOCAL);
        Shadows.shadowOf(cm).setLinkProperties(wifi, link);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int c : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN}) {
            Shadows.shadowOf(caps).addCapability(c);
        }
        Shadows.shadowOf(cm).setNetworkCapabilities(wifi, caps);
        // the callbacks registered for Wi-Fi hear of it
        java.lang.reflect.Field registrations = ShadowConnectivityManager.class.getDeclaredField("networkCallbacks");
        registrations.setAccessible(true);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) registrations.get(null)).entrySet()) {
            java.lang.reflect.Field request = e.getValue().getClass().getDeclaredField("request");
            request.setAccessible(true);
            if (((NetworkRequest) request.get(e.getValue())).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                ((ConnectivityManager.NetworkCallback) e.getKey()).onAvailable(wifi);
            }
        }
    }

    /** Runs the services the program started (a command's service starts the VPN service), as Android does. */
    void runStartedServices() throws Exception {
        for (int round = 0; round < 3; round++) {
            for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent() == null) {
                    continue;
                }
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<?> running = null;
                for (ServiceController<?> s : services) {
                    running = cls.isInstance(s.get()) ? s : running;
                }
                if (running == null) {
                    services.add(Robolectric.buildService(cls, started).create().startCommand(0, 1));
                } else {
                    running.withIntent(started).startCommand(0, 2);
                }
            }
            for (int i = 0; i < 10; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }

    <T> T service(Class<T> type) {
        for (ServiceController<?> s : services) {
            if (type.isInstance(s.get())) {
                return type.cast(s.get());
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** The resolver's loop: an A record of this machine for names under app.test, NXDOMAIN for others. */
    void resolve() {
        byte[] buf = new byte[512];
        while (!resolver.isClosed()) {
            try {
                DatagramPacket d = new DatagramPacket(buf, buf.length);
                resolver.receive(d);
                Message q = new Message(java.util.Arrays.copyOf(d.getData(), d.getLength()));
                Message a = new Message(q.getHeader().getID());
                a.getHeader().setFlag(Flags.QR);
                a.addRecord(q.getQuestion(), Section.QUESTION);
                if (q.getQuestion().getName().toString().endsWith(".app.test.")) {
                    a.addRecord(new ARecord(q.getQuestion().getName(), DClass.IN, 60, LOCAL), Section.ANSWER);
                } else {
                    a.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] out = a.toWire();
                resolver.send(new DatagramPacket(out, out.length, d.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        }
    }

    // ------------------------------------------------------------------ an app behind the tunnel

    /** Looks the name up through the tunnel's DNS; the first address answered, or null. */
    String dns(String name, int rcode) throws Exception {
        Message query = Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN));
        InetSocketAddress server = new InetSocketAddress(Constants.getDnsAddresses().get(0), 53);
        tun.send(bytes(InetHelper.buildPacket(query, new InetSocketAddress(APP, 5353), server).getBuffer()));
        byte[] answer = next(p -> p[9] == 17 && (ByteBuffer.wrap(p).getShort(20) & 0xffff) == 53
                && (ByteBuffer.wrap(p).getShort(28) & 0xffff) == query.getHeader().getID());
        assertNotNull("DNS answer for " + name, answer);
        Message m = new Message(InetHelper.getPayloadBuffer(new IPPacket(ByteBuffer.wrap(answer))));
        assertEquals(name, rcode, m.getHeader().getRcode());
        Record[] records = m.getSectionArray(Section.ANSWER);
        return records.length == 0 ? null : ((ARecord) records[0]).getAddress().getHostAddress();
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

    /** A UDP/IPv4 packet from the app (UDP checksum 0: none, as IPv4 allows). */
    static byte[] udp(int sport, InetAddress dst, int dport, byte[] data) {
        ByteBuffer b = ip(17, dst, 8 + data.length);
        b.putShort((short) sport).putShort((short) dport).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        return b.array();
    }

    static ByteBuffer ip(int protocol, InetAddress dst, int payload) {
        ByteBuffer b = ByteBuffer.allocate(20 + payload);
        b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload)).putInt(0).put((byte) 64).put((byte) protocol).putShort((short) 0);
        b.put(APP.getAddress()).put(dst.getAddress());
        b.putShort(10, (short) ~sum(b.array(), 0, 20, 0));
        return b;
    }

    static int sum(byte[] a, int off, int len, long start) {
        long s = start;
        for (int i = 0; i < len; i += 2) {
            s += ((a[off + i] & 0xff) << 8) | (i + 1 < len ? a[off + i + 1] & 0xff : 0);
        }
        while ((s >> 16) != 0) s = (s & 0xffff) + (s >> 16);
        return (int) s;
    }

    static byte[] bytes(ByteBuffer b) {
        ByteBuffer d = b.duplicate();
        d.rewind();
        byte[] out = new byte[d.remaining()];
        d.get(out);
        return out;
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

    static InetAddress address(String literal) {
        try {
            return InetAddress.getByName(literal);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
