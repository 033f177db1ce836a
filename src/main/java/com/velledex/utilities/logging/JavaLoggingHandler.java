/*
 * java.util.logging Handler that prints each loggable record to standard output as a level name, a
 * logger-name tag and the formatted message. publish filters records by the handler's level,
 * shortens the tag to its last 30 characters and hands it to log, which also prints the stack
 * trace of any attached throwable. close and flush do nothing.
 */
package com.velledex.utilities.logging;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class JavaLoggingHandler extends Handler {
  private static final String TAG = "JavaLoggingHandler";

  @Override
  public void close() throws SecurityException {
  }

  @Override
  public void flush() {
  }

  /**
   * Maps levels by threshold; for example, Level.CONFIG (700) falls below INFO (800), so it is
   * reported as DEBUG.
   */
  public static String levelName(Level severity) {
    int intLevel = severity.intValue();
    if (intLevel >= Level.SEVERE.intValue())
      return "ERROR";
    else if (intLevel >= Level.WARNING.intValue())
      return "WARN";
    else if (intLevel >= Level.INFO.intValue())
      return "INFO";
    return "DEBUG";
  }

  public void log(String tag, LogRecord record) {
    try {
      String levelName = levelName(record.getLevel());
      PrintStream stream = System.out;
      stream.println(levelName + ": " + tag + " " + new SimpleFormatter().formatMessage(record));

      if (record.getThrown() != null) {
        stream.println(levelName + " " + tag);
        record.getThrown().printStackTrace();
      }
    } catch (RuntimeException e) {
      System.out.println(TAG + ": Error logging message. e=" + e.getMessage());
      e.printStackTrace();
    }
  }

  @Override
  public void publish(LogRecord record) {
    if (!super.isLoggable(record)) {
      return;
    }

    String tag = record.getLoggerName();
    // A 40-character logger name keeps only its last 30 characters.
    if (tag.length() > 30) {
      tag = tag.substring(tag.length() - 30);
    }

    log(tag, record);
  }
}
