package summary;

import app.stats.Period;

/**
 * Wi-Fi figures of one period for the bond (bandwidth) status (StatsReportBuilder.computeBandwidth):
 * sessions in all (total), protected (used) and unprotected (value), the boosted bytes available,
 * their performance increase in percent, and the boosted bytes per day (remaining).
 */
public class PeriodBandwidth {
    public final Period period;
    public final long totalBytes;
    public final long used;
    public final long value;
    public final double percent;
    public final long available;
    public final long remaining;

    public PeriodBandwidth(Period period, long totalBytes, long used, long value, double percent, long available,
            long remaining) {
        this.period = period;
        this.totalBytes = totalBytes;
        this.used = used;
        this.value = value;
        this.percent = percent;
        this.available = available;
        this.remaining = remaining;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getUsed() {
        return used;
    }

    public long getValue() {
        return value;
    }

    public double getPercent() {
        return percent;
    }

    public long getAvailable() {
        return available;
    }

    public long getRemaining() {
        return remaining;
    }
}
