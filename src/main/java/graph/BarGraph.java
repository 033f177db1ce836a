package graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.AbstractChart;

import chart.data.ChartSeries;
import chart.data.SeriesDataset;
import graphrender.ChartRendererConfig;
import graphrender.SeriesRenderer;

/**
 * A bar chart of the series of a {@link SeriesDataset}, drawn with the look of a
 * {@link ChartRendererConfig} (series i with renderer i). {@link Type#DEFAULT} puts the series'
 * bars side by side at each x; {@link Type#STACKED} draws them over each other at the same x, in
 * series order, so a caller that stacks the values first (largest series first) shows stacks.
 * Points are laid out in plot coordinates: x from the left margin, y up from the bottom margin.
 */
public class BarGraph extends AbstractChart {

    public enum Type {
        DEFAULT, STACKED
    }

    public final SeriesDataset dataset;
    public final ChartRendererConfig renderer;
    public final Type chartType;

    public BarGraph(final SeriesDataset dataset, final ChartRendererConfig renderer, final Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.chartType = type;
    }

    /** Fills the chart's whole area, margins included, with the colour before drawing. */
    public void setBackgroundColor(final int color) {
        renderer.setMarginsColor(color);
    }

    @Override
    public void draw(final Canvas canvas, final int x, final int y, final int width, final int height, final Paint paint) {
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(x, y, x + width, y + height, paint);

        final int[] margins = renderer.getMargins();
        final int left = x + margins[1];
        final int top = y + margins[0];
        final int right = x + width - margins[3];
        int bottom = y + height - margins[2];
        final Double[] xTextLabels = renderer.getXTextLabelLocations();
        if (xTextLabels.length > 0 || (renderer.isShowLabels() && renderer.getXLabels() > 0)) {
            // room below the axis for the x labels
            bottom -= (int) (renderer.getLabelsTextSize() * 2 + renderer.getXLabelsPadding());
        }
        if (right <= left || bottom <= top) {
            return;
        }
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }

        final int seriesCount = dataset.size();
        double minX = renderer.getXAxisMin();
        double maxX = renderer.getXAxisMax();
        double minY = renderer.getYAxisMin();
        double maxY = renderer.getYAxisMax();
        double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE, dataMinY = 0, dataMaxY = -Double.MAX_VALUE;
        for (int i = 0; i < seriesCount; i++) {
            final ChartSeries series = dataset.getSeries(i);
            if (series.pointCount() > 0) {
                dataMinX = Math.min(dataMinX, series.getMinX());
                dataMaxX = Math.max(dataMaxX, series.getMaxX());
                dataMinY = Math.min(dataMinY, series.getMinY());
                dataMaxY = Math.max(dataMaxY, series.getMaxY());
            }
        }
        if (Double.isNaN(minX)) minX = dataMinX == Double.MAX_VALUE ? 0 : dataMinX - 0.5;
        if (Double.isNaN(maxX)) maxX = dataMaxX == -Double.MAX_VALUE ? 1 : dataMaxX + 0.5;
        if (Double.isNaN(minY)) minY = dataMinY;
        if (Double.isNaN(maxY)) maxY = dataMaxY == -Double.MAX_VALUE ? 1 : dataMaxY;
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;
        final double xPixelsPerUnit = (right - left) / (maxX - minX);
        final double yPixelsPerUnit = (bottom - top) / (maxY - minY);

        drawYLabels(canvas, paint, left, right, bottom, yPixelsPerUnit, minY, maxY);

