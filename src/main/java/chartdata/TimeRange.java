package chartdata;

/**
 * The time span of one chart, from the start of its first x-axis bucket to the end of its last
 * one, with the buckets ({@link LabelFormat}) that split it.
 */
public class TimeRange {

    public final LabelFormat label;

    public TimeRange(LabelFormat label) {
        this.label = label;
    }

    public static TimeRange daily() {
        return new TimeRange(LabelFormat.daily());
    }

    public static TimeRange weekly() {
        return new TimeRange(LabelFormat.weekly());
    }

    public static TimeRange monthly() {
        return new TimeRange(LabelFormat.monthly());
    }

    /** Inclusive start, epoch milliseconds. */
    public long getStart() {
        return label.getStart();
    }

    /** Exclusive end, epoch milliseconds. */
    public long getEnd() {
        return label.getEnd();
    }

    public LabelFormat getLabel() {
        return label;
    }
}
