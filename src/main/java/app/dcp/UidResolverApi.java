package app.dcp;

/**
 * Resolves the app (uid) behind the device's connections, for the per-app statistics. It can be
 * switched off (the STATS_BY_APP preference) and started and stopped with the service; a uid whose
 * app went away is evicted from what it remembers.
 */
public interface UidResolverApi {

    void start();

    void stop();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Forgets what is known about {@code uid} (its app was removed or replaced). */
    void evictUid(int uid);
}
