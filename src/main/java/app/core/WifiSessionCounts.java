package app.core;

/**
 * Wi-Fi session totals over a period (StatsLoader.queryStats): the eight counters of the session
 * count rows, protected (secured) and unprotected sessions, each also counted when boosted, in a
 * dead zone, and accelerated in a dead zone. The add methods follow the names of RequestCounters,
 * which reads those rows: wifi = protected, mobile = unprotected, cacheHit / blocked = protected /
 * unprotected boosted, throttled / redirect = protected / unprotected dead zone, compressed / error
 * = protected / unprotected dead zone accelerated.
 */
public class WifiSessionCounts {

    public long wifiCount;
    public long mobileCount;
    public long cacheHitCount;
    public long blockedCount;
    public long throttledCount;
    public long redirectCount;
    public long compressedCount;
    public long errorCount;

    public void addWifiCount(long count) {
        wifiCount += count;
    }

    public void addMobileCount(long count) {
        mobileCount += count;
    }

    public void addCacheHitCount(long count) {
        cacheHitCount += count;
    }

    public void addBlockedCount(long count) {
        blockedCount += count;
    }

    public void addThrottledCount(long count) {
        throttledCount += count;
    }

    public void addRedirectCount(long count) {
        redirectCount += count;
    }

    public void addCompressedCount(long count) {
        compressedCount += count;
    }

    public void addErrorCount(long count) {
        errorCount += count;
    }

    /** Sessions on Wi-Fi the app protected. */
    public long getProtectedSessions() {
        return wifiCount;
    }

    /** Sessions on Wi-Fi the app did not protect. */
    public long getUnprotectedSessions() {
        return mobileCount;
    }

    /** Sessions the app sped up: boosted, or accelerated in a dead zone, protected or not. */
    public long getAcceleratedSessions() {
        return cacheHitCount + blockedCount + compressedCount + errorCount;
    }

    /** All Wi-Fi sessions of the period. */
    public long getCount() {
        return wifiCount + mobileCount;
    }
}
