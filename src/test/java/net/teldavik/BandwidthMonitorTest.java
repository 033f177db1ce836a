package net.teldavik;

import static org.junit.Assert.assertEquals;

import com.velledex.agent.messaging.model.ConnectionType;

import org.junit.Test;

import app.cache3.BandwidthQuality;

public class BandwidthMonitorTest {

    @Test
    public void averageInANewBandBecomesTheCurrentState() {
        BandwidthMonitor monitor = new BandwidthMonitor(null);
        for (int i = 0; i < 6; i++) {
            monitor.reportTransfer(125000, 0, 1000, 1, ConnectionType.CELLULAR); // 1000 kbps
        }
        assertEquals(BandwidthQuality.GOOD, monitor.currentState.get());
    }
}
