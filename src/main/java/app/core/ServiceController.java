package app.core;

/**
 * A background worker of the app that is started (after boot) and stopped, and whose schedule an
 * override can force.
 */
public interface ServiceController {
    void start();

    void stop();

    boolean isRunning();

    boolean isOverridden();

    void resetOverride();

    void clearSchedule();
}
