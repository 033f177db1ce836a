package com.velledex.utilities.logging;

import com.velledex.logger.LogLevel;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.Platform;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import loggers.LoggerController;
import loggers.LoggerProvider;
import loggers.NamedLogger;

import app.core.Preconditions2;
import app.core.TextUtils2;

import controllers.RealLoggerController;
import controllers.HandlerConfig;

/**
 * Single-element enum singleton. Construction starts a background thread that builds the
 * controller; callers block until it is ready.
 */
public enum MoboLogger {
  INSTANCE;
  private static final String ANDROIDLOGHANDLER_CLASSNAME = "com.android.internal.logging.AndroidHandler";
  private static final String MOBOLOGHANDLER_CLASSNAME = "com.velledex.android.utilities.AndroidLoggingHandler";

  /*
   * A logger that uses a fallback logger until the platform is created, and the controller's logger after that.
   */
  public final class LazyLogger extends LoggerProvider {
    public final MelvinorLogger fallbackLogger;
    public final String loggerName;
    public volatile MelvinorLogger cachedLogger;

    public LazyLogger(String loggerName) {
      this.loggerName = loggerName;
      this.fallbackLogger = new NamedLogger(loggerName);
    }

    @Override
    public MelvinorLogger resolve() {
      // Before the platform exists, logging goes to the fallback logger and nothing is cached, so
      // the real logger is picked up later.
      if (!Platform.isCreated()) return fallbackLogger;

      MelvinorLogger logger = cachedLogger;
      if (logger != null) return logger;

      // Double-checked locking on the volatile field: the real logger and handler are created at
      // most once per name.
      synchronized (this) {
        if (cachedLogger == null) {
          ensureHandlerInitialized();
          cachedLogger = getRealLogger(loggerName);
        }
        logger = cachedLogger;
      }

      return logger;
    }
  }

  /*
   * TIME_FORMAT
   *   defined the time format used by this logger
   */
  private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
  private final Object LOCK = new Object();
  private volatile LoggerController loggerController;
  private volatile boolean handlerInitialized;
  private volatile IllegalStateException initException;

  private final ConcurrentMap<String,LazyLogger> dispatchers = new ConcurrentHashMap<String, LazyLogger>();
  /**
   * Fixed at class load; thread or method names longer than this are cut with an ellipsis.
   */
  private static final int LOG_COLUMN_MAXLEN = Preconditions2.useWideColumns() ? 80 : 20;

  private final Formatter formatter = new Formatter() {
    // SimpleDateFormat is not thread-safe; this one instance is shared by every format call, so
    // each call formats under its lock.
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
    /** Process id, to tell apart messages from different processes. */
    public final int pid = Platform.getPid();

    @Override
    public String format(LogRecord record) {

      StringBuilder builder = new StringBuilder(160);
      synchronized (dateFormat) {
        builder.append(dateFormat.format(new Date()));
      }
      builder.append(' ');
      builder.append(pid);
      builder.append(' ');
      builder.append(record.getLevel().getName());
      builder.append(' ');
      builder.append(record.getSourceClassName());
      builder.append(" (");
      builder.append(record.getThreadID());
      builder.append("-");

      // Use the thread name when logged on the current thread, else the source method.
      final String funcName;
      // The current thread's name is right only when the record came from this thread; otherwise
      // the source method is used.
      if (record.getThreadID() == Thread.currentThread().getId()) {
        funcName = Thread.currentThread().getName();
      } else {
        funcName = record.getSourceMethodName();
      }

      builder.append(TextUtils2.truncateWithEllipsis(funcName, LOG_COLUMN_MAXLEN, false));
      builder.append(") - ");
      builder.append(record.getMessage());
      builder.append('\n');

      return builder.toString();
    }
  };

  private MoboLogger() {
    // On Apple or under unit tests no controller is built here, so getLoggerController waits until
    // initLogger supplies one.
    if (Platform.isApple() || Platform.isUnitTest()) return;

    new Thread(new Runnable() {
      @Override
      public void run() {
        // Holding LOCK lets waiters in getLoggerController see the controller or the failure
        // before notifyAll wakes them.
        synchronized (LOCK) {
          try {
            loggerController = new RealLoggerController();
            if (Platform.isCreated()) ensureHandlerInitialized();
          } catch (RuntimeException exception) {
            initException = new IllegalStateException("Unable to initialize loggers.", exception);
          } finally {
            LOCK.notifyAll();
          }
        }
      }
    }).start();
  }

  public Formatter getFormatter() {
    return formatter;
  }

  public LogLevel getLogLevel(){
    return getLoggerController().getLevel();
  }

  /* get the logger by the class name */
  public MelvinorLogger getLogger(String loggerName) {
    return getMelvinorLogger(loggerName);
  }

