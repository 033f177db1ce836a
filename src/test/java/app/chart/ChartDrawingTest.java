package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import chart.data.ChartSeries;
import chart.data.SeriesDataset;
import chartdata.ChartData;
import chartdata.ChartPoint;
import chartdata.ChartSeriesData;
import graph.BarGraph;
import graphrender.ChartRendererConfig;
import graphrender.SeriesRenderer;
import graphrender.SeriesRendererImpl;

/** The usage chart: chart data become one series per name, drawn as bars by the chart view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartDrawingTest {

    /** Entry i gives point i of every series: names [a, b], entries [[1, 2], [3, 4]] give a = (1, 3), b = (2, 4). */
    @Test
    public void buildSeriesTurnsBucketsIntoOneSeriesPerName() {
        ChartData data = new ChartData(Arrays.asList("a", "b"), Arrays.asList(
                new ChartSeriesData("Mon", Arrays.asList(new ChartPoint("a", 1), new ChartPoint("b", 2))),
                new ChartSeriesData("Tue", Arrays.asList(new ChartPoint("a", 3), new ChartPoint("b", 4)))));

        List series = ChartUtils.buildSeries(data);

        ChartSeries a = (ChartSeries) series.get(0);
        ChartSeries b = (ChartSeries) series.get(1);
        assertEquals("a", a.getName());
        assertEquals(3.0, a.getYAt(1), 0);
        assertEquals(2.0, b.getYAt(0), 0);
        assertEquals(4.0, b.getMaxY(), 0);
    }

    /** The chart view fills the bar's place with the series colour and leaves the empty slot in the background colour. */
    @Test
    public void chartViewDrawsTheBars() {
        ChartSeries series = new ChartSeries("Data");
        series.addPoint(0, 10);
        series.addPoint(1, 0);
        SeriesDataset dataset = new SeriesDataset();
        dataset.addSeries(series);
        ChartRendererConfig config = new ChartRendererConfig();
        SeriesRenderer renderer = new SeriesRendererImpl();
        renderer.setColor(Color.RED);
        config.addSeriesRenderer(renderer);
        config.setMargins(new int[] { 0, 0, 0, 0 });
        config.setXAxisMin(-0.5);
        config.setXAxisMax(1.5);
        config.setYAxisMax(10);
        config.setBarWidth(20);
        config.setShowAxes(false);
        config.setXLabels(0);
        config.setYLabels(0);
        AxisLabelRenderer chart = new AxisLabelRenderer(dataset, config, BarGraph.Type.STACKED);
        chart.setBackgroundColor(Color.WHITE);
        GraphicalView view = new GraphicalView(RuntimeEnvironment.getApplication(), chart);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);

        view.draw(new Canvas(bitmap));

        // x = 0 sits at 50 px, x = 1 at 150 px; bar 0 reaches the top, bar 1 has height 0
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        assertNotEquals(Color.RED, bitmap.getPixel(150, 50));
        assertEquals(Color.WHITE, bitmap.getPixel(100, 50));
    }
}
