package app.bandwidth;

import app.dns.TcpConnection;

/**
 * Takes the packet engine's TCP connections once they are set up (they are served and their
 * bandwidth shared from there): their request handlers' channels are registered with a selector
 * and the connections are driven by its events (ConnectionDispatcher). As the connections' key
 * registry it also takes a second (double-tapped) request handler to register.
 */
public interface ConnectionStats extends SelectionRegistry {

    void register(TcpConnection connection);
}
