package app.bandwidth;

import com.velledex.web.net.SslChannel;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

/**
 * The engine service's sockets: opening and closing the channels of the connections it makes,
 * keeping TLS sessions for reuse, counting open sockets, charging sockets' traffic to the app
 * they serve, and protecting sockets so that their traffic leaves the device outside the app's own
 * VPN (VpnCacheService; the proxy-mode CacheService leaves them as they are).
 */
public interface SocketManager {

    /** A non-blocking channel for a connection to the address. */
    SocketChannel createChannel(InetSocketAddress address) throws IOException;

    DatagramChannel createDatagramChannel(InetSocketAddress address, boolean shouldProtect) throws IOException;

    /** Closes the channel (null is ignored) and drops the TLS session kept for it. */
    void close(Channel socket);

    void close(DatagramChannel socket);

    /** Sockets opened and not yet closed. */
    int getOpenSockets();

    /** Counts a socket opened elsewhere. */
    void incrementOpenSocket();

    /** The TLS session kept for the channel, or null. */
    SslChannel getSession(SocketChannel socket);

    /** Keeps the TLS session for reuse on its channel. */
    void recycle(SslChannel ssl);

    /** Charges the socket's traffic to the app with the uid. */
    void tagSocket(SocketChannel socket, int uid);

    /** Keeps the socket with the file descriptor out of the VPN; true when done. */
    boolean protectSocket(int socketfd);

    boolean protectSocket(DatagramSocket socket, boolean shouldProtect);

    boolean protectSocket(Socket socket, InetSocketAddress address);
}
