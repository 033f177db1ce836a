package app.stats2;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.web.net.InetHelper;

import app.core.DateUtils;
import session.SessionInfo;

/**
 * Aggregation key for per-server stats; host is normalized and timestamp cut to start of day
 * before comparison.
 */
public class DomainStatKey {
    public final String domain;
    public final String statSource;
    public final String host;
    public final boolean tunnelled;
    public final String operatingMode;
    public final boolean domainCached;
    public final ConnectionType connectionType;
    public final String connectionSubType;
    public final int optimizationLevel;
    public final String serverRegionHost;
    /**
     * Not final but used in hashCode; changing it after the key is in a map would break lookups,
     * since the cached hash stays as it was.
     */
    public int serverRegionPort;
    public final long timestamp;
    public final boolean cacheable;
    /**
     * Not final but used in equals and hashCode, so it must not change while the key is in a map.
     */
    public long bytesTotal;
    public Integer cachedHash = null;

    public String getDomain() {
        return this.domain;
    }

    public String getHost() {
        return this.host;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Argument order must follow the main constructor's parameters exactly.
     */
    public DomainStatKey(SessionInfo sessionInfo) {
        this(sessionInfo.getDomain(), sessionInfo.getUser(), sessionInfo.getResource(), sessionInfo.isPersistent(), sessionInfo.getToken(), sessionInfo.isForced(), sessionInfo.getConnectionType(), sessionInfo.getMessage(), sessionInfo.getCode(), sessionInfo.getReason(), sessionInfo.getStatus(), sessionInfo.getCreatedTime(), sessionInfo.isSecure(), sessionInfo.getDeadline());
    }

    public DomainStatKey(String domain, String statSource, String host, boolean tunnelled, String operatingMode, boolean domainCached, ConnectionType connectionType, String connectionSubType, int optimizationLevel, String serverRegionHost, int serverRegionPort, long timestamp, boolean cacheable, long bytesTotal) {
        this.domain = domain;
        this.statSource = statSource;
        // Host is normalized first, so names that normalize alike give equal keys.
        this.host = InetHelper.normalizeHostname(host);
        this.tunnelled = tunnelled;
        this.operatingMode = operatingMode;
        this.domainCached = domainCached;
        this.connectionType = connectionType;
        this.connectionSubType = connectionSubType;
        this.optimizationLevel = optimizationLevel;
        this.serverRegionHost = serverRegionHost;
        this.serverRegionPort = serverRegionPort;
        this.timestamp = DateUtils.startOfDay(timestamp);
        this.cacheable = cacheable;
        this.bytesTotal = bytesTotal;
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

        DomainStatKey rhs = (DomainStatKey) obj;
        // connectionSubType is left out here and in hashCode, so keys differing only by it are
        // equal.
        return new EqualsBuilder().append(this.domain, rhs.domain)
                .append(this.statSource, rhs.statSource)
                .append(this.host, rhs.host)
                .append(this.tunnelled, rhs.tunnelled)
                .append(this.operatingMode, rhs.operatingMode)
                .append(this.domainCached, rhs.domainCached)
                .append(this.connectionType, rhs.connectionType)
                .append(this.optimizationLevel, rhs.optimizationLevel)
                .append(this.serverRegionHost, rhs.serverRegionHost)
                .append(this.serverRegionPort, rhs.serverRegionPort)
                .append(this.timestamp, rhs.timestamp)
                .append(this.cacheable, rhs.cacheable)
                .append(this.bytesTotal, rhs.bytesTotal)
                .isEquals();
    }

    @Override
    public int hashCode() {
        if (this.cachedHash == null) {
            this.cachedHash = new HashCodeBuilder(17, 37)
                    .append(this.domain)
                    .append(this.statSource)
                    .append(this.host)
                    .append(this.tunnelled)
                    .append(this.operatingMode)
                    .append(this.domainCached)
                    .append(this.connectionType)
                    .append(this.optimizationLevel)
                    .append(this.serverRegionHost)
                    .append(this.serverRegionPort)
                    .append(this.timestamp)
                    .append(this.cacheable)
                    .append(this.bytesTotal)
                    .toHashCode();
        }

        return this.cachedHash;
    }
}
