package metrics;

import net.teldavik.WeightedAverage;

/** The exponentially weighted moving average the bandwidth meter keeps of its samples. */
public class MovingAverage extends WeightedAverage {

    public MovingAverage(double alpha) {
        super(alpha);
    }

    public void add(double sample) {
        addSample(sample);
    }
}
