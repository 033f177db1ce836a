/*
 * Provides an abstract fragment that turns the selected option's series into a stacked bar chart
 * view. updateChart gets the series and finds their largest y value. It builds five evenly spaced
 * y tick labels from that value, fetches x labels for the period, and hands everything to
 * drawChart. drawChart sizes fonts and bars from the number of data points and fills a
 * ChartRendererConfig with colors, margins and labels. It then wraps the data in an
 * AxisLabelRenderer of type STACKED, installs it as the chart view and refreshes the legend.
 */
package app.chart;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.achartengine.GraphicalView;

import app.core.TextUtils2;

import app.resources3.DimenRes;

import app.stats.Period;

import graph.BarGraph;

import app.graphs.PeriodGraphFragment;

import chart.data.ChartSeries;
import chart.data.SeriesDataset;
import legend.LabelPair;

import graphrender.ChartRendererConfig;
import graphrender.SeriesRenderer;
import graphrender.SeriesRendererImpl;

public abstract class ChartFragment extends BaseBarGraphFragment {
    /**
     * A chart page of the period for a feature page; the page's feature gives its data.
     */
    public static ChartFragment newInstance(Period period) {
        // Delegates to PeriodGraphFragment, which supplies the concrete subclass.
        return PeriodGraphFragment.newInstance(period);
    }

    /**
     * Finds the maximum data point in the given list.
     */
    public static int maxYValue(List<ChartSeries> seriesList) {
        // Double.MIN_VALUE is the smallest positive double, so an empty list or all-nonpositive
        // maxima yield 0 after the cast. The cast truncates, so a maximum of 12.9 becomes 12.
        double mx = Double.MIN_VALUE;

        for (ChartSeries s : seriesList) {
            if (s.getMaxY() > mx) {
                mx = s.getMaxY();
            }
        }
        return (int) mx;
    }

    // adds the values of every following series onto each series
    public static void stackSeries(List<ChartSeries> seriesList) {
        int idx = -1;
        while (++idx < seriesList.size()) {
            final ChartSeries series = seriesList.get(idx);
            // Earlier series are updated before the later series they read, so each one gains the
            // original values of everything after it. A=1, B=2, C=3 becomes A=6, B=5, C=3.
            for (int idx2 = idx + 1; idx2 < seriesList.size(); ++idx2) {
                final ChartSeries laterSeries = seriesList.get(idx2);
                // Loops over this series' point count, so every later series needs at least as
                // many points.
                for (int idx3 = 0; idx3 < series.pointCount(); ++idx3) {
                    final double val = series.getYAt(idx3) + laterSeries.getYAt(idx3);
                    // Replaces the point in place: the new value is inserted at idx3, which pushes
                    // the old point to idx3 + 1 where it is removed.
                    series.insertPoint(idx3, series.getXAt(idx3), val);
                    series.removePoint(idx3 + 1);
                }
            }
        }
    }

    @Override
    public void renderMonthlyChart() {
        updateChart(Period.MONTHLY, false);
    }

    @Override
    public void renderWeeklyChart() {
        updateChart(Period.WEEKLY, false);
    }

    @Override
    public void renderDailyChart() {
        updateChart(Period.DAILY, false);
    }
    
    /**
     * Returns labels at 0%, 25%, 50%, 75% and 100% of mx, with positions truncated to int. For mx
     * = 10 the positions are 0, 2, 5, 7 and 10. The text uses compact formatting when
     * isCompactFormat is true.
     */
    public final List buildAxisTicks(double mx) {
        final List yLabels = new ArrayList();

        final boolean speedArrows = isCompactFormat();

        yLabels.add(new LabelPair(0, "0"));
        yLabels.add(new LabelPair((int) (0.25 * mx), TextUtils2.formatDecimal((long) (0.25 * mx), speedArrows)));
        yLabels.add(new LabelPair((int) (0.5 * mx), TextUtils2.formatDecimal((long) (0.5 * mx), speedArrows)));
        yLabels.add(new LabelPair((int) (0.75 * mx), TextUtils2.formatDecimal((long) (0.75 * mx), speedArrows)));
        yLabels.add(new LabelPair((int) mx, TextUtils2.formatDecimal((long) (mx), speedArrows)));        
        
        return yLabels;
    }

