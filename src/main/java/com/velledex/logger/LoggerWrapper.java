/*
 * Adapts a java.util.logging Logger to the SLF4J Logger API plus the MelvinorLogger additions. A
 * message with "{}" placeholders is split by splitMessage, its gaps are filled with argument
 * strings by interleave, and concat joins the pieces. logWithThrowable then builds a LogRecord
 * stamped with this wrapper's name, and publish logs it either directly or on one shared
 * background thread. debugMode and argMaxLen are static, so setDebug and setArgMaxLen change
 * formatting for every instance at once.
 */
package com.velledex.logger;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.helpers.MarkerIgnoringBase;

public class LoggerWrapper extends MarkerIgnoringBase implements MelvinorLogger {

    public static boolean debugMode = false;

    /**
     * Zero or negative turns truncation off; with 5, an argument "abcdefgh" is logged as "abcde".
     */
    public static int argMaxLen = 0;

    /**
     * One daemon thread shared by all wrappers, so async records from every logger run one at a
     * time in submission order. Because it is a daemon thread, it does not keep the JVM running.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName("JUL-logger");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public final Logger logger;

    /**
     * Written into both the source class name and the logger name of each record, while getName
     * returns the wrapped logger's own name, so the two can differ.
     */
    public final String name;

    public boolean async = false;

    public LoggerWrapper(Logger logger, String name) {
        this.logger = logger;
        this.name = name;
    }

    /**
     * argCount may be smaller than args.length so that a trailing Throwable is left out. Example:
     * "a={} b={}" with 1 and 2 splits into "a=", " b=", "". It then interleaves to "a=", "1", "
     * b=", "2", "" and joins to "a=1 b=2".
     */
    public static String formatString(String message, int argCount, Object... args) {
        return concat(interleave(message, argCount, args));
    }

    public static String formatString(String message, Object... args) {
        return formatString(message, args.length, args);
    }

    public static String formatStringWithLongs(String message, long... values) {
        return concat(interleave(message, values.length, toStrings(values)));
    }

    // Alternates message fragments with argument strings; arguments are cut to argMaxLen when it is set.
    public static String[] interleave(String message, int argCount, Object[] args) {
        // With no arguments the message is returned untouched, so any "{}" in it stays literal.
        if (argCount <= 0) {
            return new String[]{message};
        }
        String[] splitMessage = splitMessage(message, argCount);
        // n fragments leave n - 1 gaps, hence 2n - 1 slots. When splitMessage falls back to the
        // whole message as one fragment, the loop stops at once and the arguments are dropped.
        String[] parts = new String[(splitMessage.length * 2) - 1];
        for (int index = 0; index < splitMessage.length; index++) {
            parts[index * 2] = splitMessage[index];
            if (index == splitMessage.length - 1) {
                break;
            }
            if (index >= argCount) {
                parts[(index * 2) + 1] = "";
            } else {
                // String.valueOf writes a null argument as "null".
                String argString = String.valueOf(args[index]);
                if (argMaxLen > 0 && argString.length() > argMaxLen) {
                    argString = argString.substring(0, argMaxLen);
                }
                parts[(index * 2) + 1] = argString;
            }
        }
        return parts;
    }

    public static String[] toStrings(long[] values) {
        // An empty input returns the shared empty array; interleave then sees a count of zero and
        // keeps the message as is.
        if (values.length > 0) {
            String[] strings = new String[values.length];
            for (int index = 0; index < values.length; index++) {
                strings[index] = String.valueOf(values[index]);
            }
            return strings;
        }
        return EMPTY_STRING_ARRAY;
    }

