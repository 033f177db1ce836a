package controller;

/**
 * Runs the engine's periodic checks (connectivity, quota, posture, ...) on one background thread.
 */
public interface PeriodicCheckManager {

    /** Runs the check every intervalMs, the first time after intervalMs; a check of the same name is replaced. */
    void schedule(String name, Runnable check, long intervalMs);

    void cancel(String name);

    boolean isScheduled(String name);

    void cancelAll();
}
