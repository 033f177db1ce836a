package com.valsaro.security.taap.poptoken.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.event.Level;
import org.springframework.http.HttpMethod;
import org.springframework.util.CollectionUtils;

/**
 * Static helpers shared by the PoP token library for log formatting, single-line exception text
 * and HTTP method lists.
 */
public class TaapLibUtils {

  public static final String LIB_NAME = "lib-tmobile-poptoken-builder";
  public static final String LIB_VERSION = "1.4";
  public static final String SUCCESS = "success";
  public static final String ERROR = "error";
  /**
   * Four %s slots, in this order: signer class, request object type, error message, stack trace.
   * The library name and version are written literally here, so they must be edited alongside
   * LIB_NAME and LIB_VERSION.
   */
  public static final String POP_SIGN_ERROR_LOG_EVENT_TEMPLATE =
      "libName=lib-tmobile-poptoken-builder|libVersion=1.4|eventName"
          + "=popSigningError|popSignerImpl=%s|requestObjectType=%s|errorMessage=%s|errorStackTrace"
          + "=%s";
  public static final String POP_SIGN_INTERCEPT_ERROR_LOG_EVENT_TEMPLATE =
      "libName=lib-tmobile-poptoken-builder" + "|libVersion=1.4|eventName=popInterceptSigningError"
          + "|popSignerImpl=%s|requestObjectType=%s|errorMessage=%s|errorStackTrace=%s";

  /**
   * Read once when the class loads, so changing the environment variable afterwards has no effect
   * until restart. A null value (unset) leaves non-error logging on.
   */
  private static final String LIB_TMOBILE_POPTOKEN_BUILDER_DISABLE_NON_ERROR_LOGGING =
      System.getenv("LIB_TMOBILE_POPTOKEN_BUILDER_DISABLE_NON_ERROR_LOGGING");

  /**
   * Gets the error message.
   *
   * @param e the exception
   * @return the error message
   */
  public static String getErrorMessage(final Throwable e) {
    // A null throwable yields an empty string, so callers can pass it straight into the log
    // templates.
    if (e == null) {
      return "";
    }
    // replace newline characters with comma so that we can display them
    // together on a single line on the log rather than displaying them on
    // multiple lines
    return StringUtils.replace(e.toString(), System.lineSeparator(), ",");
  }

  /**
   * Gets the exception stack trace string. The stack trace will be returned as a single line. The
   * end of line characters will be replaced with comma, so that all lines will appear as one single
   * line rather than being spread across multiple lines.
   *
   * @param e the exception
   * @return the stack trace string
   */
  public static String getExceptionStackTraceAsOneLineString(final Throwable e) {
    // Null yields an empty string rather than "null", matching getErrorMessage.
    if (e == null) {
      return "";
    }
    // need to get the stack trace as a single line, which makes it more
    // easier on the eyes (less intrusive) if a single log appears as a
    // single line (not multiple lines)
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The PrintStream uses the platform default charset, and the bytes are decoded with that same
    // charset below.
    e.printStackTrace(new PrintStream(baos));
    // replace new line characters with comma
    return new String(baos.toByteArray()).replaceAll(System.lineSeparator(), ",");
  }

  /**
   * Gets the http methods.
   *
   * @return the http methods
   */
  public static List<HttpMethod> getHttpMethods() {
    // Returns a fixed-size list, so callers cannot add or remove entries.
    return Arrays.asList(HttpMethod.values());
  }

  /**
   * Log event. This method logs the message through the given logger.
   *
   * @param message the message
   * @param loggerToUseForLogging the logger to use for logging
   * @param logLevel the log level
   */
  public static void logEvent(
      final String message, final Logger loggerToUseForLogging, final Level logLevel) {
    // Only a null logger is rejected; the message itself may be null.
    if (loggerToUseForLogging == null) {
      throw new IllegalArgumentException("The loggerToUseForLogging cannot be null or empty");
    }

    // Errors bypass the disable switch. If the logger has ERROR turned off, the message goes to
    // standard output instead of being lost.
    if (logLevel == Level.ERROR) {
      if (loggerToUseForLogging.isErrorEnabled()) {
        loggerToUseForLogging.error(message);
      } else {
        printMessage(message);
      }
    } else {

      // check to ensure whether this env variable is set to TRUE
      // if it is set to TRUE, the then skip the logging
      // the general idea is that we don't want to skip error messages, but
      // we would like to skip other types of messages such as DEBUG, WARN,
      // etc.
      if (!StringUtils.equalsIgnoreCase(LIB_TMOBILE_POPTOKEN_BUILDER_DISABLE_NON_ERROR_LOGGING,
          "true")) {
        // A null logLevel would throw NullPointerException here, unless the disable switch is
        // "true". Any level not listed, such as TRACE, falls to trace.
        switch (logLevel) {
          case WARN:
            loggerToUseForLogging.warn(message);
            break;
          case INFO:
            loggerToUseForLogging.info(message);
            break;
          case DEBUG:
            loggerToUseForLogging.debug(message);
            break;
          default:
            loggerToUseForLogging.trace(message);
            break;
        }
      }
    }

  }

  /**
   * Prints the message.
   *
   * @param message the message
   */
  public static void printMessage(final String message) {
    // Output example: "loggedAt=2024-01-01T10:00:00.123|msg", using local time without a zone.
    System.out.println(String.format("loggedAt=%s|%s", LocalDateTime.now(),
        message));

  }

  /**
   * Removes the new lines from string.
   *
   * @param s the s
   * @return the string
   */
  public static String removeNewLinesFromString(final String s) {
    if (s == null) {
      return null;
    }
    // Only the platform separator is removed. On Linux a "\r\n" input keeps its "\r".
    return s.replace(System.getProperty("line.separator"), "");
  }

  /**
   * Wrap the incoming string enclosed in double quotes.
   *
   * @param s the s
   * @return the string
   */
  public static String wrapWithDoubleQuotes(final String s) {
    // A null input stays null. StringUtils.wrap adds quotes without checking whether they are
    // already present.
    return StringUtils.wrap(s, '\"');
  }

  /**
   * Returns the passed in list of http methods. If the passed in list is null or empty, then
   * returns the list of all http methods.
   *
   * @param theHttpMethods the http methods
   * @return the http methods
   */
  public static List<HttpMethod> getHttpMethods(final List<HttpMethod> theHttpMethods) {
    // Both null and an empty list mean "all methods", so an empty list cannot be used to select
    // none.
    return CollectionUtils.isEmpty(theHttpMethods) ? getHttpMethods() : theHttpMethods;
  }

}