    public void drawChart(List seriesList, int numDataPoints, int mx, List xLabels, List yLabels, List colorsList, boolean speedArrows) {
        // Works on a copy of the list so the caller's list is not changed.
        seriesList = new ArrayList<ChartSeries>(seriesList);

        ChartRendererConfig rc = new ChartRendererConfig();

        final int nSeries = seriesList.size();
        // With no series, only the empty state is shown and no renderer or view is built.
        if (nSeries == 0) {
            setEmptyState(true);
            return;
        }

        final float fontSize;
        // Charts with fewer than 4 points use the large x-axis font.
        if (numDataPoints < 4) {
            fontSize = getContext().getResources().getDimension(DimenRes.graph_xaxis_txt_large);
        } else {
            fontSize = getContext().getResources().getDimension(DimenRes.graph_xaxis_txt_small);
        }

        final List<LabelPair> legendLabels = new ArrayList();

        for (int idx = 0; idx < nSeries; ++idx) {
            ChartSeries series = (ChartSeries) seriesList.get(idx);
            SeriesRenderer s = new SeriesRendererImpl();            
            // Colors are hex strings reused cyclically by index, so colorsList must not be empty.
            String color = (String) colorsList.get(idx % colorsList.size());
            s.setColor(Color.parseColor(color));
            
            s.setDisplayValues(false);
            rc.addSeriesRenderer(s);            
            
            legendLabels.add(new LabelPair(series.getName(), color));          
        }

        
        rc.setShowGridX(false);
        rc.setShowAxes(true);
        rc.setAxesColor(Color.parseColor(getForegroundColorHex()));
        rc.setShowGridY(isYGridShown());

        final int margin_start = (int) getContext().getResources().getDimension(DimenRes.graph_margin_side_axis_start);
        // The bottom margin is reserved only for vertical labels, which are drawn when speedArrows
        // is set.
        final int margin_bottom = speedArrows ? (int) getContext().getResources().getDimension(DimenRes.graph_margin_bottom_vertical_labels) : 0;
        final int[] margins = { 0, margin_start, margin_bottom, (int) getContext().getResources().getDimension(DimenRes.graph_margin_side_axis_end) };        
        rc.setMargins(margins);

        rc.setMarginsColor(Color.parseColor(getBackgroundColorHex()));
        final int bar_space;
        // The usable width excludes the start margin and margins[3], the end margin.
        final int chart_width = getChartWidth() - margin_start - margins[3];
        final double width;

        // bar_space goes to setBarWidth and width goes to setBarSpacing. For 10 points on an 800
        // px plot, each bar is 800 * 0.75 / 10 = 60 px at spacing 0.3. One point gets 10% of the
        // width at spacing 2, and two or three points get 15% at spacing 1.
        if (numDataPoints == 1) {
            width = 2;
            bar_space = (int) (chart_width * 0.1f);
        } else if (numDataPoints < 4) {
            width = 1;
            bar_space = (int) (chart_width * 0.15f);
        } else {
            width = 0.3;
            bar_space = (int) (chart_width * 0.75f / (numDataPoints * 1.f));
        }

        rc.setBarWidth(bar_space);
        rc.setBarSpacing(width);
        rc.setApplyBackgroundColor(false);
        // Alpha 0 makes the background fully transparent.
        rc.setBackgroundColor(Color.argb(0, 0xff, 0xff, 0xff));
        rc.setLabelsColor(Color.parseColor(getForegroundColorHex()));                
        
        rc.setXAxisMin(getAxisMin());        
        rc.setXAxisMax(getXAxisMax());
        
        rc.setShowLabels(false);
        rc.setShowTickMarks(false);
                
        rc.setPanEnabled(false, false);

        rc.setZoomEnabled(false, false);
        rc.setZoomEnabled(false, false);

        // hide legend
        rc.setShowLegend(false);

        rc.setClickEnabled(false);

        // set x axis labels
        rc.setXLabels(0);
        float angle = 0;
        if (speedArrows)
            angle = -90;
        // Vertical labels at -90 degrees match the padded, rotated value labels used when
        // speedArrows is set.
        rc.setXLabelsAngle(angle);

        rc.setXLabelsColor(Color.parseColor(getForegroundColorHex()));
              
        // add a little extra space above the tallest bar to avoid clipping
        rc.setYAxisMax(mx * 1.1f);
        rc.setLabelsTextSize(fontSize);

        
        // Text label i is placed at x value i.
        for (int idx = 0; idx < xLabels.size(); ++idx) {            
            rc.addXTextLabel(idx, (String) xLabels.get(idx));            
        }

        // set y axis labels
        rc.setYLabels(0);

        rc.setYLabels(0);

        rc.setYLabelsColor(0, Color.parseColor(getForegroundColorHex()));
        for (Iterator iterator = yLabels.iterator(); iterator.hasNext();) {
            LabelPair yLabel = (LabelPair) iterator.next();
            // These pairs come from buildAxisTicks, where name holds the Integer position and
            // color holds the label text. A trailing space is appended to the text.
            if (yLabel != null && yLabel.name != null) {               
                rc.addYTextLabel(((Integer) yLabel.name).intValue(), yLabel.color + " ");
            }
        }

        // set alignment
        rc.setYLabelsAlign(Paint.Align.RIGHT);
        
                        
        SeriesDataset seriesDataset = new SeriesDataset();
        seriesDataset.addAllSeries(seriesList);

        // STACKED means AxisLabelRenderer skips its sideways shift, which applies only to DEFAULT.
        AxisLabelRenderer axisLabelRenderer = new AxisLabelRenderer(seriesDataset, rc, BarGraph.Type.STACKED);
        // Padding and rotation of value labels follow speedArrows, and showLabels follows the
        // y-grid setting.
        axisLabelRenderer.setPadLabels(speedArrows);        
        axisLabelRenderer.setShowLabels(isYGridShown());
        
        GraphicalView view = new GraphicalView(getContext(), axisLabelRenderer);
        setChartView(view);
        updateLegend(legendLabels);        
        setLegendVisible(legendVisible);
    }

    /**
     * numDataPoints is taken from the x-axis maximum. The loading indicator is hidden only after
     * the view has been drawn.
     */
    public final void updateChart(final Period granularity, final boolean speedArrows) {
        // determine the number of data points
        final int numDataPoints = getXAxisMax();

        // calculate the maximum data point from the current set
        final int graphOption = getSelectedOption();
        List seriesList = getSeriesList(graphOption);
        // maxYValue truncates to int before the ticks are built, so tick positions are whole
        // numbers.
        double mx = maxYValue(seriesList);
        final List yLabels = buildAxisTicks(mx);
        // get sensible labels for your granularity
        List xLabels = getLabelsForGranularity(granularity);

        logger.debug("Chart: granularity={}, numDataPoints={}, graphOption={}, seriesList size={}, maxY={}", new Object[] {granularity, numDataPoints, graphOption, seriesList.size(), mx });
        drawChart(seriesList, numDataPoints, (int) mx, xLabels, yLabels, getSeriesColors(), speedArrows);
        setLoadingVisible(false);
    }     
}
