/*
 * Carries one set of connection statistics in public fields and serves them through
 * ConnectionStatsView, where several interface methods are aliases for a single field, so a write
 * under one name shows up under every other name of that field. Byte, time and request counters
 * grow through add methods that use plain long or int addition. getTotal and getCompressionSavings
 * are worked out on each call from the stored counters and are not kept in fields. equals and
 * hashCode identify a record only by source, referrer domain, date and bond mode, so two records
 * with different counters can still be equal.
 */
package app.netstats;

import com.velledex.agent.messaging.model.ConnectionType;

import app.core.TextUtils2;

/**
 * Interface methods map onto fields under unrelated names, and some setters replace while others
 * add. Check the body before calling one; for example addBytesTotal adds to bytesTotal while
 * setHeight replaces it.
 */
public class ConnectionStats2 implements ConnectionStatsView {

    /**
     * Row identifier, written only by setId; equals and hashCode ignore it.
     */
    public long id = 0L;

    /**
     * Read by getTitle and getStatSource and written by setTitle and setName; equals compares it.
     */
    public String statSource;

    /**
     * Read by getDescription and getReferrerDomain and written by setDescription and setLabelText;
     * equals compares it.
     */
    public String referrerDomain;

    public int optimizationLevel;

    /**
     * Returned by both getNetworkKind and getProfileKind and written by setActiveNetwork; it is a
     * separate field from connType.
     */
    public ConnectionType activeNetwork;

    public ConnectionType connType;

    public String serverRegionHost;

    /**
     * Read by getPort and getRetries; only setServerRegionPort writes it, because setPort stores
     * into requestsThrottled.
     */
    public int serverRegionPort;

    public long bytesFromCache;

    /**
     * Replaced by setHeight and setStartOffset and grown by addBytesTotal; getTotal does not read
     * it.
     */
    public long bytesTotal;

    public long cachedRequestTime;

    public long noncachedRequestTime;

    /**
     * The one time value behind setThreshold, setTimeoutMillis, getTimeoutMillis, getThreshold and
     * getTimestampMillis; equals and hashCode both use it.
     */
    public long date;

    public long originalContentLengthFromNetwork;

    public long compressedContentLengthFromNetwork;

    public long bytesInNonEncrypted;

    public long bytesOutNonEncrypted;

    public long bytesInEncrypted;

    public long bytesOutEncrypted;

    /**
     * Shared by getLevel, getHopCount, setLevel, setHopCount, setPort and addRequestsThrottled, so
     * any of these setters overwrites what the others stored.
     */
    public int requestsThrottled;

    /**
     * Replaced by setPacketsSent and setLength, grown by addVideoSavings, and added into getTotal.
     */
    public long videoSavings;

    public int videoThrottleRate;

    public int protectionLevel;

    /**
     * Read as getOffset and getMaxSegments, written by setRequests and setMaxSegments, and grown
     * by addRequests.
     */
    public long requests;

    public long requestsBlocked;

    public long securedWifiSessions;

    public long unSecuredWifiSessions;

    /**
     * equals compares it and hashCode hashes it.
     */
    public int bondMode;

    public int doubletapWinners;

