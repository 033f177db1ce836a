/*
 * Maps eight numeric verbosity levels, 0 to 7, to java.util.logging levels and converts between
 * levels, numbers, numeric strings and constant names. Lookups that get null or an unknown value
 * fall back to WARN or to a default the caller passes. FATAL and ERROR both map to SEVERE, and
 * TRACE and ALL both map to FINEST, so the JUL level alone cannot tell them apart.
 */
package com.velledex.logger;

import java.util.logging.Level;

import app.core.Preconditions2;

public enum LogLevel {
    OFF(0, Level.OFF),
    FATAL(1, Level.SEVERE),
    ERROR(2, Level.SEVERE),
    WARN(3, Level.WARNING),
    INFO(4, Level.INFO),
    DEBUG(5, Level.FINE),
    TRACE(6, Level.FINEST),
    ALL(7, Level.FINEST);

    private static final LogLevel DEFAULT = WARN;

    private final int value;

    /**
     * Decimal text of value, built once in the constructor so toIntString hands back the same
     * String each time.
     */
    private final String intString;

    private final Level julLevel;

    LogLevel(int value, Level julLevel) {
        this.value = value;
        this.intString = Integer.toString(value);
        this.julLevel = julLevel;
    }

    public static LogLevel fromInt(int value) {
        if (value == 0) {
            return OFF;
        }
        if (value == 1) {
            return FATAL;
        }
        if (value == 2) {
            return ERROR;
        }
        if (value == 3) {
            return WARN;
        }
        if (value == 4) {
            return INFO;
        }
        if (value == 5) {
            return DEBUG;
        }
        if (value == 6) {
            return TRACE;
        }
        // Any number outside 0 to 7, such as -1 or 9, gets WARN.
        return value != 7 ? DEFAULT : ALL;
    }

    public static LogLevel fromIntString(String intString) {
        return fromIntString(intString, DEFAULT);
    }

    public static int toInt(LogLevel logLevel) {
        if (logLevel == null) {
            return DEFAULT.toInt();
        }
        return logLevel.toInt();
    }

    public static LogLevel fromIntString(String intString, LogLevel defaultLevel) {
        if (intString == null) {
            return defaultLevel;
        }
        try {
            // A parseable number out of range, such as "9", gets WARN from fromInt, not
            // defaultLevel; only null or unparseable text reaches defaultLevel.
            return fromInt(Integer.parseInt(intString));
        } catch (NumberFormatException e) {
            Preconditions2.check(false, "Expecting the int, not the word");
            return defaultLevel;
        }
    }

    public static LogLevel fromString(String name) {
        if (name == null) {
            return DEFAULT;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            Preconditions2.check(false, "Expecting the word, not the int");
            return DEFAULT;
        }
    }

    /**
     * Turns a constant name into its number text, e.g. "DEBUG" gives "5". valueOf is
     * case-sensitive, so "debug" counts as unknown, and unlike fromString an unknown name goes to
     * the default without calling Preconditions2.check.
     */
    public static String toIntString(String name, LogLevel defaultLevel) {
        if (name == null) {
            return defaultLevel.toIntString();
        }
        try {
            return valueOf(name).toIntString();
        } catch (IllegalArgumentException e) {
            return defaultLevel.toIntString();
        }
    }

    /**
     * Higher values are more verbose: INFO (4) enables WARN (3) because 4 >= 3, but WARN does not
     * enable DEBUG (5).
     */
    public boolean isEnabled(LogLevel logLevel) {
        return this.value >= logLevel.value;
    }

    public int toInt() {
        return this.value;
    }

    public Level toJulLevel() {
        return this.julLevel;
    }

    public String toIntString() {
        return this.intString;
    }
}
