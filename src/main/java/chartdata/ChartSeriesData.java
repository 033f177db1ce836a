package chartdata;

import java.util.List;

/**
 * One x-axis bucket of a chart: its label and one point per series name, in the order of
 * {@link ChartData#getNames()}.
 */
public class ChartSeriesData {

    public final String label;
    public final List<ChartPoint> points;

    public ChartSeriesData(String label, List<ChartPoint> points) {
        this.label = label;
        this.points = points;
    }

    public String getLabel() {
        return label;
    }

    public List<ChartPoint> getPoints() {
        return points;
    }
}
