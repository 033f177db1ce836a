package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * What the engine knows of a proxied connection: its id, the connection it uses and its upstream
 * request.
 */
public interface ProxyRequestInfo {

    int getId();

    ConnectionType getConnectionType();

    /** The upstream request of this connection (a PendingRequest), or null. */
    Object getPendingRequest();
}
