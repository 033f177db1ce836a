package app.cache3;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;

import app.dns.Dns64Listener;

/**
 * The NAT64 side of the tunnel as the DNS capture sees it (the auth providers and DNS proxies
 * pass it on; AuthenticatorManager hands in its Dns64ManagerProvider): whether a connection has
 * NAT64 prefixes, and the DNS64 manager of the current connection, which synthesizes IPv6
 * addresses and tells synthesized ones apart.
 */
public interface ServerConfig {

    /** Whether NAT64 prefixes are known on {@code connectionType}. */
    boolean isAvailable(ConnectionType connectionType);

    /** The DNS64 manager of the current connection. */
    Dns64Listener getCurrentSubHandler() throws NotFoundException;
}
