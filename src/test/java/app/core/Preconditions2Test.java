package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A failed check is reported through the assert handler; a debug build then throws it, a release
 * build returns to the caller's own recovery.
 */
public class Preconditions2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Throwable> reported = new ArrayList<>();

    @Before
    public void setUp() {
        Preconditions2.setDebug(false);
        Preconditions2.setAssertHandler(reported::add);
    }

    @After
    public void tearDown() {
        Preconditions2.setDebug(false);
        Preconditions2.setAssertHandler(null);
    }

    @Test
    public void releaseBuildReportsFailedCheckAndReturns() {
        Preconditions2.checkState(false, "Too many CTS tasks: cnt={} who={}", 41, "scan");

        assertEquals(1, reported.size());
        assertTrue(reported.get(0) instanceof IllegalStateException);
        assertEquals("Too many CTS tasks: cnt=41 who=scan", reported.get(0).getMessage());
    }

    @Test
    public void debugBuildThrowsTheReportedFailure() {
        Preconditions2.setDebug(true);
        try {
            Preconditions2.check(false, "CaptureRulesConfig is NULL");
            fail("debug check must throw");
        } catch (IllegalStateException e) {
            assertEquals("CaptureRulesConfig is NULL", e.getMessage());
            assertEquals(1, reported.size());
            assertSame(e, reported.get(0));
        }
    }

    @Test
    public void passingChecksReportNothing() {
        Preconditions2.setDebug(true);
        Preconditions2.check(true);
        Preconditions2.checkArgument(true, "x");
        Preconditions2.verifyFormatted(true, "Unexpected msg: {}", "m");
        assertTrue(reported.isEmpty());
    }

    @Test
    public void argumentCheckFailsAsIllegalArgument() {
        Preconditions2.setDebug(true);
        try {
            Preconditions2.checkArgument(false, "Only supports IP-based addresses");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Only supports IP-based addresses", e.getMessage());
        }
    }

    @Test
    public void trailingThrowableBecomesTheCause() {
        Exception sql = new Exception("db locked");
        Preconditions2.logMessage(false, "could not open license data source: {}", sql);

        assertSame(sql, reported.get(0).getCause());
        assertEquals("could not open license data source: java.lang.Exception: db locked", reported.get(0).getMessage());
    }

    @Test
    public void reportNeverThrowsEvenInDebug() {
        Preconditions2.setDebug(true);
        RuntimeException t = new RuntimeException("selector broke");
        Preconditions2.report(t);
        Preconditions2.report("Simulated block not supported: type={} domain={}", "DNS", "x.com");

        assertEquals(2, reported.size());
        assertSame(t, reported.get(0).getCause());
        assertEquals("Simulated block not supported: type=DNS domain=x.com", reported.get(1).getMessage());
    }

    @Test
    public void failingHandlerDoesNotHideTheCheck() {
        Preconditions2.setAssertHandler(f -> {
            throw new IllegalStateException("handler broke");
        });
        Preconditions2.fail("ServiceManagerStateNotifier not set"); // release: returns
        Preconditions2.setDebug(true);
        try {
            Preconditions2.fail("DLP not supported");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("DLP not supported", e.getMessage());
        }
    }

    @Test
    public void callerNameNamesTheCallingMethod() {
        assertEquals("Preconditions2Test.callerNameNamesTheCallingMethod", Preconditions2.callerName(0));
        String own = Preconditions2.getCallStack(1);
        assertTrue(own, own.contains("callerNameNamesTheCallingMethod") && !own.contains("Preconditions2."));
    }

    @Test
    public void traceDumpListsThreadsAndCreatesFolder() throws Exception {
        File dump = new File(tmp.getRoot(), "logs/tracedump-current.txt");
        Preconditions2.writeTraceDump(dump.getPath());

        String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("\"" + Thread.currentThread().getName() + "\""));
        assertTrue(text.contains("traceDumpListsThreadsAndCreatesFolder"));
    }

    @Test
    public void debugSwitchesAllQueries() {
        assertTrue(!Preconditions2.isDebugBuild() && !Preconditions2.isStrict() && !Preconditions2.useWideColumns());
        Preconditions2.setDebug(true);
        assertTrue(Preconditions2.isDebugBuild() && Preconditions2.isStrict() && Preconditions2.checksEnabled());
    }
}
