/*
 * Hooks the proxy calls per connection: whether forwarding is enabled and allowed for a request
 * id, what address a host and port resolve to, whether a response may be retried under a
 * forwarding config, and reports of bytes, errors and finish.
 */
package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.utilities.exceptions.DataCompressionProxyException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

public interface ProxyConnector {

    boolean isEnabled();

    void onError(DataCompressionProxyException exc);

    void onBytes(long bytes);

    boolean isForwardingAllowed(int id);

    void onFinish();

    InetSocketAddress resolveAddress(String host, int port) throws UnknownHostException;

    /**
     * Returns whether the request goes through the compression proxy (forwarding).
     */
    boolean shouldForwardRequest(int id, InetAddress requestDest, String requestPath, String requestHost,
                                 ConnectionCallback request, String targetHostName, int targetPort,
                                 DataCompressionProxyForwardingConfig forwardingConfig, int requestId, ConnectionType connectionType,
                                 boolean analyzeParameters);

    /**
     * Decided from the response together with the forwarding config that carried the request.
     */
    boolean isRetryableResponse(final HttpResponse response, final DataCompressionProxyForwardingConfig config);
}
