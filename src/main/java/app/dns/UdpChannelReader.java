package app.dns;

import com.velledex.net.packets.IPPacket;

import java.io.IOException;

/**
 * Relays one UDP flow of the tunnel to the network over a protected channel and its answers back.
 */
public interface UdpChannelReader extends UdpReader {

    void start() throws IOException;

    /** Sends the packet of the flow out. */
    void injectPacket(IPPacket packet) throws IOException;

    /** Tells the app the flow expired (ICMP time exceeded). */
    void sendTimeExceeded();
}
