package chartdata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sums timed points into a chart: one series per point label (in order of first appearance) and
 * one entry per bucket of the {@link LabelFormat}. Points outside every bucket are dropped; a
 * series with no point in a bucket gets 0 there.
 */
public class ChartModel {

    /** A count of one series at one time, e.g. the sessions on one SSID on one day. */
    public static class SessionPoint {
        public final String label;
        public final long count;
        public final long time;

        public SessionPoint(String label, long count, long time) {
            this.label = label;
            this.count = count;
            this.time = time;
        }

        public String getLabel() {
            return label;
        }

        public long getCount() {
            return count;
        }

        public long getTime() {
            return time;
        }
    }

    /** Series every chart shows even without points, so that its legend stays complete. */
    public final List<String> fixedNames = new ArrayList<>();

    public ChartModel() {
    }

    public ChartModel(List<String> fixedNames) {
        this.fixedNames.addAll(fixedNames);
    }

    public ChartData buildChart(List<SessionPoint> points, LabelFormat format) {
        final List<LabelFormat.Bucket> buckets = format.getBuckets();
        final Map<String, double[]> sums = new LinkedHashMap<>();
        for (String name : fixedNames) {
            sums.put(name, new double[buckets.size()]);
        }
        for (SessionPoint point : points) {
            final int index = format.indexOf(point.time);
            if (index < 0) {
                continue;
            }
            double[] values = sums.get(point.label);
            if (values == null) {
                values = new double[buckets.size()];
                sums.put(point.label, values);
            }
            values[index] += point.count;
        }
        final List<String> names = new ArrayList<>(sums.keySet());
        final List<ChartSeriesData> entries = new ArrayList<>(buckets.size());
        for (int i = 0; i < buckets.size(); i++) {
            final List<ChartPoint> row = new ArrayList<>(names.size());
            for (String name : names) {
                row.add(new ChartPoint(name, sums.get(name)[i]));
            }
            entries.add(new ChartSeriesData(buckets.get(i).getLabel(), row));
        }
        return new ChartData(names, entries);
    }
}