        for (int i = 0; i < seriesCount && i < renderer.getSeriesRendererCount(); i++) {
            final ChartSeries series = dataset.getSeries(i);
            final SeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            final List<Float> points = new ArrayList<>();
            for (int k = 0; k < series.pointCount(); k++) {
                points.add((float) (left + (series.getXAt(k) - minX) * xPixelsPerUnit));
                points.add((float) (bottom - (series.getYAt(k) - minY) * yPixelsPerUnit));
            }
            if (points.isEmpty()) {
                continue;
            }
            final float yAxis = (float) (bottom - (Math.max(minY, 0) - minY) * yPixelsPerUnit);
            drawBars(canvas, series, seriesRenderer, paint, points, i, seriesCount, yAxis);
            if (seriesRenderer.isDisplayValues()) {
                paint.setTextSize(seriesRenderer.getValuesTextSize());
                paint.setTextAlign(seriesRenderer.getValueTextAlign());
                paint.setColor(seriesRenderer.getColor());
                drawSeries(canvas, series, seriesRenderer, paint, points, i, 0);
            }
        }

        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }

        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        if (xTextLabels.length > 0) {
            // the axis line (plot bottom) is passed as top, the plot top as bottom: labels go below the
            // axis and grid lines run up from it
            drawXLabels(xTextLabels, canvas, paint, true, left, top, bottom, xPixelsPerUnit, minX, maxX);
        } else if (renderer.isShowLabels() && renderer.getXLabels() > 0) {
            // no text labels: evenly spaced x values
            paint.setColor(renderer.getXLabelsColor());
            for (int i = 0; i <= renderer.getXLabels(); i++) {
                final double value = minX + i * (maxX - minX) / renderer.getXLabels();
                drawText(canvas, getLabel(null, value), (float) (left + (value - minX) * xPixelsPerUnit),
                        bottom + renderer.getLabelsTextSize() * 4.0F / 3.0F + renderer.getXLabelsPadding(), paint,
                        renderer.getXLabelsAngle());
            }
        }
    }

    /** The bars of one series; {@code points} holds x and y pixel pairs. */
    public void drawBars(final Canvas canvas, final ChartSeries series, final SeriesRenderer seriesRenderer, final Paint paint,
            final List points, final int seriesIndex, final int seriesCount, final float yAxis) {
        final float halfDiffX = getHalfDiffX(points, points.size(), seriesCount);
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        for (int k = 0; k < points.size(); k += 2) {
            if (isNullValue(series.getYAt(k / 2))) {
                continue;
            }
            final float px = ((Float) points.get(k)).floatValue();
            final float py = ((Float) points.get(k + 1)).floatValue();
            final float startX;
            final float endX;
            if (chartType == Type.STACKED) {
                startX = px - halfDiffX;
                endX = px + halfDiffX;
            } else {
                startX = px - seriesCount * halfDiffX + seriesIndex * 2 * halfDiffX;
                endX = startX + 2 * halfDiffX;
            }
            canvas.drawRect(new RectF(startX, Math.min(py, yAxis), endX, Math.max(py, yAxis)), paint);
        }
    }

    /**
     * The value labels of one series, above each bar's end; {@code points} holds x and y pixel
     * pairs from point {@code startIndex} on.
     */
    public void drawSeries(final Canvas canvas, final ChartSeries series, final SeriesRenderer seriesRenderer, final Paint paint,
            final List points, final int seriesIndex, final int startIndex) {
        final int totalSeries = dataset.size();
        final float halfDiffX = getHalfDiffX(points, points.size(), totalSeries);
        for (int k = 0; k < points.size(); k += 2) {
            final double value = series.getYAt(startIndex + k / 2);
            if (isNullValue(value)) {
                continue;
            }
            float px = ((Float) points.get(k)).floatValue();
            if (chartType == Type.DEFAULT) {
                px += (seriesIndex * 2 * halfDiffX) - ((totalSeries - 1.5f) * halfDiffX);
            }
            drawText(canvas, getLabel(seriesRenderer.getValuesFormat(), value), px,
                    ((Float) points.get(k + 1)).floatValue() - seriesRenderer.getValuesSpacing(), paint, 0);
        }
    }

    /**
     * The x labels at the given x values, below the axis line at {@code top}; grid lines, when on,
     * run up to {@code bottom} (the plot's upper edge).
     */
    public void drawXLabels(final Double xLabels[], final Canvas canvas, final Paint paint, final boolean showXLabels,
            final int left, final int bottom, final int top, final double xPixelsPerUnit, final double minX,
            final double maxX) {
        if (!showXLabels) {
            return;
        }
        for (Double xLabel : xLabels) {
            if (minX <= xLabel && xLabel <= maxX) {
                final float px = (float) (left + (xLabel - minX) * xPixelsPerUnit);
                paint.setColor(renderer.getXLabelsColor());
                if (renderer.isShowTickMarks()) {
                    canvas.drawLine(px, top, px, top + renderer.getLabelsTextSize() / 3.0F, paint);
                }
                final String text = renderer.getXLabelText(xLabel);
                if (text != null) {
                    drawText(canvas, text, px, top + renderer.getLabelsTextSize() * 4.0F / 3.0F + renderer.getXLabelsPadding(),
                            paint, renderer.getXLabelsAngle());
                }
                if (renderer.isShowGridX()) {
                    paint.setColor(renderer.getGridColor());
                    canvas.drawLine(px, top, px, bottom, paint);
                }
            }
        }
    }

    /** The y text labels (or, without any, evenly spaced values) left of the plot, and the y grid. */
    public void drawYLabels(final Canvas canvas, final Paint paint, final int left, final int right, final int bottom,
            final double yPixelsPerUnit, final double minY, final double maxY) {
        Double[] yLabels = renderer.getYTextLabelLocations();
        if (yLabels.length == 0 && renderer.isShowLabels() && renderer.getYLabels() > 0) {
            yLabels = new Double[renderer.getYLabels() + 1];
            for (int i = 0; i < yLabels.length; i++) {
                yLabels[i] = minY + i * (maxY - minY) / renderer.getYLabels();
            }
        }
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(renderer.getYLabelsAlign());
        for (Double yLabel : yLabels) {
            if (yLabel < minY || yLabel > maxY) {
                continue;
            }
            final float py = (float) (bottom - (yLabel - minY) * yPixelsPerUnit);
            if (renderer.isShowGridY()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, py, right, py, paint);
            }
            if (renderer.isShowYLabels()) {
                paint.setColor(renderer.getYLabelsColor());
                if (renderer.isShowTickMarks()) {
                    canvas.drawLine(left - 4, py, left, py, paint);
                }
                String text = renderer.getYLabelText(yLabel);
                if (text == null) {
                    text = getLabel(null, yLabel);
                }
                final float px = renderer.getYLabelsAlign() == Paint.Align.LEFT
                        ? left + renderer.getYLabelsPadding() : left - renderer.getYLabelsPadding();
                drawText(canvas, text, px, py + renderer.getLabelsTextSize() / 3, paint, 0);
            }
        }
    }

    /**
     * Half a bar's width in pixels: the configured bar width, else the distance between the first
     * and last point shared out over the points (and, side by side, the series) less the spacing.
     */
    public float getHalfDiffX(final List points, final int length, final int seriesNr) {
        final double barWidth = renderer.getBarWidth();
        if (barWidth > 0) {
            return (float) (barWidth / 2);
        }
        int div = length;
        if (length > 2) {
            div = length - 2;
        }
        float halfDiffX = (((Float) points.get(length - 2)).floatValue() - ((Float) points.get(0)).floatValue()) / div;
        if (halfDiffX == 0) {
            halfDiffX = 10;
        }
        if (chartType != Type.STACKED) {
            halfDiffX /= Math.max(1, seriesNr);
        }
        return (float) (halfDiffX / (1 + renderer.getBarSpacing()));
    }

    /** A missing value: no bar and no label are drawn for it. */
    public boolean isNullValue(final double value) {
        return Double.isNaN(value) || value == Double.MAX_VALUE;
    }

    /** The value as text, with the formatter if one is given, whole numbers without decimals. */
    public String getLabel(final NumberFormat format, final double value) {
        if (format != null) {
            return format.format(value);
        }
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return Long.toString((long) value);
        }
        return String.valueOf(value);
    }

    /** Draws the text at (x, y), turned by {@code angle} degrees around that point. */
    public void drawText(final Canvas canvas, final String text, final float x, final float y, final Paint paint, final float angle) {
        if (angle != 0) {
            canvas.save();
            canvas.rotate(angle, x, y);
            canvas.drawText(text, x, y, paint);
            canvas.restore();
        } else {
            canvas.drawText(text, x, y, paint);
        }
    }
}
