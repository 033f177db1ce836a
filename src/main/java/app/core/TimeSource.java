/*
 * Single source of the current time in milliseconds.
 */
package app.core;

public interface TimeSource {
    long getTimeMillis();
}
