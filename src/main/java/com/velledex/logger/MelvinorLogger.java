/*
 * Extends the SLF4J Logger with checks and logging by java.util.logging Level, and debug, info and
 * trace variants that take one or more primitive long values.
 */
package com.velledex.logger;

import java.util.logging.Level;

import org.slf4j.Logger;

public interface MelvinorLogger extends Logger {
    void debugWithLong(String message, long value);

    void debugWithLongs(String message, long... values);

    void infoWithLong(String message, long value);

    void infoWithLongs(String message, long... values);

    boolean isLevelEnabled(Level level);

    void log(Level level, String message);

    void log(Level level, String message, Object... args);

    void traceWithLong(String message, long value);

    void traceWithLongs(String message, long... values);
}
