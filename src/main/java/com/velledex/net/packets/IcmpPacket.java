/*
 * Builds ICMP or ICMPv6 messages in the inherited buffer at ipHeaderLen, where the ICMP header
 * starts, and reads type, code, identifier and sequence from parsed packets. build writes type and
 * code, places the four identifier and sequence bytes at offset 4, takes a sum from buildAndSum,
 * then writes the checksum. buildReply swaps the request's addresses and uses the request's IP
 * header plus its first 8 transport bytes as the data. IcmpMessage gives each type or code its
 * IPv4 and IPv6 number.
 */
package com.velledex.net.packets;

import com.velledex.utilities.ByteBufferHelper;

import java.net.InetAddress;
import java.util.Arrays;

import app.core.Preconditions2;

public class IcmpPacket extends IPPacket2 {
  public final Checksum2 checksum = InternetChecksum.instance;

  public IcmpPacket(InetAddress src, InetAddress dest) {
    this(src, dest, 8);
  }

  public IcmpPacket(InetAddress src, InetAddress dest, int ipHeaderLen) {
    super(src, dest, ipHeaderLen);
    setProtocol((byte) (getVersion() == 6 ? 58 : 1)); // ICMPv6, ICMP
  }

  public static byte codeOf(IPPacket packet) {
    return packet.getBuffer().get(packet.getHeaderLen() + 1);
  }

  /**
   * Identifier sits at offset 4 and sequence at offset 6 past the IP header, both read as signed
   * shorts.
   */
  public static short identifierOf(IPPacket packet) {
    return packet.getBuffer().getShort(packet.getHeaderLen() + 4);
  }

  public static short sequenceOf(IPPacket packet) {
    return packet.getBuffer().getShort(packet.getHeaderLen() + 4 + 2);
  }

  public static byte typeOf(IPPacket packet) {
    return packet.getBuffer().get(packet.getHeaderLen());
  }

  public byte getCode() {
    return getBuffer().get(getIpHeaderLength() + 1);
  }

  public byte getType() {
    return getBuffer().get(getIpHeaderLength());
  }

  public void fromBytes(int l3Flags, byte[] icmpBytes) {
    // A 12-byte message gives type from byte 0, code from byte 1, identifier and sequence from
    // bytes 4 to 7, and 4 data bytes from 8; copyOfRange pads with zeros if fewer than 8 bytes
    // exist, and arrays of 4 or fewer bytes are passed whole.
    build(l3Flags, icmpBytes[0], icmpBytes[1], icmpBytes.length > 4 ? Arrays.copyOfRange(icmpBytes, 4, 8) : icmpBytes, icmpBytes, 8, icmpBytes.length - 8, true);
  }

  public void buildReply(int l3Flags, IcmpMessage reqMessage, IcmpMessage replyMessage, IPPacket request, boolean needChecksum) {
    // The first message must be a type and the second a code; they fill the type and code bytes.
    Preconditions2.checkArgument(IcmpMessage.isTypeOf(reqMessage));
    Preconditions2.checkArgument(!IcmpMessage.isTypeOf(replyMessage));
    setSrc(request.getDestination());
    setDest(request.getSource());
    build(l3Flags, reqMessage.valueFor(request.getVersion() == 6), replyMessage.valueFor(request.getVersion() == 6),
        new byte[] {0, 0, 0, 0}, request.getBuffer().array(), 0, request.getHeaderLen() + 8, needChecksum);
    ByteBufferHelper.position(request.getBuffer(), 0);
    // Leaves the request buffer positioned over exactly the bytes fed to the checksum, its IP
    // header plus 8 bytes.
    ByteBufferHelper.limit(request.getBuffer(), request.getHeaderLen() + 8);
  }

  public void build(int l3Flags, byte type, byte code, byte[] sequenceNumAndIdentifier, byte[] data, int dataStart,
      int dataLen, boolean needChecksum) {
    buffer.put(ipHeaderLen, type);
    buffer.put(ipHeaderLen + 1, code);
    // The relative put advances the position to ipHeaderLen + 8; the rewind at the end resets it.
    ByteBufferHelper.position(buffer, ipHeaderLen + 4);
    buffer.put(sequenceNumAndIdentifier);
    long sum = buildAndSum(l3Flags, dataLen);
    long sum2 = 0;
    if (needChecksum) {
      // ICMPv6 sums the pseudo header from buildAndSum, ICMP (IPv4) none; then the ICMP header and
      // the data.
      sum2 = checksum.addBuffer(getVersion() == 6 ? sum : 0, buffer, ipHeaderLen, 8);
      // The complement of a long sets high bits, so only the low 16 are stored; data is added only
      // when dataLen is positive.
      sum = ~(dataLen > 0? checksum.addBytes(sum2, data, dataStart, dataLen): sum2);
      buffer.putShort(ipHeaderLen + 2, (short) (sum & 0xffff));
    } else {
      buffer.putShort(ipHeaderLen + 2, (short) 0);
    }
    ByteBufferHelper.rewind(buffer);
  }

  public enum IcmpMessage {
    TYPE_ECHOREPLY(true, 0, 129), // 0 IPv6 129

    CODE_ECHOREPLY(false, 0, 0), // 0

    TYPE_ECHOREQUEST(true, 8, 128), // 8 IPv6 128

    CODE_ECHOREQUEST(false, 0, 0), // 0

    TYPE_TIMEEXCEEDED(true, 11, 3),

    CODE_TTLEXCEEDED(false, 0, 0),

    CODE_FRAGMENTREASSEMBLYEXCEEDED(false, 1, 1),

    TYPE_DESTUNREACHABLE(true, 3, 1),

    CODE_NETUNREACHABLE(false, 0, 0),

    CODE_HOSTUNREACHABLE(false, 1, 3),

    CODE_PORTUNREACHABLE(false, 3, 4)

    ;

    public final boolean isType;
    public short ipv4Value;
    public short ipv6Value;

    IcmpMessage(boolean isType, int ipv4Value, int ipv6Value) {
      // valueFor narrows to a byte, so values above 255 are refused.
      if (ipv4Value > 0xff || ipv6Value > 0xff) {
        throw new IllegalStateException();
      }
      this.isType = isType;
      this.ipv4Value = (short) ipv4Value;
      this.ipv6Value = (short) ipv6Value;
    }

    public static IcmpMessage[] listAll() {
      return new IcmpMessage[] {TYPE_ECHOREPLY,  CODE_ECHOREPLY, TYPE_ECHOREQUEST, CODE_ECHOREQUEST,
      TYPE_TIMEEXCEEDED, CODE_TTLEXCEEDED, CODE_FRAGMENTREASSEMBLYEXCEEDED, TYPE_DESTUNREACHABLE,
      CODE_NETUNREACHABLE, CODE_HOSTUNREACHABLE, CODE_PORTUNREACHABLE};
    }

    public static boolean isTypeOf(IcmpMessage message) {
      return message.isType;
    }

    public byte valueFor(boolean ipv6) {
      return (byte) (ipv6? this.ipv6Value: this.ipv4Value);
    }

    public boolean matches(IPPacket packet) {
      // Both sides are signed bytes, so IPv6 echo reply 129 reads as -127 from the packet and from
      // valueFor and still matches.
      short valueToMatch = isType? typeOf(packet) : codeOf(packet);
      return (valueToMatch == valueFor(packet.getVersion() == 6));
    }
  }
}
