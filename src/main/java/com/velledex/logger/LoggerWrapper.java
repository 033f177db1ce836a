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

/**
 * Adapts a java.util.logging Logger to the slf4j-style interface, formatting "{}" placeholders
 * itself.
 */
public class LoggerWrapper extends MarkerIgnoringBase implements MelvinorLogger {

    /**
     * Global for all instances: when set, a placeholder/argument count mismatch throws instead of
     * logging the raw message.
     */
    public static boolean debugMode = false;

    /**
     * Zero or less means arguments are never truncated.
     */
    public static int argMaxLen = 0;

    /**
     * A single thread keeps async records in submission order; being a daemon, it can drop queued
     * records when the JVM exits.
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

    public final String name;

    public boolean async = false;

    public LoggerWrapper(Logger logger, String name) {
        this.logger = logger;
        this.name = name;
    }

    public static String formatString(String str, int argCount, Object... args) {
        return concat(interleave(str, argCount, args));
    }

    public static String formatString(String str, Object... args) {
        return formatString(str, args.length, args);
    }

    public static String formatStringWithLongs(String str, long... values) {
        return concat(interleave(str, values.length, toStrings(values)));
    }

    // Alternates message fragments with argument strings; arguments are cut to argMaxLen when it is set.
    public static String[] interleave(String str, int argCount, Object[] args) {
        if (argCount <= 0) {
            return new String[]{str};
        }
        String[] splitMessage = splitMessage(str, argCount);
        // If splitting fell back to the whole message, its length is 1 and no arguments are
        // placed.
        String[] parts = new String[(splitMessage.length * 2) - 1];
        for (int index = 0; index < splitMessage.length; index++) {
            parts[index * 2] = splitMessage[index];
            if (index == splitMessage.length - 1) {
                break;
            }
            // Only reached if the split returned more pieces than arguments; the slot is filled
            // empty.
            if (index >= argCount) {
                parts[(index * 2) + 1] = "";
            } else {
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
        // Single part is returned as is, skipping the builder.
        if (parts.length == 1) {
            return parts[0];
        }
        StringBuilder builder = new StringBuilder();
        for (String str : parts) {
            builder.append(str);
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
    public static String[] splitMessage(String str, int argCount) {
        // The limit of argCount + 1 pieces leaves extra "{}" inside the last piece, so only too
        // few placeholders are detected here.
        String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(str, "{}", argCount + 1);
        if (parts.length != argCount + 1) {
            if (debugMode) {
                throw new IllegalArgumentException("Bad log message: \"" + str + "\" " + String.valueOf(argCount) + " args != " + String.valueOf(parts.length - 1) + " separators");
            }
            return new String[]{str};
        }
        return parts;
    }

    public final void logMessage(Level level, String str) {
        if (this.logger.isLoggable(level)) {
            logWithThrowable(level, str, null);
        }
    }

    // A trailing Throwable argument is logged as the cause instead of being formatted.
    public final void logArgs(Level level, String str, Object[] args) {
        // Throws on an empty array, so callers must pass at least one argument.
        if (!(args[args.length - 1] instanceof Throwable)) {
            logMessage(level, formatString(str, args));
        } else {
            // The throwable is excluded from formatting by passing one less than the array length
            // as the count.
            logWithThrowable(level, formatString(str, args.length - 1, args), (Throwable) args[args.length - 1]);
        }
    }

    // In async mode the caller's thread id and name are kept in the record before it is handed to the background thread.
    public final void publish(final LogRecord logRecord) {
        // The caller's thread is otherwise lost, because the record is logged on the executor
        // thread; the thread name is carried in the source method name field. The id cast to int
        // can truncate large ids.
        if (this.async) {
            logRecord.setThreadID((int) Thread.currentThread().getId());
            logRecord.setSourceMethodName(Thread.currentThread().getName());
            EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    LoggerWrapper.this.logger.log(logRecord);
                }
            });
        } else {
            this.logger.log(logRecord);
        }
    }

    @Override
    public void debugWithLong(String str, long value) {
        if (this.logger.isLoggable(Level.FINE)) {
            // Level is checked before boxing and formatting so disabled debug costs no allocation.
            logMessage(Level.FINE, formatString(str, new Object[]{Long.valueOf(value)}));
        }
    }

    @Override
    public void debugWithLongs(String str, long... values) {
        if (this.logger.isLoggable(Level.FINE)) {
            logMessage(Level.FINE, formatStringWithLongs(str, values));
        }
    }

    @Override
    public void error(String str) {
        logMessage(Level.SEVERE, str);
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
    public void warn(String str) {
        logMessage(Level.WARNING, str);
    }

    @Override
    public void infoWithLong(String str, long value) {
        if (this.logger.isLoggable(Level.INFO)) {
            logMessage(Level.INFO, formatString(str, new Object[]{Long.valueOf(value)}));
        }
    }

    @Override
    public void infoWithLongs(String str, long... values) {
        if (this.logger.isLoggable(Level.INFO)) {
            logMessage(Level.INFO, formatStringWithLongs(str, values));
        }
    }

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
    public void log(Level level, String str) {
        if (this.logger.isLoggable(level)) {
            logMessage(level, str);
        }
    }

    @Override
    public void traceWithLong(String str, long value) {
        if (this.logger.isLoggable(Level.FINEST)) {
            logMessage(Level.FINEST, formatString(str, new Object[]{Long.valueOf(value)}));
        }
    }

    @Override
    public void traceWithLongs(String str, long... values) {
        if (this.logger.isLoggable(Level.FINEST)) {
            logMessage(Level.FINEST, formatStringWithLongs(str, values));
        }
    }

    @Override
    public void log(Level level, String str, Object... args) {
        if (this.logger.isLoggable(level)) {
            logMessage(level, formatString(str, args));
        }
    }

    @Override
    public void debug(String str) {
        logMessage(Level.FINE, str);
    }

    @Override
    public void info(String str) {
        logMessage(Level.INFO, str);
    }

    @Override
    public void trace(String str) {
        logMessage(Level.FINEST, str);
    }

    /**
     * Checks the level again because some callers reach here without checking it first.
     */
    public final void logWithThrowable(Level level, String str, Throwable throwable) {
        LogRecord logRecord;
        if (this.logger.isLoggable(level)) {
            if (throwable == null) {
                logRecord = new LogRecord(level, str);
            } else {
                // The cause's class and message are put into the text; the full stack trace is
                // added only at SEVERE, while the throwable is also attached to the record.
                String text = str + "\nCaused by: " + throwable.getClass() + " - " + throwable.getMessage();
                if (level == Level.SEVERE) {
                    text = text + "\n" + Arrays.toString(throwable.getStackTrace());
                }
                logRecord = new LogRecord(level, text);
                logRecord.setThrown(throwable);
            }
            // The wrapper name, not the underlying logger's name, is recorded as both source class
            // and logger name.
            logRecord.setSourceClassName(this.name);
            logRecord.setLoggerName(this.name);
            publish(logRecord);
        }
    }

