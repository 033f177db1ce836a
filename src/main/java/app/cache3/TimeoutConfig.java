package app.cache3;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Measures the bandwidth of the connection from completed transfers, per connection type and
 * overall; reset when the connection changes (net.teldavik.BandwidthMonitor).
 */
public interface TimeoutConfig {

    /** A transfer of bytes between start and end (ms); bandwidthLowerBound drops slower samples. */
    void reportTransfer(long bytes, long start, long end, double bandwidthLowerBound, ConnectionType connectionType);

    /** Average bandwidth in kbit/s on the connection type, -1 when none was measured. */
    double getBandwidth(ConnectionType connectionType);

    BandwidthQuality getBandwidthState();

    /** Average bandwidth in kbit/s over all connections, -1 when none was measured. */
    double getOverallBandwidth();

    /** Forgets the measurements, as on a connection change. */
    void reset();
}
