package summary;

import app.stats.Period;

/**
 * Secure Wi-Fi figures of one period (StatsReportBuilder.computeUsage): sessions (count), bytes
 * protected, sessions per day (average) and bytes protected per day (perPeriod).
 */
public class PeriodUsage {
    public final Period period;
    public final long count;
    public final long bytes;
    public final double average;
    public final long perPeriod;

    public PeriodUsage(Period period, long count, long bytes, double average, long perPeriod) {
        this.period = period;
        this.count = count;
        this.bytes = bytes;
        this.average = average;
        this.perPeriod = perPeriod;
    }

    public long getCount() {
        return count;
    }

    public long getBytes() {
        return bytes;
    }

    public double getAverage() {
        return average;
    }

    public long getPerPeriod() {
        return perPeriod;
    }
}
