/*
 * Decodes the TCP header of a received packet from the packet's own buffer at a given offset into
 * plain fields, then reads the MSS, window scale, SACK-permitted and timestamp options. The
 * constructor does all parsing, so every getter just returns a stored value, and the buffer is
 * read by absolute index without moving its position. Static helpers read single fields from a raw
 * buffer and turn the flag byte into text. The flag constants and the TcpFlag enum share the same
 * bit order.
 */
package com.velledex.net.packets;

import java.nio.ByteBuffer;

import org.slf4j.Logger;

import app.core.PacketData;

/**
 * TCPPacketに、Common Headerだけでなく、オプションに格納されるミドル情報も追加する
 */
public class TcpSegment {

     /*
        TCP header info

              0                   1                   2                   3
              0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |          Source Port          |       Destination Port        |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |                        Sequence Number                        |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |                    Acknowledgment Number                      |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |  Data |       |C|E|U|A|P|R|S|F|                               |
             | Offset| Rsrvd |W|C|R|C|S|S|Y|I|            Window             |
             |       |       |R|E|G|K|H|T|N|N|                               |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |           Checksum            |         Urgent Pointer        |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |                    Options                    |    Padding    |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |                             data                              |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    */

    //reference to original packet. This is based on its bytebuffer
    public PacketData packet;
    public int srcPort;
    public int dstPort;
    public long seqNumber;
    public long ackNumber;
    public int headerLength;
    public int flags;
    public int window;

    //options
    //(1) mss
    public boolean mssSet;
    public int mss;
    public int windowScale;
    public boolean windowScaleSet;
    //can ack group
    public boolean sackPermitted;
    //timestamps for Protection from Wrapped Sequence numbers
    public boolean timestampsSet;
    public long senderTimestamp;
    public long echoTimestamp;

    //calculated use
    public int offset;
    public int payloadLength;
    public ByteBuffer buffer;
    /**
     * Cached once because values() returns a new array on every call; ordinals double as bit
     * positions in the flag byte.
     */
    public static final TcpFlag[] flagValues = TcpFlag.values();

    /** The flag bits of the TCP header (bit n is TcpFlag of ordinal n). */
    public static final int FIN = 1 << 0;
    public static final int SYN = 1 << 1;
    public static final int RST = 1 << 2;
    public static final int PSH = 1 << 3;
    public static final int ACK = 1 << 4;


    /**
     * Shared zero-length read-only buffer; any put on it throws ReadOnlyBufferException.
     */
    public static final ByteBuffer emptyBuffer = ByteBuffer.allocate(0).asReadOnlyBuffer();

    //static method
    public static int readDstPort(ByteBuffer packetBuffer, int tcpHeaderOffset) {
        // Masking turns the signed short into 0 to 65535; port 50000 reads as -15536 and masks
        // back to 50000.
        return packetBuffer.getShort(tcpHeaderOffset + 2) & 0xFFFF;
    }

    public static int headerLengthOf(IPPacket incomingPacket) {
        // The IP header length is used as the offset of the TCP header.
        int tcpHeaderOffset = incomingPacket.getHeaderLen();
        // (b & 0xF0) >> 2 equals the nibble times 4; byte 0x80 gives 128 >> 2 = 32 bytes.
        return ((incomingPacket.getBuffer().get(tcpHeaderOffset + 12) & 0xF0) >> 2);
    }

    public static boolean appendFlag(int flags, TcpFlag tcpFlag, StringBuilder sb, boolean hasPrevious) {
        // The bit position is the enum ordinal, so FIN tests bit 0 and CWR bit 7.
        if ((flags & (1 << tcpFlag.ordinal())) != 0) {
            if (hasPrevious)
                sb.append("|");
            sb.append(tcpFlag.name());
            return true;
        }
        return false;
    }

    public static String flagsToString(int flags) {
        StringBuilder sb = new StringBuilder();

        boolean hasPrevious = false;
        for (TcpFlag tf : flagValues)
            hasPrevious |= appendFlag(flags, tf, sb, hasPrevious);


        return sb.toString();
    }

    public enum TcpFlag {
        FIN, SYN, RST, PSH, ACK, URG, ECE, CWR;

        public static TcpFlag[] getAll() {
            return new TcpFlag[]{FIN, SYN, RST, PSH, ACK, URG, ECE, CWR};
        }
    }

    public enum TcpState {
        LISTEN, SYN_RECEIVED, ESTABLISHED, FIN_WAIT_1, FIN_WAIT_2, CLOSE_WAIT, CLOSING, LAST_ACK,
        TIME_WAIT, CLOSED;

        public static TcpState[] getAll() {
            return new TcpState[]{LISTEN, SYN_RECEIVED, ESTABLISHED, FIN_WAIT_1, FIN_WAIT_2, CLOSE_WAIT, CLOSING, LAST_ACK,
                    TIME_WAIT, CLOSED};
        }
    }

