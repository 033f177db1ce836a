package platform;

import android.net.TrafficStats;
import android.os.Process;

/**
 * The app's own traffic from Android's TrafficStats: bytes received and sent by the app's uid
 * since the last reset of this collector.
 */
public class NetworkStatsCollector {
    private final int uid;
    private long rxBase;
    private long txBase;
    private boolean started;

    public NetworkStatsCollector() {
        this.uid = Process.myUid();
        reset();
    }

    /** Starts counting from now (CacheInitializer.initComponent starts it with the engine). */
    public synchronized void start() {
        started = true;
        reset();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void reset() {
        rxBase = Math.max(0L, TrafficStats.getUidRxBytes(uid));
        txBase = Math.max(0L, TrafficStats.getUidTxBytes(uid));
    }

    /** Bytes received since the last reset; 0 where the device does not count. */
    public synchronized long getRxBytes() {
        long rx = TrafficStats.getUidRxBytes(uid);
        return rx < 0 ? 0L : Math.max(0L, rx - rxBase);
    }

    public synchronized long getTxBytes() {
        long tx = TrafficStats.getUidTxBytes(uid);
        return tx < 0 ? 0L : Math.max(0L, tx - txBase);
    }
}
