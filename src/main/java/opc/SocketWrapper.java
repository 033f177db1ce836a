package opc;

import android.net.Network;

import com.velledex.cacheengine.manager.SocketProvider;

import java.io.IOException;
import java.net.Socket;

/**
 * A plain socket as the bonding manager binds it (DnsOverHttpsClient's DNS-over-HTTPS sockets).
 */
public class SocketWrapper implements SocketProvider {
    private final Socket socket;

    public SocketWrapper(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public void bindTo(Network network) throws IOException {
        network.bindSocket(socket);
    }
}
