package loggers;

import com.velledex.logger.MelvinorLogger;

import java.util.logging.Level;

import org.slf4j.Marker;

/**
 * A logger that hands every call to the logger {@link #resolve()} returns at the time of the call,
 * so the logger behind a name can change (a fallback before logging is set up, the configured
 * logger after).
 */
public abstract class LoggerProvider implements MelvinorLogger {

    /** The logger the next call goes to. */
    public abstract MelvinorLogger resolve();

    @Override
    public String getName() {
        return resolve().getName();
    }

    @Override
    public boolean isTraceEnabled() {
        return resolve().isTraceEnabled();
    }

    @Override
    public void trace(String message) {
        resolve().trace(message);
    }

    @Override
    public void trace(String message, Object arg) {
        resolve().trace(message, arg);
    }

    @Override
    public void trace(String message, Object arg1, Object arg2) {
        resolve().trace(message, arg1, arg2);
    }

    @Override
    public void trace(String message, Object... args) {
        resolve().trace(message, args);
    }

    @Override
    public void trace(String message, Throwable throwable) {
        resolve().trace(message, throwable);
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return resolve().isTraceEnabled(marker);
    }

    @Override
    public void trace(Marker marker, String message) {
        resolve().trace(marker, message);
    }

    @Override
    public void trace(Marker marker, String message, Object arg) {
        resolve().trace(marker, message, arg);
    }

    @Override
    public void trace(Marker marker, String message, Object arg1, Object arg2) {
        resolve().trace(marker, message, arg1, arg2);
    }

    @Override
    public void trace(Marker marker, String message, Object... args) {
        resolve().trace(marker, message, args);
    }

    @Override
    public void trace(Marker marker, String message, Throwable throwable) {
        resolve().trace(marker, message, throwable);
    }

    @Override
    public boolean isDebugEnabled() {
        return resolve().isDebugEnabled();
    }

    @Override
    public void debug(String message) {
        resolve().debug(message);
    }

    @Override
    public void debug(String message, Object arg) {
        resolve().debug(message, arg);
    }

    @Override
    public void debug(String message, Object arg1, Object arg2) {
        resolve().debug(message, arg1, arg2);
    }

    @Override
    public void debug(String message, Object... args) {
        resolve().debug(message, args);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        resolve().debug(message, throwable);
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return resolve().isDebugEnabled(marker);
    }

    @Override
    public void debug(Marker marker, String message) {
        resolve().debug(marker, message);
    }

    @Override
    public void debug(Marker marker, String message, Object arg) {
        resolve().debug(marker, message, arg);
    }

    @Override
    public void debug(Marker marker, String message, Object arg1, Object arg2) {
        resolve().debug(marker, message, arg1, arg2);
    }

    @Override
    public void debug(Marker marker, String message, Object... args) {
        resolve().debug(marker, message, args);
    }

    @Override
    public void debug(Marker marker, String message, Throwable throwable) {
        resolve().debug(marker, message, throwable);
    }

    @Override
    public boolean isInfoEnabled() {
        return resolve().isInfoEnabled();
    }

    @Override
    public void info(String message) {
        resolve().info(message);
    }

    @Override
    public void info(String message, Object arg) {
        resolve().info(message, arg);
    }

    @Override
    public void info(String message, Object arg1, Object arg2) {
        resolve().info(message, arg1, arg2);
    }

    @Override
    public void info(String message, Object... args) {
        resolve().info(message, args);
    }

    @Override
    public void info(String message, Throwable throwable) {
        resolve().info(message, throwable);
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return resolve().isInfoEnabled(marker);
    }

    @Override
    public void info(Marker marker, String message) {
        resolve().info(marker, message);
    }

    @Override
    public void info(Marker marker, String message, Object arg) {
        resolve().info(marker, message, arg);
    }

    @Override
    public void info(Marker marker, String message, Object arg1, Object arg2) {
        resolve().info(marker, message, arg1, arg2);
    }

    @Override
    public void info(Marker marker, String message, Object... args) {
        resolve().info(marker, message, args);
    }

    @Override
    public void info(Marker marker, String message, Throwable throwable) {
        resolve().info(marker, message, throwable);
    }

    @Override
    public boolean isWarnEnabled() {
        return resolve().isWarnEnabled();
    }

    @Override
    public void warn(String message) {
        resolve().warn(message);
    }

    @Override
    public void warn(String message, Object arg) {
        resolve().warn(message, arg);
    }

    @Override
    public void warn(String message, Object... args) {
        resolve().warn(message, args);
    }

    @Override
    public void warn(String message, Object arg1, Object arg2) {
        resolve().warn(message, arg1, arg2);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        resolve().warn(message, throwable);
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return resolve().isWarnEnabled(marker);
    }

    @Override
    public void warn(Marker marker, String message) {
        resolve().warn(marker, message);
    }

    @Override
    public void warn(Marker marker, String message, Object arg) {
        resolve().warn(marker, message, arg);
    }

    @Override
    public void warn(Marker marker, String message, Object arg1, Object arg2) {
        resolve().warn(marker, message, arg1, arg2);
    }

    @Override
    public void warn(Marker marker, String message, Object... args) {
        resolve().warn(marker, message, args);
    }

    @Override
    public void warn(Marker marker, String message, Throwable throwable) {
        resolve().warn(marker, message, throwable);
    }

    @Override
    public boolean isErrorEnabled() {
        return resolve().isErrorEnabled();
    }

    @Override
    public void error(String message) {
        resolve().error(message);
    }

    @Override
    public void error(String message, Object arg) {
        resolve().error(message, arg);
    }

    @Override
    public void error(String message, Object arg1, Object arg2) {
        resolve().error(message, arg1, arg2);
    }

    @Override
    public void error(String message, Object... args) {
        resolve().error(message, args);
    }

    @Override
    public void error(String message, Throwable throwable) {
        resolve().error(message, throwable);
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return resolve().isErrorEnabled(marker);
    }

    @Override
    public void error(Marker marker, String message) {
        resolve().error(marker, message);
    }

    @Override
    public void error(Marker marker, String message, Object arg) {
        resolve().error(marker, message, arg);
    }

    @Override
    public void error(Marker marker, String message, Object arg1, Object arg2) {
        resolve().error(marker, message, arg1, arg2);
    }

    @Override
    public void error(Marker marker, String message, Object... args) {
        resolve().error(marker, message, args);
    }

    @Override
    public void error(Marker marker, String message, Throwable throwable) {
        resolve().error(marker, message, throwable);
    }

    @Override
    public void debugWithLong(String message, long value) {
        resolve().debugWithLong(message, value);
    }

    @Override
    public void debugWithLongs(String message, long... values) {
        resolve().debugWithLongs(message, values);
    }

    @Override
    public void infoWithLong(String message, long value) {
        resolve().infoWithLong(message, value);
    }

    @Override
    public void infoWithLongs(String message, long... values) {
        resolve().infoWithLongs(message, values);
    }

    @Override
    public boolean isLevelEnabled(Level level) {
        return resolve().isLevelEnabled(level);
    }

    @Override
    public void log(Level level, String message) {
        resolve().log(level, message);
    }

    @Override
    public void log(Level level, String message, Object... args) {
        resolve().log(level, message, args);
    }

    @Override
    public void traceWithLong(String message, long value) {
        resolve().traceWithLong(message, value);
    }

    @Override
    public void traceWithLongs(String message, long... values) {
        resolve().traceWithLongs(message, values);
    }
}
