/*
 * Interface listing the getters, setters and accumulating add methods that a connection-statistics
 * object exposes: hosts, referrer, stat source, levels, byte counters for cached, encrypted and
 * non-encrypted traffic, request timings and connection types. It declares no state, so whether an
 * add method and a set method of the same name share a field is left to the implementing class.
 */
package app.netstats;

import com.velledex.agent.messaging.model.ConnectionType;

public interface ConnectionStatsView {

    /**
     * Getters return int for modes, levels and counts of retries or hops, and long for byte
     * counts, times and ids.
     */
    String getServerRegionHost();
    String getReferrerDomain();
    String getStatSource();
    int getBondMode();
    int getProtectionLevel();
    int getOptimizationLevel();
    int getDoubletapWinners();
    int getVideoThrottleRate();
    int getRetries();
    int getHopCount();
    long getTimestampMillis();
    long getMaxSegments();
    long getOriginalContentLengthFromNetwork();
    long getThreshold();
    long getOffset();
    long getId();
    long getBytesFromCache();
    long getBytesOutEncrypted();
    long getTotal();
    long getBytesInNonEncrypted();
    /**
     * getNoncachedRequestTime, getCachedRequestTime, getBytesTotal and getDnsLookups pair with add
     * methods below but have no matching setter.
     */
    long getNoncachedRequestTime();
    long getBytesTotal();
    long getRequestsBlocked();
    long getBytesInEncrypted();
    long getSecuredWifiSessions();
    long getDnsLookups();
    long getUnSecuredWifiSessions();
    long getCachedRequestTime();
    long getBytesOutNonEncrypted();
    /**
     * The three ConnectionType getters (getConnectionType, getProfileKind, getNetworkKind) and the
     * two setters (setConnectionKind, setActiveNetwork) use different names, so this interface
     * alone does not say which setter feeds which getter.
     */
    ConnectionType getConnectionType();
    ConnectionType getProfileKind();

    void setPort(int port);
    void setHopCount(int hopCount);
    void setStartOffset(long startOffset);
    void addNoncachedRequestTime(long timeSpent);
    void setThreshold(long threshold);
    void addBytesTotal(long bytes);
    void setHeight(long height);
    void setLength(long length);
    void addBytesInNonEncrypted(long bytes);
    void setRequestsBlocked(long requestsBlocked);
    void setBytesOutEncrypted(long bytesOutEncrypted);
    void addOriginalContentLengthFromNetwork(long length);
    void setName(String value);
    void setLabelText(String label);
    void addBytesInEncrypted(long bytes);
    void setBytesFromCache(long bytesFromCache);
    void setMaxSegments(long maxSegments);
    void addDnsLookups(long count);
    void addCachedRequestTime(long timeSpent);
    void setJitterMillis(long jitterMillis);
    void setPacketsSent(long packetsSent);
    void addBytesFromCache(long bytes);
    void addRequestsBlocked(long count);
    void setDuration(long duration);
    void setBytesInEncrypted(long bytesInEncrypted);
    void setConnectionKind(ConnectionType connectionKind);
    void setBytesInNonEncrypted(long bytesInNonEncrypted);
    void addBytesOutEncrypted(long bytes);
    void setActiveNetwork(ConnectionType activeNetwork);
    /**
     * addRequests and setRequests are both declared, but no getRequests is.
     */
    void addRequests(long count);
    void setTimeoutMillis(long timeoutMillis);

    // Also implemented by ConnectionStats2 under these names.
    String getDescription();
    void setDescription(String desc);
    String getTitle();
    void setTitle(String summary);
    int getLevel();
    void setLevel(int level);
    ConnectionType getNetworkKind();
    int getPort();
    void setRequests(long requests);
    long getTimeoutMillis();
    void addCompressedContentLengthFromNetwork(long length);
    long getVideoSavings();
    long getCompressedContentLengthFromNetwork();
    void addVideoSavings(long savings);
    void setBytesOutNonEncrypted(long bytesOutNonEncrypted);
    void addBytesOutNonEncrypted(long savings);
}
