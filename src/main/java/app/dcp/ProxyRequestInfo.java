package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;

import java.nio.ByteBuffer;

/**
 * What the engine knows of a proxied connection: its id, the connection it uses, and the buffers
 * the OpenVPN context moves between the client and upstream.
 */
public interface ProxyRequestInfo {

    int getId();

    ConnectionType getConnectionType();

    /** The upstream request of this connection (a PendingRequest), or null. */
    Object getPendingRequest();

    /** Takes the data waiting to go upstream, or null. */
    ByteBuffer takeUpstreamBuffer();

    void setBufferDownstream(ByteBuffer buffer);

    void markDownstreamProcessed();

    void flushDownstream();
}
