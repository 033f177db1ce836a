/*
 * Wraps a pluggable executor in one shared scheduler that counts its outstanding tasks.
 * scheduleTask is the entry point used by the immediate, delayed and repeating helpers. It records
 * the caller in taskCounts, hands the runnable to the executor, and raises one of three counters
 * once a handle comes back. Each handle is a TrackedTask whose run or cancel undoes that
 * bookkeeping. An executor must be installed before the first schedule call. When
 * Platform.isApple() is false, the constructor installs DefaultScheduler, a thread pool that grows
 * with the backlog of immediate tasks.
 */
package app.core;

import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Schedule non-periodic and periodic tasks.
 */
public enum TaskScheduler {
    INSTANCE;

    public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(TaskScheduler.class.getSimpleName());

    // Log excessive number of CTS tasks if we go over maxTasks.
    public static final Integer maxTasks = 5;

    // Error thrown by the most recent failed task.
    public RuntimeException lastError = null;

    // Executor implementation; may be set only once.
    public TaskScheduler2 executor;

    // Count the number of outstanding tasks.
    public final AtomicInteger normalCount = new AtomicInteger();
    public final AtomicInteger repeatCount = new AtomicInteger();
    public final AtomicInteger futureCount = new AtomicInteger();
    /**
     * Per-caller count of live tasks, keyed by the caller name. It exists only in debug builds.
     * When it is null, startTask does nothing and finishTask just returns true.
     */
    public final Map<String, Integer> taskCounts = Preconditions2.isDebugBuild() ? new ConcurrentHashMap<String,Integer>() : null;

    /**
     * Runs once, when INSTANCE is first used. On Apple platforms executor stays null until
     * setExecutor is called, and scheduling before that fails on the null executor.
     */
    TaskScheduler() {
        // Apple platforms supply their executor through setExecutor().
        if (!Platform.isApple()) {
            setExecutor(new DefaultScheduler());
        }
    }

    /**
     * Sum of the three counters. scheduleTask logs it after each successful add.
     */
    public final int getTaskCount() {
        return normalCount.get() + repeatCount.get() + futureCount.get();
    }

    /**
     * scheduleTask, cancel and run all call this with the same pair for a task: period (or repeat)
     * above zero, and delay above zero. So a task's increment and its decrement always hit the
     * same counter.
     */
    public final AtomicInteger counterFor(boolean isRepeat, boolean isFuture) {
        return isRepeat ? futureCount : (isFuture ? repeatCount : normalCount);
    }

    /**
     * The check allows only one executor. A second call fails, including on platforms where the
     * constructor already installed DefaultScheduler.
     */
    public void setExecutor(TaskScheduler2 executor) {
        Preconditions2.check(this.executor == null);
        this.executor = executor;
    }

    // -- base wrapper that keeps the task bookkeeping for a scheduled runnable.
    public static abstract class TrackedTask implements TaskScheduler2.TaskFuture, Runnable {
        /**
         * Millisecond delay before the first run and the repeat interval. A period above zero
         * marks the task as repeating.
         */
        public final long delay;
        public final long period;
        /**
         * Caller name used as the taskCounts key. It is null when scheduleTask did not compute a
         * name.
         */
        public final String who;
        public final Runnable task;
        /**
         * Claim flag shared by cancel and run. For a one-shot task, whichever sets it first owns
         * the finish bookkeeping, so the counter and taskCounts drop exactly once.
         */
        public final AtomicBoolean cancelled = new AtomicBoolean(false);

        public TrackedTask(Runnable task, long delay, long period, String who) {
            this.delay = delay;
            this.period = period;
            this.who = who;

            this.task = task;
        }

        /**
         * Stops the executor-side schedule. Returns false when the executor could not cancel it.
         */
        public abstract boolean cancelFuture();

        public boolean isRepeating() {
            return period > 0;
        }

