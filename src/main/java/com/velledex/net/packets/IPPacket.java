/*
 * Wraps an array-backed ByteBuffer holding one raw IPv4 or IPv6 packet whose first byte sits at
 * array index 0. The constructor reads version, addresses, header length, transport protocol and
 * payload length, and throws on truncated or inconsistent lengths. The transport helpers size the
 * transport header from the protocol number, 8 bytes for ICMP and UDP and read from the segment
 * for TCP, to locate its payload. prepareL4Send narrows the shared buffer in place, while clone
 * and copy build a new packet over a fresh buffer.
 */
package com.velledex.net.packets;

import com.velledex.utilities.ByteBufferHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.core.Preconditions2;
import app.core.TextUtils2;

/********
 Processes L3 IP packet for both IPv4 and IPv6,
 supports ICMP, TCP and UDP L4 protocols
 ********/
public class IPPacket {
    public static final byte IPv4 = 4;
    public static final byte IPv6 = 6;
    /**
     * When the IPv6 next-header byte is one of these, the protocol is recorded as -1, which
     * getL4HeaderOffset rejects.
     */
    public static final byte IPv6ExtensionHeaders[] = new byte[] { // IPv6 extension header types
            0, // Hop by Hop
            60, // Destination Options
            43, // Routing
            44, // Fragment
            51, // Authentication
            50, // Encapsulating Security Payload
            (byte) 135 // Mobility
    };

    public IPPacket() {
    }

    public IPPacket(ByteBuffer buffer) {
        this.buffer = buffer;
        int byteNumber = 0;
        version = getVersion(buffer);
        switch (version) {
            case IPv4:
                // Checked before the addresses at bytes 12 to 19 are copied.
                if (buffer.limit() < 20) {
                    throw new IllegalStateException("Bad packet: truncated IPv4 header");
                }
                try {
                    byte[] v4AddressBytes = new byte[4];
                    byteNumber = 12;
                    System.arraycopy(buffer.array(), byteNumber, v4AddressBytes, 0, 4);
                    source = InetAddress.getByAddress(v4AddressBytes);
                    byteNumber = 16;
                    System.arraycopy(buffer.array(), byteNumber, v4AddressBytes, 0, 4);
                    destination = InetAddress.getByAddress(v4AddressBytes);
                    // The low nibble of byte 0 counts 32-bit words, so 0x45 gives a 20-byte
                    // header.
                    headerLen = (buffer.get(0) & 0x0F) * 4;
                    protocol = buffer.get(9);
                    // IPv4 total length covers the header too: a total of 60 with a 20-byte header
                    // leaves 40.
                    payloadLen = (buffer.getShort(2) & 0xFFFF) - headerLen;
                    // Rejects headers shorter than the fixed part, negative payloads, and header
                    // plus payload beyond the buffer limit; the sum is taken as long.
                    checkLengths(buffer, 20, headerLen, payloadLen);
                } catch (UnknownHostException ex) {
                    Preconditions2.checkState(false, "Bad packet: " + ex.getMessage());
                }
                break;
            case IPv6:
                if (buffer.limit() < 40) {
                    throw new IllegalStateException("Bad packet: truncated IPv6 header");
                }
                try {
                    byte[] v6AddressBytes = new byte[16];
                    // byteNumber is still 0 here, so the source is read from bytes 8 to 23 and the
                    // destination from 24 to 39.
                    byteNumber += 8;
                    System.arraycopy(buffer.array(), byteNumber, v6AddressBytes, 0, 16);
                    source = InetAddress.getByAddress(v6AddressBytes);
                    byteNumber += 16;
                    System.arraycopy(buffer.array(), byteNumber, v6AddressBytes, 0, 16);
                    destination = InetAddress.getByAddress(v6AddressBytes);
                    byte nh = buffer.get(6);
                    for (byte extHeader : IPPacket.IPv6ExtensionHeaders) {
                        if (extHeader == nh) {
                            // extension headers are not supported
                            nh = -1;
                            break;
                        }
                    }
                    protocol = nh;
                    headerLen = 40;
                    // Unlike IPv4, this field excludes the fixed 40-byte header.
                    payloadLen = buffer.getShort(4) & 0xFFFF;
                    checkLengths(buffer, 40, headerLen, payloadLen);
                } catch (UnknownHostException ex) {
                    Preconditions2.checkState(false, "Bad packet: " + ex.getMessage());
                }
                break;
            default:
                Preconditions2.checkState(false, "Not possible");
        }
    }

