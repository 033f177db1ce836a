package metrics;

import net.teldavik.LogWeightedAverage;

/** The weighted geometric mean (average of the logarithms) the bandwidth meter keeps of its samples. */
public class GeometricAverage extends LogWeightedAverage {

    public GeometricAverage(double alpha) {
        super(alpha);
    }

    public void add(double sample) {
        addSample(sample);
    }
}
