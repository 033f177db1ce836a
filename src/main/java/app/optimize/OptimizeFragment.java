/*
 * Presents the Optimize feature screen by pulling its collaborators from the application's
 * AppComponent, building a StatsReportBuilder from them to back an OptimizeViewModel, and handing
 * out one of three prebuilt period chart fragments per tab. Dependencies must be injected before
 * createPresenter runs, because the stats builder is made from the injected fields. Once the base
 * view exists, the main label, the sub label and both graph-option labels are replaced with texts
 * looked up in LocalizedTextConfig.
 */
package app.optimize;

import android.os.Bundle;
import android.view.View;

import app.cache2.NetworkStateTracker;
import app.cache3.CacheUsage;
import app.chart.BaseGraphFragment;
import app.core.PreferenceApi;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import app.feature.BaseFeatureFragment;
import app.feature.PeriodChartProvider;
import app.graphs.PeriodGraphFragment;
import app.resources3.DrawableIds;
import app.stats.Period;
import app.stats.StatsReportBuilder;
import javax.inject.Inject;
import objectstore.ObjectStoreManager2;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.LocalizedTextConfig;

/**
 * Fragment rendering the Optimize feature view.
 *
 * <p>Builds the feature pane through {@link BaseFeatureFragment} with one chart tab per period
 * and localized label texts, backed by {@link OptimizeViewModel}.
 *
 * @see BaseFeatureFragment
 * @see OptimizeViewModel
 */
public class OptimizeFragment extends BaseFeatureFragment
    <Object, OptimizeViewModel>
    implements PeriodChartProvider {

  public static OptimizeFragment newInstance() {
    return new OptimizeFragment();
  }

  /**
   * Each injected field stays null until injectDependencies has run AppComponent.inject on this
   * fragment.
   */
  @Inject
  public NetworkStateTracker analytics;
  @Inject
  public DataSourceFactory settings;
  @Inject
  public AccountStats adSource;
  @Inject
  public FeatureManager cacheManager;
  @Inject
  public PreferenceApi storageInfo;
  @Inject
  public ObjectStoreManager2 helper;
  @Inject
  public CacheUsage configProvider;

  /**
   * All three charts are created once in the constructor, and createTabFragment returns the same
   * instance every time for the fragment's lifetime.
   */
  public final PeriodGraphFragment dailyChart;
  public final PeriodGraphFragment weeklyChart;
  public final PeriodGraphFragment monthlyChart;

  public OptimizeFragment() {
    dailyChart = PeriodGraphFragment.newInstance(Period.DAILY);
    weeklyChart = PeriodGraphFragment.newInstance(Period.WEEKLY);
    monthlyChart = PeriodGraphFragment.newInstance(Period.MONTHLY);
  }

  @Override
  public void injectDependencies() {
    // getActivity() must be non-null here, so this only works while the fragment is attached. The
    // cast fails if the provider holds a component of another type.
    AppComponent component = (AppComponent) ComponentProvider.INSTANCE.get(getActivity().getApplicationContext()).getComponent();
    component.inject(this);
  }

  @Override
  public OptimizeViewModel createPresenter() {
    // Reads five injected fields, so calling this before injectDependencies passes nulls into the
    // stats builder. settings is also handed to the view model.
    StatsReportBuilder statsBuilder = UIHelper.createStatsCalculator(
        getContext(), storageInfo, settings, adSource, helper, configProvider);
    return new OptimizeViewModel(statsBuilder, settings);
  }

  @Override
  public int getHeaderIconRes() {
    return DrawableIds.ic_videos_optimized_black;
  }

  @Override
  public int getIconRes() { return DrawableIds.ic_optimize_black; }

  @Override
  public int getSecondaryIconRes() {
    return -1;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // super runs first so the base view exists before its labels are updated. Each text is looked
    // up by the enum constant's name.
    super.onViewCreated(view, savedInstanceState);
    updateMainLabel(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeMainLabel.name()));
    updateSubLabel(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeSubLabel.name()));
    updateGraphOption1Text(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeGraphOptionSavings.name()));
    updateGraphOption2Text(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeGraphOptionUsage.name()));
  }

  @Override
  public BaseGraphFragment createTabFragment(Period period) {
    switch (period) {
      case DAILY: return dailyChart;
      case WEEKLY: return weeklyChart;
      // Every period other than DAILY or WEEKLY, including MONTHLY, gets the monthly chart. A null
      // period throws from the switch.
      default: return monthlyChart;
    }
  }
}
