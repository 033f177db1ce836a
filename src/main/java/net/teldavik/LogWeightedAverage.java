package net.teldavik;

/**
 * Weighted average computed on the logarithms of the samples (a weighted geometric mean).
 * A zero sample is ignored while no sample has been counted yet.
 */
public class LogWeightedAverage extends WeightedAverage {
  public LogWeightedAverage(double alpha) {
    super(alpha);
  }

  @Override public void update(double sample, double weight) {
    // log(0) is -Infinity. A zero first sample would pin every later average at zero, so it is
    // skipped until a sample has been counted.
    if (sampleCount == 0 && sample == 0) {
      return;
    }

    double a = weight * alpha;
    double un_a = 1 - a;
    if (sampleCount > warmupSamples) {
      average = Math
          .exp(un_a * Math.log(average) + a * Math.log(sample));
    } else {
      if (sampleCount > 0) {
        a = un_a * sampleCount / (sampleCount + 1.0);
        un_a = 1 - a;
        average =
            Math.exp(a * Math.log(average) + un_a * Math.log(sample));
      } else {
        average = sample;
      }
    }
    // Unlike the base class, this counter keeps growing after warm-up.
    sampleCount++;
  }
}
