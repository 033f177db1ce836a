package app.graphs;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;

import app.chart.ChartFragment;
import app.chart.ChartUtils;
import app.core.FeatureType;
import app.feature.BasePresenter;
import app.feature.VpnComponent;
import app.feature2.ChartFactory;
import app.stats.Period;
import app.stats.StatType;
import chart.data.ChartSeries;
import chartdata.ChartData;

/**
 * One chart page of a feature page's pager: the stacked bar chart of one period (7 days, 4 weeks
 * or 12 months) of the feature of the page it sits in, for the graph option chosen on that page.
 * The chart data of both options comes from the app's {@link ChartFactory} on the chart's loader
 * thread; the chart is drawn from it on the UI thread.
 */
public class PeriodGraphFragment extends ChartFragment {

    public static final String ARG_PERIOD = "period";

    /** Chart data per graph option, as last loaded. */
    public final Map<Integer, ChartData> chartData = new ConcurrentHashMap<>();

    public ChartFactory chartFactory;

    public static PeriodGraphFragment newInstance(Period period) {
        PeriodGraphFragment fragment = new PeriodGraphFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PERIOD, period.name());
        fragment.setArguments(args);
        // Set directly: setGranularity also updates the title, which needs the view.
        fragment.granularity = period;
        return fragment;
    }

    /**
     * The statistic a graph option of a feature page charts: the first option is the feature's
     * savings or sessions, the second its usage or data (the options' texts on the page).
     */
    public static StatType statTypeFor(FeatureType feature, int option) {
        switch (feature) {
            case OPTIMIZE:
                return option == 0 ? StatType.SAVINGS : StatType.REQUESTS;
            case ENCRYPT:
                return option == 0 ? StatType.SESSIONS : StatType.BYTES;
            default:
                throw new IllegalArgumentException("No feature page charts for " + feature);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page the fragment manager re-creates comes back through its arguments.
        if (granularity == null && getArguments() != null && getArguments().getString(ARG_PERIOD) != null) {
            granularity = Period.valueOf(getArguments().getString(ARG_PERIOD));
        }
    }

    /** The feature of the page this chart is shown in; null while it is not in one. */
    public FeatureType getFeatureType() {
        Fragment parent = getParentFragment();
        if (parent instanceof VpnComponent) {
            BasePresenter presenter = ((VpnComponent<?, ?>) parent).getPresenter();
            return presenter.getFeatureType();
        }
        return null;
    }

    public ChartFactory getChartFactory() {
        if (chartFactory == null && getContext() != null) {
            chartFactory = ((AppComponent) ComponentProvider.INSTANCE.get(getContext()).getComponent()).getChartFactory();
        }
        return chartFactory;
    }

    /** Loads the chart data of both graph options (on the loader thread), then hands over to the task. */
    @Override
    public void postToLoader(LoadCallback task) {
        final FeatureType feature = getFeatureType();
        final Period period = getGranularity();
        final ChartFactory factory = getChartFactory();
        if (feature != null && period != null && factory != null) {
            for (int option = 0; option < 2; option++) {
                try {
                    chartData.put(option, factory.createChart(feature, period, statTypeFor(feature, option)));
                } catch (RuntimeException e) {
                    logger.error("Chart: feature={}, granularity={}, option={}: loading failed", feature, period, option, e);
                    chartData.remove(option);
                }
            }
        }
        task.onComplete();
    }

    @Override
    public boolean hasData() {
        ChartData data = chartData.get(getSelectedOption());
        return data != null && !data.isEmpty();
    }

    /** No series (the chart shows its empty state) while the option's data is missing or all 0. */
    @Override
    public int getSeriesCount() {
        return hasData() ? chartData.get(getSelectedOption()).getNames().size() : 0;
    }

    /** Byte figures (savings, data) are written with binary prefixes, counts as plain numbers. */
    @Override
    public boolean isCompactFormat() {
        FeatureType feature = getFeatureType();
        if (feature == null) {
            return false;
        }
        StatType type = statTypeFor(feature, getSelectedOption());
        return type == StatType.BYTES || type == StatType.SAVINGS;
    }

    /** The option's series, stacked: each holds its own values plus those of the series after it. */
    @Override
    public List getSeriesList(int seriesIndex) {
        ChartData data = chartData.get(seriesIndex);
        if (data == null) {
            return new ArrayList<ChartSeries>();
        }
        List series = ChartUtils.buildSeries(data);
        stackSeries(series);
        return series;
    }

    @Override
    public ChartSeries getStatsData(int seriesIndex, int graphOptions) {
        List series = getSeriesList(graphOptions);
        return seriesIndex < series.size() ? (ChartSeries) series.get(seriesIndex) : new ChartSeries("");
    }
}
