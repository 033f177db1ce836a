package graphrender;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The look of a bar chart: one {@link SeriesRenderer} per series, margins (top, left, bottom,
 * right in pixels), colours, axis ranges, bar size and the text labels placed along the axes. A
 * range bound that is never set is taken from the data. Some settings are known under two names
 * (setAxesColor/setAxisColor, setShowGridX/setShowXGrid, setXLabelsColor/setXLabelColor): each pair
 * sets the same value.
 */
public class ChartRendererConfig {
    public final List<SeriesRenderer> renderers = new ArrayList<>();

    public int[] margins = { 20, 30, 10, 20 };
    public int marginsColor = Color.TRANSPARENT;
    public boolean applyBackgroundColor = false;
    public int backgroundColor = Color.TRANSPARENT;
    public boolean antialiasing = true;

    public boolean showAxes = true;
    public int axesColor = Color.LTGRAY;
    public boolean showGridX = false;
    public boolean showGridY = false;
    public int gridColor = Color.argb(75, 200, 200, 200);
    public boolean showTickMarks = true;
    public boolean showLegend = true;
    public boolean fitLegend = false;

    public boolean showLabels = true;
    public boolean showYLabels = true;
    public boolean showCustomLabels = true;
    public int labelsColor = Color.LTGRAY;
    public float labelsTextSize = 10f;
    public int xLabels = 5;
    public int yLabels = 5;
    public float xLabelsAngle = 0f;
    public int xLabelsColor = Color.LTGRAY;
    public int yLabelsColor = Color.LTGRAY;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public float xLabelsPadding = 0f;
    public float yLabelsPadding = 0f;
    public final Map<Double, String> xTextLabels = new TreeMap<>();
    public final Map<Double, String> yTextLabels = new TreeMap<>();

    public double xAxisMin = Double.NaN;
    public double xAxisMax = Double.NaN;
    public double yAxisMin = Double.NaN;
    public double yAxisMax = Double.NaN;

    public double barWidth = -1;
    public double barSpacing = 0;

    public boolean panXEnabled = true;
    public boolean panYEnabled = true;
    public boolean zoomXEnabled = true;
    public boolean zoomYEnabled = true;
    public boolean clickEnabled = false;

    public void addSeriesRenderer(SeriesRenderer renderer) { renderers.add(renderer); }
    public SeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public int getSeriesRendererCount() { return renderers.size(); }

    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public int getMarginsColor() { return marginsColor; }
    public void setMarginsColor(int color) { this.marginsColor = color; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setApplyBackgroundColor(boolean apply) { this.applyBackgroundColor = apply; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int color) { this.backgroundColor = color; }
    /** The plot's background colour: set as the background colour, and drawn. */
    public void setPlotBackgroundColor(int color) { this.backgroundColor = color; this.applyBackgroundColor = true; }
    public boolean isAntialiasing() { return antialiasing; }
    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }

    public boolean isShowAxes() { return showAxes; }
    public void setShowAxes(boolean show) { this.showAxes = show; }
    public int getAxesColor() { return axesColor; }
    public void setAxesColor(int color) { this.axesColor = color; }
    public void setAxisColor(int color) { this.axesColor = color; }
    public boolean isShowGridX() { return showGridX; }
    public void setShowGridX(boolean show) { this.showGridX = show; }
    public void setShowXGrid(boolean show) { this.showGridX = show; }
    public boolean isShowGridY() { return showGridY; }
    public void setShowGridY(boolean show) { this.showGridY = show; }
    public int getGridColor() { return gridColor; }
    public boolean isShowTickMarks() { return showTickMarks; }
    public void setShowTickMarks(boolean show) { this.showTickMarks = show; }
    public void setShowLegend(boolean show) { this.showLegend = show; }
    public void setFitLegend(boolean fit) { this.fitLegend = fit; }

    /** Whether the automatic numeric labels (see setXLabels, setYLabels) are drawn. */
    public boolean isShowLabels() { return showLabels; }
    public void setShowLabels(boolean show) { this.showLabels = show; }
    /** Whether any label is drawn along the y axis. */
    public boolean isShowYLabels() { return showYLabels; }
    public void setShowYLabels(boolean show) { this.showYLabels = show; }
    public void setShowCustomLabels(boolean show) { this.showCustomLabels = show; }
    public void setLabelsColor(int color) { this.labelsColor = color; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float size) { this.labelsTextSize = size; }
    /** Number of automatic numeric labels on the x axis; 0 leaves only the text labels. */
    public int getXLabels() { return xLabels; }
    public void setXLabels(int count) { this.xLabels = count; }
    public int getYLabels() { return yLabels; }
    public void setYLabels(int count) { this.yLabels = count; }
    public float getXLabelsAngle() { return xLabelsAngle; }
    public void setXLabelsAngle(float angle) { this.xLabelsAngle = angle; }
    public int getXLabelsColor() { return xLabelsColor; }
    public void setXLabelsColor(int color) { this.xLabelsColor = color; }
    /** The x labels' colour; this chart has one x axis, so only scale 0 exists. */
    public void setXLabelColor(int scale, int color) { this.xLabelsColor = color; }
    public int getYLabelsColor() { return yLabelsColor; }
    public void setYLabelsColor(int color) { this.yLabelsColor = color; }
    /** The y labels' colour; this chart has one y axis, so only scale 0 exists. */
    public void setYLabelsColor(int scale, int color) { this.yLabelsColor = color; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setYLabelsAlign(Paint.Align align) { this.yLabelsAlign = align; }
    public float getXLabelsPadding() { return xLabelsPadding; }
    public void setXLabelsPadding(float padding) { this.xLabelsPadding = padding; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public void setYLabelsPadding(float padding) { this.yLabelsPadding = padding; }

    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public String getXLabelText(Double x) { return xTextLabels.get(x); }
    public Double[] getXTextLabelLocations() { return xTextLabels.keySet().toArray(new Double[0]); }
    public void addYTextLabel(double y, String text) { yTextLabels.put(y, text); }
    public String getYLabelText(Double y) { return yTextLabels.get(y); }
    public Double[] getYTextLabelLocations() { return yTextLabels.keySet().toArray(new Double[0]); }

    public double getXAxisMin() { return xAxisMin; }
    public void setXAxisMin(double min) { this.xAxisMin = min; }
    public double getXAxisMax() { return xAxisMax; }
    public void setXAxisMax(double max) { this.xAxisMax = max; }
    public double getYAxisMin() { return yAxisMin; }
    public double getYAxisMax() { return yAxisMax; }
    public void setYAxisMax(double max) { this.yAxisMax = max; }

    /** Bar width in pixels; 0 or less sizes the bars from the space between points. */
    public double getBarWidth() { return barWidth; }
    public void setBarWidth(double width) { this.barWidth = width; }
    /** Gap between bars as a share of a bar's width. */
    public double getBarSpacing() { return barSpacing; }
    public void setBarSpacing(double spacing) { this.barSpacing = spacing; }

    public void setPanEnabled(boolean x, boolean y) { this.panXEnabled = x; this.panYEnabled = y; }
    public void setZoomEnabled(boolean x, boolean y) { this.zoomXEnabled = x; this.zoomYEnabled = y; }
    public void setClickEnabled(boolean enabled) { this.clickEnabled = enabled; }
}
