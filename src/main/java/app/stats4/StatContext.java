/*
 * Serializable per-request context that StatTracker.createContext fills and
 * StatCounters.accumulate reads to split counts. Process id, key and connection type are given at
 * construction. The success, offline, host, method, protocol, region and label fields stay null
 * until their setters run.
 */
package app.stats4;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;

public class StatContext implements Serializable {
    public Integer processId;
    /**
     * These boxed flags are unboxed by StatCounters.accumulate, so both must be set before a
     * context reaches it, or a NullPointerException follows.
     */
    public Boolean succeeded;
    public Boolean offline;
    public String key;
    public String protocol;
    public String host;
    public String region;
    public String method;
    public String label;
    /**
     * The connection type chooses the cellular, Wi-Fi or other counters, and any value other than
     * CELLULAR or WIFI, including null, falls into other.
     */
    public final ConnectionType connectionType;

    public StatContext(int processId, String key, ConnectionType connectionType) {
        this.processId = processId;
        this.key = key;
        this.connectionType = connectionType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public Boolean getSucceeded() {
        return succeeded;
    }

    public void setSucceeded(Boolean succeeded) {
        this.succeeded = succeeded;
    }

    public String getKey() {
        return key;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getRegion() {
        return region;
    }

    public Integer getProcessId() {
        return processId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Boolean getOffline() {
        return offline;
    }

    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public int hashCode() {
        // The hash comes from the key alone, so the key must be non-null when hashed, and contexts
        // with the same key hash alike.
        return (key.hashCode());
    }
}
