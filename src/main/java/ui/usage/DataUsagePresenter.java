package ui.usage;

import com.velledex.utilities.logging.MoboLogger;

import datasource.DataSourceFactory;
import app.core.FeatureType;
import com.velledex.cacheengine.app.main.base.BasePresenter;
import app.stats.FeatureStats;
import app.stats.Period;
import app.stats.StatsLoader;
import app.stats.StatsReportBuilder;

import org.slf4j.Logger;

public class DataUsagePresenter extends BasePresenter {
    /**
     * The logger is named after DataUsageFragment, not this class, so log output is grouped under
     * the fragment.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DataUsageFragment.class.getSimpleName());

    public DataUsagePresenter(StatsReportBuilder reportBuilder, DataSourceFactory usageRepository) {
        super(reportBuilder, usageRepository);
    }

    @Override
    public FeatureType getEncryptionMode() {
        return FeatureType.ENCRYPT;
    }

    @Override
    public boolean hasUsageData() {
        // Usage counts as present only when the loaded total is above zero; a total of 0 means no
        // usage data.
        return StatsLoader.loadStats(this.statsSource, null, DataUsagePresenter.logger).getTotal() > 0L;
    }

    @Override
    public FeatureStats getMonthlyReport() {
        return buildReport(Period.MONTHLY);
    }

    @Override
    public FeatureStats getWeeklyReport() {
        return buildReport(Period.WEEKLY);
    }

    @Override
    public FeatureStats getDailyReport() {
        return buildReport(Period.DAILY);
    }

    private FeatureStats buildReport(Period period) {
        // Each report uses the range that getRange gives for its period.
        return this.statsBuilder.buildStats(period, this.getRange(period));
    }
}
