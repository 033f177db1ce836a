package restart;

import com.velledex.common.config.GlobalConfig;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Keeps the service from being started again and again: a start counts as too frequent when it
 * comes sooner than the configured minimum restart time span after the last recorded one.
 */
public final class RestartLimiter {

    private RestartLimiter() {
    }

    /**
     * True when this start comes too soon after the last one (it is then not recorded); otherwise
     * the start's time is recorded and false returned. A span of 0 or less means no limit.
     */
    public static boolean exceedsMaxRestartFrequency(PreferenceApi prefs, GlobalConfig global) {
        long now = System.currentTimeMillis();
        long last = prefs.getLong(PrefKey.LAST_RESTART_TIMESTAMP);
        long minSpan = global.getMinRestartTimeSpan();
        if (minSpan > 0 && last > 0 && now - last < minSpan) {
            return true;
        }
        prefs.putLong(PrefKey.LAST_RESTART_TIMESTAMP, now);
        return false;
    }
}
