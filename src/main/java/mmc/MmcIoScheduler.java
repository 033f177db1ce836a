package mmc;

import app.core.PreferenceApi;
import app.core.TimeSource;
import app.stats3.MmcIoIntervals;
import app.stats3.Scheduler;

/**
 * The Scheduler of the management-console thread, on the intervals of MmcIoIntervals
 * (IntervalPolicy): the regular interval is the one the console set (setInterval), else the
 * configured request interval (getMaxInterval), else the short interval. After a failed run the
 * wait starts at the short interval and doubles with each further failure, up to the medium
 * (fallback) interval.
 */
public class MmcIoScheduler implements Scheduler {

    public final TimeSource clock;
    public final MmcIoIntervals intervals;
    public final PreferenceApi prefs;
    public volatile long interval = -1;

    public MmcIoScheduler(TimeSource clock, MmcIoIntervals intervals, PreferenceApi prefs) {
        this.clock = clock;
        this.intervals = intervals;
        this.prefs = prefs;
    }

    @Override
    public long getInterval() {
        if (interval > 0) {
            return interval;
        }
        long configured = intervals.getMaxInterval();
        return configured > 0 ? configured : intervals.getShortInterval();
    }

    @Override
    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public long getDelay(int consecutiveFailures) {
        if (consecutiveFailures <= 0) {
            return getInterval();
        }
        long cap = Math.max(intervals.getMediumInterval(), intervals.getShortInterval());
        long delay = intervals.getShortInterval();
        for (int i = 1; i < consecutiveFailures && delay < cap; i++) {
            delay *= 2;
        }
        return Math.min(delay, cap);
    }

    @Override
    public long now() {
        return clock.getTimeMillis();
    }

    @Override
    public String toString() {
        return "MmcIoScheduler[interval=" + getInterval() + "]";
    }
}