    public static IPPacket clone(IPPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(packet.getBuffer().capacity());

        // Rewinding before and after means bytes from 0 to the source limit are copied and the
        // source position ends at 0; flip gives the new buffer position 0 and a limit of the
        // copied length.
        packet.getBuffer().rewind();
        buffer.put(packet.getBuffer());
        packet.getBuffer().rewind();
        buffer.flip();

        return new IPPacket(buffer);
    }

    /********
     Make "perfect" clone of IP packet, which has backing array of
     appropriate size, so that no weird offset bugs arise
     *******/
    public static IPPacket copy(IPPacket packet) {
        // Reads from array index 0 whatever the position, so the new buffer's capacity equals the
        // source limit.
        ByteBuffer buf = ByteBuffer.allocate(packet.getBuffer().limit());
        buf.put(packet.getBuffer().array(), 0, packet.getBuffer().limit());
        ByteBufferHelper.position(buf, 0);
        return new IPPacket(buf);
    }

    public static int getVersion(ByteBuffer buffer) {
        // Shifts the sign-extended byte: 0x45 gives 4 and 0x60 gives 6, while a first byte with
        // the top bit set gives a negative version.
        return (buffer.get(0) >> 4);
    }

    private static void checkLengths(ByteBuffer buffer, int minHeaderLen, int headerLen, int payloadLen) {
        if (headerLen < minHeaderLen || payloadLen < 0 || (long) headerLen + payloadLen > buffer.limit()) {
            throw new IllegalStateException("Bad packet: headerLen=" + headerLen
                    + ", payloadLen=" + payloadLen + ", limit=" + buffer.limit());
        }
    }

    /********
     Prepare IP packet's internal ByteBuffer for sending to L4 (TCP, UDP, etc),
     by limiting and positioning buffer's payload to the beginning of L4 segment,
     so that underlying L4 protocol can read buffer directly
     ********/
    public static void prepareL4Send(IPPacket ipp) {
        ByteBuffer buffer = ipp.getBuffer();
        // Position lands after both headers, at the transport payload (IPv4 20 plus UDP 8 gives
        // 28), and the limit at the end of the IP payload; every other reader of this buffer sees
        // the change.
        ByteBufferHelper.position(buffer, ipp.getHeaderLen() + ipp.getL4HeaderOffset());
        ByteBufferHelper.limit(buffer, ipp.getHeaderLen() + ipp.getPayloadLen());
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Only updates these fields; the buffer and the header and payload lengths are left as they
     * were.
     */
    public void setPacket(int version, int protocol, InetAddress source, InetAddress destination) {
        this.version = version;
        this.protocol = protocol;
        this.source = source;
        this.destination = destination;
    }

    public InetAddress getSource() {
        return source;
    }

    public InetAddress getDestination() {
        return destination;
    }

    public int getVersion() {
        return version;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getHeaderLen() {
        return headerLen;
    }

    public int getPayloadLen() {
        return payloadLen;
    }

    public String toHexString() {
        return TextUtils2.bufferToHex(buffer);
    }

    @Override
    public String toString() {
        return "IPPacket{" +
                "buffer=" + buffer +
                ", headerLen=" + headerLen +
                ", version=" + version +
                ", protocol=" + protocol +
                ", payloadLen=" + payloadLen +
                ", source=" + source +
                ", destination=" + destination +
                '}';
    }

    protected int headerLen;
    protected int version;
    protected int protocol;
    /**
     * Bytes after the IP header, as derived in the constructor.
     */
    protected int payloadLen;
    protected InetAddress source;
    protected InetAddress destination;
    /********
     Internal ByteBuffer of "this" IP packet
     ********/
    protected ByteBuffer buffer;

    public int getL4HeaderOffset() {
        // ICMPv6 uses protocol 58, which has no case here and throws just as an IPv6 extension
        // header (-1) does.
        switch (getProtocol()) {
            case 1: // ICMP
                return 8;
            case 6: // TCP
                return TcpSegment.headerLengthOf(this);
            case 17: // UDP
                return 8;
            default:
                throw new IllegalStateException("Unsupported/unknown protocol: " + getProtocol());
        }
    }

    public int getL4PayloadOffset() {
        /****
         IP header byte length plus L4 header byte length
         ****/
        return getHeaderLen() + getL4HeaderOffset();
    }

    public String getL4PayloadAsString() {
        try {
            // Any runtime failure, such as an unsupported protocol or offsets past the array,
            // yields an empty string; invalid UTF-8 is decoded with replacement characters.
            return new String(getBuffer().array(), getL4PayloadOffset(), getL4PayloadLength(), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }

    public int getL4PayloadLength() {
        // For a UDP packet with a 40-byte IP payload this gives 32.
        return payloadLen - getL4HeaderOffset();
    }

}
