/*
 * Abstract fragment that draws a single bar series for daily, weekly or monthly periods, together
 * with its legend. loadData checks that the fragment is usable and resumed, then starts a thread
 * that runs beginLoad. Under dataLock, beginLoad sets refreshPending so only one load runs at a
 * time, and passes onDataLoadedUi to the subclass's postToLoader as a LoadCallback. That callback
 * posts refreshChart to the UI thread. refreshChart picks a render method by granularity. Each
 * render method takes series 0 from getStatsData and builds the renderer, chart view and legend in
 * renderBarChart.
 */
package app.chart;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import graph.BarGraph;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.app.view.CustomAppLegendLabelView;
import com.velledex.cacheengine.app.view.CustomLegendLabelView;
import com.velledex.cacheengine.app.view.FlowLayout;
import com.velledex.utilities.logging.MoboLogger;

import org.springframework.util.Assert;
import app.core.TextUtils2;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chartdata.LabelFormat;

import legend.LabelPair;

import org.achartengine.GraphicalView;
import org.slf4j.Logger;

import graphrender.ChartRendererConfig;
import graphrender.SeriesRenderer;
import graphrender.SeriesRendererImpl;

import app.resources3.DimenRes;
import app.resources3.IdRes;
import app.resources3.LayoutRes;

import chart.data.ChartSeries;
import chart.data.SeriesDataset;
import app.stats.Period;

public abstract class BaseBarGraphFragment extends BaseGraphFragment {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(BaseBarGraphFragment.class.getSimpleName());

    /**
     * Legend views are found in bindViews and may be null when the layout lacks them, so
     * setLegendVisible checks each one.
     */
    public View legendHolder;
    public ViewGroup legendGroup;
    public FlowLayout legendFlowLayout;

    /**
     * Remembered so that renderBarChart can reapply the last visibility after it rebuilds the
     * legend.
     */
    public boolean legendVisible = true;

    /**
     * Guards the check-and-set of refreshPending and the call to postToLoader.
     */
    public final Object dataLock = new Object();
    /**
     * Set when loadData runs before the first load while the fragment is not resumed; onResume
     * reads it and clears it.
     */
    public boolean reloadOnResume = false;
    /**
     * False until the first load starts; only that first load shows the loading view.
     */
    public boolean hasLoadedData = false;
    /**
     * Volatile because onDataLoadedUi clears it without holding dataLock, possibly from the
     * loader's thread.
     */
    public volatile boolean refreshPending = false;

    /**
     * The three render methods differ only in the label period. Each one uses series 0, the first
     * branding color, horizontal labels, visible values, no axis and the subclass's compact
     * setting.
     */
    public void renderMonthlyChart() {
        ChartSeries data = getStatsData(0, getSelectedOption());

        List labels = getLabelsForGranularity(Period.MONTHLY);

        renderBarChart(data, labels, (String) getSeriesColors().get(0), false, true, false, isCompactFormat());
        setLoadingVisible(false);
    }

    public void renderWeeklyChart() {
        ChartSeries data = getStatsData(0, getSelectedOption());

        List labels = getLabelsForGranularity(Period.WEEKLY);

        renderBarChart(data, labels, (String) getSeriesColors().get(0), false, true, false, isCompactFormat());
        setLoadingVisible(false);
    }

    public void renderDailyChart() {
        ChartSeries data = getStatsData(0, getSelectedOption());

        List labels = getLabelsForGranularity(Period.DAILY);

        renderBarChart(data, labels, (String) getSeriesColors().get(0), false, true, false, isCompactFormat());
        setLoadingVisible(false);
    }

    /**
     * When this returns 0, refreshChart shows the empty state instead of drawing.
     */
    public int getSeriesCount() {
        return 1;
    }

    public abstract boolean hasData();

    public abstract boolean isCompactFormat();

    public abstract List getSeriesList(int seriesIndex);

    public List getSeriesColors() {
        return Arrays.asList(getBrandingConfig().getGraphSeriesColorHexes());
    }

