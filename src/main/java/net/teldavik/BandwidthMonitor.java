/*
 * Estimates network throughput from reported transfers. Each report feeds a per-connection
 * average, timed between reports, and, when it passes the lower bound, an overall kbps average.
 * The overall average is classified into a BandwidthQuality, and a new quality becomes current
 * only after a pending candidate persists and the average leaves the buffered range checked by
 * isOutOfRange. The averages, timestamps and state fields are guarded by the monitor lock, which
 * every method except recordSample takes itself.
 */
package net.teldavik;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

import app.cache3.BandwidthQuality;
import app.cache3.BitrateManager;

/**
 * Monitors bandwidth of transfers, keeping an overall weighted average and separate weighted
 * averages for WIFI and cellular connections.
 */
public class BandwidthMonitor extends BandwidthMonitorBase {

  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(BandwidthMonitor.class.getSimpleName());

  /**
   * Each average's warm-up lasts ceil(1/alpha) samples, for example ceil(33.33) = 34 for 0.03. The
   * WIFI average combines logarithms, which makes it a weighted geometric mean.
   */
  public WeightedAverage overallAverage = new WeightedAverage(0.05);
  public WeightedAverage wifiAverage = new LogWeightedAverage(0.03);
  public WeightedAverage cellularAverage = new WeightedAverage(0.05);

  /**
   * pendingChange, candidateState and stableCount track a quality that has been seen but not yet
   * adopted. candidateState stays null until the first change is seen.
   */
  public volatile boolean pendingChange = false;

  public AtomicReference<BandwidthQuality> candidateState;
  public int stableCount;
  public AtomicReference<BandwidthQuality> currentState
      = new AtomicReference<>(BandwidthQuality.UNKNOWN);

  public long lastWifiTimeMs;
  public long lastCellularTimeMs;

  public final BitrateManager sink;
  public ArrayList stateHistory = new ArrayList<>();

  public BandwidthMonitor(BitrateManager sink) {
    this.sink = sink;
  }

  @Override
  public synchronized void reportTransfer(long b, long start, long end, double bandwidthLowerBound,
      ConnectionType connType) {
    long timeInMS = end - start;
    addBandwidthSample(b, timeInMS, bandwidthLowerBound, connType);
  }

  @Override
  public synchronized double getBandwidth(ConnectionType queue) {
    switch (queue) {
      case WIFI:
        // -1 means no average is available. A fresh or reset WeightedAverage also reports -1,
        // because that is its starting value.
        return wifiAverage != null ? wifiAverage.getAverage() : -1;
      case CELLULAR:
        return cellularAverage != null ? cellularAverage.getAverage() : -1;
      default:
        return -1;
    }
  }

  @Override
  public synchronized BandwidthQuality getBandwidthState() {
    return overallAverage == null ? BandwidthQuality.UNKNOWN :
        BandwidthQuality.fromBandwidth(overallAverage.getAverage());
  }

  @Override
  public synchronized double getOverallBandwidth() {
    return overallAverage == null ? -1 : overallAverage.getAverage();
  }

