package app.model;

import java.io.Serializable;

/**
 * The agent's global preferences kept in the object store (PreferencesManager): the cache mode and
 * cache encryption, whether users may add their own sites, the days-active and console-post
 * counters, and request statistics.
 */
public class Preferences implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How cached responses are refreshed. */
    public enum CacheMode {
        /** Standard HTTP freshness rules. */
        STANDARD,
        /** Cached copies are always served as fresh. */
        ALWAYS_FRESH,
        /** The configured max-age replaces the response's own. */
        INTELLIGENTLY_FRESH,
        /** Nothing is served from the cache; traffic is only measured. */
        MEASURE_ONLY
    }

    /** Request counters since the last reset. */
    public static class Statistics implements Serializable {
        private static final long serialVersionUID = 1L;
        private long requests;
        private long hits;
        private long bytesSaved;

        public void recordRequest(boolean hit, long savedBytes) {
            requests++;
            if (hit) {
                hits++;
                bytesSaved += savedBytes;
            }
        }

        public long getRequests() { return requests; }

        public void resetStats() {
            requests = 0;
            hits = 0;
            bytesSaved = 0;
        }
    }

    private CacheMode cacheMode = CacheMode.STANDARD;
    private boolean stale;
    private boolean confirmPwUpdate;
    private boolean encryptCache;
    private boolean encryptCacheAlways;
    private boolean allowUserSites;
    private boolean setupDone;
    private long domainStatisticCount;
    private long daysActiveCount;
    private long daysActiveLastPosted;
    private long daysActiveUpdateDate;
    private long mmcLastPostTime;
    /** The console-set interval between console checks in ms; 0 or less: not set. */
    private long checkInterval;
    private final Statistics statistics = new Statistics();

    public CacheMode getCacheMode() { return cacheMode; }

    public CacheMode getMode() { return cacheMode; }

    public void setCacheMode(CacheMode cacheMode) { this.cacheMode = cacheMode; }

    /** Cached copies may be served stale while the network is down. */
    public boolean isStale() { return stale; }

    public void setStale(boolean stale) { this.stale = stale; }

    public boolean isConfirmPwUpdate() { return confirmPwUpdate; }

    public void setConfirmPwUpdate(boolean confirmPwUpdate) { this.confirmPwUpdate = confirmPwUpdate; }

    public boolean isCacheEncrypted() { return encryptCache; }

    public void setEncryptCache(boolean encryptCache) { this.encryptCache = encryptCache; }

    public void setEncryptCacheAlways(boolean encryptCacheAlways) { this.encryptCacheAlways = encryptCacheAlways; }

    public boolean isAllowUserSites() { return allowUserSites; }

    public void setAllowUserSites(boolean allowUserSites) { this.allowUserSites = allowUserSites; }

    public void setSetupDone(boolean setupDone) { this.setupDone = setupDone; }

    public void setDomainStatisticCount(long domainStatisticCount) { this.domainStatisticCount = domainStatisticCount; }

    public long getDaysActiveCount() { return daysActiveCount; }

    public void setDaysActiveCount(long daysActiveCount) { this.daysActiveCount = daysActiveCount; }

    public long getDaysActiveLastPosted() { return daysActiveLastPosted; }

    public void setDaysActiveLastPosted(long daysActiveLastPosted) { this.daysActiveLastPosted = daysActiveLastPosted; }

    public long getDaysActiveUpdateDate() { return daysActiveUpdateDate; }

    public void setDaysActiveUpdateDate(long daysActiveUpdateDate) { this.daysActiveUpdateDate = daysActiveUpdateDate; }

    public long getMmcLastPostTime() { return mmcLastPostTime; }

    public void setMmcLastPostTime(long mmcLastPostTime) { this.mmcLastPostTime = mmcLastPostTime; }

    public long getCheckInterval() { return checkInterval; }

    public void setCheckInterval(long checkInterval) { this.checkInterval = checkInterval; }

    public Statistics getStatistics() { return statistics; }

    @Override
    public String toString() {
        return "Preferences{cacheMode=" + cacheMode + ", encryptCache=" + encryptCache + ", allowUserSites="
                + allowUserSites + ", setupDone=" + setupDone + ", daysActiveCount=" + daysActiveCount + "}";
    }
}
