package app.stats2;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import app.core.DateUtils;
import session.SessionInfo;

/**
 * Aggregation key for request stats; every field takes part in equals and hashCode, and timestamp
 * is cut to start of day so one key covers a whole day.
 */
public class RequestStatKey {
    public final String domain;
    public final String statSource;
    public final String statSourceName;
    public final String refererDomain;
    public final boolean tunnelled;
    public final String operatingMode;
    public final boolean domainCached;
    public final ConnectionType connectionType;
    public final String connectionSubType;
    public final int optimizationLevel;
    public final String serverRegionHost;
    public final int serverRegionPort;
    public final long timestamp;
    public final boolean cacheable;
    public final boolean bytesInChunked;
    public final int videoThrottleRate;
    public final int protectionLevel;
    public final long networkAccessPointId;
    public final ConnectionType activeNetwork;
    public final int signalLevel;
    public final int bondMode;
    public Integer cachedHash;

    public ConnectionType getActiveNetwork() {
        return this.activeNetwork;
    }

    public int getBondMode() {
        return this.bondMode;
    }

    public String getConnectionSubType() {
        return this.connectionSubType;
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public String getDomain() {
        return this.domain;
    }

    public long getNetworkAccessPointId() {
        return this.networkAccessPointId;
    }

    public String getOperatingMode() {
        return this.operatingMode;
    }

    public int getOptimizationLevel() {
        return this.optimizationLevel;
    }

    public int getProtectionLevel() {
        return this.protectionLevel;
    }

    public String getRefererDomain() {
        return this.refererDomain;
    }

    public String getServerRegionHost() {
        return this.serverRegionHost;
    }

    public int getServerRegionPort() {
        return this.serverRegionPort;
    }

    public int getSignalLevel() {
        return this.signalLevel;
    }

    public String getStatSource() {
        return this.statSource;
    }

    public String getStatSourceName() {
        return this.statSourceName;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getVideoThrottleRate() {
        return this.videoThrottleRate;
    }

    public boolean isBytesInChunked() {
        return this.bytesInChunked;
    }

    public boolean isCacheable() {
        return this.cacheable;
    }

    public boolean isDomainCached() {
        return this.domainCached;
    }

    public boolean isTunnelled() {
        return this.tunnelled;
    }

    /**
     * Argument order must follow the main constructor's parameters; a swapped pair of same-typed
     * values still compiles and silently changes grouping.
     */
    public RequestStatKey(SessionInfo sessionInfo) {
        this(sessionInfo.getDomain(), sessionInfo.getUser(), sessionInfo.getHost(), sessionInfo.getPath(), sessionInfo.isPersistent(), sessionInfo.getToken(), sessionInfo.isForced(), sessionInfo.getConnectionType(), sessionInfo.getMessage(), sessionInfo.getCode(), sessionInfo.getReason(), sessionInfo.getStatus(), sessionInfo.getCreatedTime(), sessionInfo.isSecure(), sessionInfo.isLocal(), sessionInfo.getPriority(), sessionInfo.getSlots(), sessionInfo.getDeadline(), sessionInfo.getNetwork(), sessionInfo.getCounter(), sessionInfo.getBondingMode());
    }

    public RequestStatKey(String domain, String statSource, String statSourceName, String refererDomain, boolean tunnelled, String operatingMode, boolean domainCached, ConnectionType connectionType, String connectionSubType, int optimizationLevel, String serverRegionHost, int serverRegionPort, long timestamp, boolean cacheable, boolean bytesInChunked, int videoThrottleRate, int protectionLevel, long networkAccessPointId, ConnectionType activeNetwork, int signalLevel, int bondMode) {
        this.domain = domain;
        this.statSource = statSource;
        this.statSourceName = statSourceName;
        this.refererDomain = refererDomain;
        this.tunnelled = tunnelled;
        this.operatingMode = operatingMode;
        this.domainCached = domainCached;
        this.connectionType = connectionType;
        this.connectionSubType = connectionSubType;
        this.optimizationLevel = optimizationLevel;
        this.serverRegionHost = serverRegionHost;
        this.serverRegionPort = serverRegionPort;
        // All timestamps on the same day map to one value, so a day's sessions share a key.
        this.timestamp = DateUtils.startOfDay(timestamp);
        this.cacheable = cacheable;
        this.bytesInChunked = bytesInChunked;
        this.videoThrottleRate = videoThrottleRate;
        this.protectionLevel = protectionLevel;
        this.networkAccessPointId = networkAccessPointId;
        this.activeNetwork = activeNetwork;
        this.signalLevel = signalLevel;
        this.bondMode = bondMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }

        RequestStatKey rhs = (RequestStatKey) obj;
        // Field list must stay the same as in hashCode, or equal keys could hash apart and break
        // map lookups.
        return new EqualsBuilder().append(this.domain, rhs.domain)
                .append(this.statSource, rhs.statSource)
                .append(this.statSourceName, rhs.statSourceName)
                .append(this.refererDomain, rhs.refererDomain)
                .append(this.tunnelled, rhs.tunnelled)
                .append(this.operatingMode, rhs.getOperatingMode())
                .append(this.domainCached, rhs.domainCached)
                .append(this.connectionType, rhs.connectionType)
                .append(this.connectionSubType, rhs.connectionSubType)
                .append(this.optimizationLevel, rhs.optimizationLevel)
                .append(this.serverRegionHost, rhs.serverRegionHost)
                .append(this.serverRegionPort, rhs.serverRegionPort)
                .append(this.timestamp, rhs.timestamp)
                .append(this.cacheable, rhs.cacheable)
                .append(this.bytesInChunked, rhs.bytesInChunked)
                .append(this.videoThrottleRate, rhs.videoThrottleRate)
                .append(this.protectionLevel, rhs.protectionLevel)
                .append(this.networkAccessPointId, rhs.networkAccessPointId)
                .append(this.activeNetwork, rhs.activeNetwork)
                .append(this.signalLevel, rhs.signalLevel)
                .append(this.bondMode, rhs.bondMode)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Cached after first use; safe only because every field it reads is final.
        if (this.cachedHash == null) {
            this.cachedHash = new HashCodeBuilder(17, 37)
                    .append(this.domain)
                    .append(this.statSource)
                    .append(this.statSourceName)
                    .append(this.refererDomain)
                    .append(this.tunnelled)
                    .append(this.operatingMode)
                    .append(this.domainCached)
                    .append(this.connectionType)
                    .append(this.connectionSubType)
                    .append(this.optimizationLevel)
                    .append(this.serverRegionHost)
                    .append(this.serverRegionPort)
                    .append(this.timestamp)
                    .append(this.cacheable)
                    .append(this.bytesInChunked)
                    .append(this.videoThrottleRate)
                    .append(this.protectionLevel)
                    .append(this.networkAccessPointId)
                    .append(this.activeNetwork)
                    .append(this.signalLevel)
                    .append(this.bondMode)
                    .toHashCode();
        }

        return this.cachedHash;
    }

    @Override
    public String toString() {
        return "RequestStatisticAggregateKey{domain='" + this.domain +
                "', statSource='" + this.statSource +
                "', statSourceName='" + this.statSourceName +
                "', refererDomain='" + this.refererDomain +
                "', isTunnelled=" + this.tunnelled +
                ", operatingMode='" + this.operatingMode +
                "', isDomainCached=" + this.domainCached +
                ", connectionType=" + this.connectionType +
                ", connectionSubType='" + this.connectionSubType +
                "', optimizationLevel=" + this.optimizationLevel +
                ", serverRegionHost='" + this.serverRegionHost +
                "', serverRegionPort=" + this.serverRegionPort +
                ", timestamp=" + this.timestamp +
                ", cacheable=" + this.cacheable +
                ", bytesInFromNetworkChunkedProcessed=" + this.bytesInChunked +
                ", videoThrottleRate=" + this.videoThrottleRate +
                ", protectionLevel=" + this.protectionLevel +
                ", networkAccessPointId=" + this.networkAccessPointId +
                ", activeNetwork=" + this.activeNetwork +
                ", signalLevel=" + this.signalLevel +
                ", bondMode=" + this.bondMode +
                ", hashCode=" + this.cachedHash +
                '}';
    }
}
