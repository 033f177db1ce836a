package com.velledex.android.utilities;

import android.util.Log;

import com.velledex.utilities.logging.JavaLoggingHandler;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * The java.util.logging handler MoboLogger puts on the root logger on Android (it loads it by name):
 * every record goes to logcat, tagged with the last part of its logger's name (logcat tags are
 * short), at the logcat priority of its level, with the stack trace of a thrown exception.
 */
public class AndroidLoggingHandler extends Handler {
    /** Longest tag older logcat versions accept. */
    static final int MAX_TAG_LENGTH = 23;

    public AndroidLoggingHandler() {
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) {
            return;
        }
        String tag = tagFor(record.getLoggerName());
        String message = new SimpleFormatter().formatMessage(record);
        if (record.getThrown() != null) {
            message = message + '\n' + Log.getStackTraceString(record.getThrown());
        }
        try {
            Log.println(priority(record.getLevel()), tag, message == null ? "" : message);
        } catch (RuntimeException e) {
            // logcat refused the record (e.g. too long): nothing else to report it to
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    static int priority(Level level) {
        switch (JavaLoggingHandler.levelName(level)) {
            case "ERROR":
                return Log.ERROR;
            case "WARN":
                return Log.WARN;
            case "INFO":
                return Log.INFO;
            default:
                return Log.DEBUG;
        }
    }

    static String tagFor(String loggerName) {
        if (loggerName == null || loggerName.isEmpty()) {
            return "mobo";
        }
        String tag = loggerName.substring(loggerName.lastIndexOf('.') + 1);
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }
}
