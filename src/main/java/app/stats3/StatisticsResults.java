package app.stats3;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import managers.AccountManager;
import mmc.StatsStore;
import objectstore.ObjectStoreException;

import org.slf4j.Logger;

import app.stats4.StatCounters;
import app.stats4.StatContext;
import app.stats4.StatTracker;
import app.stats4.TimingBucket;

/**
 * The engine's statistics tracker (ClientManager makes one and hands it to the request handling and
 * the management-console thread): request timings are started and ended through StatTracker, and
 * collect moves the completed ones into the request counters of their account id kept in the
 * statistics state (StatsStore). Hosts on the exclusion list are not counted. The accounts counted
 * in a round are handed to the console's usage collector (recordUsage).
 */
public class StatisticsResults extends StatTracker {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(StatisticsResults.class.getSimpleName());

    public final AccountManager accountManager;
    public final StatsStore statsState;
    public final List<String> exclusionList;
    /** The account ids the last collect added to. */
    public final Set<Integer> collectedIds = new HashSet<Integer>();

    public StatisticsResults(AccountManager accountManager, StatsStore statsState, List<String> exclusionList) {
        this.accountManager = accountManager;
        this.statsState = statsState;
        this.exclusionList = exclusionList == null ? new ArrayList<String>() : exclusionList;
    }

    /** The statistics state, whose summary interval the console thread sets. */
    public StatsStore getBrowserStats() {
        return statsState;
    }

    /** True when the host is on the statistics exclusion list (case ignored). */
    public boolean isExcluded(String host) {
        if (host == null) {
            return false;
        }
        for (String excluded : exclusionList) {
            if (host.equalsIgnoreCase(excluded)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drains the completed timings and adds each bucket to the counters of the account id of its
     * context; buckets without a context or of an excluded host are dropped. Returns the number of
     * buckets counted.
     */
    public int collect() {
        Map completed = drainCompleted();
        collectedIds.clear();
        int counted = 0;
        for (Iterator iter = completed.values().iterator(); iter.hasNext();) {
            TimingBucket bucket = (TimingBucket) iter.next();
            StatContext ctx = bucket.getStat() == null ? null : bucket.getStat().getContext();
            if (ctx == null || ctx.getProcessId() == null || isExcluded(ctx.getHost())) {
                continue;
            }
            statsState.getCounters(ctx.getProcessId()).accumulate(bucket);
            collectedIds.add(ctx.getProcessId());
            counted++;
        }
        return counted;
    }

    /**
     * Records the usage of each account counted in the last collect in the console's collector: its
     * counters' received bytes as rx (the counters keep no sent bytes, tx stays 0). An id the
     * account store does not know is skipped.
     */
    public void recordUsage(AccountUsageCollector collector) {
        for (Integer id : collectedIds) {
            StatCounters counters = statsState.getCounters(id);
            try {
                collector.record(accountManager.getByUidIncludingReserved(id), 0L, counters.getTotalBytes());
            } catch (ObjectStoreException | NotFoundException e) {
                logger.warn("No account {} for its usage: {}", id, e.toString());
            }
        }
    }
}
