package app.dns;

import com.velledex.net.packets.IPPacket;
import com.velledex.net.packets.IcmpPacket;
import com.velledex.net.packets.UDPHeader;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.slf4j.Logger;

import app.bandwidth.SocketManager;

/**
 * Relays the UDP flow to one destination (not DNS: the DNS manager answers those) for the VPN
 * service (HostServices.createUDPReader): the apps' datagrams go out over a datagram channel the
 * service protects from the tunnel, and each datagram the destination sends back is written into
 * the tunnel as a UDP packet from the destination to the app that sent last.
 */
public class ProtectedUdpReader implements UdpChannelReader, Runnable {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProtectedUdpReader.class.getSimpleName());

    /** The largest datagram a UDP packet can carry. */
    public static final int MAX_DATAGRAM = 65535;

    public final SocketManager sockets;
    public final PacketWriter tunnel;
    public final InetSocketAddress destination;
    /** The app end the answers go to: the source of the last packet sent out. */
    public volatile InetSocketAddress appAddress;
    /** The last packet sent out (an ICMP time exceeded quotes its header). */
    public volatile IPPacket lastPacket;
    public volatile long lastUsed = System.currentTimeMillis();

    public DatagramChannel channel;
    public Thread thread;
    public volatile boolean running;

    public ProtectedUdpReader(SocketManager sockets, PacketWriter tunnel, InetSocketAddress source,
                              InetSocketAddress destination) {
        this.sockets = sockets;
        this.tunnel = tunnel;
        this.appAddress = source;
        this.destination = destination;
    }

    /** Opens the protected channel to the destination and starts reading its answers. */
    @Override
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        channel = sockets.createDatagramChannel(destination, true);
        channel.configureBlocking(true);
        channel.connect(destination);
        running = true;
        thread = new Thread(this, "UdpReader-" + destination);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void injectPacket(IPPacket packet) throws IOException {
        lastUsed = System.currentTimeMillis();
        lastPacket = IPPacket.clone(packet);
        appAddress = new InetSocketAddress(packet.getSource(),
                UDPHeader.getSourcePort(packet.getBuffer(), packet.getHeaderLen()));
        ByteBuffer payload = packet.getBuffer().duplicate();
        payload.limit(packet.getHeaderLen() + packet.getPayloadLen());
        payload.position(packet.getL4PayloadOffset());
        channel.write(payload);
    }

    @Override
    public void run() {
        ByteBuffer in = ByteBuffer.allocate(MAX_DATAGRAM);
        while (running) {
            try {
                in.clear();
                int n = channel.read(in);
                if (n < 0) {
                    break;
                }
                in.flip();
                lastUsed = System.currentTimeMillis();
                InetSocketAddress app = appAddress;
                UDPHeader header = new UDPHeader(destination.getAddress(), app.getAddress());
                header.build(0, destination, app, in, true);
                tunnel.write(header, in);
            } catch (IOException e) {
                if (running) {
                    LOG.warn("UDP relay to {} failed: {}", destination, e.getMessage());
                }
                break;
            }
        }
        running = false;
    }

    /** The flow expired: the app gets an ICMP time exceeded quoting its last packet. */
    @Override
    public void sendTimeExceeded() {
        IPPacket request = lastPacket;
        if (request == null) {
            return;
        }
        try {
            IcmpPacket icmp = new IcmpPacket(request.getDestination(), request.getSource());
            icmp.buildReply(0, IcmpPacket.IcmpMessage.TYPE_TIMEEXCEEDED, IcmpPacket.IcmpMessage.CODE_TTLEXCEEDED,
                    request, true);
            tunnel.write(icmp, request.getBuffer());
        } catch (IOException | RuntimeException e) {
            LOG.warn("UDP relay to {}: no time exceeded: {}", destination, e.getMessage());
        }
    }

    @Override
    public int getOutsidePort() {
        DatagramChannel c = channel;
        return c == null ? 0 : c.socket().getLocalPort();
    }

    @Override
    public long getLastUsed() {
        return lastUsed;
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (channel != null) {
            sockets.close(channel);
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public String toString() {
        return "UdpReader[" + appAddress + " -> " + destination + " port=" + getOutsidePort() + "]";
    }
}
