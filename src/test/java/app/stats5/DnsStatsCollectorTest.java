package app.stats5;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import app.core.MetricType;
import datasource.DnsStatisticStore;
import datasources.DatabaseTask;

/** The DNS statistics kept across restarts: the counters come back from the store when it is attached. */
public class DnsStatsCollectorTest {

    @Test
    public void theProxyProbeCountComesBackFromTheStore() {
        Map<MetricType, Long> stored = new HashMap<>();
        stored.put(MetricType.PROXY_PROBES_COUNT, 7L);
        stored.put(MetricType.DNS_PROBES_COUNT, 5L);
        DnsStatsCollector stats = new DnsStatsCollector();

        stats.attachStore(store(stored));

        assertEquals(5L, stats.getStats().get(MetricType.DNS_PROBES_COUNT));
        assertEquals(7L, stats.getStats().get(MetricType.PROXY_PROBES_COUNT));
    }

    private static DnsStatisticStore store(final Map<MetricType, Long> values) {
        return new DnsStatisticStore() {
            public long getLongValue(MetricType key) { return values.getOrDefault(key, 0L); }
            public void setLongValue(MetricType key, long value) { values.put(key, value); }
            public void open() { }
            public void close() { }
            public void runTransaction(DatabaseTask task) { }
            public void rollback() { }
        };
    }
}
