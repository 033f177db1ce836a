/*
 * Builds a TCP packet with one timestamp option: a 32 byte header, made of 20 fixed bytes, 10 for
 * the option and 2 of padding.
 */
package com.velledex.net.packets;

import java.net.InetAddress;

public class TcpTimestampPacket extends TcpPacket {
    public TcpTimestampPacket(InetAddress srcAddress, int srcPort, InetAddress dstAddress, int dstPort) {
        super(srcAddress, srcPort, dstAddress, dstPort, calcHeaderLength(10));

        //Set up the timestamp option
        buffer.put(ipHeaderLen + 20, (byte) 8); //TCP Option (Timestamps)
        buffer.put(ipHeaderLen + 21, (byte) 10); //Option length

    }

    /**
     * TsVal occupies bytes 22 to 25 after the IP header, TsEcr 26 to 29.
     */
    public void setTsVal(long tsVal) {
        buffer.putInt(ipHeaderLen + 22, (int) tsVal);
    }

    public long getTsEcr() {
        return buffer.getInt(ipHeaderLen + 26) & 0xFFFFFFFFL;
    }

    public void setTsEcr(long tsEcr) {
        buffer.putInt(ipHeaderLen + 26, (int) tsEcr);
    }
}