    public static String concat(String[] parts) {
        // A single part, the usual case with no arguments, is returned without building a
        // StringBuilder.
        if (parts.length == 1) {
            return parts[0];
        }
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static void setArgMaxLen(int maxLen) {
        argMaxLen = maxLen;
    }

    public static void setDebug(boolean enabled) {
        debugMode = enabled;
    }

    // Splits on "{}" placeholders; a count mismatch throws in debug mode, otherwise the message is kept whole.
    public static String[] splitMessage(String message, int argCount) {
        // Capping the split at argCount + 1 leaves surplus placeholders inside the last fragment,
        // so only too few placeholders count as a mismatch. "{} {} {}" with one argument 7 gives
        // "", " {} {}" and logs "7 {} {}", while "x={}" with two arguments gives two parts, not
        // three. Keeping all tokens means "{}{}" still yields three parts, and an empty message
        // yields none.
        String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(message, "{}", argCount + 1);
        if (parts.length != argCount + 1) {
            if (debugMode) {
                throw new IllegalArgumentException("Bad log message: \"" + message + "\" " + String.valueOf(argCount) + " args != " + String.valueOf(parts.length - 1) + " separators");
            }
            return new String[]{message};
        }
        return parts;
    }

    /**
     * The level is checked here and again in logWithThrowable, so no record is built for a
     * disabled level.
     */
    public final void logMessage(Level level, String message) {
        if (this.logger.isLoggable(level)) {
            logWithThrowable(level, message, null);
        }
    }

    // A trailing Throwable argument is logged as the cause instead of being formatted.
    public final void logArgs(Level level, String message, Object[] args) {
        // args needs at least one element, since its last slot is read. Example: error("failed
        // {}", id, ex) formats with argCount 1 and passes ex as the cause.
        if (!(args[args.length - 1] instanceof Throwable)) {
            logMessage(level, formatString(message, args));
        } else {
            logWithThrowable(level, formatString(message, args.length - 1, args), (Throwable) args[args.length - 1]);
        }
    }

    // In async mode the caller's thread id and name are kept in the record before it is handed to the background thread.
    public final void publish(final LogRecord logRecord) {
        if (this.async) {
            // The thread id is narrowed to int for setThreadID. The source method name field
            // carries the caller's thread name.
            logRecord.setThreadID((int) Thread.currentThread().getId());
            logRecord.setSourceMethodName(Thread.currentThread().getName());
            EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    // Logger.log(LogRecord) checks the level again when the task runs, so a level
                    // change in between can still drop the record.
                    LoggerWrapper.this.logger.log(logRecord);
                }
            });
        } else {
            this.logger.log(logRecord);
        }
    }

    @Override
    public void debugWithLong(String message, long value) {
        if (this.logger.isLoggable(Level.FINE)) {
            // The guard skips boxing and formatting while FINE is off; the other WithLong methods
            // follow the same pattern.
            logMessage(Level.FINE, formatString(message, new Object[]{Long.valueOf(value)}));
        }
    }

    @Override
    public void debugWithLongs(String message, long... values) {
        if (this.logger.isLoggable(Level.FINE)) {
            logMessage(Level.FINE, formatStringWithLongs(message, values));
        }
    }

    @Override
    public void error(String message) {
        logMessage(Level.SEVERE, message);
    }

    @Override
    public String getName() {
        return this.logger.getName();
    }

    public void setAsync(boolean enabled) {
        this.async = enabled;
    }

    public void setLevel(Level level) {
        this.logger.setLevel(level);
    }

    @Override
    public void warn(String message) {
        logMessage(Level.WARNING, message);
    }

    @Override
    public void infoWithLong(String message, long value) {
        if (this.logger.isLoggable(Level.INFO)) {
            logMessage(Level.INFO, formatString(message, new Object[]{Long.valueOf(value)}));
        }
    }

    @Override
    public void infoWithLongs(String message, long... values) {
        if (this.logger.isLoggable(Level.INFO)) {
            logMessage(Level.INFO, formatStringWithLongs(message, values));
        }
    }

    /**
     * SLF4J levels map onto JUL levels here as follows: debug is FINE, trace is FINEST, info is
     * INFO, warn is WARNING and error is SEVERE.
     */
    @Override
    public boolean isDebugEnabled() {
        return this.logger.isLoggable(Level.FINE);
    }

    @Override
    public boolean isErrorEnabled() {
        return this.logger.isLoggable(Level.SEVERE);
    }

    @Override
    public boolean isInfoEnabled() {
        return this.logger.isLoggable(Level.INFO);
    }

    @Override
    public boolean isLevelEnabled(Level level) {
        return this.logger.isLoggable(level);
    }

    @Override
    public boolean isTraceEnabled() {
        return this.logger.isLoggable(Level.FINEST);
    }

    @Override
    public boolean isWarnEnabled() {
        return this.logger.isLoggable(Level.WARNING);
    }

    @Override
    public void log(Level level, String message) {
        if (this.logger.isLoggable(level)) {
            logMessage(level, message);
        }
    }

    @Override
    public void traceWithLong(String message, long value) {
        if (this.logger.isLoggable(Level.FINEST)) {
            logMessage(Level.FINEST, formatString(message, new Object[]{Long.valueOf(value)}));
        }
    }

    @Override
    public void traceWithLongs(String message, long... values) {
        if (this.logger.isLoggable(Level.FINEST)) {
            logMessage(Level.FINEST, formatStringWithLongs(message, values));
        }
    }

    @Override
    public void log(Level level, String message, Object... args) {
        if (this.logger.isLoggable(level)) {
            logMessage(level, formatString(message, args));
        }
    }

    @Override
    public void debug(String message) {
        logMessage(Level.FINE, message);
    }

    @Override
    public void info(String message) {
        logMessage(Level.INFO, message);
    }

    @Override
    public void trace(String message) {
        logMessage(Level.FINEST, message);
    }

    public final void logWithThrowable(Level level, String message, Throwable throwable) {
        LogRecord logRecord;
        if (this.logger.isLoggable(level)) {
            if (throwable == null) {
                logRecord = new LogRecord(level, message);
            } else {
                // A throwable adds its class and message to the text, e.g. "load failed\nCaused
                // by: class java.io.IOException - disk full". It is also attached with setThrown
                // so handlers can print it themselves.
                String text = message + "\nCaused by: " + throwable.getClass() + " - " + throwable.getMessage();
                // Only SEVERE appends the stack trace, which Arrays.toString writes as one
                // bracketed, comma-separated line.
                if (level == Level.SEVERE) {
                    text = text + "\n" + Arrays.toString(throwable.getStackTrace());
                }
                logRecord = new LogRecord(level, text);
                logRecord.setThrown(throwable);
            }
            logRecord.setSourceClassName(this.name);
            logRecord.setLoggerName(this.name);
            publish(logRecord);
        }
    }

    @Override
    public void debug(String message, Object arg) {
        if (this.logger.isLoggable(Level.FINE)) {
            debug(message, new Object[]{arg});
        }
    }

    @Override
    public void error(String message, Object arg) {
        // Goes through error(String, Object...) and so logArgs, so a lone Throwable argument
        // becomes the cause instead of text.
        error(message, new Object[]{arg});
    }

    @Override
    public void info(String message, Object arg) {
        if (this.logger.isLoggable(Level.INFO)) {
            info(message, new Object[]{arg});
        }
    }

    @Override
    public void trace(String message, Object arg) {
        if (this.logger.isLoggable(Level.FINEST)) {
            trace(message, new Object[]{arg});
        }
    }

    @Override
    public void warn(String message, Object arg) {
        warn(message, new Object[]{arg});
    }

    @Override
    public void debug(String message, Object arg1, Object arg2) {
        debug(message, new Object[]{arg1, arg2});
    }

    @Override
    public void error(String message, Object arg1, Object arg2) {
        error(message, new Object[]{arg1, arg2});
    }

    @Override
    public void info(String message, Object arg1, Object arg2) {
        info(message, new Object[]{arg1, arg2});
    }

    @Override
    public void trace(String message, Object arg1, Object arg2) {
        trace(message, new Object[]{arg1, arg2});
    }

    @Override
    public void warn(String message, Object arg1, Object arg2) {
        warn(message, new Object[]{arg1, arg2});
    }

    @Override
    public void debug(String message, Object... args) {
        if (this.logger.isLoggable(Level.FINE)) {
            logMessage(Level.FINE, formatString(message, args));
        }
    }

    @Override
    public void error(String message, Object... args) {
        if (this.logger.isLoggable(Level.SEVERE)) {
            logArgs(Level.SEVERE, message, args);
        }
    }

    @Override
    public void error(String message, Throwable throwable) {
        logWithThrowable(Level.SEVERE, message, throwable);
    }

    @Override
    public void info(String message, Object... args) {
        if (this.logger.isLoggable(Level.INFO)) {
            logArgs(Level.INFO, message, args);
        }
    }

    @Override
    public void trace(String message, Object... args) {
        if (this.logger.isLoggable(Level.FINEST)) {
            logArgs(Level.FINEST, message, args);
        }
    }

    @Override
    public void warn(String message, Object... args) {
        if (this.logger.isLoggable(Level.WARNING)) {
            logArgs(Level.WARNING, message, args);
        }
    }

    @Override
    public void warn(String message, Throwable throwable) {
        logWithThrowable(Level.WARNING, message, throwable);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        logWithThrowable(Level.FINE, message, throwable);
    }

    @Override
    public void info(String message, Throwable throwable) {
        logWithThrowable(Level.INFO, message, throwable);
    }

    @Override
    public void trace(String message, Throwable throwable) {
        logWithThrowable(Level.FINEST, message, throwable);
    }
}
