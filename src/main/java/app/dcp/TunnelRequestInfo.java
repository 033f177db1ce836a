package app.dcp;

import java.nio.ByteBuffer;

/**
 * A proxied connection whose data the OpenVPN context moves between the client and the tunnel
 * (OpenVpnContext): the data waiting to go upstream, and the answer going downstream.
 */
public interface TunnelRequestInfo extends ProxyRequestInfo {

    /** Takes the data waiting to go upstream, or null. */
    ByteBuffer takeUpstreamBuffer();

    void setBufferDownstream(ByteBuffer buffer);

    void markDownstreamProcessed();

    void flushDownstream();
}
