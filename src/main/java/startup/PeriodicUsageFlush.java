package startup;

import android.os.Handler;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

import aggregation.DataUsageAggregator;
import aggregation.IntermediateAggregator;
import app.cache3.ServerQuotaManager;
import app.identity.BlacklistStore;
import app.problemreport.ConnectionState;
import app.reporting.AnalyticsTracker;
import app.stats2.StatsRegistry;
import app.stats3.MmcSession;
import collector.StatsCollector;
import com.velledex.common.config.MoboConfigInstance;
import datasource.DataSourceFactory;

/**
 * The usage tracker of the engine (CacheInitializer.initComponent starts it on the service
 * handler): startOn wires the data-usage aggregators to the data-usage database, as the client
 * manager's initDataUsage does, and from then until stop the data-usage collection task runs every
 * FLUSH_INTERVAL_MS: the usage the connection statistics recorded is aggregated into the user
 * (daily) and monthly statistics, the DNS statistics and the server quota left are written.
 */
@Singleton
public class PeriodicUsageFlush {
    public static final long FLUSH_INTERVAL_MS = 60_000L;
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(PeriodicUsageFlush.class.getSimpleName());

    private final ServerQuotaManager serverQuotaManager;
    private final DataSourceFactory dataSources;
    private final MmcSession dnsStatistics;
    private final BlacklistStore domainBlacklist;
    private final StatsCollector collector = new StatsCollector();
    private Handler handler;

    private final Runnable flush = new Runnable() {
        @Override
        public void run() {
            flushNow();
            Handler h = handler;
            if (h != null) {
                h.postDelayed(this, FLUSH_INTERVAL_MS);
            }
        }
    };

    @Inject
    public PeriodicUsageFlush(ServerQuotaManager serverQuotaManager, DataSourceFactory dataSources,
                              ConnectionState statistics, MmcSession dnsStatistics, BlacklistStore domainBlacklist,
                              AnalyticsTracker analytics) {
        this.serverQuotaManager = serverQuotaManager;
        this.dataSources = dataSources;
        this.dnsStatistics = dnsStatistics;
        this.domainBlacklist = domainBlacklist;
        collector.setConnectionState(statistics);
        collector.setAnalytics(analytics);
    }

    public synchronized void startOn(Handler handler) {
        stop();
        initDataUsage();
        this.handler = handler;
        handler.postDelayed(flush, FLUSH_INTERVAL_MS);
    }

    public synchronized void stop() {
        if (handler != null) {
            handler.removeCallbacks(flush);
            handler = null;
        }
    }

    /** The aggregators' data sources, each on its own connection, and their configuration. */
    public void initDataUsage() {
        DataUsageAggregator mobileUsage = DataUsageAggregator.INSTANCE;
        mobileUsage.setDailyDomainCachedBytesSource(dataSources.createDailySource());
        mobileUsage.setDomainStatisticSource(dataSources.createDomainSource());
        mobileUsage.setResourceStatisticSource(dataSources.createResourceSource());
        mobileUsage.setUserStatisticSource(dataSources.createUserSource());
        mobileUsage.setMonthlyStatisticSource(dataSources.createMonthlySource());
        mobileUsage.setDnsStatisticStore(dataSources.createDnsStore());
        mobileUsage.setWifiDeadZoneSource(dataSources.createWifiDeadZoneSource());
        mobileUsage.setIntermediateStorage(StatsRegistry.INSTANCE);
        mobileUsage.setGlobalConfig(MoboConfigInstance.get().getGlobal());
        mobileUsage.setDomainBlacklist(domainBlacklist);
        mobileUsage.setServerQuotaManager(serverQuotaManager);
        mobileUsage.setDnsTracker(dnsStatistics);
        IntermediateAggregator.INSTANCE.setStorage(StatsRegistry.INSTANCE);
        IntermediateAggregator.INSTANCE.setDataSource(mobileUsage);
        mobileUsage.setIntermediateAggregator(IntermediateAggregator.INSTANCE);
    }

    /** One run of the collection task; the aggregation also writes the server quota left. */
    public void flushNow() {
        collector.run();
    }
}
