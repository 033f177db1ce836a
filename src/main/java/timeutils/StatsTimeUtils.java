package timeutils;

import java.util.Calendar;

/**
 * Time arithmetic for the usage statistics.
 */
public final class StatsTimeUtils {

    private StatsTimeUtils() {
    }

    /**
     * The time moved by whole calendar days in the device's time zone (negative days go back), so a
     * day across a daylight-saving change still lands on the same time of day.
     */
    public static long applyOffset(long timeMillis, int days) {
        if (days == 0) {
            return timeMillis;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }
}