    /**
     * Replaced by setDuration and setJitterMillis and grown by addDnsLookups.
     */
    public long dnsLookups;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long result) {
        id = result;
    }

    @Override
    public String getDescription() {
        return referrerDomain;
    }

    @Override
    public void setDescription(String desc) {
        referrerDomain = desc;
    }

    @Override
    public String getTitle() {
        return statSource;
    }

    @Override
    public void setTitle(String summary) {
        statSource = summary;
    }

    @Override
    public int getLevel() {
        return requestsThrottled;
    }

    @Override
    public void setLevel(int count) {
        requestsThrottled = count;
    }

    @Override
    public ConnectionType getNetworkKind() {
        return activeNetwork;
    }

    @Override
    public void setActiveNetwork(ConnectionType type) {
        activeNetwork = type;
    }

    @Override
    public ConnectionType getConnectionType() {
        return connType;
    }

    @Override
    public void setConnectionKind(ConnectionType type) {
        connType = type;
    }

    @Override
    public String getServerRegionHost() {
        return serverRegionHost;
    }

    @Override
    public int getPort() {
        return serverRegionPort;
    }

    @Override
    public long getBytesFromCache() {
        return bytesFromCache;
    }

    @Override
    public void setBytesFromCache(long bytes) {
        bytesFromCache = bytes;
    }

    @Override
    public long getTotal() {
        // Worked out on each call as cache bytes plus clamped compression savings plus video
        // savings, for example 500 + 600 + 100 = 1200; bytesTotal is not part of it, and a large
        // enough sum wraps around as long arithmetic does.
        return getBytesFromCache() + getCompressionSavings() + getVideoSavings();
    }

    @Override
    public void addBytesTotal(long bytes) {
        bytesTotal += bytes;
    }

    @Override
    public long getCachedRequestTime() {
        return cachedRequestTime;
    }

    @Override
    public void addCachedRequestTime(long timeSpent) {
        cachedRequestTime += timeSpent;
    }

    @Override
    public long getNoncachedRequestTime() {
        return noncachedRequestTime;
    }

    @Override
    public void addNoncachedRequestTime(long timeSpent) {
        noncachedRequestTime += timeSpent;
    }

    @Override
    public void setThreshold(long date) {
        this.date = date;
    }

    @Override
    public long getOffset() {
        return requests;
    }

    @Override
    public void addRequests(long count) {
        requests += count;
    }

    @Override
    public void setRequests(long requests) {
        this.requests = requests;
    }

    @Override
    public long getBytesTotal() {
        return bytesTotal;
    }

    @Override
    public void addBytesOutEncrypted(long bytes) {
        // Adds to bytesOutEncrypted, while setBytesOutEncrypted overwrites it.
        bytesOutEncrypted += bytes;
    }

    @Override
    public long getBytesInNonEncrypted() {
        return bytesInNonEncrypted;
    }

    @Override
    public void addBytesInNonEncrypted(long bytes) {
        // Adds to bytesInNonEncrypted, while setBytesInNonEncrypted overwrites the same field.
        bytesInNonEncrypted += bytes;
    }

    @Override
    public long getTimeoutMillis() {
        return this.date;
    }

    @Override
    public void addCompressedContentLengthFromNetwork(long length) {
        compressedContentLengthFromNetwork += length;
    }

    @Override
    public long getDnsLookups() {
        return dnsLookups;
    }

    @Override
    public void setDuration(long total) {
        // Overwrites dnsLookups, so after setDuration(10) a call to addDnsLookups(3) leaves 13.
        dnsLookups = total;
    }

    @Override
    public void addDnsLookups(long count) {
        dnsLookups += count;
    }

    @Override
    public long getOriginalContentLengthFromNetwork() {
        return originalContentLengthFromNetwork;
    }

    @Override
    public void setBytesInNonEncrypted(long bytes) {
        bytesInNonEncrypted = bytes;
    }

    @Override
    public long getRequestsBlocked() {
        return requestsBlocked;
    }

    @Override
    public void addRequestsBlocked(long count) {
        requestsBlocked += count;
    }

    @Override
    public long getBytesOutNonEncrypted() {
        return bytesOutNonEncrypted;
    }

    @Override
    public void setPacketsSent(long size) {
        // Replaces videoSavings, while addVideoSavings adds to it.
        videoSavings = size;
    }

    @Override
    public long getVideoSavings() {
        return videoSavings;
    }

    @Override
    public void addBytesFromCache(long count) {
        bytesFromCache += count;
    }

    @Override
    public long getCompressedContentLengthFromNetwork() {
        return compressedContentLengthFromNetwork;
    }

    @Override
    public void setHeight(long height) {
        bytesTotal = height;
    }

    @Override
    public long getUnSecuredWifiSessions() {
        return unSecuredWifiSessions;
    }

    @Override
    public long getBytesOutEncrypted() {
        return bytesOutEncrypted;
    }

    @Override
    public void addBytesInEncrypted(long bytes) {
        // Adds to bytesInEncrypted, while setBytesInEncrypted overwrites it.
        bytesInEncrypted += bytes;
    }

    @Override
    public void addOriginalContentLengthFromNetwork(long length) {
        originalContentLengthFromNetwork += length;
    }

    @Override
    public long getBytesInEncrypted() {
        return bytesInEncrypted;
    }

    @Override
    public void setRequestsBlocked(long count) {
        // Replaces requestsBlocked, while addRequestsBlocked adds to it.
        requestsBlocked = count;
    }

    @Override
    public long getSecuredWifiSessions() {
        return securedWifiSessions;
    }

    public void addRequestsThrottled(int count) {
        // Adds to the field that getLevel and getHopCount read, so a later setLevel, setHopCount
        // or setPort discards the running count.
        requestsThrottled += count;
    }

    public long getCompressionSavings() {
        // Original minus compressed network length, clamped at zero: original 1000 and compressed
        // 400 give 600, while compressed 1200 gives -200 and returns 0.
        long savings = originalContentLengthFromNetwork - compressedContentLengthFromNetwork;
        return savings > 0 ? savings : 0;
    }

    @Override
    public void addVideoSavings(long savings) {
        videoSavings += savings;
    }

    @Override
    public void setBytesOutEncrypted(long bytes) {
        bytesOutEncrypted = bytes;
    }

    @Override
    public void setBytesOutNonEncrypted(long bytes) {
        bytesOutNonEncrypted = bytes;
    }

    @Override
    public int getBondMode() {
        return bondMode;
    }

    @Override
    public int getOptimizationLevel() {
        return optimizationLevel;
    }

    @Override
    public int getDoubletapWinners() {
        return doubletapWinners;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        // instanceof is false for null and for other types, which leaves equal false; instances of
        // a subclass pass it. The strings are compared through TextUtils2.equalsNullSafe with its
        // flag set to true, and date and bondMode with ==.
        if (o instanceof ConnectionStats2) {
            ConnectionStats2 toCompare = (ConnectionStats2) o;
            equal = TextUtils2.equalsNullSafe(referrerDomain,
                    toCompare.getDescription(), true) &&
                    TextUtils2.equalsNullSafe(statSource,
                            toCompare.getTitle(), true) &&
                    date == toCompare.getTimeoutMillis() &&
                    bondMode == toCompare.bondMode;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes only date and bondMode, both of which equals requires to match, so equal records
        // get equal hashes; records that differ only in their strings share a hash.
        return java.util.Objects.hash(date, bondMode);
    }

    @Override
    public int getVideoThrottleRate() {
        return videoThrottleRate;
    }

    @Override
    public int getProtectionLevel() {
        return protectionLevel;
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so a subclass prints its own name; a null string
        // or enum field prints as null.
        Class<?> clz = this.getClass();
        StringBuilder builder = new StringBuilder();
        builder.append(clz.getSimpleName()).append(": ");
        builder.append("id=").append(id);
        builder.append(", statSource=").append(statSource);
        builder.append(", referrerDomain=").append(referrerDomain);
        builder.append(", optimizationLevel=").append(optimizationLevel);
        builder.append(", serverRegionHost=").append(serverRegionHost);
        builder.append(", serverRegionPort=").append(serverRegionPort);
        builder.append(", bytesFromCache=").append(bytesFromCache);
        builder.append(", bytesTotal=").append(bytesTotal);
        builder.append(", cachedRequestTime=").append(cachedRequestTime);
        builder.append(", noncachedRequestTime=").append(noncachedRequestTime);
        builder.append(", date=").append(date);
        builder.append(", connType=").append(connType);
        builder.append(", originalContentLengthFromNetwork=").append(originalContentLengthFromNetwork);
        builder.append(", compressedContentLengthFromNetwork=").append(compressedContentLengthFromNetwork);
        builder.append(", bytesInNonEncrypted=").append(bytesInNonEncrypted);
        builder.append(", bytesOutNonEcrypted=").append(bytesOutNonEncrypted);
        builder.append(", bytesInEncrypted=").append(bytesInEncrypted);
        builder.append(", bytesOutEncrypted=").append(bytesOutEncrypted);
        builder.append(", requestsThrottled=").append(requestsThrottled);
        builder.append(", videoSavings=").append(videoSavings);
        builder.append(", videoThrottleRate=").append(videoThrottleRate);
        builder.append(", protectionLevel=").append(protectionLevel);
        builder.append(", requests=").append(requests);
        builder.append(", requestsBlocked=").append(requestsBlocked);
        builder.append(", securedWifiSessions=").append(securedWifiSessions);
        builder.append(", unSecuredWifiSessions=").append(unSecuredWifiSessions);
        builder.append(", activeNetwork=").append(activeNetwork);
        builder.append(", doubletapWinners=").append(doubletapWinners);
        builder.append(", dnsLookups=").append(dnsLookups);
        builder.append(", bondMode=").append(bondMode);
        return builder.toString();
    }

    public void addSecuredWifiSessions(long count) {
        securedWifiSessions += count;
    }

    public void addUnSecuredWifiSessions(long count) {
        unSecuredWifiSessions += count;
    }

    public void setBondMode(int mode) {
        // Changes a value that equals and hashCode use, so changing it while the record is a key
        // in a hash-based set or map leaves it filed under its old hash.
        bondMode = mode;
    }

    public void addDoubletapWinners(int count) {
        doubletapWinners += count;
    }

    @Override
    public void addBytesOutNonEncrypted(long bytes) {
        bytesOutNonEncrypted += bytes;
    }

    public void setSecuredWifiSessions(long count) {
        securedWifiSessions = count;
    }

    public void setUnSecuredWifiSessions(long count) {
        unSecuredWifiSessions = count;
    }

    public void setServerRegionHost(String host) {
        serverRegionHost = host;
    }

    public void setServerRegionPort(int port) {
        serverRegionPort = port;
    }

    @Override
    public void setBytesInEncrypted(long bytes) {
        bytesInEncrypted = bytes;
    }

    public void setVideoThrottleRate(int rate) {
        videoThrottleRate = rate;
    }

    public void setProtectionLevel(int level) {
        protectionLevel = level;
    }

    public void setCompressedContentLengthFromNetwork(long length) {
        compressedContentLengthFromNetwork = length;
    }

    public void setOriginalContentLengthFromNetwork(long length) {
        originalContentLengthFromNetwork = length;
    }

    public void setCachedRequestTime(long time) {
        cachedRequestTime = time;
    }

    public void setNoncachedRequestTime(long time) {
        noncachedRequestTime = time;
    }

    public void setDoubletapWinners(int count) {
        doubletapWinners = count;
    }

    public void setOptimizationLevel(int level) {
        optimizationLevel = level;
    }

    // The view's other names for the same columns, as the data sources and the aggregator use them
    // (stat_source, referer_domain, requests_throttled, requests_total, dns_lookups, create_date,
    // active_network, video_savings, bytes_total).
    @Override
    public String getStatSource() {
        return statSource;
    }

    @Override
    public void setName(String value) {
        statSource = value;
    }

    @Override
    public String getReferrerDomain() {
        return referrerDomain;
    }

    @Override
    public void setLabelText(String label) {
        referrerDomain = label;
    }

    /** The server-region port (column server_region_port), as the data sources write and read it. */
    @Override
    public int getRetries() {
        return serverRegionPort;
    }

    @Override
    public int getHopCount() {
        return requestsThrottled;
    }

    /**
     * Stores into requestsThrottled, the field read by getLevel and getHopCount, not into
     * serverRegionPort, which getPort returns; the port is written only by setServerRegionPort.
     */
    @Override
    public void setPort(int port) {
        requestsThrottled = port;
    }

    @Override
    public void setHopCount(int hopCount) {
        requestsThrottled = hopCount;
    }

    @Override
    public long getMaxSegments() {
        return requests;
    }

    @Override
    public void setMaxSegments(long maxSegments) {
        requests = maxSegments;
    }

    @Override
    public void setJitterMillis(long jitterMillis) {
        dnsLookups = jitterMillis;
    }

    @Override
    public long getThreshold() {
        return date;
    }

    @Override
    public long getTimestampMillis() {
        return date;
    }

    @Override
    public void setTimeoutMillis(long timeoutMillis) {
        // Like setBondMode, this changes a field that equals and hashCode use, so the same care
        // applies while the record is held in a hash-based collection.
        date = timeoutMillis;
    }

    @Override
    public ConnectionType getProfileKind() {
        return activeNetwork;
    }

    @Override
    public void setLength(long length) {
        // Replaces videoSavings and so moves getTotal by the difference; for example, going from
        // 100 to 40 lowers the total by 60.
        videoSavings = length;
    }

    @Override
    public void setStartOffset(long startOffset) {
        // Replaces bytesTotal just as setHeight does, and a later addBytesTotal builds on the new
        // value.
        bytesTotal = startOffset;
    }
}
