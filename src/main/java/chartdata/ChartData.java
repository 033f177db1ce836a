package chartdata;

import java.util.List;

/**
 * A chart's data: the series names (legend entries) and one entry per x-axis bucket, each holding
 * one point per name.
 */
public class ChartData {

    public final List<String> names;
    public final List<ChartSeriesData> entries;

    public ChartData(List<String> names, List<ChartSeriesData> entries) {
        this.names = names;
        this.entries = entries;
    }

    public List<String> getNames() {
        return names;
    }

    public List<ChartSeriesData> getEntries() {
        return entries;
    }

    /** True when no series has a value other than 0 in any bucket. */
    public boolean isEmpty() {
        for (ChartSeriesData entry : entries) {
            for (ChartPoint point : entry.getPoints()) {
                if (point.getValue() != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
