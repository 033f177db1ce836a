/*
 * Bundles the mutable state of one cache engine. This covers the current connection type with one
 * ConnectionInfo slot per type, per-index file entries and timestamps, per-account timestamps,
 * request log lines, a handle sequence and a cache generation counter. Slots and the current type
 * are changed under connectionLock, file entries under entriesLock, and log lines under the list
 * itself. updateConnectionTypeInfo is where a connection change reaches the
 * DataCompressionProxyManager, which it calls outside the lock. Getters return the collections
 * themselves, so callers share the same instances.
 */
package app.cache2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import app.account.Account2;
import app.accounts.AccountRegistry;
import app.accounts.RegistryMap;
import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.DateUtils;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.SecuritySubType;
import app.core.TextUtils2;
import app.cache.engine.CacheEngineImpl;
import app.cache.engine.ProxyResponse;
import app.filecache.FileCacheEntry;
import ab.RequestInfo;
import app.session.SessionRevalidator;
import app.stats3.ManagementConsoleManager;

/**
 * Holds state shared across DCP cache operations for a single account:
 * account info, connection state, cache stats, log lines, and entry tracking.
 */
public class DcpCacheState {
    /** The sub-type a connection slot starts with, before the connection reports its own. */
    public enum ConnectionSubType {
        NON_SECURED,
        UNKNOWN
    }

    /** Records of the response hash codes the cache has seen, by lookup key. */
    public static class ResponseHashCollector {
        /**
         * ConcurrentHashMap needs no outside lock but rejects null keys and values with
         * NullPointerException.
         */
        public final Map<String, String> hashes = new java.util.concurrent.ConcurrentHashMap<>();
    }

    /** Uids of the accounts with a request that the cache could not store, in the order seen. */
    public static class RequestTracker {
        /**
         * The wrapper guards single calls only; iteration must lock the set. Insertion order is
         * kept, so re-adding a uid leaves it at its first position.
         */
        public final Set<Integer> uncachedAccounts = java.util.Collections.synchronizedSet(new LinkedHashSet<Integer>());
    }

    /**
     * Named after CacheEngineImpl, so these messages appear under the engine's logger.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheEngineImpl.class.getName());

    // Ordering is important:
    // - Array slots are indexed by ConnectionType enum ordinal value
    public final ConnectionInfo[] connectionSlots = {
        new ConnectionInfo(ConnectionType.WIFI, ConnectionSubType.NON_SECURED.toString(),
                SecuritySubType.UNKNOWN),
        new ConnectionInfo(ConnectionType.CELLULAR, ConnectionSubType.UNKNOWN.toString(),
                SecuritySubType.NOT_APPLICABLE),
        new ConnectionInfo(ConnectionType.NONE, ConnectionSubType.UNKNOWN.toString(),
                SecuritySubType.NOT_APPLICABLE)
    };

    public final RegistryMap statsTracker;
    public final List<String> logLines;
    public final ResponseHashCollector cacheStats;
    public final RequestTracker requestTracker;
    public final AccountRegistry accountRegistry;
    /**
     * Maps a request index to its file entries in insertion order; addEntry changes it under
     * entriesLock, while getEntriesByIndex hands out the map itself.
     */
    public final Map<Integer, LinkedHashSet<FileCacheEntry>> entriesByIndex;
    /**
     * Maps a request index to the wall-clock time of its last recordTimestamp call, as read by
     * isRecentlyRecorded.
     */
    public final Map<Integer, Long> timestampsByIndex;
    public final List entryList;
    public final Map responseMap;
    /**
     * Maps an account uid to the last time given to recordAccountTimestamp or setFreshnessWindow.
     */
    public final Map accountTimestamps;
    public final Object entriesLock;
    /**
     * Starts at 0; nextSequence hands out its values, and getCacheHandle adds one to each.
     */
    public final AtomicLong sequenceCounter;
    /**
     * Guards connectionSlots and currentConnectionType in getSlot and updateConnectionTypeInfo.
     */
    public final Object connectionLock;
    public final DataCompressionProxyManager proxyManager;

    public Account2 account;
    public ManagementConsoleManager cacheInfo;
    public String pendingKey;
    public String connectionSubType;
    public int requestIndex;
    public boolean ready;
    /**
     * Starts as WIFI, so getCurrentSlot returns the WIFI slot until a connection update switches
     * it.
     */
    public ConnectionType currentConnectionType = ConnectionType.WIFI;
    public boolean chromeCachingEnabled = false;
    public boolean secureMode = false;

