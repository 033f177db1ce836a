/*
 * Supplies the statistics for the usage screen. Each period getter builds a report through the
 * inherited statsBuilder for that period and its range, and hasSavings checks whether the
 * inherited statsSource holds any entries.
 */
package ui.usage;

import com.velledex.utilities.logging.MoboLogger;

import datasource.DataSourceFactory;
import app.core.FeatureType;
import app.feature.BasePresenter;
import app.stats.FeatureStats;
import app.stats.Period;
import app.stats.StatsLoader;
import app.stats.StatsReportBuilder;

import org.slf4j.Logger;

public class DataUsagePresenter extends BasePresenter {
    /**
     * Named after DataUsageFragment, so log lines appear under the fragment's name.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DataUsageFragment.class.getSimpleName());

    public DataUsagePresenter(StatsReportBuilder reportBuilder, DataSourceFactory usageRepository) {
        super(reportBuilder, usageRepository);
    }

    @Override
    public FeatureType getFeatureType() {
        return FeatureType.ENCRYPT;
    }

    @Override
    public boolean hasSavings() {
        // True only for a count above zero; an empty source with count 0 gives false.
        return StatsLoader.loadStats(this.statsSource, null, DataUsagePresenter.logger).getCount() > 0L;
    }

    @Override
    public FeatureStats getMonthlyStats() {
        return buildReport(Period.MONTHLY);
    }

    @Override
    public FeatureStats getWeeklyStats() {
        return buildReport(Period.WEEKLY);
    }

    @Override
    public FeatureStats getDailyStats() {
        return buildReport(Period.DAILY);
    }

    /**
     * The same period picks both the report and its range from getPeriodRange.
     */
    private FeatureStats buildReport(Period period) {
        return this.statsBuilder.buildStatus(period, this.getPeriodRange(period));
    }
}
