package app.problemreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.manager.TestFakes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import app.cache3.ProblemReportService;
import app.json.JsonParser;
import app.settings3.TaskRegistry;
import app.stats3.Serializer;
import objectstore.ObjectStoreManager2;

/** The console's problem-report request: the task registers for it and reads the admin's report options. */
public class ProblemReportTaskTest {
    private final List<String> calls = new ArrayList<>();

    private ProblemReportTask newTask() {
        return new ProblemReportTask(TestFakes.recorder(CacheFrontState.class, calls),
                TestFakes.recorder(ObjectStoreManager2.class, calls), null,
                TestFakes.prefs(new HashMap<>()), new JsonParser(), TestFakes.recorder(Serializer.class, calls),
                TestFakes.recorder(ProblemReportService.class, calls), null,
                TestFakes.recorder(ProblemReporterSubmitter.class, calls));
    }

    @Test
    public void theTaskAnswersTheConsolesProblemReportRequests() {
        ProblemReportTask task = newTask();

        assertSame(task, ((TaskRegistry) TaskRegistry.tasks.get("REQUEST_PROBLEM_REPORT")).getTask());
        assertTrue(calls.get(0).startsWith("aliasField(agentPluginSettingPropertyMap, "));
    }

    @Test
    public void reportOptionsNameTheAdminAndFallBackToTheAdministrator() {
        ProblemReportTask task = newTask();
        Map<String, String> options = new HashMap<>();
        options.put("PROBLEM_REPORT_OPTIONS", "{\"adminNotes\":\"slow video\",\"requestingUser\":\"ops\"}");

        task.readOptions(options);
        assertEquals("slow video", ProblemReportTask.adminNotes);
        assertEquals("ops", ProblemReportTask.requestingUser);

        task.readOptions(new HashMap<>());
        assertEquals("", ProblemReportTask.adminNotes);
        assertEquals("Administrator", ProblemReportTask.requestingUser);
    }
}
