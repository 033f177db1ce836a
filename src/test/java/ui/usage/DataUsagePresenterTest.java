package ui.usage;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TextUtils2;
import app.feature.PeriodChartProvider;
import app.netstats.ConnectionStatsView;
import app.netstats.RequestCounters;
import app.stats.StatsReportBuilder;
import datasource.DataSourceFactory;
import datasource.TrafficTotals;
import datasources.DomainCache;

/** The data usage page (secure Wi-Fi) shows its figures from the rows of the usage tables. */
public class DataUsagePresenterTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final List<Object[]> viewCalls = new ArrayList<>();

    @After
    public void resetConfig() {
        MoboConfigInstance.reset(); // a later test's program start loads its own configuration
    }

    @Before
    public void setUp() {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
    }

    private static Object defaultFor(Class<?> type) {
        if (type == boolean.class) return Boolean.FALSE;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }

    private static RequestCounters sessions(int secured, int unsecured, long time) {
        RequestCounters row = new RequestCounters();
        row.wifiCount = secured;
        row.mobileCount = unsecured;
        row.startTime = time;
        return row;
    }

    /** The wifi_session_count table: 3 + 1 sessions yesterday, 8 + 2 fifty days ago; range queries filter by day. */
    private static DomainCache sessionTable() {
        long now = System.currentTimeMillis();
        List<RequestCounters> rows = Arrays.asList(sessions(3, 1, now - DAY), sessions(8, 2, now - 50 * DAY));
        return (DomainCache) Proxy.newProxyInstance(DomainCache.class.getClassLoader(), new Class[] { DomainCache.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSessionCountsInDateRange":
                            List<RequestCounters> hit = new ArrayList<>();
                            for (RequestCounters row : rows) {
                                if (row.startTime >= (Long) args[0] && row.startTime <= (Long) args[1]) hit.add(row);
                            }
                            return hit;
                        case "getAllSessionCounts":
                            return rows;
                        default:
                            return defaultFor(method.getReturnType());
                    }
                });
    }

    /** A usage table whose Wi-Fi rows sum to the given encrypted and unencrypted bytes. */
    private static TrafficTotals usageTable(long encrypted, long unencrypted) {
        return (TrafficTotals) Proxy.newProxyInstance(TrafficTotals.class.getClassLoader(), new Class[] { TrafficTotals.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "encryptedBytes": return encrypted;
                        case "sumNonEncryptedBytes": return unencrypted;
                        default: return defaultFor(method.getReturnType());
                    }
                });
    }

    private PeriodChartProvider view() {
        return (PeriodChartProvider) Proxy.newProxyInstance(PeriodChartProvider.class.getClassLoader(),
                new Class[] { PeriodChartProvider.class }, (proxy, method, args) -> {
                    if (method.getName().equals("runOnUiThreadIfValid")) {
                        ((Runnable) args[0]).run();
                        return null;
                    }
                    viewCalls.add(new Object[] { method.getName(), args == null ? null : args[0] });
                    return defaultFor(method.getReturnType());
                });
    }

    private Object shown(String viewMethod) {
        Object last = null;
        for (Object[] call : viewCalls) {
            if (call[0].equals(viewMethod)) last = call[1];
        }
        return last;
    }

    @Test
    public void dailyAndAllTimePagesShowSessionsAndDataFromUsageTables() {
        final long firstRun = System.currentTimeMillis() - 100 * DAY;
        PreferenceApi prefs = (PreferenceApi) Proxy.newProxyInstance(PreferenceApi.class.getClassLoader(),
                new Class[] { PreferenceApi.class }, (proxy, method, args) ->
                        method.getName().equals("getLong") && args[0] == PrefKey.FIRST_RUN_DATE ? firstRun : defaultFor(method.getReturnType()));
        DomainCache table = sessionTable();
        DataSourceFactory sources = (DataSourceFactory) Proxy.newProxyInstance(DataSourceFactory.class.getClassLoader(),
                new Class[] { DataSourceFactory.class }, (proxy, method, args) ->
                        method.getName().equals("getDomainCache") ? table : null);
        StatsReportBuilder stats = new StatsReportBuilder(usageTable(2000, 500), usageTable(7000, 0), null, null, null, null,
                table, null, null, null, prefs, null, false) {
            @Override
            public void addSaverEntry(List newList, int i, ConnectionStatsView conn, List periodPoints, boolean includeLabel) {
            }
        };
        DataUsagePresenter presenter = new DataUsagePresenter(stats, sources);
        presenter.attachView(view());
        String[] units = StatsReportBuilder.unitLabels();

        // page 0: the last 7 days
        presenter.showStats(0, false);

        assertEquals(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.timeFrameLast7Days), shown("updateLastTime"));
        assertEquals("4", shown("updateMainValue"));
        assertEquals(TextUtils2.formatCountWithUnit(2500, false, units), shown("updateSubValue"));
        assertEquals(Boolean.FALSE, shown("setNoDataVisible"));

        // page 2: all time since the first run, both session rows and the archive table too
        presenter.currentPage = 2;
        presenter.showStats(2, false);

        assertEquals(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.timeFrameAllTime), shown("updateLastTime"));
        assertEquals("14", shown("updateMainValue"));
        assertEquals(TextUtils2.formatCountWithUnit(9500, false, units), shown("updateSubValue"));
    }
}
