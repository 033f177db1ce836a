package chart.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of {@link ChartSeries} objects, indexed by position.
 */
public class SeriesDataset implements Serializable {

    /**
     * The series in insertion order
     */
    public List series;
    
    /**
     * Creates a new series collection with no series assigned
     */
    public SeriesDataset() {
        // All accessors synchronize on this object, but direct use of the public field bypasses
        // that lock.
        series = new ArrayList();
    }
    
    /**
     * Adds all specified series to the collection
     * @param theSeries
     *      a list of chart series.
     */
    public synchronized void addAllSeries(List theSeries) {
        // Appends in the given list's order; a null list throws NullPointerException.
        series.addAll(theSeries);
    }
    
    /**
     * 
     * @param theSeries
     *      The series to add to the collection
     */
    public synchronized void addSeries(ChartSeries theSeries) {
        series.add(theSeries);
    }
    
    /**
     * @return
     *      The contents of the collection as an array of series data objects
     */
    public synchronized ChartSeries[] toArray() {
        // Returns a new array, so later adds do not change it.
        return (ChartSeries[])series.toArray(new ChartSeries[0]);
    }

    /**
     * @param seriesIndex
     *      The series index
     * @return
     *      The series data at the specified index
     */
    public synchronized ChartSeries getSeries(int seriesIndex) {
        return (ChartSeries)series.get(seriesIndex);
    }
    
    /**
     * @return
     *      The number of series in the collection
     */
    public synchronized int size() {
        return series.size();
    }
}
