package net.teldavik;

/**
 * Exponentially weighted average of a series of samples.
 *
 * For the first {@code ceil(1 / alpha)} samples (the warm-up), the weight of the previous
 * average is scaled by the number of samples seen so far, so early samples are not drowned
 * out by the initial value. After the warm-up a constant alpha is used for every new average.
 */
public class WeightedAverage {
  final public double alpha;
  final public int warmupSamples;

  public WeightedAverage(double alpha) {
    this.alpha = alpha;
    // With alpha 0 the warm-up never ends.
    this.warmupSamples =
        alpha == 0 ? Integer.MAX_VALUE : (int) Math.ceil((1 / alpha));
  }

  /**
   * -1 marks an average that has no samples yet. Reset restores this value.
   */
  public double average = -1;
  public int sampleCount;

  public void addSample(double sample) {
    update(sample, 1);
  }

  public void update(double sample, double weight) {
    double a = weight * alpha;
    double un_a = 1 - a;
    // sampleCount is only incremented during warm-up, so it stops at warmupSamples + 1.
    if (sampleCount > warmupSamples) {
      average = un_a * average + a * sample;
    } else {
      if (sampleCount > 0) {
        // With weight 1, alpha 0.05 and one earlier sample, a = 0.475. The result is 0.475 *
        // average + 0.525 * sample.
        a = un_a * sampleCount / (sampleCount + 1.0);
        un_a = 1 - a;
        average = a * average + un_a * sample;
      } else {
        average = sample;
      }
      sampleCount++;
    }
  }

  public double getAverage() {
    return average;
  }

  public void reset() {
    average = -1;
    sampleCount = 0;
  }
}
