package controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PeriodicCheckManagerImplTest {

    /** A scheduled check runs again and again, also after it threw; cancel stops it. */
    @Test
    public void checkRunsRepeatedlyUntilCancelled() throws Exception {
        PeriodicCheckManagerImpl checks = new PeriodicCheckManagerImpl();
        CountDownLatch runs = new CountDownLatch(3);
        checks.schedule("probe", () -> {
            runs.countDown();
            throw new IllegalStateException("failing check");
        }, 10);

        assertTrue(runs.await(5, TimeUnit.SECONDS));
        assertTrue(checks.isScheduled("probe"));
        checks.cancel("probe");
        assertFalse(checks.isScheduled("probe"));
        checks.cancelAll();
    }
}
