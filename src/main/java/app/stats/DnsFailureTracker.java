/*
 * Keeps the last 10 DNS durations in a queue and decides from them whether lookups on one
 * connection type are failing or degraded. recordSample appends under the tracker's lock and drops
 * the oldest beyond 10. checkFailing walks newest first, counting samples at or above minTimeout
 * and stopping once badThreshold is reached. isDegraded reuses that walk with out-counters for
 * shorter samples. The two-argument constructor sets both minTimeout and badThreshold to zero, and
 * as they are final, checkFailing always throws on such an instance.
 */
package app.stats;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;

import app.core.DrainableQueue;
import app.core.Preconditions2;

public class DnsFailureTracker {
    public final LinkedList<Long> samples = new DrainableQueue();
    public final ConnectionType connectionType;  // included in log messages
    public final long minTimeout;
    public final int badThreshold;
    public final int minCount;
    public final Logger logger;

    public DnsFailureTracker(ConnectionType connectionType, Logger logger) {
        this(connectionType, 0L, 0, 0, logger);
    }

    public DnsFailureTracker(ConnectionType connectionType,
                             long minTimeout, int badThreshold, int minCount, Logger logger) {
        // The threshold must be under 10, the most samples the window holds.
        Preconditions2.checkState(badThreshold < 10);
        this.connectionType = connectionType;
        this.minTimeout = minTimeout;
        this.badThreshold = badThreshold;
        this.minCount = minCount;
        this.logger = logger;
    }

    public void recordSample(long durationMillis) {
        Long removed = null;
        synchronized  (this){
            Preconditions2.checkState(samples.add(Long.valueOf(durationMillis)));
            // When an 11th sample arrives, the oldest one at the head is removed and logged.
            if (samples.size() > 10) {
                removed = samples.remove();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("DNS type {}: added={} removed={} times={}",
                    connectionType, durationMillis, removed, samples);
        }
    }

    public boolean isFailing() {
        return checkFailing(null, null);
    }

    public boolean checkFailing(int[] consecutiveBadCount, int[] totalBadCount) {
        if (minTimeout == 0L || badThreshold == 0) {
            throw new IllegalStateException("DNS minimum timeout and consecutive bad threshold must be initialized");
        }
        int count = 0;
        boolean failing = false;
        // Locks the tracker, as recordSample does, so the walk does not overlap a change.
        synchronized (this) {
            Iterator<Long> it = samples.descendingIterator();
            while (it.hasNext()) {
                long elapsed = it.next().longValue();
                // With minTimeout 2000 and badThreshold 3, samples [100, 2500, 3000, 2100] are
                // walked as 2100, 3000, 2500, giving count 3 and failing without reaching 100.
                if (elapsed >= minTimeout) {
                    count++;
                } else {
                    if (totalBadCount != null)
                        totalBadCount[0]++;
                    // consecutiveBadCount grows only while no sample at or above minTimeout has
                    // been seen, so it counts the unbroken run of shorter samples at the newest
                    // end.
                    if (consecutiveBadCount != null && count == 0)
                        consecutiveBadCount[0]++;
                }
                if (count >= badThreshold) {
                    failing = true;
                    break;
                }
            }
        }
        if (failing) {
            logger.warn("{} bad: count={} times={}", connectionType, count, samples);
        }
        return failing;
    }

    // True when not failing and either more than minCount of the newest samples in a row,
    // or more than 5 samples overall, were below minTimeout
    public boolean isDegraded() {
        Preconditions2.checkState(this.minCount > 0);
        // Single-element arrays act as out-parameters that checkFailing increments.
        int[] consecCounter = { 0 };
        int[] totalCounter = { 0 };
        boolean isHardFail = checkFailing(consecCounter, totalCounter);
        return !isHardFail && (consecCounter[0] > this.minCount || totalCounter[0] > 5);
    }

    public void clearSamples() {
        samples.clear();
    }

    public int sampleCount() {
        return samples.size();
    }

    @Override
    public String toString() {
        return samples.toString();
    }
}
