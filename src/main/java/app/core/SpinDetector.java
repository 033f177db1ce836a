/*
 * Counts calls that arrive within minIntervalNanos of the previous call and reports a spin when
 * more than maxCount such fast calls fall inside a window of maxWindowMillis. check and
 * checkAndUpdate share the counters and timestamps kept in plain fields, with no synchronization.
 * A forced call, an expired window, a gap longer than resetAfterMillis, or a reported spin clears
 * the counters.
 */
package app.core;

import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class SpinDetector {
	public static final Logger log = MoboLogger.INSTANCE.getLogger(SpinDetector.class.getSimpleName());
	/**
	 * 500 microseconds, that is 500,000 ns; by default, calls closer together than this count
	 * toward a spin.
	 */
	public static final long DEFAULT_SPIN_WINDOW_NANOS = TimeUnit.MICROSECONDS.toNanos(500);
	public final String name;
	public final long maxWindowMillis;
	public final long maxCount;
	public final long resetAfterMillis;
	public final long minIntervalNanos;
	public long spinStartMillis;
	public int spinCount;
	public long lastCheckMillis;
	public long lastCallNanos;

	public SpinDetector(String name, long maxCount, long maxWindowMillis) {
		this(name, maxCount, maxWindowMillis, 0);
	}

	public SpinDetector(String name, long maxCount, long maxWindowMillis, long resetAfterMillis) {
		this(name, maxCount, maxWindowMillis, resetAfterMillis, DEFAULT_SPIN_WINDOW_NANOS);
	}

	public SpinDetector(String name, long maxCount, long maxWindowMillis, long resetAfterMillis, long minIntervalNanos) {
		this.name = name;
		this.maxCount = maxCount;
		this.maxWindowMillis = maxWindowMillis;
		this.resetAfterMillis = resetAfterMillis;
		this.minIntervalNanos = minIntervalNanos;
	}

	public boolean check(boolean force) {
		return checkAndUpdate(force, null);
	}

	/**
	 * force skips counting for this call and clears the counters, so the next fast call starts a
	 * new window. When counts is given, its first slot receives the count before any reset, so the
	 * array needs at least one element.
	 */
	public boolean checkAndUpdate(boolean force, int[] counts) {
		long now = System.nanoTime();
		// lastCallNanos holds the time of the previous call; until the first call it is 0 and
		// the call counts as fast.
		if (this.lastCallNanos > 0) {
			now = System.nanoTime();
		}
		long elapsedNanos = 0;
		if (this.lastCallNanos > 0) {
			elapsedNanos = now - this.lastCallNanos;
		}
		// shouldCheck clears the spin counters; shouldReset is returned and signals a detected spin
		boolean shouldCheck = true;
		boolean shouldReset = false;
		// For example, with maxCount 3 and a 100 ms window, the fourth fast call within 100 ms
		// returns true and clears the counters, while a fast call arriving after the window has
		// passed clears them and returns false.
		if (!force && (lastCallNanos == 0 || elapsedNanos <= minIntervalNanos)) {
			spinCount++;
			long nowMillis = System.currentTimeMillis();
			if (spinStartMillis == 0) {
				spinStartMillis = nowMillis;
			}
			long windowTime = nowMillis - spinStartMillis;
			if (windowTime > maxWindowMillis) {
				shouldCheck = true;
				shouldReset = false;
			} else if (spinCount > maxCount) {
				log.error("Spin detected {}: count={} time={}<{}", new Object[]{name, Integer.valueOf(spinCount), Long.valueOf(windowTime), Long.valueOf(maxWindowMillis)});
				shouldCheck = true;
				shouldReset = true;
			} else {
				// With resetAfterMillis positive, a gap longer than that since the previous
				// counted call clears the counters; the first counted call sees lastCheckMillis at
				// 0 and therefore clears them at once. With 0, counts survive any gap inside the
				// window.
				if (resetAfterMillis <= 0 || nowMillis - lastCheckMillis <= resetAfterMillis) {
					// Every sixteenth count is logged at warn level and the rest at debug.
					if ((spinCount & 15) == 0) {
						log.warn("Spin check {}: count={} time={}<{}", new Object[]{name, Integer.valueOf(spinCount), Long.valueOf(windowTime), Long.valueOf(maxWindowMillis)});
					} else {
						log.debug("Spin check {}: count={} time={}<{}", new Object[]{name, Integer.valueOf(spinCount), Long.valueOf(windowTime), Long.valueOf(maxWindowMillis)});
					}
					shouldCheck = false;
					shouldReset = false;
				} else {
					shouldCheck = true;
					shouldReset = false;
				}
			}
			lastCheckMillis = nowMillis;
		}
		if (counts != null) {
			counts[0] = spinCount;
		}
		if (shouldCheck) {
			spinStartMillis = 0L;
			spinCount = 0;
		}
		// Updated on every call, forced or not, so the next interval is measured from this call.
		this.lastCallNanos = now;
		return shouldReset;
	}
}
