package aggregation;

import com.velledex.utilities.logging.MoboLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

import app.netstats.ConnectionStats;
import app.netstats.SessionRecord;
import app.stats2.StatAggregator;
import app.stats2.StatsRegistry;
import session.SessionInfo;

/**
 * The first stage of data-usage aggregation: the raw per-request records the connection
 * statistics collect (domain to list of SessionInfo) are folded in memory into per-request,
 * per-tunnel and, for the known top sites, per-server aggregates in the StatsRegistry. The
 * DataUsageAggregator then writes those aggregates into the databases. The collection task
 * (collector.StatsCollector) drives both on the statistics thread.
 */
public enum IntermediateAggregator {

    INSTANCE;

    public static final Logger log = MoboLogger.INSTANCE.getLogger(IntermediateAggregator.class.getSimpleName());

    public StatsRegistry storage;
    public DataUsageAggregator dataSource;
    public AggregationListener listener;
    /** Domains whose traffic is also aggregated per server (the top sites). */
    public final Set<String> knownKeys = new HashSet<String>();

    private final ReentrantLock lock = new ReentrantLock();
    private volatile boolean stopped;

    /** Sets the registry the records are folded into and (re)starts taking records. */
    public void setStorage(StatsRegistry storage) {
        this.storage = storage;
        this.stopped = false;
    }

    public void setDataSource(DataUsageAggregator dataSource) {
        this.dataSource = dataSource;
    }

    public void setListener(AggregationListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the known top sites. Entries are the top-site rows of the request statistics
     * (SessionRecord, named by domain), request-statistic rows (their domain) or domain names.
     */
    public void updateKnownKeys(List topSites) {
        Set<String> keys = new HashSet<String>();
        if (topSites != null) {
            for (Object site : topSites) {
                String domain = null;
                if (site instanceof SessionRecord) {
                    domain = ((SessionRecord) site).getName();
                } else if (site instanceof ConnectionStats) {
                    domain = ((ConnectionStats) site).getSsid();
                } else if (site instanceof String) {
                    domain = (String) site;
                }
                if (domain != null) {
                    keys.add(domain);
                }
            }
        }
        synchronized (knownKeys) {
            knownKeys.clear();
            knownKeys.addAll(keys);
        }
        log.info("Known keys updated: {}", keys.size());
    }

    public boolean isKnownKey(String domain) {
        synchronized (knownKeys) {
            return knownKeys.contains(domain);
        }
    }

    /**
     * Folds the drained records (domain to list of SessionInfo) into the storage and returns the
     * number of records folded. The listener is told before and after.
     */
    public int aggregate(Map requestsByDomain) {
        StatsRegistry registry = storage;
        if (registry == null) {
            log.warn("No intermediate storage configured, skipping aggregation");
            return 0;
        }
        if (stopped) {
            log.warn("Intermediate aggregation stopped, {} domains not folded", requestsByDomain == null ? 0 : requestsByDomain.size());
            return 0;
        }
        lock.lock();
        try {
            return fold(registry, requestsByDomain);
        } finally {
            lock.unlock();
        }
    }

    private int fold(StatsRegistry registry, Map requestsByDomain) {
        AggregationListener l = listener;
        if (l != null) {
            l.onBeforeAggregate(requestsByDomain);
        }
        int cnt = 0;
        if (requestsByDomain != null) {
            for (Object o : requestsByDomain.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String domain = (String) entry.getKey();
                Object value = entry.getValue();
                if (domain == null || !(value instanceof Collection)) {
                    continue;
                }
                StatAggregator aggregator = new StatAggregator(domain, isKnownKey(domain));
                cnt += aggregator.aggregate(new java.util.ArrayList<SessionInfo>((Collection<SessionInfo>) value));
                registry.addRequests(aggregator.getRequestAggregates());
                registry.addCached(aggregator.getTunnelAggregates());
                registry.addDomains(aggregator.getServerAggregates());
            }
        }
        if (l != null) {
            l.onAfterAggregate(registry);
        }
        return cnt;
    }

    /**
     * Stops taking records: waits up to timeoutMillis for a fold in progress, after which
     * aggregate() folds nothing until the storage is set again (the next start). The final
     * data-usage aggregation that follows a stop then sees a registry nothing is added to.
     */
    public void stopAggregation(long timeoutMillis) {
        boolean locked = false;
        try {
            locked = lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            stopped = true;
            if (!locked) {
                log.warn("Intermediate aggregation still running after {} ms; stopped anyway", timeoutMillis);
            }
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }
}
