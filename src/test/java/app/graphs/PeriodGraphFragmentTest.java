package app.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.FeatureType;
import app.stats.Period;
import app.stats.StatType;
import chart.data.ChartSeries;
import chartdata.ChartData;
import chartdata.ChartPoint;
import chartdata.ChartSeriesData;

/** A feature page's chart page: stacked series per graph option, and which statistic each option charts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeriodGraphFragmentTest {

    private static ChartSeriesData bucket(String label, double a, double b) {
        return new ChartSeriesData(label, Arrays.asList(new ChartPoint("a.com", a), new ChartPoint("b.com", b)));
    }

    @Test
    public void optionSeriesAreStackedAndEmptyDataHasNoSeries() {
        PeriodGraphFragment chart = PeriodGraphFragment.newInstance(Period.WEEKLY);
        assertEquals(Period.WEEKLY, chart.getGranularity());
        chart.chartData.put(0, new ChartData(Arrays.asList("a.com", "b.com"), Arrays.asList(bucket("w1", 1, 2), bucket("w2", 3, 0))));
        chart.chartData.put(1, new ChartData(Arrays.asList("a.com", "b.com"), Arrays.asList(bucket("w1", 0, 0), bucket("w2", 0, 0))));

        List<ChartSeries> series = chart.getSeriesList(0);

        // each series carries its own values plus those of the series after it, so the bars stack
        assertEquals(2, series.size());
        assertEquals(3.0, series.get(0).getYAt(0), 0);
        assertEquals(3.0, series.get(0).getYAt(1), 0);
        assertEquals(2.0, series.get(1).getYAt(0), 0);
        assertEquals(0.0, series.get(1).getYAt(1), 0);
        assertTrue(chart.hasData());
        assertEquals(2, chart.getSeriesCount());

        chart.selectedOption = 1;
        assertFalse(chart.hasData());
        assertEquals(0, chart.getSeriesCount());
        assertTrue(chart.getSeriesList(2).isEmpty());
    }

    @Test
    public void graphOptionsChartTheFeaturesStatistics() {
        assertEquals(StatType.SAVINGS, PeriodGraphFragment.statTypeFor(FeatureType.OPTIMIZE, 0));
        assertEquals(StatType.REQUESTS, PeriodGraphFragment.statTypeFor(FeatureType.OPTIMIZE, 1));
        assertEquals(StatType.SESSIONS, PeriodGraphFragment.statTypeFor(FeatureType.ENCRYPT, 0));
        assertEquals(StatType.BYTES, PeriodGraphFragment.statTypeFor(FeatureType.ENCRYPT, 1));
        try {
            PeriodGraphFragment.statTypeFor(FeatureType.ZTNA, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
