/*
 * Shows a usage feature screen with daily, weekly and monthly chart tabs, built on
 * BaseFeatureFragment. Dependencies come from the application's AppComponent. createPresenter then
 * hands several of those injected fields to UIHelper to build a StatsReportBuilder, which the
 * presenter uses together with the data source factory. Because createPresenter reads the injected
 * fields, it depends on injectDependencies having run first. Tab fragments are created once per
 * instance and handed out by period, and the header texts are set from LocalizedTextConfig once
 * the view exists.
 */
package ui.usage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.LocalizedTextConfig;

import javax.inject.Inject;
import objectstore.ObjectStoreManager2;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import app.cache2.NetworkStateTracker;
import app.cache3.CacheUsage;
import app.core.PreferenceApi;
import app.feature.BaseFeatureFragment;
import app.feature.PeriodChartProvider;
import app.resources3.DrawableIds;
import app.stats.Period;
import app.stats.StatsReportBuilder;

import app.chart.ChartFragment;
public class DataUsageFragment extends BaseFeatureFragment<Object, DataUsagePresenter>
        implements PeriodChartProvider {

    @Inject
    public ObjectStoreManager2 networkMonitor;
    @Inject
    public CacheUsage dataPlanProvider;
    @Inject
    public DataSourceFactory usageRepository;
    @Inject
    public AccountStats usageProvider;
    @Inject
    public FeatureManager appConfig;
    @Inject
    public PreferenceApi accountManager;
    @Inject
    public NetworkStateTracker usageSettings;

    /**
     * Created with the fragment, so each period always maps to the same chart instance for the
     * fragment's lifetime.
     */
    public final ChartFragment dailyChart = ChartFragment.newInstance(Period.DAILY);
    public final ChartFragment weeklyChart = ChartFragment.newInstance(Period.WEEKLY);
    public final ChartFragment monthlyChart = ChartFragment.newInstance(Period.MONTHLY);

    public static DataUsageFragment newInstance() {
        return new DataUsageFragment();
    }

    @Override
    public void injectDependencies() {
        // getActivity() is dereferenced, so this only works while the fragment is attached to an
        // activity.
        Activity activity = getActivity();
        AppComponent provider = (AppComponent) ComponentProvider.INSTANCE.get(activity.getApplicationContext()).getComponent();
        provider.inject(this);
    }

    @Override
    public int getIconRes() {
        return DrawableIds.ic_data_usage_black;
    }

    @Override
    public DataUsagePresenter createPresenter() {
        StatsReportBuilder statsReportBuilder = UIHelper.createStatsCalculator(
                getContext(), accountManager, usageRepository,
                usageProvider, networkMonitor, dataPlanProvider);
        return new DataUsagePresenter(statsReportBuilder, usageRepository);
    }

    @Override
    public int getHeaderIconRes() {
        return DrawableIds.ic_secure_wifi_black;
    }

    @Override
    public int getSecondaryIconRes() {
        return -1;
    }

    @Override
    public Fragment createTabFragment(Period period) {
        // Any period other than DAILY or WEEKLY, MONTHLY included, gets the monthly chart; a null
        // period throws NullPointerException on the enum switch.
        switch (period) {
            case DAILY: return dailyChart;
            case WEEKLY: return weeklyChart;
            default: return monthlyChart;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base view setup runs before the four label updates below. Each update looks up its
        // text by the enum constant's name(), for example the key "secureMainLabel".
        super.onViewCreated(view, savedInstanceState);
        updateMainLabel(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureMainLabel.name()));
        updateSubLabel(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureSubLabel.name()));
        updateGraphOption1Text(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureGraphOptionSessions.name()));
        updateGraphOption2Text(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureGraphOptionData.name()));
    }
}
