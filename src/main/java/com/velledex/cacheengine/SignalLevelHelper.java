package com.velledex.cacheengine;

import android.content.Context;
import android.telephony.SignalStrength;

/**
 * The cell signal as a level the connection monitor shows: the platform's level (0 = none to
 * 4 = great), named from the signal_level_names array, and as a 0-100 progress value.
 */
public final class SignalLevelHelper {

    /** Highest level SignalStrength.getLevel() reports. */
    public static final int MAX_LEVEL = 4;

    private SignalLevelHelper() {
    }

    public static SignalLevel getSignalLevel(Context context, SignalStrength signalStrength) {
        int level = signalStrength == null ? 0 : Math.max(0, Math.min(MAX_LEVEL, signalStrength.getLevel()));
        String[] names = context.getResources().getStringArray(R.array.signal_level_names);
        String name = level < names.length ? names[level] : String.valueOf(level);
        return new SignalLevel(level, name);
    }

    /** One signal level: its name and its share of the strongest level in percent. */
    public static final class SignalLevel {
        private final int level;
        private final String name;

        public SignalLevel(int level, String name) {
            this.level = level;
            this.name = name;
        }

        public int getLevel() {
            return level;
        }

        /** 0 for no signal, 100 for the strongest level. */
        public int getProgress() {
            return level * 100 / MAX_LEVEL;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