        @Override
        public boolean cancel() {
            // A flag that is already true means run has started or cancel already ran, so the
            // bookkeeping has been or will be done there. This call just reports success.
            if (cancelled.getAndSet(true)) {
                // Already cancelled, or already started by the executor.
                Preconditions2.check(!isRepeating());
                return true;
            }

            boolean ret = cancelFuture();
            if (!ret) {
                logger.error("Unable to cancel task: {}", this);
            }

            final AtomicInteger counter = INSTANCE.counterFor(isRepeating(), delay > 0);
            // The counter drops only when cancelFuture succeeded. On failure the current value is
            // only logged.
            final long cnt = ret ? counter.decrementAndGet() : counter.get();
            // finishTask runs whether or not cancelFuture succeeded. A false result means
            // taskCounts had no entry left for who.
            if (!finishTask(who)) {
                logger.error("CTS: cancel task not found: cancelled={} cnt={} {}", ret, cnt, this);
            } else {
                logger.debug("CTS: cancel task found: cancelled={}, cnt={} {}", ret, cnt, this);
            }

            return ret;
        }

        @Override
        public boolean isDone() {
            return cancelled.get();
        }

        @Override
        public void run() {
            // Immediate and future are one-time tasks that if they start,
            // should do the finish bookkeeping no matter if cancelled.
            if (!isRepeating() && cancelled.getAndSet(true)) {
                // Already cancelled before it could start.
                Preconditions2.check(!isRepeating());
                return;
            }
            // Timing starts before the task so the finally block can report the duration even when
            // the task throws.
            long start = System.currentTimeMillis();
            try {
                logger.debug("CTS: task start: cnt={} {}", INSTANCE.counterFor(isRepeating(), delay > 0), this);
                task.run();
            } catch (Throwable t) {
                // Runtime errors are kept in lastError. The next scheduleTask in a debug build
                // rethrows the error as a FatalError.
                if (t instanceof RuntimeException) {
                    INSTANCE.lastError = (RuntimeException) t;
                }
                logger.error("Unexpected error", t);
                Preconditions2.check(false);
            } finally {
                // Guarantee that everyone decrements count.
                final AtomicInteger counter = INSTANCE.counterFor(isRepeating(), delay > 0);
                // Only one-shot tasks finish here. A repeating task stays counted across all its
                // runs until cancel removes it.
                if (!isRepeating()) {
                    counter.decrementAndGet();
                    finishTask(who);
                }

                long end = System.currentTimeMillis();
                // Example: a 12000 ms run is over the 10000 ms limit and logs at warn; a 9000 ms
                // run logs only at debug.
                long warnMs = 10 * 1000; // 10s
                long totalMs = end - start;
                if (totalMs > warnMs) {
                    // The arguments go in the order elapsed time, then limit.
                    logger.warn("CTS: task took={} > {}: cnt={} {}", totalMs, warnMs, counter, this);
                } else {
                    logger.debug("CTS: task took={}: cnt={} {}", totalMs, counter, this);
                }
            }
        }

        @Override
        public String toString() {
            // identityHashCode tells wrapper instances apart. The when part prints period/delay,
            // for example 0/5000 for a one-shot delayed five seconds.
            return "task@" + System.identityHashCode(this)
                    + "{when=" + period + "/" + delay
                    + ", who=" + who
                    + '}';
        }
    }

    // -- The underlying scheduled task returned by the default scheduler. It adds the
    //    executor's future to a {@link TrackedTask}.
    public static class ScheduledTask extends TrackedTask {
        /**
         * Attached just after the executor accepts the wrapper. While it is null, cancelFuture
         * reports success and isDone does not wait on it.
         */
        public ScheduledFuture future;

        public ScheduledTask(Runnable task, long delay, long period, String who) {
            super(task, delay, period, who);
        }

        @Override
        public boolean cancelFuture() {
            return future == null || future.cancel(true);
        }

        /**
         * Takes Object and casts it, so any argument that is not a ScheduledFuture throws
         * ClassCastException.
         */
        public void setFuture(Object future) {
            this.future = (ScheduledFuture) future;
        }

