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

    /** Writes one whole IP packet given as its bytes (position to limit). */
    default void write(ByteBuffer packet) throws IOException {
        write(new IPPacket(packet));
    }

    /** Writes the packet whose IP and L4 headers {@code header} holds, followed by {@code payload}. */
    void write(IPPacket2 header, ByteBuffer payload) throws IOException;

    /**
     * Writes the packet like {@link #write(IPPacket2, ByteBuffer)}; {@code sentBefore} is what the
     * connection wrote before this packet (bytes), for writers that pace or count per connection.
     */
    default void write(IPPacket2 header, ByteBuffer payload, long sentBefore) throws IOException {
        write(header, payload);
    }
}
