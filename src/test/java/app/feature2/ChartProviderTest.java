package app.feature2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.core.FeatureType;
import app.core.PreferenceApi;
import app.netstats.ConnectionStats2;
import app.netstats.RequestCounters;
import app.stats.Period;
import app.stats.StatType;
import chartdata.ChartData;
import chartdata.ChartSeriesData;
import chartdata.TimeRange;
import datasource.DataSourceFactory;
import datasource.DomainStatisticDataSource;
import datasource.TrafficTotals;
import datasources.DomainCache;

/** The usage charts built from the statistics rows (ChartProvider, the app's ChartFactory). */
public class ChartProviderTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A table of usage statistics rows: findBetween hands out the rows in the asked range. */
    private static TrafficTotals table(final List<ConnectionStats2> rows, final List<String> calls) {
        return (TrafficTotals) Proxy.newProxyInstance(TrafficTotals.class.getClassLoader(), new Class[] { TrafficTotals.class },
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("findBetween")) {
                        List<ConnectionStats2> hit = new ArrayList<>();
                        for (ConnectionStats2 row : rows) {
                            if (row.getTimestampMillis() >= (Long) args[0] && row.getTimestampMillis() <= (Long) args[1]) {
                                hit.add(row);
                            }
                        }
                        return hit;
                    }
                    return null;
                });
    }

    private static DataSourceFactory factory(final TrafficTotals primary, final TrafficTotals secondary, final DomainCache sessions) {
        final DomainStatisticDataSource stats = (DomainStatisticDataSource) Proxy.newProxyInstance(
                DomainStatisticDataSource.class.getClassLoader(), new Class[] { DomainStatisticDataSource.class }, (p, m, a) -> null);
        return (DataSourceFactory) Proxy.newProxyInstance(DataSourceFactory.class.getClassLoader(), new Class[] { DataSourceFactory.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPrimaryTotals": return primary;
                        case "getSecondaryTotals": return secondary;
                        case "getStatsStore": return stats;
                        case "getSessionStore": return sessions;
                        default: return null;
                    }
                });
    }

    private static PreferenceApi prefs() {
        return (PreferenceApi) Proxy.newProxyInstance(PreferenceApi.class.getClassLoader(), new Class[] { PreferenceApi.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    private static ConnectionStats2 row(String domain, long dnsLookups, long time) {
        ConnectionStats2 row = new ConnectionStats2();
        row.setLabelText(domain);
        row.setName("other.app");
        row.setDuration(dnsLookups);
        row.setThreshold(time);
        return row;
    }

    private static double value(ChartData chart, int bucket, String name) {
        ChartSeriesData entry = chart.getEntries().get(bucket);
        return entry.getPoints().get(chart.getNames().indexOf(name)).getValue();
    }

    /** The requests chart sums DNS lookups per site and day over both usage tables; rows without lookups are left out. */
    @Test
    public void blockRequestsChartSumsLookupsPerDomainAndDay() {
        long today = TimeRange.daily().getEnd() - DAY / 2;
        List<String> calls = new ArrayList<>();
        TrafficTotals daily = table(Arrays.asList(row("a.com", 3, today), row("b.com", 2, today), row("a.com", 4, today - DAY),
                row("c.com", 0, today)), calls);
        TrafficTotals monthly = table(Arrays.asList(row("a.com", 5, today)), calls);
        ChartProvider provider = new ChartProvider(factory(daily, monthly, null), prefs(), null, null) {};

        ChartData chart = provider.createChart(FeatureType.BLOCK, Period.DAILY, StatType.REQUESTS);

        assertEquals(Arrays.asList("a.com", "b.com"), chart.getNames());
        assertEquals(7, chart.getEntries().size());
        assertEquals(8.0, value(chart, 6, "a.com"), 0);
        assertEquals(2.0, value(chart, 6, "b.com"), 0);
        assertEquals(4.0, value(chart, 5, "a.com"), 0);
        assertEquals(0.0, value(chart, 0, "a.com"), 0);
        // every table that was opened was closed again
        assertEquals(calls.stream().filter("open"::equals).count(), calls.stream().filter("close"::equals).count());
    }

    /** ZTNA has no chart, and a stat type a feature does not chart is refused. */
    @Test
    public void unsupportedChartsAreRefused() {
        ChartProvider provider = new ChartProvider(factory(null, null, null), prefs(), null, null) {};
        try {
            provider.createChart(FeatureType.ZTNA, Period.DAILY, StatType.BYTES);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            provider.createChart(FeatureType.OPTIMIZE, Period.WEEKLY, StatType.SESSIONS);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Off Android the per-app view is never used: every chart groups by site. */
    @Test
    public void showsByDomainOffAndroid() {
        ChartProvider provider = new ChartProvider(factory(null, null, null), prefs(), null, null) {};
        assertTrue(provider.showByDomain(Period.MONTHLY, StatType.REQUESTS));
    }

    /** The weekly and monthly ranges have 4 and 12 buckets ending now. */
    @Test
    public void periodsMapToRanges() {
        long now = System.currentTimeMillis();
        TimeRange weekly = ChartProvider.toPeriod(Period.WEEKLY);
        TimeRange monthly = ChartProvider.toPeriod(Period.MONTHLY);
        assertEquals(4, weekly.getLabel().getBuckets().size());
        assertEquals(12, monthly.getLabel().getBuckets().size());
        assertTrue(weekly.getStart() <= now && now < weekly.getEnd());
        assertTrue(monthly.getStart() < weekly.getStart());
    }

    /** Wi-Fi sessions are charted per SSID (cut to 12 characters, unnamed ones under the fallback). */
    @Test
    public void sessionChartLabelsSeriesBySsid() {
        long today = TimeRange.daily().getEnd() - DAY / 2;
        RequestCounters home = new RequestCounters();
        home.setLabel("HomeNetwork-5GHz");
        home.setWifiCount(3);
        home.setStartTime(today);
        RequestCounters unnamed = new RequestCounters();
        unnamed.setLabel("");
        unnamed.setWifiCount(1);
        unnamed.setStartTime(today);
        DomainCache store = sessions(Arrays.asList(home, unnamed), null);

        ChartData chart = new SessionChart("Wi-Fi", store).build(TimeRange.daily());

        assertEquals(Arrays.asList("HomeNetwork...", "Wi-Fi"), chart.getNames());
        assertEquals(3.0, value(chart, 6, "HomeNetwork..."), 0);
        assertEquals(1.0, value(chart, 6, "Wi-Fi"), 0);
    }

    /** A session store that cannot be read gives an empty chart, and the store is still closed. */
    @Test
    public void unreadableSessionStoreGivesEmptyChart() {
        List<String> calls = new ArrayList<>();
        DomainCache store = sessions(null, calls);

        ChartData chart = new SessionChart("Wi-Fi", store).build(TimeRange.weekly());

        assertTrue(chart.getNames().isEmpty());
        assertTrue(chart.isEmpty());
        assertTrue(calls.contains("close"));
        assertFalse(calls.contains("getSessionCountsInDateRange"));
    }

    /** rows == null: open fails with SQLException. */
    private static DomainCache sessions(final List<RequestCounters> rows, final List<String> calls) {
        return (DomainCache) Proxy.newProxyInstance(DomainCache.class.getClassLoader(), new Class[] { DomainCache.class },
                (proxy, method, args) -> {
                    if (calls != null) {
                        calls.add(method.getName());
                    }
                    if (method.getName().equals("open") && rows == null) {
                        throw new SQLException("database locked");
                    }
                    if (method.getName().equals("getSessions")) {
                        return rows;
                    }
                    return null;
                });
    }
}
