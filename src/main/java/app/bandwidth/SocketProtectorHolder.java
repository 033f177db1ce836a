package app.bandwidth;

public enum SocketProtectorHolder implements DnsReader, SocketManagerProvider {

    INSTANCE;

    /**
     * Shared by every binder; null until set, and binders then leave sockets unprotected.
     */
    public static SocketManager protector;

    public static void setProtector(SocketManager sm) {
        protector = sm;
    }

    @Override
    public SocketManager getProtector() {
        return protector;
    }

    /** The protector set at the time a socket is made (null while the VPN service is not up). */
    @Override
    public SocketManager getSocketManager() {
        return protector;
    }
}