    /**
     * Only the proxy manager comes from outside; every collection starts empty, the sequence at 0
     * and ready false.
     */
    public DcpCacheState(DataCompressionProxyManager proxyManager) {

        this.entriesByIndex = new HashMap<>();
        this.statsTracker = new RegistryMap();
        this.cacheStats = new ResponseHashCollector();
        this.requestTracker = new RequestTracker();
        this.accountRegistry = new AccountRegistry();

        this.entriesLock = new Object();
        this.sequenceCounter = new AtomicLong();
        this.connectionLock = new Object();
        this.requestIndex = 0;
        this.ready = false;
        this.timestampsByIndex = new HashMap<>();
        this.accountTimestamps = new HashMap<>();
        this.pendingKey = null;
        this.entryList = new ArrayList<>();
        this.logLines = new LinkedList<>();
        this.responseMap = new HashMap<>();
        this.proxyManager = proxyManager;
    }

    public void setPendingKey(String path) {
        pendingKey = path;
    }

    public void recordAccountTimestamp(Account2 account, long timestamp) {
        // Keyed by the account's uid, so a null account throws NullPointerException.
        accountTimestamps.put(account.getUid(), Long.valueOf(timestamp));
    }

    public void setCacheInfo(ManagementConsoleManager cacheInfo) {
        this.cacheInfo = cacheInfo;
    }

    public void setAccount(Account2 account) {
        this.account = account;
    }

    public void setConnectionSubType(String subType) {
        connectionSubType = subType;
    }

    public void setRequestIndex(int index) {
        requestIndex = index;
    }

    public void setLegacyFlag(boolean enabled) {
    }

