/*
 * Fills in a UDP header after an IP header of ipHeaderLen bytes in the inherited buffer and
 * computes its checksum. build sets addresses and ports, obtains the pseudo-header sum from
 * buildAndSum, writes the length, then sums the 8-byte header and the payload, which is only read.
 * buildAndSum6 supplies the IPv6 pseudo-header sum.
 */
package com.velledex.net.packets;

import com.velledex.utilities.ByteBufferHelper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class UDPHeader extends IPPacket2 {
  public static final int PORT_TLS = 443;
  public static final short UDPHEADERLEN = 8;
  private static final int OFFSET_SRCPORT = 0;
  private static final int OFFSET_DESTPORT = 2;
  private static final int OFFSET_LENGTH = 4;
  private static final int OFFSET_CHECKSUM= 6;
  private final Checksum2 checksumMethod = InternetChecksum.instance;

  public UDPHeader(InetAddress src, InetAddress dest) {
    super(src, dest, UDPHEADERLEN);
    setProtocol((byte) 17); // UDP
  }

  public static int getDestinationPort(ByteBuffer buffer, int offset) {
    // The static readers mask to 0 through 65535, while getSrcPort and getDstPort return signed
    // shorts, so port 50000 reads there as -15536.
    return buffer.getShort(offset + OFFSET_DESTPORT) & 0xFFFF;
  }

  public static int getSourcePort(ByteBuffer buffer, int offset) {
    return buffer.getShort(offset + OFFSET_SRCPORT) & 0xFFFF;
  }

  private void setDestPort(int destPort) {
    buffer.putShort(ipHeaderLen + OFFSET_DESTPORT, (short) destPort);
  }

  public void build(int l3Flags, InetSocketAddress src, InetSocketAddress dest,
                    ByteBuffer payload, boolean withChecksum) {
    setSrc(src.getAddress());
    setSrcPort(src.getPort());
    setDest(dest.getAddress());
    setDestPort(dest.getPort());
    long sum = buildAndSum(l3Flags, payload.remaining());
    buffer.putShort(ipHeaderLen+OFFSET_LENGTH, ((short) (payload.remaining() + UDPHEADERLEN)));
    // Zeroed first so a stale value does not enter the sum over the header.
    buffer.putShort(ipHeaderLen + OFFSET_CHECKSUM, (short) 0);
    // checksum is optional for IPv4 but mandatory for IPv6
    if (withChecksum || version == 6) {
      sum = checksumMethod.addBuffer(sum, buffer, ipHeaderLen, UDPHEADERLEN);
      // The payload is summed from its position over its remaining bytes without moving the
      // position.
      sum = ~checksumMethod.addBuffer(sum, payload, payload.position(), payload.remaining());
      // A computed checksum of zero is sent as 0xFFFF, since zero means "no checksum".
      buffer.putShort(ipHeaderLen + OFFSET_CHECKSUM,
          (sum & 0xffff) == 0 ? (short) 0xffff : (short) (sum & 0xffff));
    }
    ByteBufferHelper.rewind(buffer);
  }

  @Override
  public long buildAndSum6(int remaining) {
    // Sets the IPv6 payload length to header plus payload, 108 for a 100-byte payload, then sums
    // the 32 address bytes from offset 8.
    buffer.putShort(4, (short) (UDPHEADERLEN + remaining));
    long sum = checksumMethod.addBuffer(0L, buffer, 8, 32);
    PSEUDO_HEADERv6.putInt(0, UDPHEADERLEN + remaining);
    return checksumMethod.addBuffer(sum, PSEUDO_HEADERv6, 0, PSEUDO_HEADERv6.capacity());
  }

  public short getChecksum() {
    return buffer.getShort(ipHeaderLen + OFFSET_CHECKSUM);
  }

  public short getDstPort() {
    return buffer.getShort(ipHeaderLen + OFFSET_DESTPORT);
  }

  public short getSrcPort() {
    return buffer.getShort(ipHeaderLen + OFFSET_SRCPORT);
  }

  public void setSrcPort(int srcPort) {
    buffer.putShort(ipHeaderLen + OFFSET_SRCPORT, (short) srcPort);
  }
}
