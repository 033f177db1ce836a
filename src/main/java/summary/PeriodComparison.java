package summary;

import app.stats.Period;

/**
 * Bytes saved against bytes used in one period (StatsReportBuilder.computePeriodStats), the
 * saving in percent and both per day.
 */
public class PeriodComparison {
    public final Period period;
    public final long savings;
    public final long bytes;
    public final double percent;
    public final long averageSavings;
    public final long averageBytes;

    public PeriodComparison(Period period, long savings, long bytes, double percent, long averageSavings,
            long averageBytes) {
        this.period = period;
        this.savings = savings;
        this.bytes = bytes;
        this.percent = percent;
        this.averageSavings = averageSavings;
        this.averageBytes = averageBytes;
    }

    public long getSavings() {
        return savings;
    }

    public long getBytes() {
        return bytes;
    }

    public double getPercent() {
        return percent;
    }

    public long getAverageBytes() {
        return averageBytes;
    }
}
