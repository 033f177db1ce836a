package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import app.database.tables.DomainStatisticTable;

/**
 * A proxied request on its way to the server: the upstream side of a client connection. The
 * connection tracker (ProxyTracker) picks and binds the connection it leaves on (Wi-Fi, cellular,
 * both when double-tapped), a pipelined request follows its parent, and the OpenVPN context tells
 * it when its data went upstream.
 */
public interface PendingRequest extends ProxyRequestInfo {

    /** The upstream socket once connected, else null. */
    SocketChannel getSocket();

    InetSocketAddress getTarget();

    String getHostName();

    /** Name of the statistics source the request is counted under. */
    String getStatSource();

    boolean hasParent();

    ParentRequest getParent();

    boolean isPipelined();

    void setPipelineIndex(int index);

    boolean isUpgraded();

    ConnectionType getDefaultConnectionType();

    void setBoundType(ConnectionType type);

    void setActiveType(ConnectionType type);

    void setPrimaryType(ConnectionType type);

    void setBondingMode(DomainStatisticTable.BondingMode mode);

    void setDoubleTapped(boolean doubleTapped);

    /** The request's data went out upstream. */
    void markUpstreamSent();
}
