/*
 * A scheduled thread pool that, when debug logging is on, logs each task just before a pool thread
 * runs it, and otherwise behaves as its parent pool.
 */
package app.executor;

import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import app.core.ReflectionUtils;

public class LoggingScheduledExecutor extends ScheduledThreadPoolExecutor {
    public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(LoggingScheduledExecutor.class.getSimpleName());

    public LoggingScheduledExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }

    @Override
    public void beforeExecute(Thread t, Runnable command) {
        // The reflective read of the task's "callable" field happens only under debug, so normal
        // runs pay no reflection cost; super.beforeExecute still runs afterwards in every case.
        if (logger.isDebugEnabled()){
            Object cbl = ReflectionUtils.getFieldValue(command, "callable", true);
            logger.debug("Running: callable={} {}", cbl, command);
        }
        super.beforeExecute(t, command);
    }
}
