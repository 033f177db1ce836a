package org.achartengine;

/*
 * Stand-in for the AChartEngine library (org.achartengine:achartengine 1.2.0), which is not served
 * here: the project's own small code with only the members the app calls. The view draws its chart
 * over its whole area with android.graphics, as the library's GraphicalView does (no zoom or pan).
 */

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

/** A view that draws one chart. */
public class GraphicalView extends View {

    public final AbstractChart chart;
    public final Paint paint = new Paint();

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        chart.draw(canvas, getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(), paint);
    }
}
