/*
 * Key type whose equality groups statistics by referrer domain, stat source, bondMode and calendar
 * month. Two keys whose timestamps fall on different days of the same month and year still match.
 * hashCode uses only year, month and bondMode, all of which equals also requires, so equal keys
 * always hash alike.
 */
package app.netstats;

import java.util.Calendar;
import java.util.Date;

import app.core.TextUtils2;

public class CacheKey extends ConnectionStats2 {

	
	/**
	 * Compares month and year read from Calendar instances in the default time zone. For example,
	 * the 3rd and the 28th of one month match, but the same month in two consecutive years does
	 * not, because the year check fails.
	 */
	public static boolean isSameMonth(Date idx1, Date idx2)
	{
		boolean sameMonthAndYear = false;
		
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		cal1.setTime(idx1);
		cal2.setTime(idx2);
		
		boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
		boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
	
		if (sameMonth && sameYear)
		{
			sameMonthAndYear = true;
		}
	
		return sameMonthAndYear;
	}
	
	
	
    @Override
    public boolean equals(Object obj)
    {
        boolean isEqual = false;
        if (obj instanceof CacheKey)
        {
			final CacheKey that = (CacheKey) obj;

			// Both timestamps are wrapped in Date only so that isSameMonth can run its Calendar
			// comparison.
			final Date otherDate = new Date(that.getTimestampMillis());
			
			final Date thisDate = new Date(getTimestampMillis());
			                
			final boolean referrerMatches = TextUtils2.equalsNullSafe(referrerDomain,
					that.getReferrerDomain(), true);
			final boolean statSourceMatches = TextUtils2.equalsNullSafe(
					statSource, that.getStatSource(), true);
			
			 boolean sameMonth = isSameMonth(thisDate, otherDate);
			final boolean bondModeMatches = bondMode == that.bondMode;

			if (referrerMatches && statSourceMatches && sameMonth && bondModeMatches)
			{
				isEqual = true;
			}
        }
        return isEqual;
    }


    /**
     * The hash is built from the calendar year and month of the timestamp and from bondMode.
     */
    @Override
    public int hashCode()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(getTimestampMillis()));
        return new org.apache.commons.lang3.builder.HashCodeBuilder().append(cal.get(Calendar.YEAR))
                .append(cal.get(Calendar.MONTH)).append(bondMode).toHashCode();
    }



}
