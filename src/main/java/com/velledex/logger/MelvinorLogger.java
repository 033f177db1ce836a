package com.velledex.logger;

import java.util.logging.Level;

import org.slf4j.Logger;

/**
 * Adds long-typed overloads that avoid boxing when the level is disabled, plus level-based methods
 * using java.util.logging levels.
 */
public interface MelvinorLogger extends Logger {
    void debugWithLong(String str, long value);

    void debugWithLongs(String str, long... values);

    void infoWithLong(String str, long value);

    void infoWithLongs(String str, long... values);

    boolean isLevelEnabled(Level level);

    void log(Level level, String str);

    void log(Level level, String str, Object... args);

    void traceWithLong(String str, long value);

    void traceWithLongs(String str, long... values);
}
