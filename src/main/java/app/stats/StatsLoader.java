/*
 * Loads session counters from the domain cache and sums them into one WifiSessionCounts.
 * queryStats opens the cache and fetches either the counts in a range ending now or, when numDays
 * is null, all of them. It adds each entry's eight counters through copyStats and closes the cache
 * on both the success and error paths. emptyStatsList gives a one-item placeholder list.
 */
package app.stats;

import datasource.DataSourceFactory;
import datasources.DomainCache;

import app.netstats.ConnectionStats2;
import app.netstats.RequestCounters;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import app.core.DateUtils;
import app.core.WifiSessionCounts;

public abstract class StatsLoader {

    /**
     * Adds into the given counts and returns that same object, so repeated calls accumulate.
     */
    public static WifiSessionCounts copyStats(WifiSessionCounts counts, List<RequestCounters> statList) {
        for (RequestCounters stats: statList) {
            counts.addWifiCount(stats.getWifiCount());
            counts.addMobileCount(stats.getMobileCount());
            counts.addCacheHitCount(stats.getCacheHitCount());
            counts.addBlockedCount(stats.getBlockedCount());
            counts.addThrottledCount(stats.getThrottledCount());
            counts.addRedirectCount(stats.getRedirectCount());
            counts.addCompressedCount(stats.getCompressedCount());
            counts.addErrorCount(stats.getErrorCount());
        }
        return counts;
    }

    public static List emptyStatsList() {
        List<ConnectionStats2> results = new ArrayList<>();
        // The list always holds exactly one entry, so callers get a non-empty list.
        ConnectionStats2 dummy = new ConnectionStats2();
        dummy.setThreshold(System.currentTimeMillis());
        dummy.setLabelText("empty");
        results.add(dummy);
        return results;
    }

    public static WifiSessionCounts loadStats(DataSourceFactory services, Integer numDays, Logger logger) {
        return queryStats(services.getDomainCache(), numDays, logger);
    }

    public static WifiSessionCounts queryStats(DomainCache domainCache, Integer numDays, Logger logger) {
        WifiSessionCounts results = new WifiSessionCounts();
        try {
            domainCache.open();
            List<RequestCounters> statList;
            if (numDays != null) {
                // numDays 0 still takes this branch, since only null selects all counts.
                statList = domainCache.getSessionCountsInDateRange(
                        DateUtils.offsetFromNow(null, null, null, -numDays, 0, 0, 0, 0),
                        System.currentTimeMillis());
            } else {
                statList = domainCache.getAllSessionCounts();
            }
            copyStats(results, statList);
        } catch (SQLException e) {
            // On SQLException the error is logged and results is returned without any counts
            // added.
            logger.error("Error getting secured wifi sessions", e);
        } finally {
            // close runs even when open or the query throws.
            domainCache.close();
        }
        return results;
    }
}
