package app.stats3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import managers.AccountManager;
import mmc.StatsStore;

import app.stats4.StatContext;
import app.stats4.StatTracker;
import app.stats4.TimingBucket;

/**
 * The engine's statistics tracker (ClientManager makes one and hands it to the request handling and
 * the management-console thread): request timings are started and ended through StatTracker, and
 * collect moves the completed ones into the request counters of their account id kept in the
 * statistics state (StatsStore). Hosts on the exclusion list are not counted.
 */
public class StatisticsResults extends StatTracker {
    public final AccountManager accountManager;
    public final StatsStore statsState;
    public final List<String> exclusionList;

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
        int counted = 0;
        for (Iterator iter = completed.values().iterator(); iter.hasNext();) {
            TimingBucket bucket = (TimingBucket) iter.next();
            StatContext ctx = bucket.getStat() == null ? null : bucket.getStat().getContext();
            if (ctx == null || ctx.getProcessId() == null || isExcluded(ctx.getHost())) {
                continue;
            }
            statsState.getCounters(ctx.getProcessId()).accumulate(bucket);
            counted++;
        }
        return counted;
    }
}
