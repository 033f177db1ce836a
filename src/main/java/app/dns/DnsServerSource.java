package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import app.dcp.ProxyTracker;

/**
 * The DNS servers of a connection, as the connection tracker knows them.
 */
public enum DnsServerSource {
    INSTANCE;

    /** The DNS servers of {@code type}; empty when the tracker knows none. */
    public List<InetAddress> getServers(ProxyTracker tracker, ConnectionType type) {
        List<InetAddress> servers = tracker == null ? null : tracker.getDnsServers(type);
        return servers == null ? Collections.<InetAddress>emptyList() : servers;
    }
}
