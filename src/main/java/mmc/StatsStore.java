package mmc;

import java.util.HashMap;
import java.util.Map;

import app.stats4.StatCounters;

/**
 * The statistics state of the running engine: the request counters (StatCounters) of each account
 * id, filled from the completed request timings (StatisticsResults.collect), and how often the
 * browser statistics are summed up for the console (summary interval, in minutes, 1 to 1440).
 */
public class StatsStore {
    public static final int MIN_SUMMARY_INTERVAL = 1;
    public static final int MAX_SUMMARY_INTERVAL = 24 * 60;

    public final Map<Integer, StatCounters> countersById = new HashMap<Integer, StatCounters>();
    public volatile int summaryInterval = 5;

    public StatsStore() {
    }

    /** @throws IllegalArgumentException for an interval outside 1 to 1440 minutes */
    public void setSummaryInterval(int summaryInterval) {
        if (summaryInterval < MIN_SUMMARY_INTERVAL || summaryInterval > MAX_SUMMARY_INTERVAL) {
            throw new IllegalArgumentException("Summary interval out of range: " + summaryInterval);
        }
        this.summaryInterval = summaryInterval;
    }

    /** The counters of the given id, created empty the first time. */
    public StatCounters getCounters(int id) {
        synchronized (countersById) {
            StatCounters counters = countersById.get(id);
            if (counters == null) {
                counters = new StatCounters(id);
                countersById.put(id, counters);
            }
            return counters;
        }
    }

    /** A copy of every id's counters as they are now. */
    public Map<Integer, StatCounters> snapshot() {
        Map<Integer, StatCounters> copy = new HashMap<Integer, StatCounters>();
        synchronized (countersById) {
            for (Map.Entry<Integer, StatCounters> e : countersById.entrySet()) {
                copy.put(e.getKey(), (StatCounters) e.getValue().clone());
            }
        }
        return copy;
    }
}
