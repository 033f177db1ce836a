package sockets;

import app.bandwidth.SocketManager;
import app.bandwidth.SocketManagerProvider;
import app.bandwidth.SocketProtectorHolder;

/**
 * The process-wide socket manager provider of the engine's socket factory: the protector the VPN
 * service registered in {@link SocketProtectorHolder}, read at each use.
 */
public enum SocketFactoryProvider implements SocketManagerProvider {

    INSTANCE;

    @Override
    public SocketManager getSocketManager() {
        return SocketProtectorHolder.INSTANCE.getProtector();
    }
}
