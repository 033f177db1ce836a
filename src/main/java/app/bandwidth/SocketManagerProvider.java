package app.bandwidth;

/**
 * Hands out the socket manager that protects sockets from the VPN tunnel, looked up at the time a
 * socket is made (the manager is set once the VPN service runs).
 */
public interface SocketManagerProvider {

    /** @return the current socket manager, or null while there is none */
    SocketManager getSocketManager();
}
