/*
 * Supplies the MMC I/O intervals from the two constructor values, global configuration and the
 * stored request-interval preference. Only the two constructor values are held here, in volatile
 * fields so that a change made by one thread is seen by others.
 */
package app.stats3;

import com.velledex.common.config.MoboConfigInstance;

import app.core.PrefKey;
import app.core.PreferenceApi;

public class IntervalPolicy implements MmcIoIntervals {

    public final PreferenceApi config;

    public volatile long interval = 1000 * 60 * 5;
    public volatile long fallbackInterval = 1000 * 60 * 5;

    public IntervalPolicy(long interval, PreferenceApi config, long fallbackInterval) {
        this.interval = interval;
        this.config = config;
        this.fallbackInterval = fallbackInterval;
    }

    @Override
    public long getShortInterval() {
        return interval;
    }

    @Override
    public long getMediumInterval() {
        return fallbackInterval;
    }

    @Override
    public long getLongInterval() {
        // Widened to long before scaling by 1000, so a configured 300 yields 300000 and large
        // values cannot overflow int.
        return (long) MoboConfigInstance.get().getGlobal().getMmcMinIntervalCellular() * 1000;
    }

    @Override
    public long getRetryInterval() {
        return MoboConfigInstance.get().getGlobal().getDynamicCacheAllocationInterval();
    }

    @Override
    public long getMaxInterval() {
        return config.getLong(PrefKey.MMC_REQUEST_INTERVAL);
    }

}
