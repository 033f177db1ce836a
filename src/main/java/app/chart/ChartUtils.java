/*
 * Holds static helpers for charts: a shared current granularity, a mapping from a Period to its
 * label format, and a conversion from ChartData into ChartSeries. buildSeries transposes entries
 * that each hold one point per name into one series per name, indexed by entry position.
 */
package app.chart;

import app.stats.Period;

import chartdata.ChartData;
import chartdata.ChartPoint;
import chartdata.ChartSeriesData;
import chartdata.LabelFormat;

import java.util.ArrayList;
import java.util.List;

import chart.data.ChartSeries;
public abstract class ChartUtils {    
    /**
     * This is static and mutable, so every caller shares one value, and it starts at DAILY.
     */
    public static Period currentGranularity = Period.DAILY;            
    
    public static Period getCurrentGranularity() {
        return currentGranularity;
    }

    public static void setCurrentGranularity(Period granularity) {
        currentGranularity = granularity;
    }
    
    public static LabelFormat rendererFor(final Period granularity) {
        // Any Period other than DAILY, WEEKLY or MONTHLY throws IllegalStateException.
        switch (granularity) {
        case DAILY:
           return LabelFormat.daily();
        case WEEKLY:
            return LabelFormat.weekly();
        case MONTHLY:
            return LabelFormat.monthly();
        default:
            throw new IllegalStateException("Unsupported granularity: " + granularity);
        }
    } 
    
    /**
     * With names [a, b] and entries e0, e1, series a gets (0, e0[0]) and (1, e1[0]), and series b
     * gets (0, e0[1]) and (1, e1[1]). Every entry needs a point for every name.
     */
    public static List buildSeries(ChartData chartData) {
        final List series = new ArrayList();
        final List domains = chartData.getNames();
        final List seriesChartPoints = chartData.getEntries();
        for (int label = 0; label < domains.size(); label++) {            
            ChartSeries chartSeries = new ChartSeries((String) domains.get(label));
            for (int index = 0; index < seriesChartPoints.size(); index++) {
                chartSeries
                        .addPoint(index, ((ChartPoint) ((ChartSeriesData) seriesChartPoints.get(index)).getPoints().get(label)).getValue());
            }            
            series.add(chartSeries);
        }
        return series;
    }    
}