  /**
   * Adds a bandwidth sample to the per-connection average and, unless the sample is below
   * {@code bandwidthLowerBound}, to the overall average.
   */
  public synchronized void addBandwidthSample(long b, long timeInMS,
      double bandwidthLowerBound, ConnectionType connectionType) {

     // The per-connection sample is recorded before the checks below, so it counts even when the
     // overall average rejects the transfer.
     recordSample(b, bandwidthLowerBound, connectionType);
    // A zero duration would divide by zero, and a zero lower bound skips the overall average
    // entirely.
    if (timeInMS == 0 || bandwidthLowerBound == 0) {
      return;
    }
    // Bytes per millisecond times 8 gives kilobits per second. For example, 50,000 bytes in 400 ms
    // is 125 bytes/ms, which is 1000 kbps.
    double bw = (b * 1.0 / timeInMS) * 8.0; //in kbps

    if (bw < bandwidthLowerBound) {
      return;
    }

    double oldAvg = overallAverage.getAverage();
    overallAverage.addSample(bw);
    double newAvg = overallAverage.getAverage();

    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "addBandwidth: b {} ms {} bw {} oldAvg {} newAvg {} connectionType={}", b, timeInMS, bw,
          oldAvg, newAvg, connectionType);
    }

    // An average whose state differs from the current one makes that state the pending candidate.
    // It becomes current only after five counted samples, and only while the average is outside
    // the current state's buffered range. One sample whose state differs from the candidate ends
    // the pending change.
    if (pendingChange) {
       // Trace: the current state is GOOD and the average falls into MODERATE. The next samples
       // raise stableCount, and any sample classified otherwise resets the count to 1 and drops
       // the change. Once the count reaches 5, MODERATE is adopted only if isOutOfRange(GOOD)
       // holds; otherwise the check repeats on later samples.
       stableCount++;
      if (getBandwidthState() != candidateState.get()) {
        pendingChange = false;
        stableCount = 1;
      }
      if (stableCount >= 5) {
        if (isOutOfRange(currentState.get())) {
          pendingChange = false;
          stableCount = 1;
          currentState.set(candidateState.get());
        }
      }
    } else if (getBandwidthState() != currentState.get()) {
      pendingChange = true;
      // stableCount is not reset here, so a new candidate starts from the 1 left by the last
      // reset, or from 0 before any reset.
      candidateState = new AtomicReference<>(getBandwidthState());
    }
  }

  /**
   * Not synchronized itself. Its caller in this class, addBandwidthSample, holds the monitor lock
   * while it updates the per-connection averages and timestamps.
   */
  public final void recordSample(long b, double bandwidthLowerBound, ConnectionType connectionType) {
    WeightedAverage avg = null;
    long timeInMS = 0;

    long now = System.currentTimeMillis();
    if (connectionType == ConnectionType.WIFI) {
      avg = wifiAverage;
      // Time is measured between successive reports on the same connection, not over the transfer
      // itself. The first report has no previous timestamp, so it yields 0 and is discarded below.
      timeInMS = lastWifiTimeMs == 0 ? 0 : now - lastWifiTimeMs;
      lastWifiTimeMs = now;
    } else if (connectionType == ConnectionType.CELLULAR) {
      avg = cellularAverage;
      timeInMS = lastCellularTimeMs == 0 ? 0 : now - lastCellularTimeMs;
      lastCellularTimeMs = now;
    }


    // With timeInMS at 0, this floating-point division gives Infinity or NaN instead of throwing.
    // The check below then discards the sample.
    double bw = (b * 1.0 / timeInMS) * 8.0; //in kbps

    // Connection types other than WIFI and CELLULAR leave avg null and are dropped, as are
    // zero-bandwidth samples.
    if (avg == null || timeInMS == 0 || bw == 0) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Disregarding sample, timeInMS={}, bandwidthLowerBound={}, bandwidth={}, connectionType={}", timeInMS,
            bandwidthLowerBound, bw, connectionType);
      }
      return;
    }

    double oldAvg = avg.getAverage();
    avg.addSample(bw);
    double newAvg = avg.getAverage();

    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "addBandwidth: aggregate: b {} ms {} bw {} oldAvg {} newAvg {}", b, timeInMS, bw, oldAvg, newAvg);
    }
  }

  @Override
  public synchronized void reset() {
    if (overallAverage != null) {
      overallAverage.reset();
    }
    if (wifiAverage != null) {
      wifiAverage.reset();
    }
    if (cellularAverage != null) {
      cellularAverage.reset();
    }
    // The candidate, pendingChange, stableCount and the per-connection timestamps are kept, so a
    // change that was pending before the reset can still complete afterwards.
    currentState.set(BandwidthQuality.UNKNOWN);
  }
}