        @Override
        public boolean isDone() {
            // Done only once the task is marked done and the executor's future has finished too.
            return super.isDone() && (future == null || future.isDone());
        }

    }

    /**
     * Increments who's count under the map lock, so the read and the write happen as one step even
     * across pool threads. Once who already has more than maxTasks (6 or more), each add logs a
     * warning. The range check fails when who already has 40.
     */
    public static void startTask(String who) {
        final TaskScheduler cts = TaskScheduler.INSTANCE;
        if (null == cts.taskCounts) {
            return;
        }
        synchronized (cts.taskCounts) {
            Integer count = cts.taskCounts.get(who);
            if (count == null) {
                cts.taskCounts.put(who, 1);
            } else {
                if (count > maxTasks) {
                    logger.warn("CTS: max tasks exceeded: cnt={} {}", count, Preconditions2.isDebugBuild() ? Preconditions2.callStack(3, 4) : who);
                }
                Preconditions2.checkWithFormat(count > 0 && count < 40, "Too many CTS tasks: cnt={} who={} {}", count, who, Preconditions2.isDebugBuild() ? cts.taskCounts : "");
                cts.taskCounts.put(who, count + 1);
            }
        }
    }

    /**
     * Reverse of startTask: removes the entry at 1, otherwise decrements it. Returns false only
     * when who has no entry.
     */
    public static boolean finishTask(String who) {
        final TaskScheduler cts = TaskScheduler.INSTANCE;
        if (null == cts.taskCounts) {
            return true;
        }
        synchronized (cts.taskCounts) {
            Integer count = cts.taskCounts.get(who);
            if (count != null) {
                if (count == 1) {
                    cts.taskCounts.remove(who);
                } else {
                    Preconditions2.check(count > 1);
                    cts.taskCounts.put(who, count - 1);
                }
            } else {
                logger.warn("CTS: task not found: {}", who);
                return false;
            }
        }
        return true;
    }

    // -- helper to wrap a callback in a runnable and schedule it immediately.
    public TaskScheduler2.TaskFuture scheduleCallback(final SimpleCallbackAPI callback) {
        // Runs callback.callback(null) as an immediate one-shot task on an executor thread.
        return scheduleNow(new Runnable() {
            @Override
            public void run() {
                callback.callback(null);
            }
        });
    }

    public TaskScheduler2.TaskFuture scheduleNow(Runnable task) {
        return scheduleTask(task, 0, 0);
    }

    public TaskScheduler2.TaskFuture scheduleDelayed(Runnable task, long future) {
        return scheduleTask(task, future, 0);
    }

    /**
     * A repeat of zero or less makes this a one-shot delayed task. A positive repeat below 1000 ms
     * fails the interval check in scheduleTask.
     */
    public TaskScheduler2.TaskFuture scheduleRepeating(Runnable task, long future, long repeat) {
        return scheduleTask(task, future, repeat);
    }

    // Last time a high count of scheduled tasks was logged as a warning.
    public long lastWarnTime;

