package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.SocketProvider;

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

    /**
     * The upstream socket as the bonding manager binds it to a network (Wi-Fi or cellular) before
     * it connects.
     */
    default SocketProvider getSocketProvider() {
        final SocketChannel channel = getSocket();
        return new SocketProvider() {
            @Override
            public void bindTo(android.net.Network network) throws java.io.IOException {
                if (channel == null) {
                    throw new java.io.IOException("No socket to bind");
                }
                network.bindSocket(channel.socket());
            }
        };
    }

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
