/*
 * Builds an outgoing TCP header inside the IP packet buffer held by the IPPacket2 base, at offset
 * ipHeaderLen, and fills in its checksum. The constructor writes the protocol number, ports, data
 * offset and a zero window. Callers then set the window as needed and call one of the
 * computeChecksum methods, which write the sequence, acknowledgment, flags and checksum before
 * rewinding the buffer.
 */
package com.velledex.net.packets;

import com.velledex.utilities.ByteBufferHelper;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class TcpPacket extends IPPacket2 {

    public final Checksum2 checksummer = InternetChecksum.instance;
    public int tcpHeaderLen; //TCP Header length in bytes

    public TcpPacket(InetAddress srcAddress, int srcPort, InetAddress dstAddress, int dstPort) {
        this(srcAddress, srcPort, dstAddress, dstPort, 20);
    }

    public TcpPacket(InetAddress srcAddress, int srcPort, InetAddress dstAddress, int dstPort, int headerLen) {
        super(srcAddress, dstAddress, headerLen);
        tcpHeaderLen = headerLen;

        //Base protocol setup
        this.setProtocol((byte) 6); //TCP
        this.setPorts(srcPort, dstPort);

        //TCPHeader setup
        this.buffer.put(ipHeaderLen + 12, (byte) ((headerLen / 4) << 4));
        this.buffer.putShort(ipHeaderLen + 14, (short) 0); //reset the window size
    }

    /**
     * Rounds the TCP header length (20 bytes plus the passed option lengths) up to a multiple of 4.
     *
     * @param lengths option lengths in bytes
     * @return header length in bytes
     */
    public static int calcHeaderLength(int... lengths) {
        int len = 20;
        for (int l : lengths)
            len += l;

        // Example: one 10 byte option gives 30, which rounds up to 32.
        return (int) (Math.ceil((float) len / 4) * 4);
    }

    public long computeChecksum(int identification, long sequenceNumber, long ackNumber, int flags) {
        long sum = computeChecksumCore(identification, sequenceNumber, ackNumber, flags, 0);
        // One's complement of the accumulated sum, kept to its low 16 bits for the header field.
        long checksum = (~sum) & 0xFFFF;

        buffer.putShort(ipHeaderLen + 16, (short) checksum);

        ByteBufferHelper.rewind(buffer);

        return checksum;
    }

    public long computeChecksumWithData(int identification, long sequenceNumber, long ackNumber, int flags, ByteBuffer payload) {

        long sum = computeChecksumCore(identification, sequenceNumber, ackNumber, flags, payload.remaining());

        // Sums the payload from its current position over its remaining bytes, on top of the
        // pseudo header and TCP header sum.
        sum = checksummer.addBuffer(sum, payload, payload.position(), payload.remaining());

        long checksum = (~sum) & 0xFFFF;

        buffer.putShort(ipHeaderLen + 16, (short) checksum);
        ByteBufferHelper.rewind(buffer);

        return checksum;
    }

    public long computeChecksumCore(int identification, long sequenceNumber, long ackNumber, int flags, int payloadRemaining) {

        long sum = buildAndSum(identification, payloadRemaining);

        buffer.putInt(ipHeaderLen + 4, (int) sequenceNumber);
        buffer.putInt(ipHeaderLen + 8, (int) ackNumber);
        buffer.put(ipHeaderLen + 13, (byte) flags);
        // The checksum field must be zero while the header is summed, so a previous checksum does
        // not feed into the new one.
        buffer.putShort(ipHeaderLen + 16, (short) 0); //reset the checksum

        sum = checksummer.addBuffer(sum, buffer, ipHeaderLen, tcpHeaderLen);
        return sum;
    }

    public int getHeaderLength() {
        return tcpHeaderLen;
    }

    public void setPorts(int srcPort, int dstPort) {
        this.buffer.putShort(ipHeaderLen, (short) srcPort);
        this.buffer.putShort(ipHeaderLen + 2, (short) dstPort);
    }

    public void setWindow(int windowSize) {
        buffer.putShort(ipHeaderLen + 14, (short) windowSize);
    }


}
