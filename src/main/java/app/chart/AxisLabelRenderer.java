/*
 * Draws a bar chart's per-bar value labels and its x-axis labels on a canvas. drawSeries reads the
 * screen points as flat x,y pairs and looks up each bar's value from the series. Null values are
 * skipped. The label text is padded and rotated when padLabels is set, and it sits above a
 * non-negative bar or below a negative one. drawXLabels places each x label that falls in range,
 * draws a short tick for it, and draws a full-height grid line only when the renderer's x grid is
 * on and showLabels is false.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

import graph.BarGraph;

import chart.data.ChartSeries;
import chart.data.SeriesDataset;
import graphrender.ChartRendererConfig;
import graphrender.SeriesRenderer;

public class AxisLabelRenderer extends BarGraph {
    /**
     * When true, value labels get leading spaces and are drawn at -90 degrees instead of 0.
     */
    public boolean padLabels = false;
    /**
     * Read through isShowLabels in drawXLabels, where true suppresses the vertical grid lines
     * under x labels.
     */
    public boolean showLabels = true;
    public int labelColor = Color.BLACK;

    public AxisLabelRenderer(final SeriesDataset data, final ChartRendererConfig chartRendererConfig, final Type type) {
        super(data, chartRendererConfig, type);
    }

    /**
     * @return boolean - true if labels should be shown
     */
    public boolean isShowLabels() {
        return showLabels;
    }

    public void setLabelColor(final int labelColor) {
        this.labelColor = labelColor;
    }

    public void setPadLabels(final boolean padLabels) {
        this.padLabels = padLabels;
    }

    public void setShowLabels(final boolean showLabels) {
        this.showLabels = showLabels;
    }

    @Override
    public void drawSeries(final Canvas canvas, final ChartSeries series, final SeriesRenderer renderer, final Paint paint, final List points, final int seriesIndex, final int startIndex) {
        final int totalSeries = dataset.size();
        final int pointsLeft = points.size();
        final float halfDiffX = getHalfDiffX(points, pointsLeft, totalSeries);
        
        // points is a flat list of x,y pairs, so count steps by 2 and count / 2 is the bar's index
        // within this slice, offset by startIndex into the series.
        for (int count = 0; count < pointsLeft; count += 2) {
            
            final double value = series.getYAt(startIndex + count / 2);

            if (isNullValue(value)) {
                continue;
            }

            float x = ((Float)points.get(count)).floatValue();
            
            // Only ungrouped DEFAULT charts shift each series sideways. With totalSeries 2,
            // seriesIndex 0 moves by -0.5 * halfDiffX and seriesIndex 1 moves by +1.5 * halfDiffX.
            if (chartType == Type.DEFAULT) {
                x += (seriesIndex * 2 * halfDiffX) - ((totalSeries - 1.5f) * halfDiffX);
            }

            String label = getLabel(renderer.getValuesFormat(), value);
            
            //add padding to the first label
            if(label.length() < 3) {
                String labelPad = padLabels ? "    " : "";
                label = labelPad + label;
            } else {
                String labelPad = padLabels ? "        " : "";
                label = labelPad + label;
            }
            
            paint.setColor(labelColor);
            
            // A non-negative value is drawn above the bar top, at y minus the spacing. A negative
            // value is drawn below it, at y plus text size plus spacing minus 3 px.
            if (value >= 0.0D) {
                drawText(canvas, label, x, ((Float)points.get(count + 1)).floatValue() - renderer.getValuesSpacing(), paint,
                        padLabels ? -90 : 0);
            } else {
                drawText(canvas, label, x, ((Float)points.get(count + 1)).floatValue() + renderer.getValuesTextSize() + renderer.getValuesSpacing() - 3, paint,
                        padLabels ? -90 : 0);
            }
        }

    }
    
    @Override
    public void drawXLabels(final Double xLabels[], final Canvas canvas, final Paint paint, final boolean showXLabels,
            final int left, final int bottom, final int top, final double xPixelsPerUnit, final double minX,
            final double maxX) {        

        final boolean showXAxisMinorLabels = renderer.isShowGridX() && !isShowLabels();
        
        if (showXLabels) {
            paint.setColor(renderer.getXLabelsColor());
            for (Double xLabel : xLabels) {
                // Labels outside the visible range [minX, maxX] are skipped entirely.
                if (minX <= xLabel && xLabel <= maxX) {
                    // Maps the data x to pixels. For example, with left 40, minX 0, xLabel 2 and
                    // 50 px per unit, the label lands at 140.
                    final float xLabelFloat = (float) (left + (xLabel - minX) * xPixelsPerUnit);
                    // The color is reset on each pass because the grid line below switches the
                    // paint to the grid color.
                    paint.setColor(renderer.getXLabelsColor());
                    // The tick runs down from the axis by a third of the label text size, and the
                    // text baseline sits at four thirds of it.
                    canvas.drawLine(xLabelFloat, top, xLabelFloat, top + renderer.getLabelsTextSize() / 3.0F, paint);
                    drawText(canvas, renderer.getXLabelText(xLabel), xLabelFloat,
                            top + renderer.getLabelsTextSize() * 4.0F / 3.0F, paint, renderer.getXLabelsAngle());
                    if (showXAxisMinorLabels) {
                        paint.setColor(renderer.getGridColor());
                        canvas.drawLine(xLabelFloat, top, xLabelFloat, bottom, paint);
                    }
                }
            }
        }
    }    

}
