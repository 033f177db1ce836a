package app.bandwidth;

/**
 * The wall clock the engine reads its times from (AbstractSecureWifiService hands its now() to the
 * cellular connection test as the test's start time).
 */
public enum Clock {
    INSTANCE;

    /** Current time in milliseconds since the epoch. */
    public long now() {
        return System.currentTimeMillis();
    }
}
