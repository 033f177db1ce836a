package app.problemreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;

import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.stubs.mmc.MmcConsoleStandIn;
import com.velledex.stubs.report.ReportServerStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.stats3.XStreamSerializer;
import fcm.push.FcmMessagingService;

/**
 * An admin's problem-report request: the console session the VPN service starts brings the graph's
 * ProblemReportTask; once the session registered the fresh install with the console, the task's periodic run
 * (every checkForProblemReportMinutes) asks the console (checkForPR), the console answers with the admin's
 * REQUEST_PROBLEM_REPORT task, the report
 * goes to the report server and the result to the console. A push's SEND_PR task sends one under the
 * registered agent id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class ProblemReportRequestStartTest {

    @Test
    public void anAdminsRequestFromTheConsoleSendsAProblemReport() throws Exception {
        try (MmcConsoleStandIn console = new MmcConsoleStandIn(); ReportServerStandIn reports = ReportServerStandIn.start()) {
            VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
            GlobalConfig global = MoboConfigInstance.get().getGlobal();
            global.getMmcConfig().setHostAddr(console.host());
            global.setManagementConsolePort(console.port());
            PreferenceApi prefs = app.vpnComponent.getPreferences();
            prefs.putString(PrefKey.ADMIN_URL, reports.address());
            prefs.putBoolean(PrefKey.PROBLEM_REPORT_SSL, false);
            // the check runs off Wi-Fi only when the configuration allows; it asks every minute
            global.setSoftwareUpdateWifiOnly(false);
            global.setCheckForProblemReportMinutes(1);

            AgentPluginSetting request = new AgentPluginSetting();
            request.setTaskType("REQUEST_PROBLEM_REPORT");
            request.getPropertyMap().put("PROBLEM_REPORT_OPTIONS", "{\"requestingUser\":\"ops\"}");
            AgentUtilTask task = new AgentUtilTask();
            task.getAgentPluginSettingList().add(request);
            AgentMessage answer = new AgentMessage();
            // filled by field, as XStream reads the console's answer
            new XStreamSerializer().xstream.getReflectionProvider().writeField(answer, "agentTaskList",
                    new ArrayList<>(Collections.singletonList(task)), AgentMessage.class);
            console.queueAgentMessage(answer);
            Robolectric.buildService(VpnCacheService.class).create();

            assertTrue("a report arrived", reports.awaitReport(90, TimeUnit.SECONDS));
            String agentGuid = prefs.getString(PrefKey.MMC_AGENT_GUID);
            assertFalse("registered", agentGuid.isEmpty());
            assertTrue(reports.reports().get(0).bodyText().contains("remotely requested by ops"));
            for (int i = 0; i < 100 && !(last(console) instanceof AgentUtilTaskResult); i++) {
                Thread.sleep(50);
            }
            assertEquals("OK", ((AgentUtilTaskResult) last(console)).getResultCode());

            RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("TASK_LIST", "[{\"SEND_PR\":{\"description\":\"asked by push for %AGENT_GUID%\"}}]").build();
            Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(push);
            for (int i = 0; i < 600 && reports.reports().size() < 2; i++) {
                Thread.sleep(50);
            }
            assertTrue(reports.reports().get(1).bodyText().contains("asked by push for " + agentGuid));
            app.vpnComponent.getConsoleManager().stopThread(1000);
            prefs.clearPref(PrefKey.MMC_AGENT_GUID); // the preferences outlive the test's program in this process
        }
    }

    private static Object last(MmcConsoleStandIn console) {
        return console.received().isEmpty() ? null : console.received().get(console.received().size() - 1).content;
    }
}
