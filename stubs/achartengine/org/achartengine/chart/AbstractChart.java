package org.achartengine.chart;

/*
 * Stand-in for the AChartEngine library (org.achartengine:achartengine 1.2.0), which is not served
 * here: only what the app's charts build on.
 */

import android.graphics.Canvas;
import android.graphics.Paint;

/** A chart that draws itself into a rectangle of a canvas. */
public abstract class AbstractChart {

    /**
     * Draws the chart into the rectangle (x, y, width, height).
     */
    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
