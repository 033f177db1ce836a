package datasource;

import com.velledex.common.database.datasources.impl.DomainStatisticDao;
import com.velledex.common.database.datasources.impl.DomainStatisticDataSource;
import com.velledex.common.database.datasources.impl.LastUpdateStore;
import com.velledex.common.database.datasources.impl.LicenseDataSourceImpl;
import com.velledex.common.database.datasources.impl.MonthlyStatsDataSource;
import com.velledex.common.database.datasources.impl.NetworkAccessPointDataSource;
import com.velledex.common.database.datasources.impl.NvPairDataSource;
import com.velledex.common.database.datasources.impl.ProductDataSource;
import com.velledex.common.database.datasources.impl.ResponseHashDataSource;
import com.velledex.common.database.datasources.impl.ServerQuotaDataSource;
import com.velledex.common.database.datasources.impl.UserStatisticsDataSource;
import com.velledex.common.database.datasources.impl.WifiSessionCountDataSource;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.PreferenceApi;
import app.core.TimeSource;
import dataaccess.NetworkAccessPointStore;
import dataaccess.ProductStore;
import dataaccess.ServerQuotaStore;
import database.DataSource;
import datasources.DomainCache;

/**
 * The data sources of the data-usage database, opened through one DatabaseHelper. Each shared
 * source is made on first use; the monthly statistics keep the time of their last roll-up in the
 * given LastUpdateStore and read the time from the wall clock.
 */
public class DataUsageSource implements DataSourceFactory {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(DataUsageSource.class.getSimpleName());

    public final TimeSource clock;
    public final DatabaseHelper database;
    public final LastUpdateStore lastUpdateStore;
    public final PreferenceApi prefs;

    private TrafficTotals userStatistics;
    private TrafficTotals monthlyStatistics;
    private datasource.DomainStatisticDataSource domainStatistics;
    private DailyDomainCachedBytesDataSource dailyDomainCachedBytes;
    private ResourceStatisticDataSource trackedResources;
    private dataaccess.ResponseHashDataSource responseHashes;
    private DomainCache wifiSessions;
    private NetworkAccessPointStore accessPoints;
    private ProductStore products;
    private LicenseDataSource licenses;
    private ServerQuotaStore serverQuota;
    private DnsStatisticStore dnsStatistics;

    public DataUsageSource(TimeSource clock, DatabaseHelper database, LastUpdateStore lastUpdateStore, PreferenceApi prefs) {
        this.clock = clock;
        this.database = database;
        this.lastUpdateStore = lastUpdateStore;
        this.prefs = prefs;
    }

    @Override
    public synchronized TrafficTotals getUserStatisticDataSource() {
        if (userStatistics == null) {
            userStatistics = createUserSource();
        }
        return userStatistics;
    }

    @Override
    public synchronized TrafficTotals getMonthlyStatisticDataSource() {
        if (monthlyStatistics == null) {
            monthlyStatistics = createMonthlySource();
        }
        return monthlyStatistics;
    }

    @Override
    public TrafficTotals createUserSource() {
        return new UserStatisticsDataSource(database);
    }

    @Override
    public TrafficTotals createMonthlySource() {
        return new MonthlyStatsDataSource(clock, database, lastUpdateStore);
    }

    @Override
    public synchronized datasource.DomainStatisticDataSource getDomainStatisticDataSource() {
        if (domainStatistics == null) {
            domainStatistics = createDomainSource();
        }
        return domainStatistics;
    }

    @Override
    public datasource.DomainStatisticDataSource createDomainSource() {
        return new DomainStatisticDao(database);
    }

    @Override
    public synchronized DailyDomainCachedBytesDataSource getDailyDomainCachedBytesDataSource() {
        if (dailyDomainCachedBytes == null) {
            dailyDomainCachedBytes = createDailySource();
        }
        return dailyDomainCachedBytes;
    }

    @Override
    public DailyDomainCachedBytesDataSource createDailySource() {
        return new DomainStatisticDataSource(database);
    }

    @Override
    public synchronized ResourceStatisticDataSource getTrackedResourceDataSource() {
        if (trackedResources == null) {
            trackedResources = createResourceSource();
        }
        return trackedResources;
    }

    @Override
    public ResourceStatisticDataSource createResourceSource() {
        return new com.velledex.common.database.datasources.impl.ResourceStatisticDataSource(database);
    }

    @Override
    public synchronized dataaccess.ResponseHashDataSource getResponseHashes() {
        if (responseHashes == null) {
            responseHashes = new ResponseHashDataSource(database);
        }
        return responseHashes;
    }

    @Override
    public synchronized DomainCache getDomainCache() {
        if (wifiSessions == null) {
            wifiSessions = new WifiSessionCountDataSource(database, prefs);
        }
        return wifiSessions;
    }

    @Override
    public WifiDeadZoneDataSource createWifiDeadZoneSource() {
        return new com.velledex.common.database.datasources.impl.WifiDeadZoneDataSource(database);
    }

    @Override
    public synchronized NetworkAccessPointStore getNetworkAccessPointStore() {
        if (accessPoints == null) {
            accessPoints = new NetworkAccessPointDataSource(database);
        }
        return accessPoints;
    }

    @Override
    public synchronized ProductStore getProductDatabase() {
        if (products == null) {
            products = new ProductDataSource(database);
        }
        return products;
    }

    @Override
    public synchronized LicenseDataSource getLicenseDataSource() {
        if (licenses == null) {
            licenses = new LicenseDataSourceImpl(database, prefs);
        }
        return licenses;
    }

    @Override
    public synchronized ServerQuotaStore getServerQuotaSource() {
        if (serverQuota == null) {
            serverQuota = new ServerQuotaDataSource(database);
        }
        return serverQuota;
    }

    @Override
    public synchronized DnsStatisticStore getUsageStore() {
        if (dnsStatistics == null) {
            dnsStatistics = createDnsStore();
        }
        return dnsStatistics;
    }

    @Override
    public DnsStatisticStore createDnsStore() {
        return new NvPairDataSource(database);
    }

    /**
     * Drops every table of the data-usage database and closes the connection; the next open finds
     * the schema check failing and the DatabaseHelper rebuilds the tables.
     */
    @Override
    public void forceCorruption() {
        log.warn("Forcing corruption of database {}", database);
        DataSource db = database.get();
        try {
            db.open();
            database.getSchema().dropTables(db);
        } finally {
            database.onMultiUserChange();
        }
    }
}
