package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.LaunchApp;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.StatisticsProvider;
import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;
import com.velledex.cacheengine.ProtectionStatusMonitor;
import com.velledex.common.config.DataUsageAggregatorConfig;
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
import org.robolectric.shadows.ShadowWifiInfo;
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
        // (a start test running beside this one in the other fork may hold the port until its process ends)
        for (int i = 0; resolver == null; i++) {
            try {
                resolver = new DatagramSocket(53, LOCAL);
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                Thread.sleep(500);
            }
        }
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
        assertTrue(app.vpnComponent.getPreferences().getBoolean(PrefKey.ENABLED));
        assertTrue("tunnel up", waitFor(() -> svc.tunnel != null));
        assertTrue(tun.open);
        assertEquals(NetworkTrafficRedirectingState.STARTED, svc.serviceManagerState.getNetworkTrafficRedirectingState());
        // the redirect reports reached the feature statuses' listener, the status monitor (the event bus
        // delivers them on a pool, so the last one it heard may lag)
        assertNotNull(((ProtectionStatusMonitor) app.vpnComponent.getForegroundMonitor()).redirectingState);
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
        app.vpnComponent.getPreferences().putBoolean(PrefKey.BLACKLIST_ENABLED, true);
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

    @Test
    public void anAppsPingIsAnsweredThroughTheTunnel() throws Exception {
        vpnUp();
        // ICMP: the echo request goes out over the engine's ICMP socket, the echo reply comes back to the app
        tun.send(icmpEcho(LOCAL, 0x1234, 7, "ping".getBytes(StandardCharsets.ISO_8859_1)));
        byte[] reply = next(p -> p[9] == 1 && p[20] == 0);
        assertNotNull("echo reply", reply);
        assertEquals(LOCAL, InetAddress.getByAddress(java.util.Arrays.copyOfRange(reply, 12, 16)));
        assertEquals(APP, InetAddress.getByAddress(java.util.Arrays.copyOfRange(reply, 16, 20)));
        assertEquals(0xffff, sum(reply, 20, reply.length - 20, 0));
        assertEquals(0x1234, ByteBuffer.wrap(reply).getShort(24) & 0xffff);
        assertEquals(7, ByteBuffer.wrap(reply).getShort(26));
        assertEquals("ping", new String(reply, 28, reply.length - 28, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void allProtectionOffTakesTheTunnelDownAndOnBringsItUpAgain() throws Exception {
        VpnCacheService svc = vpnUp();
        // the user switches "All protection" off in the settings, then on again
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        settings.findViewById(R.id.setting_global_switch).performClick();
        assertTrue("tunnel down", waitFor(() -> svc.tunnel == null));
        assertEquals(NetworkTrafficRedirectingState.STOPPED, svc.serviceManagerState.getNetworkTrafficRedirectingState());
        settings.findViewById(R.id.setting_global_switch).performClick();
        assertTrue("tunnel up again", waitFor(() -> svc.tunnel != null));
        assertEquals("127.0.0.1", dns("www.app.test", Rcode.NOERROR));
    }

    @Test
    public void withSafeDnsOnTheTunnelsDnsAsksTheServerOfTheSafeDnsLevel() throws Exception {
        VpnCacheService svc = vpnUp();
        // the Wi-Fi network names no DNS server any more: the tunnel's DNS has nobody to ask
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (Network n : cm.getAllNetworks()) {
            if (cm.getNetworkInfo(n) != null && cm.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI) {
                Shadows.shadowOf(cm).setLinkProperties(n, new LinkProperties());
            }
        }
        dns("www.app.test", Rcode.SERVFAIL);
        // the user turns protection on: safe DNS at the configuration's default level, whose server answers
        svc.featureManager.setBlockEnabled(true);
        assertEquals("127.0.0.1", dns("www.app.test", Rcode.NOERROR));
    }

    @Test
    public void aCaptivePortalShowsInTheFeaturesStatusUntilTheCheckPasses() throws Exception {
        vpnUp();
        String before = featureStatus();
        // the captive-portal check finds a sign-in page (command 118): the settings screen's feature row says so
        ServiceManager.sendCommand(app, CaptivePortalCheckTaskService.COMMAND_CAPTIVE);
        runStartedServices();
        String captive = featureStatus();
        assertTrue(captive, captive.startsWith("Sign in to"));
        // the check passes later (command 119): the row shows the feature's status again
        ServiceManager.sendCommand(app, CaptivePortalCheckTaskService.COMMAND_LOGGED_IN);
        runStartedServices();
        assertEquals(before, featureStatus());
    }

    /** The first feature's status on the settings screen. */
    String featureStatus() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        return ((android.widget.TextView) settings.findViewById(R.id.setting_status)).getText().toString();
    }

    @Test
    public void aNewWifiSessionRunsTheSecureWifiCheck() throws Exception {
        vpnUp();
        // the device leaves Wi-Fi: the program waits for the next Wi-Fi session
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedServices();
        assertNotNull(service(WifiSessionListenerIntentService.class));
        assertTrue(services.stream().noneMatch(s -> s.get() instanceof SecureWifiIntentService));
        // it joins a Wi-Fi network: the platform's Wi-Fi details, then its connectivity broadcast
        WifiInfo joined = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(joined).setSSID("Cafe");
        Shadows.shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        Shadows.shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(joined);
        wifiUp();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedServices();
        ServiceController<?> check = services.stream().filter(s -> s.get() instanceof SecureWifiIntentService).findFirst().orElse(null);
        assertNotNull("secure Wi-Fi check", check);
        assertEquals(Constants.VpnEvent.CONNECTION_CHANGE.ordinal(), check.getIntent().getIntExtra("extraInfo", -1));
    }

    @Test
    public void theStatisticsProviderAnswersTheCountsOfTheTunnelsTraffic() throws Exception {
        com.sun.net.httpserver.HttpServer origin = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
        origin.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 13);
            ex.getResponseBody().write("body of /page".getBytes(StandardCharsets.ISO_8859_1));
            ex.close();
        });
        origin.start();
        try {
            vpnUp();
            // the platform creates the provider the manifest declares; an app asks it through the content resolver
            String authority = null;
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                authority = StatisticsProvider.class.getName().equals(p.name) ? p.authority : authority;
            }
            Robolectric.setupContentProvider(StatisticsProvider.class, authority);
            Uri daily = Uri.parse("content://" + authority + "/daily");
            assertEquals(0, app.getContentResolver().query(daily, null, null, null, null).getCount());
            httpGet(40001, "127.0.0.1:" + origin.getAddress().getPort(), "/page");
            httpGet(40002, "127.0.0.1:" + origin.getAddress().getPort(), "/page", "Referer: http://news.vcfront.example/index.html\r\n");
            // the program's usage flush runs on its schedule; the day's rows then count the flows' bytes
            for (long end = System.currentTimeMillis() + 15000; refererDomains().size() < 2 && System.currentTimeMillis() < end; Thread.sleep(500)) {
                Shadows.shadowOf(app.vpnComponent.getCacheService().getHandler().getLooper())
                        .idleFor(java.time.Duration.ofMillis(startup.PeriodicUsageFlush.FLUSH_INTERVAL_MS));
            }
            long counted = 0;
            try (Cursor rows = app.getContentResolver().query(daily, null, null, null, null)) {
                assertFalse(rows.isClosed());
                while (rows.moveToNext()) {
                    counted += rows.getLong(rows.getColumnIndexOrThrow("total_traffic"));
                }
            }
            assertTrue("bytes counted: " + counted, counted > 0);
            // the summary rows (the bytes through the tunnel, the protected Wi-Fi sessions) come open too
            try (Cursor total = app.getContentResolver().query(Uri.parse("content://" + authority + "/total_bytes_in_out_forwarded"), null, null, null, null);
                 Cursor wifis = app.getContentResolver().query(Uri.parse("content://" + authority + "/total_wifis_protected"), null, null, null, null)) {
                assertFalse(total.isClosed() || wifis.isClosed());
                assertTrue(total.moveToFirst() && wifis.moveToFirst());
            }
            // a row's domain is the site of the referring page: a request without one counts under OTHERS
            assertEquals(List.of(DataUsageAggregatorConfig.UNTRACKED_DOMAIN, "vcfront.example"), refererDomains());
        } finally {
            origin.stop(0);
        }
    }

    /** The referring sites of the usage rows (user_statistics.referer_domain), in order. */
    List<String> refererDomains() {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("datausage.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select referer_domain from user_statistics order by referer_domain", null)) {
            List<String> domains = new ArrayList<>();
            while (c.moveToNext()) {
                domains.add(c.getString(0));
            }
            return domains;
        } finally {
            db.close();
        }
    }

    /** An ICMP echo request from the app. */
    static byte[] icmpEcho(InetAddress dst, int id, int seq, byte[] data) {
        ByteBuffer b = ip(1, dst, 8 + data.length);
        b.put((byte) 8).put((byte) 0).putShort((short) 0).putShort((short) id).putShort((short) seq).put(data);
        b.putShort(22, (short) ~sum(b.array(), 20, 8 + data.length, 0));
        return b.array();
    }

    // ------------------------------------------------------------------ the platform

    /** The Wi-Fi network comes up, with this machine as its DNS server (its link properties). */
    public void wifiUp() throws Exception {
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
    public void runStartedServices() throws Exception {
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

    // ------------------------------------------------------------------ HTTP through the tunnel

    @Test
    public void httpThroughTheTunnelIsAnsweredThenServedFromTheCacheAndCounted() throws Exception {
        List<String> seen = new ArrayList<>();
        com.sun.net.httpserver.HttpServer origin = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
        origin.createContext("/", ex -> {
            synchronized (seen) {
                seen.add(ex.getRequestURI().getPath());
            }
            byte[] body = ("body of " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().add("Cache-Control", "max-age=60");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        try {
            vpnUp();
            String host = "127.0.0.1:" + origin.getAddress().getPort();
            String first = httpGet(40001, host, "/page");
            assertTrue(first, first.startsWith("HTTP/1.1 200") && first.endsWith("body of /page"));
            String again = httpGet(40002, host, "/page");
            assertTrue(again, again.startsWith("HTTP/1.1 200") && again.endsWith("body of /page"));
            assertEquals("the repeat comes from the cache", List.of("/page"), seen);
            // once the flows are over, the connection statistics hand the repeat's body on to the usage
            // rows as data saved (the Optimize page's figure) on the usage tracker's flush
            long saved = 0;
            for (long end = System.currentTimeMillis() + 15000; saved == 0 && System.currentTimeMillis() < end; Thread.sleep(500)) {
                saved = bytesFromCache();
            }
            assertEquals("body of /page".length(), saved);
            java.io.File logs = new java.io.File(com.velledex.utilities.paths.MoboPaths.getLogsPath());
            assertTrue("the program's log files", logs.list().length > 0);
            // manage space (Android opens it from the app's storage settings), confirmed: the running service
            // clears the cache, the statistics and the logs
            Activity manageSpace = Robolectric.buildActivity(Class.forName(app.getApplicationInfo().manageSpaceActivityName)
                    .asSubclass(Activity.class)).setup().visible().get();
            LaunchApp.click(manageSpace, "OK");
            for (int i = 0; i < 50 && (!manageSpace.isFinishing() || app.vpnComponent.getPreferences().getBoolean(PrefKey.CACHE_CLEAR_FLAG)); i++) {
                Thread.sleep(100);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("the usage rows reset", 0, bytesFromCache());
            // the logs folder keeps the live log alone, and the program's log goes on in it
            BaseVpnCacheService.LOGGER.warn("logged after the clear");
            String kept = "";
            for (java.io.File f : logs.listFiles()) {
                assertTrue("only the live log stays: " + f.getName(), f.getName().matches("mobo.*\\.0\\.log(\\.lck)?"));
                kept += new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
            assertTrue("a line logged after the clear is in the logs folder", kept.contains("logged after the clear"));
            httpGet(40003, host, "/page");
            assertEquals("after the clear the origin is asked again", List.of("/page", "/page"), seen);
        } finally {
            origin.stop(0);
        }
    }

    /** Consent through the main screen's VPN prompt; the VPN service with its tunnel up. */
    public VpnCacheService vpnUp() throws Exception {
        consent();
        VpnCacheService svc = service(VpnCacheService.class);
        assertTrue("tunnel up", waitFor(() -> svc.tunnel != null));
        return svc;
    }

    /** On Wi-Fi, the user consents to the main screen's VPN prompt; the program starts its services. */
    public void consent() throws Exception {
        wifiUp();
        Intent prompt = new Intent(app, VpnPromptActivity.class).putExtra("enable_and_close", true).putExtra("force_check_vpn", true);
        Activity activity = Robolectric.buildActivity(VpnPromptActivity.class, prompt).setup().get();
        ShadowActivity.IntentForResult consent = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        Shadows.shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        runStartedServices();
        wifiUp();
    }

    /**
     * An app's HTTP GET over a TCP connection through the tunnel from its port to port 80 (the
     * engine reads HTTP there and goes to the request's Host); the bytes answered.
     */
    public String httpGet(int port, String host, String path) throws Exception {
        return httpGet(port, host, path, "");
    }

    /** The GET with the given header lines after its Host. */
    public String httpGet(int port, String host, String path, String headers) throws Exception {
        int seq = 1000;
        tun.send(tcp(port, 80, seq, 0, 0x02, new byte[0]));
        byte[] synAck = next(p -> isTcp(p, port) && (p[33] & 0x12) == 0x12);
        assertNotNull("SYN-ACK", synAck);
        int ack = ByteBuffer.wrap(synAck, 24, 4).getInt() + 1;
        seq++;
        tun.send(tcp(port, 80, seq, ack, 0x10, new byte[0]));
        byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        tun.send(tcp(port, 80, seq, ack, 0x18, request));
        seq += request.length;
        java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline && !answer.toString(StandardCharsets.ISO_8859_1).endsWith("body of " + path)) {
            byte[] p = tun.receive(100);
            if (p == null || !isTcp(p, port)) {
                continue;
            }
            int data = 20 + (p[32] >> 4 & 0xf) * 4;
            if (p.length > data && ByteBuffer.wrap(p, 24, 4).getInt() == ack) {
                answer.write(p, data, p.length - data);
                ack += p.length - data;
                tun.send(tcp(port, 80, seq, ack, 0x10, new byte[0]));
            }
        }
        tun.send(tcp(port, 80, seq, ack, 0x11, new byte[0]));
        return answer.toString(StandardCharsets.ISO_8859_1);
    }

    /** The bytes from the cache in the usage rows, after the program's usage tracker flushed. */
    public long bytesFromCache() {
        Shadows.shadowOf(app.vpnComponent.getCacheService().getHandler().getLooper())
                .idleFor(java.time.Duration.ofMillis(startup.PeriodicUsageFlush.FLUSH_INTERVAL_MS));
        if (!app.getDatabasePath("datausage.db").exists()) { // the first flush has not written yet
            return 0;
        }
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("datausage.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = db.rawQuery("select sum(bytes_from_cache_total) from user_statistics", null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            db.close();
        }
    }

    static boolean isTcp(byte[] p, int port) {
        return p[9] == 6 && (ByteBuffer.wrap(p).getShort(22) & 0xffff) == port;
    }

    /** A TCP/IPv4 segment from the app to this machine, with its checksum (a SYN announces its MSS). */
    static byte[] tcp(int sport, int dport, int seq, int ack, int flags, byte[] data) {
        int hl = flags == 0x02 ? 24 : 20;
        ByteBuffer b = ip(6, LOCAL, hl + data.length);
        b.putShort((short) sport).putShort((short) dport).putInt(seq).putInt(ack);
        b.put((byte) (hl << 2)).put((byte) flags).putShort((short) 65535).putShort((short) 0).putShort((short) 0);
        if (hl == 24) {
            b.put((byte) 2).put((byte) 4).putShort((short) 1460);
        }
        b.put(data);
        byte[] p = b.array();
        b.putShort(36, (short) ~sum(p, 20, hl + data.length, sum(p, 12, 8, 0) + 6 + hl + data.length));
        return p;
    }
}
