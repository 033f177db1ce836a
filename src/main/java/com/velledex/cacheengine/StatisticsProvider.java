/*
 * Serves traffic statistics to other apps through a content provider whose result rows use the
 * nine columns of projectionColumns. onCreate prepares the platform and cache module and creates
 * the shared logger. Each query then injects its data sources, wraps them in a StatsReportBuilder
 * and picks a report by the URI's last path segment. The daily, weekly and monthly segments yield
 * one row per TrafficStats2 entry. The two total segments return a single row in which only the
 * requested column is filled. Any other segment, or a missing data source, gives an empty cursor.
 */
package com.velledex.cacheengine;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.cache3.CacheUsage;
import app.core.PreferenceApi;
import app.core.TrafficStats2;
import app.core.WifiSessionCounts;
import app.stats.StatsReportBuilder;
import app.netstats.ConnectionStatsView;
import app.stats.StatsLoader;

import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import datasource.AccountStats;
import datasource.DataSourceFactory;
import datasource.TrafficTotals;
import managers.AccountManager;
import managers.PreferencesManager;
import objectstore.ObjectStoreManager2;

import java.sql.SQLException;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class StatisticsProvider extends ContentProvider {

    /**
     * Column order is fixed. Each of the three row-building blocks in query fills values by index
     * 0 to 8 in this order, so adding, removing or reordering a name here must be matched in all
     * of them.
     */
    public static final String[] projectionColumns = new String[] {"source", "domain", "timestamp",
            "saving", "optimization_level", "server_region_host", "server_region_port", "total_traffic",
            "protected_wifis"};
    /**
     * Static and assigned only in onCreate. query and getProtectedWifiCount use it without a null
     * check, so onCreate must have run before any query.
     */
    public static Logger logger;

    // Filled by the component (CacheComponent.inject(StatisticsProvider)) at each query.
    @Inject
    public DataSourceFactory statsRepository;
    @Inject
    public AccountStats statsSource;
    @Inject
    public ObjectStoreManager2 managerHub;
    @Inject
    public CacheUsage sessionTracker;
    @Inject
    public PreferenceApi appSettings;

    /**
     * Returns false here. A subclass can override it to return true, which keeps
     * CacheInitializer.prefsFileName untouched in onCreate and is passed on to Platform.setSdk.
     */
    public boolean isSdkBuild() {
        return false;
    }

    @Override
    public boolean onCreate() {
        // initModule below receives this Application. The cast throws ClassCastException if the
        // application context is not an Application.
        Application application = (Application)getContext().getApplicationContext();
        boolean sdk = isSdkBuild();
        // In a non-SDK build, prefsFileName is cleared to null before initModule is called. An SDK
        // build keeps whatever value the field already holds.
        if (!sdk) {
            CacheInitializer.prefsFileName = null;
        }
        Platform.setSdk(sdk);
        Platform.setVpnProcess();
        CacheInitializer.initModule(application);
        logger = MoboLogger.INSTANCE.getLogger(StatisticsProvider.class.getSimpleName());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Must run before managerHub, statsRepository, statsSource, appSettings and sessionTracker
        // are read below, since this injection is what populates them.
        injectDependencies();
        logger.debug("Stats: query uri: {}", uri.toString());

        PreferencesManager preferencesManager = null;
        AccountManager accountManager = null;
        // A RuntimeException from managerHub is logged and swallowed, leaving one or both managers
        // null. The builder below then receives those nulls instead of the query failing. A null
        // managerHub ends up here too, as a NullPointerException.
        try {
            preferencesManager = managerHub.getPreferencesManager();
            accountManager = managerHub.getAccountManager();
        } catch (RuntimeException e) {
            logger.warn("Stats: query failed to get preferencesManager or accountManager, {}", e.getMessage());
        }

        List<TrafficStats2> stats = new ArrayList<>();
        // Without both sources no report is built. The method falls through to a cursor that has
        // the column header but no rows.
        if (statsRepository != null && statsSource != null) {
            AccountStats accountStats = statsSource;
            DataSourceFactory repository = statsRepository;
            // Kept in a local because the total_bytes branch queries it directly, besides passing
            // it to the builder.
            TrafficTotals trafficTotals = repository.getPrimaryTraffic();
            // The cache directory's file sizes are read with the platform's directory reader.
            StatsReportBuilder statsCalculator = new StatsReportBuilder(trafficTotals,
                    repository.getSecondaryTraffic(), repository.getDomainStatistics(),
                    repository.getResourceStatistics(), repository.getResponseHashes(),
                    accountStats.getDomainCache(), repository.getDomainStats(),
                    preferencesManager, accountManager,
                    new ProxyConfigSource(), appSettings, sessionTracker, true) {
                @Override
                public void addSaverEntry(List newList, int i, ConnectionStatsView conn, List periodPoints,
                                          boolean includeLabel) {
                    // the provider's rows are the per-domain totals: no chart points per period
                }
            };
            // Matching is case-insensitive, so DAILY and daily select the same report. A URI with
            // no path segment gives null here, which matches none of the branches and yields an
            // empty cursor.
            String lastPathSegment = uri.getLastPathSegment();
            if ("daily".equalsIgnoreCase(lastPathSegment)) {
                stats = statsCalculator.getLastMonthStatsDefault();
                logger.debug("Stats: query daily, number of domains: {}", stats.size());
            } else if ("weekly".equalsIgnoreCase(lastPathSegment)) {
                stats = statsCalculator.getWeeklyStatsDefault();
                logger.debug("Stats: query weekly, number of domains: {}", stats.size());
            } else if ("monthly".equalsIgnoreCase(lastPathSegment)) {
                // Monthly copies the builder's entries into the local ArrayList with addAll,
                // whereas daily and weekly use the returned list directly.
                stats.addAll(statsCalculator.getMonthlyTopSavers());
                logger.debug("Stats: query monthly, number of domains: {}", stats.size());
            } else if ("total_bytes_in_out_forwarded".equalsIgnoreCase(lastPathSegment)) {
                long totalBytes = 0;
                // A window is applied only when exactly two selection arguments are given, as
                // start and end. For example, {"1000", "5000"} calls totalTrafficBytes(1000,
                // 5000). A non-numeric argument is caught and logged, leaving totalBytes at 0, and
                // one row is still returned. Any other count, including null, uses the range from
                // 0 to the current time in milliseconds.
                if (selectionArgs != null && selectionArgs.length == 2) {
                    String startTime = selectionArgs[0];
                    String endTime = selectionArgs[1];
                    try {
                        // the data source may throw SQLException without declaring it
                        if (false) {
                            throw (SQLException) null;
                        }
                        totalBytes = trafficTotals.totalTrafficBytes(Long.parseLong(startTime),
                                Long.parseLong(endTime));
                    } catch (SQLException | NumberFormatException e) {
                        logger.error("totalBytesForwarded Error", e);
                    }
                } else {
                    totalBytes = trafficTotals.totalTrafficBytes(0L, System.currentTimeMillis());
                }
                // Single-row result in which only index 7 carries data. The other columns hold
                // empty strings for text and -1 for numbers.
                MatrixCursor cursor = new MatrixCursor(projectionColumns);
                Object[] values = new Object[projectionColumns.length];
                values[0] = "";
                values[1] = "";
                values[2] = -1;
                values[3] = -1;
                values[4] = -1;
                values[5] = "";
                values[6] = "";
                values[7] = totalBytes;
                values[8] = -1;
                cursor.addRow(values);
                return cursor;
            } else if ("total_wifis_protected".equalsIgnoreCase(lastPathSegment)) {
                // selection is read here as a day count in text, not as a SQL clause. For example,
                // "30" becomes 30, while null or "abc" becomes null, which is passed on to
                // StatsLoader.loadStats. Only index 8 is filled in the row.
                long protectedWifiCount = getProtectedWifiCount(parseIntOrNull(selection));
                MatrixCursor cursor = new MatrixCursor(projectionColumns);
                Object[] values = new Object[projectionColumns.length];
                values[0] = "";
                values[1] = "";
                values[2] = -1;
                values[3] = -1;
                values[4] = -1;
                values[5] = "";
                values[6] = "";
                values[7] = -1;
                values[8] = protectedWifiCount;
                cursor.addRow(values);
                return cursor;
            }
        }

        MatrixCursor cursor = new MatrixCursor(projectionColumns);
        Object[] values = new Object[projectionColumns.length];
        // One values array serves every row. MatrixCursor.addRow copies its contents, so
        // overwriting the array for the next domain does not change earlier rows. Index 8 is -1 on
        // every per-domain row.
        for (int i = 0; i < stats.size(); i++) {
            TrafficStats2 trafficStats = stats.get(i);
            values[0] = trafficStats.getAddress();
            values[1] = trafficStats.getProvider();
            values[2] = trafficStats.getPeakLatency();
            values[3] = trafficStats.getTotal();
            values[4] = trafficStats.getRank();
            values[5] = trafficStats.getCarrier();
            values[6] = trafficStats.getSignal();
            values[7] = trafficStats.getTxBytes();
            values[8] = -1;
            // Guarded so that Arrays.toString is not built for each row when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Stats:query: values: {}", Arrays.toString(values));
            }
            cursor.addRow(values);
        }

        return cursor;
    }

    /**
     * Returns null for null or non-integer input such as "7d", otherwise the parsed value, so "42"
     * gives 42.
     */
    public final Integer parseIntOrNull(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Uses the injected statsRepository, so injectDependencies must have run first. days may be
     * null and is passed through unchanged.
     */
    public final long getProtectedWifiCount(Integer days) {
        WifiSessionCounts stats = StatsLoader.loadStats(statsRepository, days, logger);
        return stats.getProtectedSessions();
    }

    public void injectDependencies() {
        CacheComponent component = (CacheComponent) ComponentProvider.INSTANCE
                .get(getContext().getApplicationContext()).getComponent();
        component.inject(this);
    }

    /**
     * Writes are not supported. insert returns null and changes nothing, while delete and update
     * below report zero affected rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns null, so no MIME type is declared for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
