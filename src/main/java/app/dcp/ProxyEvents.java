package app.dcp;

import java.net.InetSocketAddress;

/**
 * Hears about the proxied traffic and may hold it back: each request, response, read and write is
 * allowed or refused (throttling), and connection attempts are reported.
 */
public interface ProxyEvents {

    boolean allowRequest(ProxyRequestInfo request, long size);

    boolean allowResponse(ProxyRequestInfo request, long size);

    boolean allowRead(PendingRequest request, long read);

    boolean allowWrite(PendingRequest request, long written);

    boolean isEnabled();

    void onConnectAttempt(PendingRequest request, InetSocketAddress address, String type);

    void onConnected(ProxyRequestInfo client, PendingRequest request, InetSocketAddress address);

    void stop();
}