  /* get the logger by the class name */
  public MelvinorLogger getMelvinorLogger(String loggerName) {
    // The lock makes check-then-put atomic, so each name keeps a single LazyLogger.
    MelvinorLogger logger = dispatchers.get(loggerName);
    if (logger == null) {
      synchronized (dispatchers) {
        logger = dispatchers.get(loggerName);
        if (logger == null) {
          logger = new LazyLogger(loggerName);
          dispatchers.put(loggerName, (LazyLogger) logger);
        }
      }
    }
    return logger;
  }

  /**
   * Sets the logger controller and initializes the logger.
   */
  public void initLogger(LoggerController loggerController) {
    synchronized(LOCK) {
      this.loggerController = loggerController;
    }
    // Logs one message so the new controller takes effect at once.
    initLogger();
  }

  /**
   * Installs the platform logging handler on the root logger.
   */
  public void resetHandler() {
    if (!Platform.isCreated()) return;

    synchronized(LOCK) {
      if (Platform.isApple()) return;
      try {
        Class<?> handlerClass = Platform.isGoogle() ? Class.forName(MOBOLOGHANDLER_CLASSNAME) : JavaLoggingHandler.class;
        // The cast fails with ClassCastException if a different controller type was passed to
        // initLogger.
        final RealLoggerController controller = (RealLoggerController) getLoggerController();
        // Remove a previously installed handler so that messages are not logged twice.
        if (controller.hasHandler()) {
          controller.closeHandler();
          removeHandlerFromRootLogger(handlerClass.getName());
        }
        controller.configureHandler(new HandlerConfig());

        // The handler class needs a public no-argument constructor.
        Handler handler = (Handler) handlerClass.newInstance();
        // The Android default handler is removed before ours is added so messages are not printed
        // twice.
        resetRootHandler(handler);
        handlerInitialized = true;
      } catch (IOException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
        throw new IllegalStateException("Unable to reset handler", e);
      }
    }
  }

  public void resetLogging() {
    getLoggerController().reset();
  }

  public void rollOver(org.slf4j.Logger logger) {
    getLoggerController().rollOver(logger.getName());
  }

  /**
   * Sets the default log level.
   *
   * @param level
   */
  public void setDefaultLevel(LogLevel level) {
    getLoggerController().setDefaultLevel(level);
  }

  /*
   * Sets the log level as well as the default log level.
   *
   * @param loggerLevel the level to set.
   */
  public void setLogLevel(LogLevel loggerLevel) {
    getLoggerController().setLevel(loggerLevel);
    getLoggerController().setDefaultLevel(loggerLevel);
  }

  /**
   * The suffix is passed through a system property, so it must be set before the controller reads
   * it.
   */
  public void setSuffix(String suffix) {
    System.setProperty("mobo_log_suffix", suffix);
    initLogger();
  }

  /*
   * Sets the log level of the named logger.
   */
  public void setLogLevel(String name, LogLevel level) {
    getLogger(MoboLogger.class.getName()).warn("setting logLevel={} loggerName={}", level, name);
    getLoggerController().setLoggerLevel(name, level);
  }

  private void ensureHandlerInitialized() {
    if (!handlerInitialized && Platform.isCreated()) {
      resetHandler();
    }
  }

  /*
   * Returns the logger controller, waiting until it has been created. Rethrows a failure of its creation.
   */
  private LoggerController getLoggerController() {
    if (loggerController != null) return loggerController;

    synchronized (LOCK) {
      // Loop guards against spurious wakeups; an interrupt fails the state check and no longer
      // waits.
      while (loggerController == null && initException == null) {
        try {
          LOCK.wait();
        } catch (InterruptedException e) {
          Preconditions2.checkState(false,"Error waiting for MoboLogger to instantiate: " + e.getMessage());
        }
      }
      // The failure is kept once thrown, so later calls rethrow it rather than wait.
      if (initException != null) {
        throw initException;
      }
    }

    return loggerController;
  }

  /**
   * Returns the controller's logger for the given name, waiting for the controller if needed.
   */
  private MelvinorLogger getRealLogger(String loggerName) {
    synchronized(LOCK) {
      return getLoggerController().getLogger(loggerName);
    }
  }

  private static void resetRootHandler(Handler platformNativeHandler) {
    removeHandlerFromRootLogger(ANDROIDLOGHANDLER_CLASSNAME).addHandler(platformNativeHandler);
  }

  private static java.util.logging.Logger removeHandlerFromRootLogger(String handlerClassName) {
    final java.util.logging.Logger rootLogger = java.util.logging.LogManager.getLogManager().getLogger("");
    for (Handler loggingHandler : rootLogger.getHandlers()) {
      // Matches class names ignoring case and removes every matching handler.
      if (loggingHandler.getClass().getName().equalsIgnoreCase(handlerClassName)) {
        rootLogger.removeHandler(loggingHandler);
      }
    }
    return rootLogger;
  }

  private void initLogger() {
    getLogger(MoboLogger.class.getName()).debug("Initialized logger ");
  }
}
