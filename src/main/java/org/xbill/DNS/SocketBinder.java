package org.xbill.DNS;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Binds the sockets the DNS resolvers open (for the VPN app: protects them from the tunnel, so the
 * resolver's own queries do not loop back into it).
 */
public interface SocketBinder {

    void bindDatagramSocket(DatagramSocket socket, SocketAddress localAddress);

    void bindSocket(Socket socket, SocketAddress localAddress);
}
