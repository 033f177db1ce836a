package app.core;

import com.velledex.logger.LogLevel;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Locale;
import java.util.Map;

/**
 * Formats user data (phone numbers, e-mail addresses, tokens, activation input, locations) for the
 * logs: in a debug build as it is, otherwise masked. Also reads the log level preference.
 */
public final class InputFormatter {

    /** Characters kept at each end of a masked value. */
    static final int KEEP = 2;
    /** Values no longer than this are masked entirely. */
    static final int MIN_PARTIAL = 6;

    private InputFormatter() {
    }

    /** The value for a log line: in full in a debug build, masked otherwise. */
    public static String format(Object value) {
        if (Preconditions2.isDebugBuild()) {
            return String.valueOf(value);
        }
        return mask(value);
    }

    /**
     * The value masked: null stays "null"; a text of more than six characters keeps its first
     * and last two characters around a mask that gives its length ("ab***(11)***yz"); a shorter one
     * is masked whole; a map keeps its keys and masks each value.
     */
    public static String mask(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Object o : ((Map<?, ?>) value).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                if (!first) sb.append(", ");
                first = false;
                sb.append(e.getKey()).append('=').append(mask(e.getValue()));
            }
            return sb.append('}').toString();
        }
        String text = String.valueOf(value);
        int len = text.length();
        if (len <= MIN_PARTIAL) {
            return "***(" + len + ")***";
        }
        return text.substring(0, KEEP) + "***(" + len + ")***" + text.substring(len - KEEP);
    }

    /** A location for a log line: in full in a debug build, otherwise rounded to about 1 km. */
    public static String formatCoordinates(GpsCoordinates location) {
        if (location == null) {
            return "null";
        }
        if (Preconditions2.isDebugBuild()) {
            return location.getLatitude() + "," + location.getLongitude();
        }
        return String.format(Locale.US, "%.2f,%.2f", location.getLatitude(), location.getLongitude());
    }

    /** The log level the LOG_LEVEL preference names (its default is the config's level). */
    public static LogLevel getLogLevel(SettingsReader prefs) {
        return LogLevel.fromString(prefs.getString(PrefKey.LOG_LEVEL));
    }

    /** Applies the LOG_LEVEL preference to the loggers. */
    public static void updateLogLevel(SettingsReader prefs) {
        MoboLogger.INSTANCE.setLogLevel(getLogLevel(prefs));
    }
}