    /**
     * Labels are taken from the period's buckets in bucket order; in renderBarChart, label i
     * becomes the x text label at position i.
     */
    public List getLabelsForGranularity(final Period period) {
        LabelFormat result = ChartUtils.rendererFor(period);
        List labels = new ArrayList<String>(result.getBuckets().size());
        for (final LabelFormat.Bucket bucket : result.getBuckets()) {
            labels.add(bucket.getLabel());
        }
        return labels;
    }

    public final void renderBarChart(ChartSeries series, List labels, String colorHex, boolean verticalLabels, boolean hasLabels,
                        boolean showAxis, boolean compact) {

        // With no points, only the empty state is set; any chart view and legend already shown
        // stay as they were.
        if (series.pointCount() == 0) {
            setEmptyState(true);
            return;
        }

        ChartRendererConfig renderer = new ChartRendererConfig();

        //region -- Set dimensions
        int count = series.pointCount();
        Resources r = getContext().getResources();
        float labelSize;
        // Label size in sp depends on the point count: 3 points give 12, 8 give 10 and 15 give 7.
        // The value text is 10% larger, so 10 becomes 11sp.
        if (count < 4) {
            labelSize = 12;
        } else if (count < 10) {
            labelSize = 10;
        } else {
            labelSize = 7;
        }

        float labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, labelSize, r.getDisplayMetrics());
        float valuesTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, labelSize * 1.1f, r.getDisplayMetrics());
        //endregion

        //region -- Set renderer
        SeriesRenderer xRenderer = new SeriesRendererImpl();
        xRenderer.setColor(Color.parseColor(colorHex));

        xRenderer.setDisplayValues(hasLabels);
        xRenderer.setValueTextSize(valuesTextSize);
        xRenderer.setValueTextAlign(Paint.Align.CENTER);
        // Doubles are truncated to long before formatting, so 12.9 is formatted as 12. parse
        // ignores the ParsePosition and throws NumberFormatException on text that is not an
        // integer.
        NumberFormat xValueFormatter = new NumberFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer result, FieldPosition field) {
                result.append(TextUtils2.formatDecimal((long)value, compact));
                return result;
            }

            @Override
            public Number parse(String string, ParsePosition position) {
                return Long.parseLong(string);
            }

            @Override
            public StringBuffer format(long value, StringBuffer result, FieldPosition field) {
                result.append(TextUtils2.formatDecimal(value, compact));
                return result;
            }
        };

        xRenderer.setValueFormatter(xValueFormatter);
        renderer.addSeriesRenderer(xRenderer);
        // endregion

        //region -- Set rest of renderer properties
        renderer.setAntialiasing(false);

        renderer.setShowAxes(showAxis);
        renderer.setShowLegend(false);

        // Specify the color of the labels
        renderer.setLabelsColor(Color.parseColor(getForegroundColorHex()));

        // The margins array is ordered top, left, bottom, right. The bottom margin depends only on
        // verticalLabels, and indexes 1 and 3 are used below for the usable width.
        int resourceTopMargin = showAxis ? DimenRes.graph_margin_top_axis : DimenRes.graph_margin_top;
        int resourceLeftMargin = showAxis ? DimenRes.graph_margin_side_axis_start : DimenRes.graph_margin_side_no_axis;
        int resourceBottomMargin = verticalLabels ? DimenRes.graph_margin_bottom_vertical_labels
                : DimenRes.graph_margin_bottom_no_labels;
        int resourceRightMargin = showAxis ? DimenRes.graph_margin_side_axis_end : DimenRes.graph_margin_side_no_axis;

        int[] margins = new int[]{(int) getContext().getResources().getDimension(resourceTopMargin),
                (int) getContext().getResources().getDimension(resourceLeftMargin),
                (int) getContext().getResources().getDimension(resourceBottomMargin),
                (int) getContext().getResources().getDimension(resourceRightMargin)};
        renderer.setMargins(margins);

        renderer.setAxisColor(Color.parseColor(getForegroundColorHex()));

        double barSpacingFactor;
        // With a usable width of 600: 1 point gives a 60px bar with spacing 2.0; fewer than 3
        // labels gives 90px with spacing 1.0; otherwise 12 points give 0.75*600/12 = 37px with
        // spacing 0.3. The second branch tests the label count, not the point count.
        int total = getChartWidth() - margins[1] - margins[3];
        int barWidth;
        if (count == 1) {
            barWidth = (int)(0.10f * total);
            barSpacingFactor = 2.0;
        }
        else if (labels.size() < 3) {
            barWidth = (int)(0.15f * total);
            barSpacingFactor = 1.0;
        } else {
            barSpacingFactor = 0.3;
            barWidth = (int)((0.75f * total) / ((count) * 1.0f));
        }

        renderer.setBarWidth(barWidth);
        renderer.setBarSpacing(barSpacingFactor);

        renderer.setShowXGrid(false);
        // A fully transparent plot lets the chart view's background color show through.
        renderer.setPlotBackgroundColor(Color.argb(0, 255, 255, 255));
        // The x axis runs from -1 to 7, 4 or 12 depending on granularity, which leaves room to the
        // left of the first bar.
        renderer.setXAxisMin(getAxisMin());
        renderer.setXAxisMax(getXAxisMax());
        renderer.setShowYLabels(false);
        renderer.setShowCustomLabels(false);
        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        renderer.setFitLegend(false);
        renderer.setShowTickMarks(false);
        renderer.setYLabelsPadding(0);

        renderer.setXLabelsAngle(verticalLabels ? -90 : 0);
        renderer.setYLabelsColor(Color.parseColor(getForegroundColorHex()));
        // Adds 5% headroom above the tallest bar, and another 5% when values or vertical labels
        // are drawn: a maxY of 100 gives 105, or 110.25.
        double axisMax = series.getMaxY() + (0.05 * series.getMaxY());
        renderer.setYAxisMax(verticalLabels || hasLabels ? axisMax * 1.05 : axisMax);
        renderer.setLabelsTextSize(labelTextSize);

        // Specify the labels to use in the X Axis
        for (int i = 0; i < labels.size(); i++) {
            renderer.addXTextLabel(i, (String) labels.get(i));
        }

        renderer.setXLabelsPadding(0);

        // With an axis, y labels sit at 0, at half the maximum and at the maximum. The half value
        // is truncated, so a maximum of 7 puts a label reading 3 at 3.5.
        if (showAxis) {
            renderer.setXLabelsPadding(0);
            renderer.setXLabelColor(0, Color.parseColor(getForegroundColorHex()));
            renderer.addYTextLabel(0, "0");
            renderer.addYTextLabel(series.getMaxY(), TextUtils2.formatDecimal((long)(series.getMaxY()), compact));
            renderer.addYTextLabel(0.5 * series.getMaxY(),
                    TextUtils2.formatDecimal((long)(0.5 * series.getMaxY()), compact));
        }

        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        // endregion

        SeriesDataset dataset = new SeriesDataset();
        dataset.addSeries((ChartSeries) series);

        AxisLabelRenderer chartView = new AxisLabelRenderer(dataset, renderer, BarGraph.Type.DEFAULT);

        chartView.setBackgroundColor(Color.parseColor(getBackgroundColorHex()));
        // Label padding is turned on only for vertical labels.
        chartView.setPadLabels(verticalLabels);

        // setChartView replaces whatever chart chartParent held before.
        setChartView(new GraphicalView(getContext(), chartView));

        // The legend always has one entry: the series name with the bar color.
        List<LabelPair> legendContents = new ArrayList<>();
        legendContents.add(new LabelPair(series.getName(), colorHex));

        // set legends
        updateLegend(legendContents);

        // Reapplied after the legend is filled so the new container matches the stored visibility.
        setLegendVisible(legendVisible);

    }


    public abstract ChartSeries getStatsData(final int seriesIndex, final int graphOptions);

    public int getLegendLayoutType() {
        return 0;
    }

    public void updateLegend(List<LabelPair> legendContents) {
        if (usesAppLegend()) {
            populateAppLegend(legendContents);
        } else {
            populateLegend(legendContents);
        }
    }

    /**
     * legendHolder follows visible. legendGroup is shown only for layout type 0 and the flow
     * layout only for type 1, so any other type hides both.
     */
    public void setLegendVisible(boolean visible) {
        legendVisible = visible;
        if (legendHolder != null) {
            legendHolder.setVisibility(visible ?  View.VISIBLE : View.GONE);
        }
        if (legendGroup != null) {
            legendGroup.setVisibility(visible && getLegendLayoutType() == 0 ? View.VISIBLE : View.GONE);
        }
        if (legendFlowLayout != null) {
            legendFlowLayout.setVisibility(visible && getLegendLayoutType() == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checked before each load and each redraw so nothing touches views once the fragment or
     * activity is gone.
     */
    @Override
    public boolean isValid() {
        return isAdded() && isVisible() && !isDetached() && getContext() != null && getActivity() != null && !getActivity().isFinishing()
                && !getActivity().isDestroyed();
    }

    @Override
    public int getLayoutResId() {
        return LayoutRes.fragment_graph_bar_chart;
    }

    /**
     * Defers loading: onResume calls loadData once and clears the flag.
     */
    public void requestReload() {
        reloadOnResume = true;
    }

    /**
     * Populates the legend. This method creates a {@link CustomLegendLabelView} for each item in the list, and
     * inflates it into the parent viewgroup.
     *
     * @param legendContents - A list of LabelPair, whose keys and values represents the label and the associated color.
     */
    public final void populateLegend(List<LabelPair> legendContents) {

        ViewGroup viewGroup = getLegendContainer();
        // Clearing first means repeated calls replace the legend instead of appending to it.
        viewGroup.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        for (final LabelPair legendContent : legendContents) {

            CustomLegendLabelView curView = (CustomLegendLabelView) inflater.inflate(LayoutRes.custom_graph_legend_label_and_col, null);
            // Entries with an empty name or color are skipped, and the view already inflated for
            // them is never added.
            if (StringUtils.isEmpty((CharSequence) legendContent.name) || StringUtils.isEmpty((CharSequence) legendContent.color)) {
                continue;
            }
            curView.setLegendName((String) legendContent.name);
            curView.setLegendColor((String) legendContent.color);
            curView.setLegendNameTextColor(getForegroundColorHex());

            viewGroup.addView(curView);
        }

    }

    public boolean usesAppLegend() {
        return false;
    }

    public final void populateAppLegend(List<LabelPair> legendContents) {

        ViewGroup viewGroup = getLegendContainer();
        viewGroup.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < legendContents.size(); i++) {
            LabelPair legendContent = legendContents.get(i);
            CustomAppLegendLabelView curView = (CustomAppLegendLabelView) inflater.inflate(LayoutRes.custom_graph_legend_app_side,
                    null);
            if (StringUtils.isEmpty((CharSequence) legendContent.name) || StringUtils.isEmpty((CharSequence) legendContent.color)) {
                continue;
            }
            curView.setLegendApp((String) legendContent.name);
            // The entry counts as the "others" item when its name equals
            // LabelFormat.getOthersLabel(), ignoring case.
            curView.setOthersLegend(((String) legendContent.name).equalsIgnoreCase(LabelFormat.getOthersLabel()), (String) legendContent.color);
            curView.setColorHex((String) legendContent.color);

            viewGroup.addView(curView);
        }
    }


    public int getXAxisMax() {
        // A null granularity makes this switch throw NullPointerException, and any other Period
        // value throws IllegalStateException.
        switch (getGranularity()) {
            case DAILY:
                return 7;
            case WEEKLY:
                return 4;
            case MONTHLY:
                return 12;
            default:
                throw new IllegalStateException("BaseBarGraphFragment.getXAxisMax() granularity not valid: " + getGranularity());
        }
    }

    public int getAxisMin() {
        return -1;
    }


    /**
     * A new selection redraws straight away; refreshChart calls getStatsData again with the new
     * option and does not start a background load.
     */
    @Override
    public void onSelectionChanged(int newSelectedOption) {
        refreshChart();
    }

    @Override
    public void setChartVisible(boolean visible) {
        // The legend is shown or hidden together with the chart.
        super.setChartVisible(visible);
        setLegendVisible(visible);
    }

    @Override
    public void bindViews(View v) {
        super.bindViews(v);
        legendHolder = v.findViewById(IdRes.legend_holder);
        legendGroup = v.findViewById(IdRes.graph_legend);
        legendFlowLayout = v.findViewById(IdRes.graph_legend_flow);
    }

    public ViewGroup getLegendContainer() {
        // Layout type 0 uses legendGroup; every other value uses the flow layout.
        return getLegendLayoutType() == 0 ? legendGroup : legendFlowLayout;
    }


    //region -- Loading data
    @Override
    public void loadData() {
        // Holds isResumed(), not whether data was loaded.
        final boolean wasLoaded = isResumed();
        final boolean hasData = hasData();
        final boolean canContinue = isValid();

        logger.debug("Chart: hasLoadedData={}, granularity={}, isResumed={}, hasData={}, canContinue={}", hasLoadedData, getGranularity(),
                wasLoaded, hasData, canContinue);

        // UI set up may not be complete
        if (!canContinue) {
            logger.debug("Chart: cannot continue, returning");
            return;
        }

        // Not loaded yet and not resumed: load when resumed
        if (!hasLoadedData && !wasLoaded) {
            requestReload();
            return;
        }

        onBeforeLoad();

        // The loading view is shown only on the first load; later reloads redraw over the existing
        // chart.
        setLoadingVisible(!hasLoadedData);
        hasLoadedData = true;

        // Load data on background thread then redraw on UI when complete
        new Thread(loadDataTask).start();
    }

    /**
     * Receives the callback while dataLock is held.
     */
    public abstract void postToLoader(LoadCallback task);

    /**
     * Kept in a field so every thread runs the same method reference.
     */
    public final Runnable loadDataTask = this::beginLoad;

    public final void beginLoad() {
        // The check and the set happen under one lock, so only one caller gets through until
        // refreshPending is cleared. It is cleared only in onDataLoadedUi, so later loads return
        // early until that callback runs.
        synchronized (dataLock) {
            if (refreshPending) {
                return;
            }
            refreshPending = true;
        }
        runLocked(this::onDataLoadedUi);
    }

    public final void onDataLoadedUi() {
        // The redraw is posted only while the fragment is still valid. The flag is cleared in
        // either case, and this happens before the posted refreshChart actually runs.
        if (isValid()) {
            getActivity().runOnUiThread(this::refreshChart);
        }
        refreshPending = false;
    }

    /**
     * Because postToLoader runs under dataLock, a beginLoad on another thread waits until it
     * returns.
     */
    public final void runLocked(final LoadCallback task) {
        synchronized (dataLock) {
            postToLoader(task);
        }
    }

    public final void refreshChart() {
        if (!isValid()) {
            return;
        }
        setLoadingVisible(false);
        // Hides the loading view before choosing between the empty state and a render.
        if (getSeriesCount() == 0) {
            logger.debug("Chart: granularity={} showing no data", getGranularity());
            setChartVisible(false);
            setEmptyState(true);
            return;
        }

        setChartVisible(true);
        setEmptyState(false);

        switch (getGranularity()) {
            case DAILY:
                renderDailyChart();
                break;
            case WEEKLY:
                renderWeeklyChart();
                break;
            case MONTHLY:
                renderMonthlyChart();
                break;
            default:
                // Spring's Assert.state(false, ...) throws IllegalStateException; a null
                // granularity has already thrown NullPointerException at the switch.
                Assert.state(false, "Not possible");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before loadData, which can set it again if the fragment is still not
        // ready.
        if (this.reloadOnResume) {
            logger.debug("Chart: granularity={} loading on resume", getGranularity());
            this.reloadOnResume = false;
            loadData();
        }
    }
    //endregion

}
