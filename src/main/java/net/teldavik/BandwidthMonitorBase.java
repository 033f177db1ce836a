package net.teldavik;

import java.util.ArrayList;

import app.cache3.BandwidthQuality;
import app.cache3.TimeoutConfig;

/**
 * Base class for bandwidth monitors; classifies an observed bandwidth value
 * against the {@link BandwidthQuality} ranges.
 */
public abstract class BandwidthMonitorBase implements TimeoutConfig {

  public ArrayList history = new ArrayList<>();

  /**
   * Returns true if the current bandwidth estimate falls outside the allowable
   * range around the given bandwidth state, or if the state has no range.
   */
  public boolean isOutOfRange(BandwidthQuality state) {


    // These defaults are always overwritten, because every state that does not return early
    // assigns both bounds.
    double lower = 0;
    double upper = Double.MAX_VALUE;

    switch (state) {
      case POOR: {
        lower = 0;
        upper = BandwidthQuality.POOR.getValue();
        break;
      }
      case MODERATE: {
        lower = BandwidthQuality.POOR.getValue();
        upper = BandwidthQuality.MODERATE.getValue();
        break;
      }
      case GOOD: {
        lower = BandwidthQuality.MODERATE.getValue();
        upper = BandwidthQuality.GOOD.getValue();
        break;
      }
      case EXCELLENT: {
        lower = BandwidthQuality.GOOD.getValue();
        upper = BandwidthQuality.EXCELLENT.getValue();
        break;
      }
      case BLAZING: {
        lower = BandwidthQuality.EXCELLENT.getValue();
        upper = BandwidthQuality.BLAZING.getValue();
        break;
      }
      case FASTEST: {
        lower = BandwidthQuality.BLAZING.getValue();
        upper = Float.MAX_VALUE;
        break;
      }
      // With no band to compare against, an unknown state always counts as out of range.
      case UNKNOWN:
      default:
        return true;
    }

    // Hysteresis: an estimate must pass a bound by a margin before it counts as out of range. For
    // a band of 100..200, 240 is still in range but 260 is out. On the low side, 85 is in range
    // but 75 is out.
    double BUFFER_RATIO = 1.25;
    double LOWER_BUFFER_RATIO = 0.8;

    double current = getOverallBandwidth();

    if (current > upper) {
      if (current > (upper * BUFFER_RATIO)) {
        return true;
      }
    } else if (current < (lower * LOWER_BUFFER_RATIO)) {
        return true;
      }


      return false;
    }
  }