    public final TaskScheduler2.TaskFuture scheduleTask(Runnable task, long future, long repeat) {
        // In debug builds, a stored failure from an earlier task stops this scheduling call with a
        // FatalError before anything is counted.
        if (null != lastError && Preconditions2.isDebugBuild()) {
            logger.error("Unexpected error in previous async task, crashing", lastError);
            throw new FatalError(lastError);
        }

        // Stays null when neither debug logging nor a debug build is on. Null is then the who key
        // for this task.
        String caller = null;
        if (logger.isDebugEnabled() || Preconditions2.isDebugBuild()) {
            // Name the task after the code that scheduled it.
            caller = Preconditions2.callerName(2);
        }

        TaskScheduler2.TaskFuture ret = null;
        try {
            try {
                // startTask comes before handing the task to the executor, so the entry exists
                // before run can call finishTask. If scheduling fails, the finally block undoes
                // it.
                startTask(caller);
                if (repeat <= 0) {
                    ret = executor.scheduleDelayed(task, future, caller);
                } else {
                    Preconditions2.checkWithFormat(repeat >= 1000, "Bad schedule interval: {}", repeat);
                    ret = executor.scheduleRepeating(task, future, repeat, caller);
                }
                Preconditions2.check(ret != null);
            } catch (RuntimeException e) {
                logger.error("CTS: error scheduling {}: {}", task, e.getMessage());
                throw e;
            }
            return ret;
        } finally {
            // ret is non-null only when the executor returned a handle, so only tasks that were
            // actually scheduled are counted.
            if (ret != null) {
                final AtomicInteger counter = counterFor(repeat > 0, future > 0);
                long cnt = counter.incrementAndGet();
                Level level;
                // Repeating adds always log at WARNING. One-shot adds log at WARNING only when
                // their counter is above 40 and the last warning was over 60 s ago. Example: a
                // 41st pending task at time 100000, with lastWarnTime 30000, warns and sets
                // lastWarnTime to 100000.
                if (repeat > 0) {
                    level = Level.WARNING;
                } else {
                    if (cnt > 40 && lastWarnTime < System.currentTimeMillis() - 60 * 1000) {
                        lastWarnTime = System.currentTimeMillis();
                        level = Level.WARNING;
                    } else {
                        level = Level.FINE;
                    }
                }
                final String type = repeat > 0 ? "repeat" : future > 0 ? "future" : "immed";
                logger.log(level, "CTS: task added {}={} all={} {} {} {}", type, cnt, getTaskCount(), ret,
                        logger.isDebugEnabled() ? Preconditions2.callStack(2, 4) : "", logger.isDebugEnabled() ? taskCounts : "");
            } else {
                // Undoes startTask when the executor threw or returned no handle.
                finishTask(caller);
            }
        }
    }

    // Default executor backed by a scheduled thread pool.
    public class DefaultScheduler implements TaskScheduler2 {
        /**
         * Numbers the pool threads CTS-1, CTS-2 and so on, in creation order.
         */
        public final AtomicInteger threadCounter = new AtomicInteger(1);

        /**
         * Starts with four core threads. adjustPoolSize can raise this to eight but never lowers
         * it.
         */
        public final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable task) {
                        Thread t = new Thread(task, "CTS-" + threadCounter.getAndIncrement());
                        return t;
                    }
                });

        /**
         * Example: with 6 immediate tasks counted and 4 core threads, the core size becomes 6.
         * With 12 counted it becomes 8, and once at 8 nothing changes.
         */
        public final void adjustPoolSize() {
            // Grow the pool, up to 8 threads, when immediate tasks pile up.
            int normal = normalCount.get();
            if (normal > executor.getCorePoolSize() && executor.getCorePoolSize() < 8) {
                executor.setCorePoolSize(Math.min(normal, 8));
                logger.warn("Increased thread pool to {}", executor.getCorePoolSize());
            }
        }

        @Override
        public ScheduledTask scheduleDelayed(Runnable task, long delay, String who) {
            adjustPoolSize();
            ScheduledTask runTask = new ScheduledTask(task, delay, 0, who);
            // The executor gets the wrapper, not the raw task, so TrackedTask.run does the finish
            // bookkeeping. The future is attached only after schedule returns, so a cancel in
            // between sees a null future.
            runTask.setFuture(executor.schedule(runTask, delay, TimeUnit.MILLISECONDS));
            return runTask;
        }

        @Override
        public ScheduledTask scheduleRepeating(Runnable task, long delay, long repeat, String who) {
            adjustPoolSize();
            ScheduledTask runTask = new ScheduledTask(task, delay, repeat, who);
            // The wrapper is scheduled, so repeating runs go through
            // TrackedTask.run and its error handling and timing.
            runTask.setFuture(executor.scheduleAtFixedRate(runTask, delay, repeat, TimeUnit.MILLISECONDS));
            return runTask;
        }
    }
}
