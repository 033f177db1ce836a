package summary;

import app.stats.Period;

/**
 * Two counts of one period and their per-day averages (StatsReportBuilder.computeStats): requests
 * scanned (first) and sites blocked (second).
 */
public class PeriodTotals {
    public final Period period;
    public final long firstTotal;
    public final long secondTotal;
    public final double firstAverage;
    public final double secondAverage;

    public PeriodTotals(Period period, long firstTotal, long secondTotal, double firstAverage, double secondAverage) {
        this.period = period;
        this.firstTotal = firstTotal;
        this.secondTotal = secondTotal;
        this.firstAverage = firstAverage;
        this.secondAverage = secondAverage;
    }

    public long getFirstTotal() {
        return firstTotal;
    }

    public long getSecondTotal() {
        return secondTotal;
    }

    public double getFirstAverage() {
        return firstAverage;
    }

    public double getSecondAverage() {
        return secondAverage;
    }
}