    public void recordTimestamp(int index) {
        // Overwrites any earlier time for the index with the current time.
        timestampsByIndex.put(Integer.valueOf(index), Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Builds the entry outside the lock, then creates the index's set on first use.
     */
    public void addEntry(int index, String path, Long size, long timestamp) {
        FileCacheEntry entry = new FileCacheEntry(path, size, timestamp);
        synchronized (entriesLock) {

            LinkedHashSet<FileCacheEntry> set = entriesByIndex.get(Integer.valueOf(index));
            if (set == null) {
                set = new LinkedHashSet<>();
                entriesByIndex.put(Integer.valueOf(index), set);
            } else {
                // Removing an equal entry first moves it to the end, because LinkedHashSet.add
                // leaves an existing element where it is; equality is FileCacheEntry's own.
                set.remove(entry);
            }
            set.add(entry);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public long nextSequence() {
        // Returns the value before the increment, so the first call gives 0 and the next gives 1.
        return sequenceCounter.getAndIncrement();
    }

    public void setChromeCachingEnabled(boolean enabled) {
        // The global config wins: when it disables DCP caching, false is stored whatever the
        // caller passed. The final value is always logged.
        if (!MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching()) {
            LOG.warn("Chrome DCP caching disabled by config");
            enabled = false;
        }
        LOG.warn("Chrome DCP caching enabled=" + enabled);
        chromeCachingEnabled = enabled;
    }

    public void setSecureMode(boolean enabled) {
        secureMode = enabled;
    }

    public AccountRegistry getAccountRegistry() {
        return accountRegistry;
    }

    public List getEntryList() {
        return entryList;
    }

    public Map getEntriesByIndex() {
        return entriesByIndex;
    }

    public ConnectionInfo getCurrentSlot() {
        return getSlot(currentConnectionType);
    }

    /** The state of the current connection (getCurrentSlot). */
    public ConnectionInfo getCurrentState() {
        return getCurrentSlot();
    }

    /**
     * A null type means the current type. The ordinal is the slot index, matching the order of
     * connectionSlots, so an ordinal of 3 or more throws ArrayIndexOutOfBoundsException.
     */
    public ConnectionInfo getSlot(ConnectionType connectionType) {
        synchronized (connectionLock) {
            if (connectionType != null) {
                return connectionSlots[connectionType.ordinal()];
            }
            return connectionSlots[currentConnectionType.ordinal()];
        }
    }

    public Map getAccountTimestamps() {
        return accountTimestamps;
    }

    public ManagementConsoleManager getCacheInfo() {
        return cacheInfo;
    }

    /**
     * Throws NotFoundException until setAccount has stored a non-null account.
     */
    public Account2 getAccount() throws NotFoundException {
        Account2 account = this.account;
        if (account == null) {
            throw new NotFoundException("Non-mobolized account doesn't exist");
        }
        return account;
    }

    public String getConnectionSubType() {
        return connectionSubType;
    }

    public int getRequestIndex() {
        return requestIndex;
    }

    public boolean isOffline() {
        return false;
    }

    public ResponseHashCollector getCacheStats() {
        return cacheStats;
    }

    public List getLogLines() {
        return logLines;
    }

    public RequestTracker getRequestTracker() {
        return requestTracker;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isChromeCachingEnabled() {
        return chromeCachingEnabled;
    }

    public boolean isSecureMode() {
        return secureMode;
    }

    public boolean isRecentlyRecorded(int index, long expiryMs) {
        Long timestamp = timestampsByIndex.get(Integer.valueOf(index));
        // Example: an index recorded at 10,000 ms with expiryMs 5,000 is recent at 14,000 (10,000
        // > 9,000) but not at 15,000. An index never recorded is never recent.
        return timestamp != null && timestamp.longValue() > System.currentTimeMillis() - expiryMs;
    }

    /**
     * Appends one line per request that has a cache key; other requests are not logged. The line
     * holds the time, then four digits for cacheable, cached body, stale and passthrough (1100
     * means cacheable with a cached body). It continues with the method, the URL and request
     * headers cut to 512 characters each, the body if any, the expiry and the lookup key.
     */
    public void logRequest(RequestInfo requestData, ProxyResponse proxyResponse, RequestCache.CacheEntry entryInfo) {
        if (entryInfo == null || entryInfo.getCacheKey() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtils.formatTimeSafe(System.currentTimeMillis(), "hh:mm:ss,SSS ")).append(
                proxyResponse.getCacheable() ? '1' : '0').append(
                proxyResponse.hasCachedBody() ? '1' : '0').append(
                proxyResponse.getStale() ? '1' : '0').append(
                proxyResponse.getPassthrough() ? '1' : '0').append(' ').append(
                requestData.getRequest().getRequestLine().getMethod()).append(' ');
        sb.append(TextUtils2.truncate(entryInfo.getCacheKey().getRequestUrl(), 512));
        sb.append(' ');
        sb.append(TextUtils2.truncate(entryInfo.getCacheKey().getRequestHeaders(), 512));
        // An empty body maps to null, so only a non-empty body is appended: whole in verbose mode,
        // otherwise cut to the configured maximum.
        if ((entryInfo.getCacheKey().getRequestBody().isEmpty() ? null : entryInfo.getCacheKey().getRequestBody()) != null) {
            sb.append(' ');
            if (Preconditions2.isVerbose()) {
                sb.append((entryInfo.getCacheKey().getRequestBody().isEmpty() ? null : entryInfo.getCacheKey().getRequestBody()));
            } else {
                sb.append(TextUtils2.truncate((entryInfo.getCacheKey().getRequestBody().isEmpty() ? null : entryInfo.getCacheKey().getRequestBody()), MoboConfigInstance.get()
                        .getGlobal().getMaxCacheInfoLength()));
            }
        }
        sb.append(' ').append(Long.toString(proxyResponse.getExpiry())).append(' ');
        sb.append(entryInfo.getLookupKey());
        // LinkedList is not thread-safe, so appends lock the list, and readers of getLogLines need
        // the same lock.
        synchronized (logLines) {
            logLines.add(sb.toString());
        }
    }

    public void setReady(boolean value) {
        ready = value;
    }

    /**
     * Same as updateConnectionTypeInfo with updateFlag true, so the given type also becomes the
     * current one.
     */
    public boolean setConnectionTypeInfo(ConnectionType connectionType, String subType,
            SecuritySubType securitySubType, PreferenceApi preferenceApi,
            ConnectionManager connectionManager) {
        return updateConnectionTypeInfo(true, connectionType, subType, securitySubType,
                preferenceApi, connectionManager);
    }

    /**
     * With updateFlag false, the given type's slot may still change, but the current type stays
     * and the proxy manager is not told. Returns true only when a new ConnectionInfo was stored.
     */
    public boolean updateConnectionTypeInfo(boolean updateFlag, ConnectionType connectionType,
            String subType, SecuritySubType securitySubType, PreferenceApi preferenceApi,
            ConnectionManager connectionManager) {

        Preconditions2.checkState(connectionType.ordinal() < connectionSlots.length);
        // The ordinal must index an existing slot; otherwise this throws IllegalStateException.
        if (connectionType.ordinal() > connectionSlots.length - 1) {
            throw new IllegalStateException("Unsupported connection type");
        }
        LOG.debug("setConnectionTypeInfo: type={} subType={} wifiSecurity={}",
                connectionType, subType, securitySubType);
        ConnectionInfo newConnectionInfo = null;
        boolean isUpdated = false;
        synchronized (connectionLock) {

            // Kept so the change test below compares against the slot of the type that was current
            // before this call.
            ConnectionType oldConnectionType = currentConnectionType;
            if (updateFlag) {
                currentConnectionType = connectionType;
            }

            // Ensure the slot of the new connection type holds that type.
            int currentSlot = connectionType.ordinal();
            Preconditions2.checkState(connectionSlots[currentSlot].hasType(connectionType));

            // Update Slot[currentSlot]
            // Error handling:
            // - fall back to the slot's subtype when none is given
            // - fall back to the slot's wifi security subtype when none is given
            connectionSlots[currentSlot].validate();
            String oldSubtype = connectionSlots[currentSlot].getSubType();
            SecuritySubType oldSecuritySubType = connectionSlots[currentSlot].getSecurity();
            // A null or empty subtype keeps the slot's current one.
            if (subType == null || subType.isEmpty()) {
                subType = oldSubtype;
            }
            // For WIFI, a null security keeps the slot's value; every other type ends up
            // NOT_APPLICABLE, whatever was passed.
            if (securitySubType == null || connectionType != ConnectionType.WIFI) {
                securitySubType = oldSecuritySubType;
            }
            if (connectionType != ConnectionType.WIFI) {
                securitySubType = SecuritySubType.NOT_APPLICABLE;
            }
            // The new values are compared with the previously current type's slot, not the target
            // slot. Example: with WIFI current, a CELLULAR update equal to the CELLULAR slot still
            // differs from the WIFI slot, so the CELLULAR slot is replaced and true is returned.
            boolean isConnectionInfoChanged = !connectionSlots[oldConnectionType.ordinal()]
                    .matches(connectionType, subType, securitySubType);

            // Change the current slot
            if (isConnectionInfoChanged) {
                isUpdated = true;
                newConnectionInfo = new ConnectionInfo(connectionType, subType, securitySubType);
                connectionSlots[currentSlot] = newConnectionInfo;
            }
        }

        // newConnectionInfo is non-null whenever isUpdated is true.
        if (isUpdated && updateFlag) {
            proxyManager.updateDcpConfig(newConnectionInfo, preferenceApi, connectionManager);
        }

        return isUpdated;
    }


    // ------------------------------------------------------------------ the cache engine's view

    /** Bumped when the whole cache is purged: entries of an older generation are not served. */
    public volatile int cacheGeneration = 0;
    /** Whether the request's comment goes into the cache entry (diagnostics). */
    public volatile boolean commentEnabled = false;
    /** Whether the age of a cached header file is checked against the age of its body file. */
    public volatile boolean ageCheckEnabled = true;
    /** The freshness policy for responses that carry no expiry of their own. */
    public volatile SessionRevalidator freshnessPolicy = new SessionRevalidator();

    /** A new cache handle for a request: unique while the engine runs, never 0. */
    public long getCacheHandle() {
        // The first call returns 1, then 2, 3 and so on.
        return nextSequence() + 1;
    }

    /** Notes that a request of the account could not be stored. */
    public void markUncached(int accountUid) {
        // Marking an account twice keeps it once, at its first position.
        requestTracker.uncachedAccounts.add(accountUid);
    }

    public int getCacheGeneration() {
        return cacheGeneration;
    }

    public void nextCacheGeneration() {
        // The increment is a read plus a write, so it is locked to keep concurrent bumps from
        // being lost; volatile lets readers see the new value without the lock.
        synchronized (this) {
            cacheGeneration++;
        }
    }

    public boolean isCommentEnabled() {
        return commentEnabled;
    }

    public boolean isAgeCheckEnabled() {
        return ageCheckEnabled;
    }

    public SessionRevalidator getFreshnessPolicy() {
        return freshnessPolicy;
    }

    /** The session state request configs are applied with: the same freshness policy. */
    public SessionRevalidator getSessionState() {
        // Returns the same object as getFreshnessPolicy, so both names share one state.
        return freshnessPolicy;
    }

    /** Starts the account's freshness window at the given time (0 clears it). */
    public void setFreshnessWindow(Account2 account, long timestamp) {
        // Stores the time under the account's uid in accountTimestamps.
        recordAccountTimestamp(account, timestamp);
    }

}
