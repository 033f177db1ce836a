package app.stats5;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Timing tiers of one DNS source (DnsStatsCollector): one counter per ascending bound, counting
 * the timings up to that bound, and a last counter for longer ones (key Long.MAX_VALUE); with
 * five bounds there are six tiers. The counters are kept in tier order.
 */
public class BaseStatisticsDataSource {

    public final Map<Long, AtomicLong> counters;

    public BaseStatisticsDataSource(Long[] bounds) {
        Map<Long, AtomicLong> tiers = new LinkedHashMap<>();
        for (Long bound : bounds) {
            tiers.put(bound, new AtomicLong());
        }
        tiers.put(Long.MAX_VALUE, new AtomicLong());
        this.counters = Collections.unmodifiableMap(tiers);
    }

    /** Counts a timing in the first tier whose bound it does not exceed. */
    public void addTiming(long millis) {
        for (Map.Entry<Long, AtomicLong> tier : counters.entrySet()) {
            if (millis <= tier.getKey()) {
                tier.getValue().incrementAndGet();
                return;
            }
        }
    }

    /** The live counters, bound to count, in tier order. */
    public Map getCounters() {
        return counters;
    }

    /** Number of timings counted in all tiers. */
    public long getTimedCount() {
        long total = 0;
        for (AtomicLong count : counters.values()) {
            total += count.get();
        }
        return total;
    }

    /** A copy of the tiers, bound to count, in tier order. */
    public Map getTimingValues() {
        Map<Long, Long> values = new LinkedHashMap<>();
        for (Map.Entry<Long, AtomicLong> tier : counters.entrySet()) {
            values.put(tier.getKey(), tier.getValue().get());
        }
        return values;
    }
}
