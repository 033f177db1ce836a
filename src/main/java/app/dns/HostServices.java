package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.net.packets.IPPacket;
import com.velledex.net.packets.TcpSegment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import app.dcp.AddressResolver;

/**
 * What the host (the VPN service) does for the packet engine: writes its packets into the tunnel,
 * captures packets, opens the UDP relays of flows, knows the tunnel's routes and restarts the
 * service when the engine cannot go on.
 */
public interface HostServices extends PacketWriter {

    /** The primary connection changed to {@code type}. */
    void onConnected(ConnectionType type);

    /** Pauses the tunnel (traffic goes around it); {@code byUser} when the user asked. */
    void pause(boolean byUser);

    /** Restarts the service ({@code reason} is logged). */
    void restartService(String reason, boolean immediately);

    /** Hands a TCP segment of the tunnel to the packet capture (when capturing). */
    void capture(IPPacket packet, TcpSegment segment);

    /** Hands a UDP packet of the tunnel to the packet capture (when capturing). */
    void capture(IPPacket packet, ByteBuffer buffer);

    /** Whether the tunnel routes {@code destination}. */
    boolean hasMatchingRoute(InetAddress destination);

    /** Checks the foreground app against the apps the tunnel cannot serve. */
    void handleIncompatibleForegroundApps(AddressResolver platform);

    /** Opens the relay of the UDP flow from {@code src} to {@code dst}. */
    UdpChannelReader createUDPReader(InetSocketAddress src, InetSocketAddress dst) throws IOException;
}
