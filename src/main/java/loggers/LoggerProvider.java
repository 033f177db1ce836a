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
    public void trace(String a0) {
        resolve().trace(a0);
    }

    @Override
    public void trace(String a0, Object a1) {
        resolve().trace(a0, a1);
    }

    @Override
    public void trace(String a0, Object a1, Object a2) {
        resolve().trace(a0, a1, a2);
    }

    @Override
    public void trace(String a0, Object... a1) {
        resolve().trace(a0, a1);
    }

    @Override
    public void trace(String a0, Throwable a1) {
        resolve().trace(a0, a1);
    }

    @Override
    public boolean isTraceEnabled(Marker a0) {
        return resolve().isTraceEnabled(a0);
    }

    @Override
    public void trace(Marker a0, String a1) {
        resolve().trace(a0, a1);
    }

    @Override
    public void trace(Marker a0, String a1, Object a2) {
        resolve().trace(a0, a1, a2);
    }

    @Override
    public void trace(Marker a0, String a1, Object a2, Object a3) {
        resolve().trace(a0, a1, a2, a3);
    }

    @Override
    public void trace(Marker a0, String a1, Object... a2) {
        resolve().trace(a0, a1, a2);
    }

    @Override
    public void trace(Marker a0, String a1, Throwable a2) {
        resolve().trace(a0, a1, a2);
    }

    @Override
    public boolean isDebugEnabled() {
        return resolve().isDebugEnabled();
    }

    @Override
    public void debug(String a0) {
        resolve().debug(a0);
    }

    @Override
    public void debug(String a0, Object a1) {
        resolve().debug(a0, a1);
    }

    @Override
    public void debug(String a0, Object a1, Object a2) {
        resolve().debug(a0, a1, a2);
    }

    @Override
    public void debug(String a0, Object... a1) {
        resolve().debug(a0, a1);
    }

    @Override
    public void debug(String a0, Throwable a1) {
        resolve().debug(a0, a1);
    }

    @Override
    public boolean isDebugEnabled(Marker a0) {
        return resolve().isDebugEnabled(a0);
    }

    @Override
    public void debug(Marker a0, String a1) {
        resolve().debug(a0, a1);
    }

    @Override
    public void debug(Marker a0, String a1, Object a2) {
        resolve().debug(a0, a1, a2);
    }

    @Override
    public void debug(Marker a0, String a1, Object a2, Object a3) {
        resolve().debug(a0, a1, a2, a3);
    }

    @Override
    public void debug(Marker a0, String a1, Object... a2) {
        resolve().debug(a0, a1, a2);
    }

    @Override
    public void debug(Marker a0, String a1, Throwable a2) {
        resolve().debug(a0, a1, a2);
    }

    @Override
    public boolean isInfoEnabled() {
        return resolve().isInfoEnabled();
    }

    @Override
    public void info(String a0) {
        resolve().info(a0);
    }

    @Override
    public void info(String a0, Object a1) {
        resolve().info(a0, a1);
    }

    @Override
    public void info(String a0, Object a1, Object a2) {
        resolve().info(a0, a1, a2);
    }

    @Override
    public void info(String a0, Object... a1) {
        resolve().info(a0, a1);
    }

    @Override
    public void info(String a0, Throwable a1) {
        resolve().info(a0, a1);
    }

    @Override
    public boolean isInfoEnabled(Marker a0) {
        return resolve().isInfoEnabled(a0);
    }

    @Override
    public void info(Marker a0, String a1) {
        resolve().info(a0, a1);
    }

    @Override
    public void info(Marker a0, String a1, Object a2) {
        resolve().info(a0, a1, a2);
    }

    @Override
    public void info(Marker a0, String a1, Object a2, Object a3) {
        resolve().info(a0, a1, a2, a3);
    }

    @Override
    public void info(Marker a0, String a1, Object... a2) {
        resolve().info(a0, a1, a2);
    }

    @Override
    public void info(Marker a0, String a1, Throwable a2) {
        resolve().info(a0, a1, a2);
    }

    @Override
    public boolean isWarnEnabled() {
        return resolve().isWarnEnabled();
    }

    @Override
    public void warn(String a0) {
        resolve().warn(a0);
    }

    @Override
    public void warn(String a0, Object a1) {
        resolve().warn(a0, a1);
    }

    @Override
    public void warn(String a0, Object... a1) {
        resolve().warn(a0, a1);
    }

    @Override
    public void warn(String a0, Object a1, Object a2) {
        resolve().warn(a0, a1, a2);
    }

    @Override
    public void warn(String a0, Throwable a1) {
        resolve().warn(a0, a1);
    }

    @Override
    public boolean isWarnEnabled(Marker a0) {
        return resolve().isWarnEnabled(a0);
    }

    @Override
    public void warn(Marker a0, String a1) {
        resolve().warn(a0, a1);
    }

    @Override
    public void warn(Marker a0, String a1, Object a2) {
        resolve().warn(a0, a1, a2);
    }

    @Override
    public void warn(Marker a0, String a1, Object a2, Object a3) {
        resolve().warn(a0, a1, a2, a3);
    }

    @Override
    public void warn(Marker a0, String a1, Object... a2) {
        resolve().warn(a0, a1, a2);
    }

    @Override
    public void warn(Marker a0, String a1, Throwable a2) {
        resolve().warn(a0, a1, a2);
    }

    @Override
    public boolean isErrorEnabled() {
        return resolve().isErrorEnabled();
    }

    @Override
    public void error(String a0) {
        resolve().error(a0);
    }

    @Override
    public void error(String a0, Object a1) {
        resolve().error(a0, a1);
    }

    @Override
    public void error(String a0, Object a1, Object a2) {
        resolve().error(a0, a1, a2);
    }

    @Override
    public void error(String a0, Object... a1) {
        resolve().error(a0, a1);
    }

    @Override
    public void error(String a0, Throwable a1) {
        resolve().error(a0, a1);
    }

    @Override
    public boolean isErrorEnabled(Marker a0) {
        return resolve().isErrorEnabled(a0);
    }

    @Override
    public void error(Marker a0, String a1) {
        resolve().error(a0, a1);
    }

    @Override
    public void error(Marker a0, String a1, Object a2) {
        resolve().error(a0, a1, a2);
    }

    @Override
    public void error(Marker a0, String a1, Object a2, Object a3) {
        resolve().error(a0, a1, a2, a3);
    }

    @Override
    public void error(Marker a0, String a1, Object... a2) {
        resolve().error(a0, a1, a2);
    }

    @Override
    public void error(Marker a0, String a1, Throwable a2) {
        resolve().error(a0, a1, a2);
    }

    @Override
    public void debugWithLong(String a0, long a1) {
        resolve().debugWithLong(a0, a1);
    }

    @Override
    public void debugWithLongs(String a0, long... a1) {
        resolve().debugWithLongs(a0, a1);
    }

    @Override
    public void infoWithLong(String a0, long a1) {
        resolve().infoWithLong(a0, a1);
    }

    @Override
    public void infoWithLongs(String a0, long... a1) {
        resolve().infoWithLongs(a0, a1);
    }

    @Override
    public boolean isLevelEnabled(Level a0) {
        return resolve().isLevelEnabled(a0);
    }

    @Override
    public void log(Level a0, String a1) {
        resolve().log(a0, a1);
    }

    @Override
    public void log(Level a0, String a1, Object... a2) {
        resolve().log(a0, a1, a2);
    }

    @Override
    public void traceWithLong(String a0, long a1) {
        resolve().traceWithLong(a0, a1);
    }

    @Override
    public void traceWithLongs(String a0, long... a1) {
        resolve().traceWithLongs(a0, a1);
    }
}
