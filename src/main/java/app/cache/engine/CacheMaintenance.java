package app.cache.engine;

import java.util.function.LongSupplier;
import java.util.function.LongUnaryOperator;

import org.slf4j.Logger;

import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import com.velledex.utilities.logging.MoboLogger;

/**
 * Keeps the cache within its size: each pass reads the free space of the cache's disk (for example
 * {@link app.cache.FreeSpaceMonitor#queryFreeSpace()}), turns free space plus what the cache holds
 * into the cache's size (for example {@link app.cache3.DynamicCacheAllocator#allocate(long)}), sets
 * that size on the engine and evicts the least recently stored entries beyond it.
 */
public class CacheMaintenance {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheMaintenance.class.getName());

    public final CacheEngine engine;
    public volatile LongSupplier freeSpace;
    public volatile LongUnaryOperator allocation;
    public TaskScheduler2.TaskFuture future;

    public CacheMaintenance(CacheEngine engine, LongSupplier freeSpace, LongUnaryOperator allocation) {
        this.engine = engine;
        this.freeSpace = freeSpace;
        this.allocation = allocation;
    }

    public void setAllocation(LongUnaryOperator allocation) {
        this.allocation = allocation;
    }

    /**
     * One pass; returns how many entries were evicted. An allocation of 0 or less leaves the
     * engine's size as it was.
     */
    public int runOnce() {
        LongSupplier free = freeSpace;
        LongUnaryOperator alloc = allocation;
        if (free != null && alloc != null) {
            long size = alloc.applyAsLong(free.getAsLong() + engine.getCacheSize());
            if (size > 0) {
                engine.setMaxCacheBytes(size);
            }
        }
        return engine.trimToLimit();
    }

    /** Runs a pass now and then every periodMs on the task scheduler. */
    public synchronized void start(long periodMs) {
        stop();
        future = TaskScheduler.INSTANCE.scheduleRepeating(new Runnable() {
            public void run() {
                try {
                    runOnce();
                } catch (RuntimeException e) {
                    LOG.warn("Cache maintenance failed", e);
                }
            }
        }, 0, periodMs);
    }

    public synchronized void stop() {
        if (future != null) {
            future.cancel();
            future = null;
        }
    }
}
