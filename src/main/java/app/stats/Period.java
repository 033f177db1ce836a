/*
 * Reporting periods with a day count: DAILY 6, WEEKLY 29, and MONTHLY with null. fromDays maps a
 * count back, so 29 gives WEEKLY and null gives MONTHLY; any other count, such as 7, throws
 * IllegalArgumentException.
 */
package app.stats;

public enum Period {
    DAILY(6), WEEKLY(29), MONTHLY(null);
    public final Integer days;

    Period(Integer days) {
        this.days = days;
    }

    public static Period[] all() {
        return new Period[]{DAILY, WEEKLY, MONTHLY};
    }

    public Integer getDays() {
        return days;
    }

    public static Period fromDays(Integer numDays) {
        if (numDays == null) {
            return MONTHLY;
        } else  if (WEEKLY.getDays().equals(numDays)) {
            return WEEKLY;
        } else if (DAILY.getDays().equals(numDays)) {
            return DAILY;
        }
        throw new IllegalArgumentException("Invalid numDays=" + numDays);
    }
}
