package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Date offsets used by statistics windows and licence expiry. */
public class DateUtilsTest {

    private TimeZone saved;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    private static long at(int y, int mon, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, mon - 1, d, h, min);
        return c.getTimeInMillis();
    }

    @Test
    public void offsetsMoveMonthsWeeksAndDays() {
        Date base = new Date(at(2026, 1, 31, 10, 30));
        assertEquals(at(2026, 2, 28, 10, 30), DateUtils.dateWithOffset(base, 1, null, null, null, null, null, null));
        assertEquals(at(2027, 1, 31, 10, 30), DateUtils.dateWithOffset(base, 12, null, null, null, null, null, null));
        assertEquals(at(2026, 1, 17, 10, 30), DateUtils.dateWithOffset(base, null, -2, null, null, null, null, null));
        assertEquals(at(2026, 2, 1, 10, 30), DateUtils.dateWithOffset(base, null, null, 1, null, null, null, null));
    }

    @Test
    public void timeFieldsAreSetNotAdded() {
        Date base = new Date(at(2026, 3, 10, 15, 45));
        assertEquals(at(2026, 3, 4, 0, 0), DateUtils.dateWithOffset(base, null, null, -6, 0, 0, 0, 0));
        long endOfDay = DateUtils.dateWithOffset(base, null, null, null, 23, 59, 59, 999);
        assertEquals(at(2026, 3, 11, 0, 0) - 1, endOfDay);
    }

    @Test
    public void startOfDayAcrossDaylightSaving() {
        // 29 March 2026: clocks go forward in Berlin; the day has 23 hours.
        assertEquals(at(2026, 3, 29, 0, 0), DateUtils.startOfDay(at(2026, 3, 29, 22, 0)));
    }

    @Test
    public void badPatternGivesTheNumber() {
        assertEquals("12345", DateUtils.formatTimeSafe(12345L, "not a pattern qq"));
        assertEquals("2026-03-10-154500", DateUtils.formatTimeSafe(at(2026, 3, 10, 15, 45), "yyyy-MM-dd-HHmmss"));
    }

    @Test
    public void utcTimestampIsIso8601() {
        assertTrue(DateUtils.utcTimestamp().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }
}
