package loggers;

import com.velledex.logger.LogLevel;
import com.velledex.logger.MelvinorLogger;

/**
 * Owns the program's loggers and their levels: one level for all loggers (the default level is
 * what reset returns to), levels set for single loggers by name, and the log file behind them.
 */
public interface LoggerController {

    MelvinorLogger getLogger(String name);

    LogLevel getLevel();

    /** Sets the level of every logger that has no level of its own. */
    void setLevel(LogLevel level);

    /** The level reset() goes back to. */
    void setDefaultLevel(LogLevel level);

    /** Gives one logger its own level. */
    void setLoggerLevel(String name, LogLevel level);

    /** Back to the default level, dropping the levels of single loggers. */
    void reset();

    /** Starts a new log file; the named logger records that it asked for it. */
    void rollOver(String loggerName);
}
