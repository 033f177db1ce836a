package chartdata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.velledex.common.config.LocalizedTextConfig;

/**
 * The x-axis buckets of one chart granularity, oldest first and ending with the current day, week
 * or month: daily is the last 7 days (one bar per day), weekly the last 4 weeks of 7 days, monthly
 * the last 12 calendar months. Each bucket covers [start, end) in epoch milliseconds.
 */
public class LabelFormat {

    /** One x-axis slot: its time span and its label. */
    public static class Bucket {
        public final long start;
        public final long end;
        public final String label;

        public Bucket(long start, long end, String label) {
            this.start = start;
            this.end = end;
            this.label = label;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public String getLabel() {
            return label;
        }

        public boolean contains(long time) {
            return time >= start && time < end;
        }
    }

    public final List<Bucket> buckets;

    public LabelFormat(List<Bucket> buckets) {
        this.buckets = Collections.unmodifiableList(new ArrayList<>(buckets));
    }

    public static LabelFormat daily() {
        return days(Calendar.getInstance(), 7, 1, "EEE");
    }

    public static LabelFormat weekly() {
        return days(Calendar.getInstance(), 4, 7, "MMM d");
    }

    public static LabelFormat monthly() {
        return monthly(Calendar.getInstance());
    }

    /** {@code count} spans of {@code spanDays} days, the last one ending at the end of today. */
    public static LabelFormat days(Calendar now, int count, int spanDays, String pattern) {
        Calendar cal = startOfDay(now);
        cal.add(Calendar.DAY_OF_MONTH, 1 - count * spanDays);
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(cal.getTimeZone());
        List<Bucket> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long start = cal.getTimeInMillis();
            String label = format.format(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, spanDays);
            list.add(new Bucket(start, cal.getTimeInMillis(), label));
        }
        return new LabelFormat(list);
    }

    /** The 12 calendar months up to and including the current one. */
    public static LabelFormat monthly(Calendar now) {
        Calendar cal = startOfDay(now);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -11);
        SimpleDateFormat format = new SimpleDateFormat("MMM", Locale.getDefault());
        format.setTimeZone(cal.getTimeZone());
        List<Bucket> list = new ArrayList<>(12);
        for (int i = 0; i < 12; i++) {
            long start = cal.getTimeInMillis();
            String label = format.format(cal.getTime());
            cal.add(Calendar.MONTH, 1);
            list.add(new Bucket(start, cal.getTimeInMillis(), label));
        }
        return new LabelFormat(list);
    }

    public static Calendar startOfDay(Calendar now) {
        Calendar cal = (Calendar) now.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** The legend name of the entry that gathers everything outside the named series. */
    public static String getOthersLabel() {
        return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.otherSingular.name());
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    public long getStart() {
        return buckets.get(0).start;
    }

    public long getEnd() {
        return buckets.get(buckets.size() - 1).end;
    }

    /** The index of the bucket holding {@code time}, or -1 when it lies outside every bucket. */
    public int indexOf(long time) {
        for (int i = 0; i < buckets.size(); i++) {
            if (buckets.get(i).contains(time)) {
                return i;
            }
        }
        return -1;
    }
}
