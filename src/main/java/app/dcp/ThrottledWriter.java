/*
 * Paces one connection's writes against a shared BitrateManager. writeThrottled calls updateRate
 * to compute how many bytes the time since bitrateManager.getStart(key) allows, then
 * shouldSkipWrite to decide whether to wait. It then either calls pauseForThrottle and returns 0,
 * or writes up to that allowance and records the send with the manager. Stopwatch fields measure
 * how long writes were paused, and debug counters log the achieved rate.
 */
package app.dcp;

import com.velledex.logger.MelvinorLogger;

import java.io.IOException;

import app.cache3.BitrateManager;

public class ThrottledWriter {
  public final MelvinorLogger logger;
  public final BitrateManager bitrateManager;
  public boolean timing, throttling;
  /**
   * pauseStart holds the pause start time while timing, and the pause length once stopTiming runs.
   */
  public long pauseStart, elapsedMillis, allowedBytes;

  public final int id;
  public final int key;
  public long nanoStart, totalBytes = 0, windowStart = 0, lastLogTime = 0, totalWrites = 0;

  public ThrottledWriter(MelvinorLogger logger, int id, int key, BitrateManager bitrateManager) {

    this.logger = logger;
    this.bitrateManager = bitrateManager;
    this.id = id;
    this.key = key;
  }

  public final void recordWrite(int written) {
    // The counters run only after updateRate opened a window under debug logging. Kbps is bits per
    // millisecond; for example, 250000 bytes over 2000 ms logs 1000.
    if (windowStart > 0) {
      totalBytes += written;
      totalWrites += 1;
      logger.warn("id={} wrote={}", id, written);
      final long now = System.currentTimeMillis();
      if (now - lastLogTime > 1_000) {
        logger.warn("id={} totalWrites={} totalBytes={} Kbps={}",
          id, totalWrites, totalBytes, (totalBytes * 8) / (now - windowStart));
        lastLogTime = now;
      }
    }
  }

  public void reset() {
    throttling = false;
    timing = false;
    pauseStart = 0;
    totalBytes = 0;
    windowStart = 0;
    lastLogTime = 0;
    totalWrites = 0;
  }

  public void stopTiming(StopwatchListener listener) {
    if (this.timing) {
      this.timing = false;
      pauseStart = System.currentTimeMillis() - pauseStart;
      if (listener != null) {
        listener.onElapsed(pauseStart);
      }
    }
  }

  public void updateRate(int remaining, Boolean useSniffer) {
    final long nanoStart = bitrateManager.getStart(key);
    this.nanoStart = System.nanoTime();
    elapsedMillis = (this.nanoStart - nanoStart) / 1_000_000;
    // remaining is treated as a per-second allowance; for example, 100000 with 30 ms elapsed
    // allows 3000 bytes.
    allowedBytes = (remaining * elapsedMillis) / 1000;
    // A true useSniffer turns throttling off for this write.
    if (useSniffer != null && useSniffer) {
      if (logger.isDebugEnabled()) {
        logger.debug("id={} Do not throttle handshake", id);
      }
      throttling = false;
    } else {
      throttling = remaining > 0;
    }
    if (logger.isDebugEnabled() && throttling && windowStart == 0) {
      final long now = System.currentTimeMillis();
      windowStart = now;
      totalBytes = 0;
      totalWrites = 0;
      lastLogTime = now;
    }
  }

  public boolean shouldSkipWrite(int remaining) {
    boolean skip;
    final boolean allowed = bitrateManager.isAllowed(id);
    // Skips when throttling is on and either the manager disallows this id, or data waits but
    // fewer than 2048 bytes are allowed (for example, 15 ms at 100000 gives 1500).
    skip = throttling && (!allowed || (remaining > 0 && allowedBytes < 2048));
    if (skip && logger.isTraceEnabled()) {
      logger.trace("id={} Skipping write for throttle: allowed={} remaining={} allowed={} millisSinceLastWrite={}",
        id, allowed, remaining, allowedBytes, elapsedMillis);
    }
    return skip;
  }

  public void pauseForThrottle() {
    bitrateManager.pause(id);
    if (!timing) {
      timing = true;
      pauseStart = System.currentTimeMillis();
    }
    // When less than 1 ms has passed, the thread sleeps briefly so the caller does not spin; an
    // interrupt ends the sleep and the thread's interrupt flag is restored.
    if (elapsedMillis < 1) {
      try {
        final long sleep = 1 - elapsedMillis;
        if (logger.isTraceEnabled()) {
          logger.trace("Sleeping for: " + sleep);
        }
        Thread.sleep(sleep);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public int writeThrottled(ProxyRequest request, StopwatchListener listener, int remaining, Boolean useSniffer, Writer2 write) throws IOException {

    updateRate(remaining, useSniffer);
    if (shouldSkipWrite(request.getRemaining())) {
      logger.traceWithLongs("shouldWriteWait skipping: id={} remData={}", id, request.getRemaining());
      pauseForThrottle();
      return 0;
    }

    stopTiming(listener);
    // An unthrottled write may send everything the request holds.
    int written = write.write(request, throttling ? allowedBytes : request.getRemaining());
    if (throttling && written > 0) {
      bitrateManager.recordSend(key, nanoStart);
      // Once the request is drained, its id is cleared from the manager.
      if (request.getRemaining() == 0) {
        bitrateManager.clear(id);
      }
      recordWrite(written);
    }
    return written;
  }

  /**
   * Performs the actual write under a byte cap and returns the bytes written.
   */
  public interface Writer2 {
    int write(ProxyRequest request, long allowedBytes) throws IOException;
  }
}
