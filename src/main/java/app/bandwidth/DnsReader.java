package app.bandwidth;

/**
 * Where the socket protector of the running engine service is found (SocketProtectorHolder):
 * sockets that must bypass the app's own VPN ask it at each use, since the service sets it only
 * while it runs.
 */
public interface DnsReader {

    /** The running service's protector, or null when none runs. */
    SocketManager getProtector();
}
