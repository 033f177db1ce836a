package app.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date arithmetic and formatting in the device's time zone (UTC where said).
 */
public final class DateUtils {

    private static final String LOG_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
    private static final String UTC_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateUtils() {
    }

    /**
     * The time {@code base} (now when null) moved by the given months, weeks and days, then with
     * each given time-of-day field set: a null argument leaves that part as it is. For example
     * {@code dateWithOffset(null, null, null, -6, 0, 0, 0, 0)} is the start of the day six days ago
     * and {@code dateWithOffset(d, 1, null, null, null, null, null, null)} is one month after d.
     *
     * @return the time in ms since the epoch
     */
    public static long dateWithOffset(Date base, Integer months, Integer weeks, Integer days,
                                      Integer hourOfDay, Integer minute, Integer second, Integer millis) {
        Calendar cal = Calendar.getInstance();
        if (base != null) {
            cal.setTime(base);
        }
        if (months != null) cal.add(Calendar.MONTH, months);
        if (weeks != null) cal.add(Calendar.WEEK_OF_YEAR, weeks);
        if (days != null) cal.add(Calendar.DAY_OF_YEAR, days);
        if (hourOfDay != null) cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        if (minute != null) cal.set(Calendar.MINUTE, minute);
        if (second != null) cal.set(Calendar.SECOND, second);
        if (millis != null) cal.set(Calendar.MILLISECOND, millis);
        return cal.getTimeInMillis();
    }

    /** {@link #dateWithOffset} from now. */
    public static long offsetFromNow(Date base, Integer months, Integer weeks, Integer days,
                                     Integer hourOfDay, Integer minute, Integer second, Integer millis) {
        return dateWithOffset(base, months, weeks, days, hourOfDay, minute, second, millis);
    }

    /** Midnight (00:00:00.000) at the start of the day of {@code timeMillis}. */
    public static long startOfDay(long timeMillis) {
        return dateWithOffset(new Date(timeMillis), null, null, null, 0, 0, 0, 0);
    }

    /**
     * {@code timeMillis} formatted with {@code pattern} (SimpleDateFormat); a pattern that is not
     * valid gives the number itself.
     */
    public static String formatTimeSafe(long timeMillis, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
        } catch (IllegalArgumentException | NullPointerException e) {
            return Long.toString(timeMillis);
        }
    }

    /** {@code timeMillis} as the log files write times: "yyyy-MM-dd HH:mm:ss,SSS". */
    public static String formatLogTime(long timeMillis) {
        return formatTimeSafe(timeMillis, LOG_TIME_FORMAT);
    }

    /** Now in UTC, ISO 8601 with milliseconds: "2024-05-01T12:00:00.000Z". */
    public static String utcTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_TIMESTAMP_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
