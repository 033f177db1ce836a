package app.dns;

import com.velledex.net.packets.IPPacket;

import java.net.InetSocketAddress;

/**
 * A worker of the packet engine (the ICMP handlers) that runs on its own thread while started.
 */
public interface ProxyWorker {

    /** @return false when the worker could not start */
    boolean start();

    void stop();

    /** Takes a packet of the tunnel the worker handles (the ICMP handler: an echo request). */
    void handleRequest(InetSocketAddress from, InetSocketAddress to, IPPacket request);
}
