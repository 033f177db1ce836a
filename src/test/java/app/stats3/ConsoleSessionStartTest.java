package app.stats3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.AccountStat;
import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.agent.messaging.model.MoboManagerResult;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.stubs.mmc.MmcConsoleStandIn;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.account.Account2;

/**
 * The console session of the started program: the graph's console thread, started by the VPN
 * service, posts the account usage to the console the configuration names (the stand-in on
 * 127.0.0.1); failed rounds lengthen the wait before the next (MmcIoScheduler on IntervalPolicy).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class ConsoleSessionStartTest {

    MmcConsoleStandIn console;
    ManagementConsoleManager session;
    ServiceController<VpnCacheService> service;

    @Before
    public void setUp() throws Exception {
        console = new MmcConsoleStandIn();
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        global.getMmcConfig().setHostAddr(console.host());
        global.setManagementConsolePort(console.port());
        session = ((VpnApplication) RuntimeEnvironment.getApplication()).component2.getConsoleManager();
    }

    @After
    public void tearDown() {
        session.stopThread(1000);
        console.close();
        if (service != null) {
            service.destroy();
        }
    }

    private void recordUsage(long tx, long rx) {
        Account2 account = new Account2(7);
        account.setUrlRaw("http://mail.example/");
        session.mmcTasks.usageCollector.record(account, tx, rx);
    }

    @Test
    public void serviceStartsTheSessionAndItsRoundSendsAUsageMessageTheConsoleDecodes() throws Exception {
        service = Robolectric.buildService(VpnCacheService.class).create();
        assertTrue("started by the service", session.isAlive());

        recordUsage(11, 22);
        session.interrupt(); // the service manager wakes it so
        for (int i = 0; i < 100 && console.received().isEmpty(); i++) {
            Thread.sleep(50);
        }
        MoboManagerResult sent = (MoboManagerResult) console.received().get(0).content;
        Map.Entry<AccountStat, AccountUsageStat> e = sent.getAccountUsageResultMap().entrySet().iterator().next();
        assertEquals("http://mail.example/", e.getKey().getUrl());
        assertEquals(11, e.getValue().getTx());
        assertEquals(22, e.getValue().getRx());
    }

    @Test
    public void failedRoundsBackOffAndASuccessfulRoundRestoresTheInterval() {
        Scheduler scheduler = session.mmcIoScheduler;
        console.refuseNext(2);
        RemReportContext state = new RemReportContext();
        long[] waits = new long[3];
        for (int i = 0; i < 3; i++) {
            recordUsage(1, 1);
            session.mmcTasks.runTasks(state, session);
            waits[i] = scheduler.getDelay(state.getConsecutiveFailures());
            assertTrue(state.getSleepTime(scheduler) <= waits[i]);
        }
        assertEquals(30000L, waits[0]);
        assertEquals(60000L, waits[1]);
        assertEquals(0, state.getConsecutiveFailures());
        assertEquals(scheduler.getInterval(), waits[2]);
        assertEquals(1, console.received().size());
    }
}
