package aggregation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.datasources.impl.DataUsageDatabaseDefinition;
import com.velledex.common.database.datasources.impl.DomainStatisticDao;
import com.velledex.common.database.datasources.impl.DomainStatisticDataSource;
import com.velledex.common.database.datasources.impl.LastUpdateStore;
import com.velledex.common.database.datasources.impl.MonthlyStatsDataSource;
import com.velledex.common.database.datasources.impl.UserStatisticsDataSource;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.DateUtils;
import app.database.tables.DomainStatisticTable;
import app.netstats.ConnectionStats2;
import app.stats2.StatsRegistry;
import app.stats5.DnsStatsCollector;
import datasource.DatabaseHelper;
import datasource.TrafficTotals;

/**
 * The roll-up boundaries of the data-usage aggregation: one user row per key and day (a new day
 * starts a new row), and user rows older than the kept weeks folded into one monthly row per
 * month. (Keys are per day: this version has no hourly rows.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataUsageAggregatorTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataUsageAggregator aggregator = DataUsageAggregator.INSTANCE;
    private TrafficTotals user;
    private long lastMonthlyRollUp;

    @After
    public void resetConfig() {
        MoboConfigInstance.reset(); // a later test's program start loads its own configuration
    }

    @Before
    public void setUp() {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
        DatabaseHelper db = new DatabaseHelper(context, new DataUsageDatabaseDefinition(), null);
        LastUpdateStore store = new LastUpdateStore() {
            public void setLastUpdate(long time) { lastMonthlyRollUp = time; }
            public long getLastUpdate() { return lastMonthlyRollUp; }
        };
        aggregator.setGlobalConfig(config.getGlobal());
        aggregator.setIntermediateStorage(StatsRegistry.INSTANCE);
        aggregator.setDomainStatisticSource(new DomainStatisticDao(db));
        aggregator.setDailyDomainCachedBytesSource(new DomainStatisticDataSource(db));
        aggregator.setUserStatisticSource(user = new UserStatisticsDataSource(db));
        aggregator.setMonthlyStatisticSource(new MonthlyStatsDataSource(System::currentTimeMillis, db, store));
        IntermediateAggregator.INSTANCE.setStorage(StatsRegistry.INSTANCE);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.setMoboConfig(null);
    }

    @Test
    public void aDayKeepsOneUserRowPerKeyAndTheNextDayStartsAnother() {
        record();
        record();
        assertEquals(1L, count("user_statistics"));

        // the day's row as it stands after midnight
        execute("update user_statistics set create_date = create_date - ?", DAY);
        record();

        assertEquals(2L, count("user_statistics"));
        assertEquals(1L, count("user_statistics where create_date = ?", DateUtils.startOfDay(System.currentTimeMillis())));
    }

    @Test
    public void userRowsOlderThanTheKeptWeeksRollIntoOneMonthlyRowPerMonth() throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -3);
        c.set(Calendar.DAY_OF_MONTH, 10);
        long monthA = DateUtils.startOfDay(c.getTimeInMillis());
        c.add(Calendar.MONTH, -1);
        long monthB = DateUtils.startOfDay(c.getTimeInMillis());
        long lastWeek = DateUtils.startOfDay(System.currentTimeMillis() - 7 * DAY);
        user.open();
        for (long day : new long[] {monthA, monthA + DAY, monthB, lastWeek}) {
            user.insert(userRow(day));
        }
        user.close();

        aggregator.aggregateRequestStats();

        // two days of month A share one monthly row, month B has its own; last week's row stays daily
        assertEquals(2L, count("monthly_statistics"));
        assertEquals(1L, count("monthly_statistics where create_date = ?", monthB));
        assertEquals(1L, count("user_statistics"));
        assertEquals(1L, count("user_statistics where create_date = ?", lastWeek));
    }

    @Test
    public void aMonthlyRowKeepsItsConnectionTypeAndVideoThrottleRateWhenAnotherDayIsAdded() throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -3);
        c.set(Calendar.DAY_OF_MONTH, 10);
        long day = DateUtils.startOfDay(c.getTimeInMillis());
        user.open();
        for (long d : new long[] {day, day + DAY}) {
            ConnectionStats2 row = userRow(d);
            row.setVideoThrottleRate(5);
            user.insert(row);
        }
        user.close();

        aggregator.aggregateRequestStats();

        assertEquals(1L, count("monthly_statistics where connection_type = ? and video_throttle_rate = 5",
                ConnectionType.WIFI.ordinal()));
    }

    @Test
    public void withoutBrowserDomainNamesAnUntrackedRefererKeepsOneUserRowADay() {
        DataUsageAggregator.useBrowserDomainNames = false;
        try {
            aggregator.dataUsageAggregatorConfig.setTrackedDomains(new String[] {"tracked.example.org"});
            record();
            record();
            assertEquals(1L, count("user_statistics"));
        } finally {
            DataUsageAggregator.useBrowserDomainNames = true;
        }
    }

    @Test
    public void aStoredUserRowKeepsItsVideoSavingsWhenTheDaysNextRunIsAdded() {
        ConnectionStats2 stored = userRow(DateUtils.startOfDay(System.currentTimeMillis()));
        stored.setLength(100L);
        ConnectionStats2 drained = userRow(stored.getTimeoutMillis());
        drained.setLength(50L);

        assertEquals(150L, aggregator.copyUserStat(stored, drained).getVideoSavings());
    }

    /** One request through the connection statistics, folded and aggregated as the collection task does. */
    private void record() {
        DnsStatsCollector statistics = new DnsStatsCollector();
        statistics.recordDtRequest("www.example.com", "com.example.browser", "www.example.com", 5000L, 200L, "test",
                ConnectionType.WIFI, "10.0.0.2", ConnectionType.WIFI, 0L, 0, false,
                DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED);
        IntermediateAggregator.INSTANCE.aggregate(statistics.drainRequests());
        aggregator.aggregateRequestStats();
    }

    private static ConnectionStats2 userRow(long day) {
        ConnectionStats2 row = new ConnectionStats2();
        row.setTitle("com.example.browser");
        row.setLabelText("example.com");
        row.setThreshold(day);
        row.setConnectionKind(ConnectionType.WIFI);
        row.setActiveNetwork(ConnectionType.WIFI);
        return row;
    }

    private SQLiteDatabase db() {
        return SQLiteDatabase.openDatabase(context.getDatabasePath("datausage.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private void execute(String sql, Object arg) {
        SQLiteDatabase db = db();
        db.execSQL(sql, new Object[] {arg});
        db.close();
    }

    private long count(String from, long... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery("select count(*) from " + from, values)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }
}
