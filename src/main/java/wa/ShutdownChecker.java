package wa;

import com.velledex.common.config.GlobalConfig;

import java.util.Set;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Guards against a service that keeps being shut down: the times of the service's shutdowns are
 * kept in SHUTDOWN_TIMES (epoch millis as strings).
 */
public final class ShutdownChecker {
    private ShutdownChecker() {
    }

    /**
     * True when at least getShutdownFrequencyDisableThreshold() shutdowns happened within the last
     * getShutdownFrequencyDisablePeriodMillis(); a threshold of 0 or less turns the check off.
     */
    public static boolean exceedsMaxShutdownFrequency(PreferenceApi prefs, GlobalConfig config) {
        return exceedsMaxShutdownFrequency(prefs.getStringSet(PrefKey.SHUTDOWN_TIMES), config.getShutdownFrequencyDisableThreshold(),
                config.getShutdownFrequencyDisablePeriodMillis(), System.currentTimeMillis());
    }

    public static boolean exceedsMaxShutdownFrequency(Set<String> shutdownTimes, int threshold, long periodMillis, long now) {
        if (threshold <= 0 || shutdownTimes == null) {
            return false;
        }
        int recent = 0;
        for (String time : shutdownTimes) {
            try {
                if (now - Long.parseLong(time) <= periodMillis) {
                    recent++;
                }
            } catch (NumberFormatException e) {
                /* not a time: ignored */
            }
        }
        return recent >= threshold;
    }
}
