package app.stats2;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import app.core.DateUtils;

/**
 * Key for per-day connection stats: the timestamp is cut to the start of its day, so times on the
 * same day give equal keys.
 */
public class ConnectionKey {
    
    public final ConnectionType connectionType;
    
    /**
     * Stored but left out of equals and hashCode, so keys differing only here are equal.
     */
    public final String connectionSubType;
    public final String domain;
    public final long timestamp;
    public Integer cachedHash = null;

    public ConnectionKey(String domain, long timestamp, ConnectionType connectionType, String connectionSubType) {
        this.domain = domain;
        this.timestamp = DateUtils.startOfDay(timestamp);
        this.connectionType = connectionType;
        this.connectionSubType = connectionSubType;
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public String getDomain() {
        return this.domain;
    }

    public long getTimestamp() {
        return this.timestamp;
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

        ConnectionKey rhs = (ConnectionKey) obj;
        return new EqualsBuilder().append(this.domain, rhs.domain)
                .append(this.timestamp, rhs.timestamp)
                .append(this.connectionType, rhs.connectionType)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hash is computed once and reused; all fields it reads are final, so it cannot go stale.
        if (this.cachedHash == null) {
            this.cachedHash = new HashCodeBuilder(17, 37)
                    .append(this.domain)
                    .append(this.timestamp)
                    .append(this.connectionType)
                    .toHashCode();
        }
        
        return this.cachedHash;
    }
}
