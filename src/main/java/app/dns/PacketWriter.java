package app.dns;

import com.velledex.net.packets.IPPacket;
import com.velledex.net.packets.IPPacket2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes packets back into the tunnel: the answers the engine makes for the device's apps (DNS
 * answers, ICMP replies and errors).
 */
public interface PacketWriter {

    /** Writes one whole IP packet. */
    void write(IPPacket packet) throws IOException;

    /** Writes the packet whose IP and L4 headers {@code header} holds, followed by {@code payload}. */
    void write(IPPacket2 header, ByteBuffer payload) throws IOException;
}
