/*
 * Estimates incoming bandwidth from a stream of byte counts. Each addBytesIn2 call files its bytes
 * into one of six one-second buckets, chosen by the wall-clock second. When the slot changes, the
 * previous bucket is flushed and its byte total is fed into a geometric average. The same call
 * derives a kbps sample from the byte count and the clamped gap since the previous call. It then
 * feeds the bytes, the gap, the squared gap deviation and the kbps into moving and geometric
 * averages, whose values are read in debug logging. reset builds every bucket and average afresh
 * and is run by the constructor.
 */
package app.bandwidth;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Map;

import metrics.GeometricAverage;
import metrics.MovingAverage;

import org.slf4j.Logger;

public class BandwidthMeter {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(BandwidthMeter.class.getSimpleName());

    /**
     * Per-second tally of bytes, calls and distinct worker ids. start reopens the bucket for a new
     * second, and flush records how many workers were seen.
     */
    public static class Bucket {

        public long startTime;
        public long bytes;

        public int calls;

        public int workers;

        public Map workerCounts = new HashMap();

        /**
         * Counts only calls with a null or WIFI connection type. Calls with any other type are
         * ignored entirely, including in the worker tally.
         */
        public void add(long bytesIn, ConnectionType connType, Object workerId) {
            if (connType == null || connType == ConnectionType.WIFI) {
                bytes += bytesIn;
                calls++;

                int count;

                if (workerCounts.containsKey(workerId)) {
                    count = ((Integer) workerCounts.get(workerId)).intValue();
                }
                else {
                    count = 0;
                }
                count++;
                workerCounts.put(workerId, count);
            }
        }

        /**
         * Fixes workers at the number of distinct worker ids before clearing the map. bytes and
         * calls remain until the next start.
         */
        public void flush() {
            countWorkers();
            workerCounts.clear();
            LOG.debug("bucket @ {} bytes {} calls {} workers {}", startTime, bytes, calls, workers);
        }

        public long getBytes() {
            return bytes;
        }

        public int countWorkers() {
            workers = workerCounts.size();
            return workers;
        }

        public void start(long timestamp) {
            // Rounds down to a whole second; for example, 12345 ms becomes 12000.
            this.startTime = (timestamp / 1000L) * 1000L;
            this.bytes = 0;
            this.calls = 0;
            this.workers = 0;
            workerCounts.clear();
        }
    }

    // Six one-second buckets, indexed by the current second modulo 6.
    public Bucket[] buckets;
    /**
     * Time of the previous addBytesIn2 call. Its slot is compared with the current slot to detect
     * a new second.
     */
    public long lastBucketTime;
    public Bucket rolledBucket;
    public long totalBytes;
    public final double coefficient0 = 0.87055056329;
    public final double coefficient1 = 0.93303299153;
    public final double coefficient2 = 0.95484160391;
    public final double coefficient3 = 0.96593632892;

    public double minKbps;
    public double decayFactor;
    public double initialWeight;
    public double gapWeight;
    public long lastArrivalTime;
    public MovingAverage avgBytes;
    public MovingAverage avgGap;
    public GeometricAverage geoAvgKbps;
    public MovingAverage avgKbpsShort;
    public MovingAverage gapVariance;
    public GeometricAverage bucketBytesAvg;

    public BandwidthMeter() {
        reset();
    }

    public void addBytesIn2(long bytes, ConnectionType connType, Object workerId) {
        // Calls without a worker id are dropped before any bucket or average is touched.
        if (workerId == null) {
            return;
        }
        long endTime = System.currentTimeMillis();
        // Slots repeat every six seconds. Calls 3 s and 9 s into the cycle both map to slot 3, so
        // no roll-over happens between them.
        int currBucketIndex = (int) ((endTime / 1000L) % 6);
        int lastBucketIndex = (int) ((lastBucketTime / 1000L) % 6);
        lastBucketTime = endTime;
        Bucket current = buckets[currBucketIndex];
        if (currBucketIndex != lastBucketIndex) {
            rolledBucket = buckets[lastBucketIndex];
            rolledBucket.flush();
            LOG.debug("bucket bytes {}", rolledBucket.getBytes());
            bucketBytesAvg.add((double) rolledBucket.getBytes());
            double avgBucketKbps = (bucketBytesAvg.getAverage() * 8.0) / 1000.0;
            LOG.debug("addBytesIn: bytes {} bucket avgkbps {}", rolledBucket.getBytes(), avgBucketKbps);
            current.start(endTime);
        }
        // Bytes from non-WIFI connections stay out of the bucket but still count in totalBytes and
        // in the averages below.
        current.add(bytes, connType, workerId);
            totalBytes += bytes;
            long gapTime = endTime - lastArrivalTime;
            lastArrivalTime = endTime;
            // The gap is clamped to 2 to 500 ms. For example, 1000 bytes arriving in the same
            // millisecond give 1000*8/2 = 4000 kbps instead of a division by zero.
            long gap = Math.min(Math.max(gapTime, 2L), 500L);
            double kbps = (bytes * 8.0) / gap;
            // With minKbps at 0 from reset, only negative byte counts are dropped here. By this
            // point the gap clock has already moved on.
            if (kbps < minKbps) {
                LOG.error("addBytesIn return kbps " + kbps + " bytes " + bytes + " gap " + gap);
                return;
            }
            avgBytes.add((double) bytes);
            avgGap.add((double) gap);
            double gapDev = avgGap.getAverage() - (double) gap;
            double gapVar = gapDev * gapDev;
            gapVariance.add(gapVar);
            // Thresholds are evaluated but not acted on.
            if (avgGap.getAverage() < 25) {

            }
            else if (avgGap.getAverage() > 25) {

            }

            if(avgBytes.getAverage() > 10000) {

            }
            else if(avgBytes.getAverage() < 10000) {

            }

            if (gapVariance.getAverage() < 250000) {

            }

            else if (gapVariance.getAverage() > 250000) {

            }

            avgKbpsShort.add(kbps);
            geoAvgKbps.add(kbps);

            if (LOG.isDebugEnabled()) {
                double avgKbps = (avgBytes.getAverage() * 8.0) / avgGap.getAverage();
                LOG.debug("addBytesIn(" + bytes + ") connType " + connType + " @ " + endTime + " gap " + gap + " kbps "
                        + kbps + " avgKbps " + avgKbps + " avgKbpsShort " + avgKbpsShort.getAverage() + " geoAvgKbps " + geoAvgKbps.getAverage()
                        + " avgGap " + avgGap.getAverage() + " aveBytes " + avgBytes.getAverage() + " gapVar " + gapVariance.getAverage() + " gapDev " + Math.sqrt(gapVariance.getAverage()));
            }
    }

    /**
     * Restarts the gap clock at the current time. lastBucketTime of 0 maps to slot 0, so a first
     * call landing in any other slot flushes the empty slot 0.
     */
    public void reset() {
        buckets = new Bucket[6];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new Bucket();
        }
        lastBucketTime = 0;
        minKbps = 0;
        initialWeight = 0.12944943670999998;
        decayFactor = 0.06696700847000003;
        gapWeight = 0.04515839609000005;
        avgGap = new MovingAverage(initialWeight);
        avgBytes = new MovingAverage(initialWeight);
        geoAvgKbps = new GeometricAverage(initialWeight);
        bucketBytesAvg = new GeometricAverage(initialWeight);
        avgKbpsShort = new MovingAverage(initialWeight);
        gapVariance = new MovingAverage(initialWeight);
        lastArrivalTime = System.currentTimeMillis();
        LOG.debug("reset");
    }
}
