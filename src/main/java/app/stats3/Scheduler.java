package app.stats3;

/**
 * When the management-console tasks run next: the regular interval (the console may change it),
 * and the longer waits after failed runs (MmcIoScheduler).
 */
public interface Scheduler {

    /** Milliseconds between two successful runs. */
    long getInterval();

    /** Sets the regular interval in milliseconds, e.g. the console's check interval. */
    void setInterval(long interval);

    /**
     * Milliseconds to wait before the next run after the given number of runs in a row that
     * failed; 0 failures gives the regular interval.
     */
    long getDelay(int consecutiveFailures);

    /** Current time in milliseconds of the scheduler's clock. */
    long now();
}
