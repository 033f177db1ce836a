package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/** DNS lookup times per network: failing after enough slow lookups among the newest ten. */
public class DnsFailureTrackerTest {

    @Test
    public void slowLookupsMarkTheNetworkFailingUntilTheyLeaveTheWindow() {
        DnsFailureTracker tracker = new DnsFailureTracker(ConnectionType.WIFI, 4000L, 3, 2,
                LoggerFactory.getLogger("test"));
        tracker.recordSample(5000);
        tracker.recordSample(100);
        tracker.recordSample(6000);
        assertFalse(tracker.isFailing());
        tracker.recordSample(7000);
        assertTrue(tracker.isFailing());

        for (int i = 0; i < 10; i++) {
            tracker.recordSample(50);
        }
        assertEquals(10, tracker.sampleCount());
        assertFalse(tracker.isFailing());
        assertTrue(tracker.isDegraded());
    }
}
