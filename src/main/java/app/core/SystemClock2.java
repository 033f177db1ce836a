/*
 * A TimeSource that reads the wall clock through System.currentTimeMillis.
 */
package app.core;

public class SystemClock2 implements TimeSource {
	@Override
	public long getTimeMillis() {
		return System.currentTimeMillis();
	}
}