    /**
     * tcpPacketLength is the whole TCP segment, header plus payload, in bytes.
     */
    public TcpSegment(PacketData incomingPacket, int tcpHeaderOffset, int tcpPacketLength) {

        this.packet = incomingPacket;
        this.buffer = incomingPacket.getBuffer();
        this.offset = tcpHeaderOffset;

        //common header Port:0-4bytes
        srcPort = buffer.getShort(tcpHeaderOffset) & 0xFFFF;
        dstPort = readDstPort(buffer, tcpHeaderOffset);

        //common header Seq_number: 4bytes
        seqNumber = buffer.getInt(tcpHeaderOffset + 4) & 0xFFFFFFFFL;

        //common header Ack_number: 4bytes
        ackNumber = buffer.getInt(tcpHeaderOffset + 8) & 0xFFFFFFFFL;

        //common header offset(header length in bytes)
        headerLength = ((buffer.get(tcpHeaderOffset + 12) & 0xF0) >> 2);

        //common header flags: 1 bytes
        flags = buffer.get(tcpHeaderOffset + 13) & 0xFF;

        //window size : 2 bytes
        window = buffer.getShort(tcpHeaderOffset + 14) & 0xFFFF;


        // Example: a 60 byte segment with a 32 byte header leaves 28 payload bytes.
        payloadLength = tcpPacketLength - headerLength;

        // Runs last because it needs offset, buffer and headerLength; parseOptions is final, so no
        // subclass override can run on a half-built object.
        parseOptions();
    }


    public String describe(Logger logger, long previousSeq) {
        // Returns early so the string is not built when debug logging is off.
        if (!logger.isDebugEnabled())
            return "";

        StringBuilder sb = new StringBuilder();
        // The bracketed value is the sequence delta from previousSeq.
        sb.append("seq=").append(seqNumber).append(" (").append(seqNumber - previousSeq).append("), ")
                .append("ack=").append(ackNumber).append(", ").append("flags[").append(flags).append("]=")
                .append(getFlagsString()).append(", win=").append(window);
        if(windowScaleSet)
            sb.append(", scale=").append(windowScale);
        if(mssSet)
            sb.append(", mss=").append(mss);
        if(sackPermitted)
            sb.append(", sack=Y");
        if(timestampsSet)
            sb.append(", senderTs=").append(senderTimestamp).append(", echoTs=").append(echoTimestamp);
        sb.append(", dataLen=").append(payloadLength);

        return sb.toString();
    }

    public long getAckNumber() {
        return ackNumber;
    }

    public int getDstPort() {
        return dstPort;
    }

    public String getFlagsString() {
        return flagsToString(flags);
    }

    public int getFlags() {
        return flags;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public int getMss() {
        return mss;
    }

    public PacketData getPacket() {
        return packet;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public int getPayloadOffset() {
        return offset + headerLength;
    }

    public long getSenderTimestamp() {
        return senderTimestamp;
    }

    public long getSeqNumber() {
        return seqNumber;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public int getWindow() {
        return window;
    }

    public boolean hasFlag(int appliedFlag) {
        // Every bit in the mask must be set; hasFlag(SYN | ACK) is false for a bare SYN.
        return (flags & appliedFlag) == appliedFlag;
    }


    /**
     * Parses the TCP options that follow the 20 byte common header.
     */
    public final void parseOptions() {

        //no option exists. do nothing
        if (headerLength <= 20) return;

        //start from options
        int optionsOffset = offset + 20;
        // Clipped to the buffer limit so a data offset larger than the captured bytes cannot read
        // past the data.
        int optionsEnd = Math.min(offset + headerLength, buffer.limit());

        loop:
        for (int cursor = optionsOffset; cursor < optionsEnd; ) {
            byte op = buffer.get(cursor);

            int opLen = 0;
            switch (op) {
                case 0x00:
                    // End of option list: anything after it is padding.
                    break loop; //no more options
                case 0x01:
                    // NOP is a single byte with no length field.
                    cursor++;
                    continue; //next
            }

            // Every other kind has a length byte; stop if it lies beyond the options.
            if (cursor + 1 >= optionsEnd)
                break;
            opLen = buffer.get(cursor + 1) & 0xFF;
            // A length under 2 cannot cover its own kind and length bytes (0 would not advance the
            // cursor), and one running past the end would read outside the options, so parsing
            // stops.
            if (opLen < 2 || cursor + opLen > optionsEnd)
                break;

            switch (op) {
                // Known kinds that are too short are skipped by opLen without setting their
                // fields. MSS needs kind, length and a 2 byte value; bytes 02 04 05 B4 give 1460.
                case 0x02:
                    if (opLen < 4)
                        break;
                    mssSet = true;
                    mss = buffer.getShort(cursor + 2) & 0xFFFF; //We have to limit this rather than cast directly
                    break;
                case 0x03:
                    if (opLen < 3)
                        break;
                    windowScaleSet = true;
                    windowScale = buffer.get(cursor + 2) & 0xFF;
                    break;
                case 0x04:
                    // SACK permitted has no data, only kind and length.
                    sackPermitted = true;
                    break;
                case 0x08:
                    // Timestamps hold two 4 byte values after kind and length, read unsigned.
                    if (opLen < 10)
                        break;
                    timestampsSet = true;
                    senderTimestamp = buffer.getInt(cursor + 2) & 0xFFFFFFFFL;
                    echoTimestamp = buffer.getInt(cursor + 6) & 0xFFFFFFFFL;
                    break;
            }

            // Unknown kinds are skipped here using their length byte.
            cursor += opLen;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Summary of flags and options only; ports, sequence numbers and lengths are omitted.
        sb.append("TCPPacket").append("{")
                .append("flags=").append(getFlagsString())
                .append(" mss=").append(mss)
                .append(" scale=").append(windowScale)
                .append(" sackAllowed=").append(sackPermitted)
                .append(" tsSet=").append(timestampsSet)
                .append("}");

        return sb.toString();
    }
}
