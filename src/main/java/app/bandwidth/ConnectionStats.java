package app.bandwidth;

import app.dns.TcpConnection;

/**
 * Takes the packet engine's TCP connections once they are set up (they are served and their
 * bandwidth shared from there).
 */
public interface ConnectionStats {

    void register(TcpConnection connection);
}
