/*
 * Pairs startStatistic and endStatistic calls by stat key, stores finished timings in buckets by
 * cache key, and hands the buckets out through drainCompleted. Both maps are static and shared by
 * every tracker, and each is guarded by synchronizing on the map itself. A start must come before
 * the end for the same stat key, otherwise the end is logged as an error and dropped.
 */
package app.stats4;

import app.account.Account2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;

public abstract class StatTracker {
    /**
     * Maps each stat key to its in-progress Timing, from start until end removes it.
     */
    public static final Map startedTimings = new HashMap();
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(StatTracker.class.getSimpleName());
    public int maxHistorySize = 20;
    /**
     * Maps each cache key to its TimingBucket until drainCompleted takes it.
     */
    public static Map completedStats = new HashMap();

    public Map drainCompleted() {
        Map retVal = new HashMap();
        // Copying and clearing happen under one lock, so an end recorded concurrently lands either
        // in this result or in the next drain.
        synchronized(completedStats) {
            Iterator iterator = completedStats.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                retVal.put(entry.getKey(), entry.getValue());
            }

            completedStats.clear();
            return retVal;
        }
    }

    /**
     * Null arguments leave the matching context fields null, and a missing app type leaves the
     * label null. Callers feeding StatCounters must pass succeeded and offline.
     */
    public StatContext createContext(Account2 acct, Boolean succeeded, Boolean offline, String method, String protocol, String region, ConnectionType connectionType) {
        StatContext ctx = new StatContext(acct.getUid(), acct.getUrl(), connectionType);

        try {
            ctx.setLabel(acct.getRequiredAppType());
        } catch (NotFoundException e) {
        }

        ctx.setHost(acct.getLabel());
        if (succeeded != null) {
            ctx.setSucceeded(succeeded);
        }

        if (offline != null) {
            ctx.setOffline(offline);
        }

        if (method != null) {
            ctx.setMethod(method);
        }

        if (protocol != null) {
            ctx.setProtocol(protocol);
        }

        if (region != null) {
            ctx.setRegion(region);
        }

        return ctx;
    }

    public void endWithValue(Statistic stat, String key, String value, StatContext context, Long absoluteTimeMillis) {
        Map extras = new HashMap();
        extras.put(key, value);
        this.endStatistic(stat, (Map) extras, context, absoluteTimeMillis);
    }

    public void endStatistic(Statistic stat, Map extras, StatContext ctx, Long absoluteMillis) {
        LOGGER.trace("endStatistic for new key: " + stat.getStatKey());
        Timing timing;
        synchronized(startedTimings) {
            // Removing the entry means a second end for the same key finds nothing and is logged
            // as never started.
            timing = (Timing) startedTimings.remove(stat.getStatKey());
        }

        if (timing != null) {
            timing.markEnd(absoluteMillis);
            if (extras != null) {
                timing.setExtras(extras);
            }

            synchronized(completedStats) {
                Statistic statWithCtx = timing.getStat();
                if (ctx != null) {
                    // The context is set on the stat object passed to startStatistic, not on the
                    // one passed here.
                    statWithCtx.setContext(ctx);
                }

                // The cache key is computed after the context is set, and HandleStatistic requires
                // a URL at this point.
                TimingBucket tb = (TimingBucket) completedStats.get(statWithCtx.getCacheKey());
                if (tb == null) {
                    tb = new TimingBucket();
                    tb.setStat(statWithCtx);
                    completedStats.put(statWithCtx.getCacheKey(), tb);
                }

                // The size check runs before the newest timing is added at the front. With the
                // default of 20, a bucket settles at 21 timings and drops the oldest from the
                // tail.
                if (tb.getTimings().size() > this.getMaxHistorySize()) {
                    tb.getTimings().removeLast();
                }

                tb.getTimings().addFirst(timing);
            }
        } else {
            LOGGER.error("endStatistic for key: " + stat.getStatKey() + ", was never started.");
        }

    }

    public int getMaxHistorySize() {
        return this.maxHistorySize;
    }

    public void startStatistic(Statistic stat) {
        synchronized(startedTimings) {
            // A repeated start for a key already running is ignored, so the original start time is
            // kept.
            if (startedTimings.get(stat.getStatKey()) == null) {
                Timing timing = new Timing();
                timing.setStat(stat);
                timing.markStart();
                startedTimings.put(stat.getStatKey(), timing);
                LOGGER.trace("startStatistic for new key: " + stat.getStatKey());
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("startStatistic already called ignoring for key: " + stat.getStatKey());
            }

        }
    }
}
