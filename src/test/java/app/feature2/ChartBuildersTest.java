package app.feature2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import app.netstats.RequestCounters;
import app.stats.StatFilter;
import app.stats.StatType;
import chartdata.ChartData;
import chartdata.TimeRange;
import datasource.TrafficTotals;
import datasources.DomainCache;

/** The bond and encrypt chart builders and the statistics source's grouping rule. */
public class ChartBuildersTest {

    private static double value(ChartData chart, int bucket, String name) {
        return chart.getEntries().get(bucket).getPoints().get(chart.getNames().indexOf(name)).getValue();
    }

    /** Sessions that were neither dead-zone nor accelerated count as not boosted; every legend entry is a series. */
    @Test
    public void bondSessionsSplitIntoCategories() {
        RequestCounters row = new RequestCounters();
        row.setWifiCount(6);          // secured sessions
        row.setMobileCount(4);        // unsecured sessions
        row.setThrottledCount(2);     // dead zone
        row.setCacheHitCount(1);      // boosted (accelerated)
        row.setCompressedCount(1);    // dead zone and accelerated
        row.setStartTime(TimeRange.daily().getEnd() - 1000);
        DomainCache store = (DomainCache) Proxy.newProxyInstance(DomainCache.class.getClassLoader(), new Class[] { DomainCache.class },
                (p, m, a) -> m.getName().equals("getSessions") ? Collections.singletonList(row) : null);

        ChartData chart = new GetDatTask(store, "Dead zone", "Accelerated", "Both", "Not boosted").build(TimeRange.daily());

        assertEquals(Arrays.asList("Dead zone", "Accelerated", "Both", "Not boosted"), chart.getNames());
        assertEquals(2.0, value(chart, 6, "Dead zone"), 0);
        assertEquals(1.0, value(chart, 6, "Both"), 0);
        assertEquals(6.0, value(chart, 6, "Not boosted"), 0);
        assertEquals(0.0, value(chart, 0, "Not boosted"), 0);
    }

    /** Encrypted and unencrypted bytes of each bucket are the sums of both usage tables. */
    @Test
    public void encryptChartAddsBothTables() {
        TrafficTotals table = (TrafficTotals) Proxy.newProxyInstance(TrafficTotals.class.getClassLoader(), new Class[] { TrafficTotals.class },
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "encryptedBytes": return 100L;
                        case "sumNonEncryptedBytes": return 7L;
                        default: return null;
                    }
                });

        ChartData chart = new DnsReader("Encrypted", "Unencrypted", table, table).build(TimeRange.weekly());

        assertEquals(4, chart.getEntries().size());
        assertEquals(200.0, value(chart, 3, "Encrypted"), 0);
        assertEquals(14.0, value(chart, 0, "Unencrypted"), 0);
    }

    /** A source queried per app cannot be drawn per site: the grouping must match the mode. */
    @Test
    public void generateRefusesGroupingOtherThanTheMode() {
        BaseStatisticsDataSource source = new BaseStatisticsDataSource(StatType.REQUESTS, BaseStatisticsDataSource.Metric.REQUESTS,
                BaseStatisticsDataSource.Mode.ALL, StatFilter.DNS_LOOKUPS, null, new TrafficTotals[0]);
        try {
            source.generate(TimeRange.daily(), true);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
