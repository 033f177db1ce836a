package app.dcp;

import java.nio.channels.SocketChannel;

import app.bandwidth.SelectionRegistry;

/**
 * What a request handler asks of the RequestManager that made it: the hosts the proxy connects to
 * directly (whitelist), a client that closed after the connect response, and a client connection
 * for a channel handed on to the proxy.
 */
public interface RequestCallbacks {

    /** A client closed a tunnel after {@code totalBytesRead} bytes; none means the host is (un)whitelisted. */
    void onClientClosed(long totalBytesRead, String targetHostName, boolean isWhitelisted);

    boolean isWhitelisted(String requestHost);

    /** A client connection (pooled or new) for the channel, registered with {@code remoteChannel}. */
    ClientConnection acquireDcpHandler(SocketChannel clientChannel, SelectionRegistry remoteChannel);
}
