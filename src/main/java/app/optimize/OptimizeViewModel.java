package app.optimize;

import app.core.FeatureType;
import app.core.TextUtils2;
import datasource.DataSourceFactory;
import app.feature.BasePresenter;
import app.stats.FeatureStats;
import app.stats.Period;
import app.stats.StatsReportBuilder;

/**
 * Presenter computing the Optimize feature statistics.
 *
 * <p>Builds the monthly, weekly and daily {@link FeatureStats} for the feature pane and reports
 * whether there are savings to show.
 *
 * @see OptimizeFragment
 * @see BasePresenter
 */
public class OptimizeViewModel extends BasePresenter {

  public OptimizeViewModel(StatsReportBuilder statsCalculator, DataSourceFactory settings) {
    super(statsCalculator, settings);
  }

  private FeatureStats createRangeModel(Period period) {
    // statsBuilder comes from the base presenter. The date range for the period also comes from
    // there.
    return statsBuilder.buildOptimizeStatus(period, getPeriodRange(period));
  }

  @Override public FeatureType getFeatureType() {
    return FeatureType.OPTIMIZE;
  }

  @Override public boolean hasSavings() {
    // A disabled feature never reports savings, whatever its stored statistics are.
    if (!isFeatureEnabled()) {
      return false;
    }
    // Savings are judged from the formatted monthly byte text, parsed back with the same unit
    // labels. A value that formats to zero counts as no savings.
    String[] units = StatsReportBuilder.unitLabels();
    long val = TextUtils2.parseScaledValue(statsBuilder.formatMonthlyBytes(units), units);
    return val > 0 ? true : false;
  }

  @Override
  public FeatureStats getMonthlyStats() {
    return createRangeModel(Period.MONTHLY);
  }

  @Override public FeatureStats getWeeklyStats() {
    return createRangeModel(Period.WEEKLY);
  }

  @Override public FeatureStats getDailyStats() {
    return createRangeModel(Period.DAILY);
  }

}
