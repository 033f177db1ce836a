package controllers;

import com.velledex.logger.LogLevel;
import com.velledex.logger.LoggerWrapper;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import loggers.LoggerController;

/**
 * The program's loggers on java.util.logging. Every logger is a LoggerWrapper over the JUL logger
 * of the same name; levels are JUL levels: the program level is the root logger's level (which every
 * logger without a level of its own follows), a level set for one logger is set on that JUL logger.
 * The log file is a rotating FileHandler on the root logger, so it receives every logger's records.
 */
public class RealLoggerController implements LoggerController {

    private final Map<String, MelvinorLogger> loggers = new ConcurrentHashMap<>();
    private final Map<String, LogLevel> loggerLevels = new HashMap<>();
    private volatile LogLevel level = LogLevel.WARN;
    private volatile LogLevel defaultLevel = LogLevel.WARN;
    private FileHandler fileHandler;
    private HandlerConfig handlerConfig;

    public RealLoggerController() {
        applyLevel();
    }

    @Override
    public MelvinorLogger getLogger(String name) {
        return loggers.computeIfAbsent(name, n -> new LoggerWrapper(Logger.getLogger(n), n));
    }

    @Override
    public LogLevel getLevel() {
        return level;
    }

    @Override
    public void setLevel(LogLevel level) {
        this.level = level;
        applyLevel();
    }

    @Override
    public void setDefaultLevel(LogLevel level) {
        this.defaultLevel = level;
    }

    @Override
    public synchronized void setLoggerLevel(String name, LogLevel level) {
        loggerLevels.put(name, level);
        Logger.getLogger(name).setLevel(level.toJulLevel());
    }

    @Override
    public synchronized void reset() {
        for (String name : loggerLevels.keySet()) {
            Logger.getLogger(name).setLevel(null);
        }
        loggerLevels.clear();
        setLevel(defaultLevel);
    }

    @Override
    public synchronized void rollOver(String loggerName) {
        if (fileHandler == null || handlerConfig == null) {
            return;
        }
        try {
            HandlerConfig config = handlerConfig;
            closeHandler();
            // Opening without append shifts each file up one generation and starts an empty newest
            // file; the program's formatter writes no XML head or tail into it.
            FileHandler rotation = new FileHandler(config.pattern, config.maxFileSize, config.maxFiles, false);
            rotation.setFormatter(MoboLogger.INSTANCE.getFormatter());
            rotation.close();
            configureHandler(config);
            getLogger(loggerName).info("Log file rolled over");
        } catch (IOException e) {
            getLogger(loggerName).warn("Log roll-over failed: {}", e.getMessage());
        }
    }

    public synchronized boolean hasHandler() {
        return fileHandler != null;
    }

    /** Opens the rotating log file and puts it on the root logger. */
    public synchronized void configureHandler(HandlerConfig config) throws IOException {
        File dir = new File(config.directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create log directory " + dir);
        }
        FileHandler handler = new FileHandler(config.pattern, config.maxFileSize, config.maxFiles, true);
        handler.setFormatter(MoboLogger.INSTANCE.getFormatter());
        handler.setLevel(java.util.logging.Level.ALL);
        rootLogger().addHandler(handler);
        fileHandler = handler;
        handlerConfig = config;
    }

    /** Takes the log file off the root logger and closes it. */
    public synchronized void closeHandler() {
        if (fileHandler != null) {
            rootLogger().removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }
    }

    private void applyLevel() {
        rootLogger().setLevel(level.toJulLevel());
    }

    private static Logger rootLogger() {
        return LogManager.getLogManager().getLogger("");
    }
}
