package app.bandwidth;

public enum SocketProtectorHolder implements DnsReader {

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
}
