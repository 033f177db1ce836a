package controller;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The periodic checks on a single daemon thread; a check that throws is logged and runs again at
 * its next time.
 */
@Singleton
public class PeriodicCheckManagerImpl implements PeriodicCheckManager {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(PeriodicCheckManagerImpl.class.getSimpleName());

    private final Map<String, ScheduledFuture<?>> checks = new HashMap<>();
    private ScheduledExecutorService executor;

    @Inject
    public PeriodicCheckManagerImpl() {
    }

    @Override
    public synchronized void schedule(final String name, final Runnable check, long intervalMs) {
        cancel(name);
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "PeriodicChecks");
                t.setDaemon(true);
                return t;
            });
        }
        Runnable guarded = () -> {
            try {
                check.run();
            } catch (RuntimeException e) {
                LOG.warn("Periodic check {} failed", name, e);
            }
        };
        checks.put(name, executor.scheduleWithFixedDelay(guarded, intervalMs, intervalMs, TimeUnit.MILLISECONDS));
    }

    @Override
    public synchronized void cancel(String name) {
        ScheduledFuture<?> future = checks.remove(name);
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public synchronized boolean isScheduled(String name) {
        return checks.containsKey(name);
    }

    @Override
    public synchronized void cancelAll() {
        for (ScheduledFuture<?> future : checks.values()) {
            future.cancel(false);
        }
        checks.clear();
    }
}