    @Override
    public void debug(String str, Object obj) {
        if (this.logger.isLoggable(Level.FINE)) {
            // Wrapping in an array routes this call to the varargs overload rather than recursing
            // into itself.
            debug(str, new Object[]{obj});
        }
    }

    @Override
    public void error(String str, Object obj) {
        // Unlike debug, no level check is done first; the varargs overload checks it.
        error(str, new Object[]{obj});
    }

    @Override
    public void info(String str, Object obj) {
        if (this.logger.isLoggable(Level.INFO)) {
            info(str, new Object[]{obj});
        }
    }

    @Override
    public void trace(String str, Object obj) {
        if (this.logger.isLoggable(Level.FINEST)) {
            trace(str, new Object[]{obj});
        }
    }

    @Override
    public void warn(String str, Object obj) {
        warn(str, new Object[]{obj});
    }

    @Override
    public void debug(String str, Object obj, Object obj2) {
        debug(str, new Object[]{obj, obj2});
    }

    @Override
    public void error(String str, Object obj, Object obj2) {
        error(str, new Object[]{obj, obj2});
    }

    @Override
    public void info(String str, Object obj, Object obj2) {
        info(str, new Object[]{obj, obj2});
    }

    @Override
    public void trace(String str, Object obj, Object obj2) {
        trace(str, new Object[]{obj, obj2});
    }

    @Override
    public void warn(String str, Object obj, Object obj2) {
        warn(str, new Object[]{obj, obj2});
    }

    @Override
    public void debug(String str, Object... args) {
        if (this.logger.isLoggable(Level.FINE)) {
            // Debug does not go through logArgs, so a trailing Throwable here is formatted as an
            // ordinary argument.
            logMessage(Level.FINE, formatString(str, args));
        }
    }

    @Override
    public void error(String str, Object... args) {
        if (this.logger.isLoggable(Level.SEVERE)) {
            logArgs(Level.SEVERE, str, args);
        }
    }

    @Override
    public void error(String str, Throwable throwable) {
        logWithThrowable(Level.SEVERE, str, throwable);
    }

    @Override
    public void info(String str, Object... args) {
        if (this.logger.isLoggable(Level.INFO)) {
            logArgs(Level.INFO, str, args);
        }
    }

    @Override
    public void trace(String str, Object... args) {
        if (this.logger.isLoggable(Level.FINEST)) {
            logArgs(Level.FINEST, str, args);
        }
    }

    @Override
    public void warn(String str, Object... args) {
        if (this.logger.isLoggable(Level.WARNING)) {
            logArgs(Level.WARNING, str, args);
        }
    }

    @Override
    public void warn(String str, Throwable throwable) {
        logWithThrowable(Level.WARNING, str, throwable);
    }

    @Override
    public void debug(String str, Throwable throwable) {
        logWithThrowable(Level.FINE, str, throwable);
    }

    @Override
    public void info(String str, Throwable throwable) {
        logWithThrowable(Level.INFO, str, throwable);
    }

    @Override
    public void trace(String str, Throwable throwable) {
        logWithThrowable(Level.FINEST, str, throwable);
    }
}
