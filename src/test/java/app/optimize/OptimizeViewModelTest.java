package app.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.feature.PeriodChartProvider;
import app.netstats.ConnectionStatsView;
import app.stats.Period;
import app.stats.StatsReportBuilder;

/** The Optimize page's presenter: the start of each period's figures, and no savings while the feature is off. */
public class OptimizeViewModelTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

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

    /** A presenter on settings whose first run date is the given time (0: not known), no table behind it. */
    private static OptimizeViewModel presenter(long firstRun) {
        PreferenceApi prefs = (PreferenceApi) Proxy.newProxyInstance(PreferenceApi.class.getClassLoader(),
                new Class[] { PreferenceApi.class }, (proxy, method, args) ->
                        method.getName().equals("getLong") && args[0] == PrefKey.FIRST_RUN_DATE ? firstRun : defaultFor(method.getReturnType()));
        StatsReportBuilder stats = new StatsReportBuilder(null, null, null, null, null, null, null, null, null, null, prefs, null, false) {
            @Override
            public void addSaverEntry(List newList, int i, ConnectionStatsView conn, List periodPoints, boolean includeLabel) {
            }
        };
        return new OptimizeViewModel(stats, null);
    }

    @Test
    public void periodStartsAreBoundByTheFirstRun() {
        long now = System.currentTimeMillis();
        OptimizeViewModel longUsed = presenter(now - 100 * DAY);
        // 7-day page: 6 days back; all-time page: the first run
        assertEquals(now - 6 * DAY, longUsed.getPeriodRange(Period.DAILY), 5000);
        assertEquals(now - 29 * DAY, longUsed.getPeriodRange(Period.WEEKLY), 5000);
        assertEquals(now - 100 * DAY, longUsed.getPeriodRange(Period.MONTHLY));

        // installed 2 days ago: no period reaches back further than that
        OptimizeViewModel newUser = presenter(now - 2 * DAY);
        assertEquals(now - 2 * DAY, newUser.getPeriodRange(Period.DAILY));
        assertEquals(now - 2 * DAY, newUser.getPeriodRange(Period.WEEKLY));
    }

    @Test
    public void unknownFirstRunFallsBackToTheInstallTime() {
        long installed = System.currentTimeMillis() - 3 * DAY;
        OptimizeViewModel presenter = presenter(0);
        presenter.attachView((PeriodChartProvider) Proxy.newProxyInstance(PeriodChartProvider.class.getClassLoader(),
                new Class[] { PeriodChartProvider.class }, (proxy, method, args) ->
                        method.getName().equals("getInstallTime") ? installed : defaultFor(method.getReturnType())));

        assertEquals(installed, presenter.getPeriodRange(Period.MONTHLY));
    }

    /** Optimize turned off (or not licensed): no savings, whatever the tables hold (they are not read). */
    @Test
    public void disabledFeatureHasNoSavings() {
        assertFalse(presenter(System.currentTimeMillis() - 10 * DAY).hasSavings());
    }
}
