package app.stats3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.model.AccountStat;
import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.agent.messaging.model.MoboManagerResult;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnTunnelStartTest;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.stubs.mmc.MmcConsoleStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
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
import org.robolectric.annotation.Config;

import app.account.Account2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import fcm.push.FcmMessagingService;
import store.Category;

/**
 * The console session of the started program: the graph's console thread, started by the VPN
 * service, registers a fresh install with the console the configuration names (the stand-in on
 * 127.0.0.1), then posts, on its interval, the usage of the requests through the tunnel, and a new push token reaches the
 * console under the registered agent; failed rounds lengthen the wait before the next
 * (MmcIoScheduler on IntervalPolicy).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class ConsoleSessionStartTest {

    VpnApplication app;
    PreferenceApi prefs;
    MmcConsoleStandIn console;
    ManagementConsoleManager session;
    VpnTunnelStartTest tunnel;

    @Before
    public void setUp() throws Exception {
        console = new MmcConsoleStandIn();
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        global.getMmcConfig().setHostAddr(console.host());
        global.setManagementConsolePort(console.port());
        app = (VpnApplication) RuntimeEnvironment.getApplication();
        prefs = app.vpnComponent.getPreferences();
        session = app.vpnComponent.getConsoleManager();
    }

    @After
    public void tearDown() {
        session.stopThread(1000);
        console.close();
        if (tunnel != null) {
            tunnel.tearDown();
        }
        prefs.clearPref(PrefKey.MMC_AGENT_GUID); // the preferences outlive the test's program in this process
    }

    private MmcConsoleStandIn.Received awaitMessage(Predicate<MmcConsoleStandIn.Received> wanted) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (MmcConsoleStandIn.Received r : console.received()) {
                if (wanted.test(r)) {
                    return r;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the console received no such message: " + console.received());
    }

    /** Whether the usage carries {@code rx} bytes received, as the console reads its fields. */
    private static boolean receivedBytes(AccountUsageStat usage, long rx) {
        return new XStreamSerializer().toXml(usage).contains("<rx>" + rx + "</rx>");
    }

    /** An origin on this machine whose pages are {@code size} bytes long. */
    private static HttpServer origin(int size) throws Exception {
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        origin.createContext("/", ex -> {
            byte[] end = ("body of " + ex.getRequestURI().getPath()).getBytes();
            byte[] body = Arrays.copyOf(new byte[size - end.length], size);
            System.arraycopy(end, 0, body, size - end.length, end.length);
            ex.sendResponseHeaders(200, size);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        return origin;
    }

    @Test
    public void aFreshInstallRegistersReportsTheUsageOfItsTrafficAndSendsANewPushToken() throws Exception {
        assertTrue("a fresh install has no agent id", prefs.getString(PrefKey.MMC_AGENT_GUID).isEmpty());
        prefs.putLong(PrefKey.MMC_REQUEST_INTERVAL, 1000L); // the console's interval (developer settings)
        tunnel = new VpnTunnelStartTest();
        tunnel.setUp();
        tunnel.vpnUp();
        assertTrue("started by the service", session.isAlive());

        // an app's pages through the tunnel; the console thread's next rounds post their bytes
        HttpServer small = origin(3000);
        HttpServer large = origin(7000);
        long received;
        try {
            received = tunnel.httpGet(40001, "127.0.0.1:" + small.getAddress().getPort(), "/mail").length()
                    + tunnel.httpGet(40002, "127.0.0.1:" + large.getAddress().getPort(), "/news").length();
        } finally {
            small.stop(0);
            large.stop(0);
        }
        MmcConsoleStandIn.Received usage = awaitMessage(r -> r.content instanceof MoboManagerResult
                && ((MoboManagerResult) r.content).getAccountUsageResultMap().values().stream().anyMatch(u -> receivedBytes(u, received)));

        assertEquals(AgentControlMessage.METHOD_BOOTSTRAP_CHECKIN, console.received().get(0).method);
        String agentGuid = prefs.getString(PrefKey.MMC_AGENT_GUID);
        assertFalse(agentGuid.isEmpty());
        assertEquals(agentGuid, usage.headers.get("agentGuid"));
        Map.Entry<AccountStat, AccountUsageStat> e =
                ((MoboManagerResult) usage.content).getAccountUsageResultMap().entrySet().iterator().next();
        assertEquals(Category.NON_MOBOLIZED.getUid(), e.getKey().getUid());
        assertTrue(receivedBytes(e.getValue(), received));

        Shadows.shadowOf(app).clearStartedServices();
        Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("token-42");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent command = Shadows.shadowOf(app).getNextStartedService();
        Robolectric.buildService(ServiceManagerIntentService.class, command).create().get().onHandleIntent(command);

        MmcConsoleStandIn.Received sent = awaitMessage(r -> "fcmToken".equals(r.method));
        assertEquals(agentGuid, sent.headers.get("agentGuid"));
        FcmFromClient item = (FcmFromClient) ((ClientMessage<?>) sent.content).getItemList().get(0);
        assertEquals("token-42", item.getFcmToken());
    }

    @Test
    public void failedRoundsBackOffAndASuccessfulRoundRestoresTheInterval() {
        Scheduler scheduler = session.mmcIoScheduler;
        console.refuseNext(2);
        RemReportContext state = new RemReportContext();
        long[] waits = new long[3];
        for (int i = 0; i < 3; i++) {
            session.mmcTasks.runTasks(state, session);
            waits[i] = scheduler.getDelay(state.getConsecutiveFailures());
            assertTrue(state.getSleepTime(scheduler) <= waits[i]);
        }
        assertEquals(30000L, waits[0]);
        assertEquals(60000L, waits[1]);
        assertEquals(0, state.getConsecutiveFailures());
        assertEquals(scheduler.getInterval(), waits[2]);
        assertEquals(AgentControlMessage.METHOD_BOOTSTRAP_CHECKIN, console.received().get(0).method);
    }

    @Test
    public void usageOfARoundTheConsoleRefusedIsSentInTheNextRound() throws Exception {
        session.mmcTasks.register();
        Account2 account = new Account2(42);
        account.setUrl("http://www.example.com/");
        session.mmcTasks.usageCollector.record(account, 100L, 4321L);
        console.refuseNext(1);
        RemReportContext state = new RemReportContext();
        session.mmcTasks.runTasks(state, session);
        assertEquals(1, state.getConsecutiveFailures());

        session.mmcTasks.runTasks(state, session);
        assertEquals(0, state.getConsecutiveFailures());
        assertTrue("the refused round's usage reaches the console", console.received().stream().anyMatch(r -> r.content instanceof MoboManagerResult
                && ((MoboManagerResult) r.content).getAccountUsageResultMap().values().stream().anyMatch(u -> receivedBytes(u, 4321L))));
    }
}
