package com.velledex.net.packets;

import java.net.InetAddress;

/**
 * Build a SYN packet with MSS and timestamp options
 */
public class SynPacket extends TcpPacket {
	
	public SynPacket(InetAddress srcAddr, int srcPort, InetAddress dstIP, int dstPort) {
		super(srcAddr, srcPort, dstIP, dstPort, 24);
		// Use MTU
		buffer.put(ipHeaderLen+20,(byte)2);//Kind of option
		buffer.put(ipHeaderLen+21,(byte)4);//Length of option
		buffer.putShort(ipHeaderLen+22, (short) 1436);//Value of option, 1500 - 20(IP Layer) - 20(TCP Layer) - 24(Options) = 1436, so MTU is 1500
	}

	public SynPacket(InetAddress srcAddr, int srcPort, InetAddress dstIP, int dstPort, long timestamp) {
		super(srcAddr, srcPort, dstIP, dstPort, calcHeaderLength(4, 10));
		buffer.put(ipHeaderLen+20,(byte)2);//Kind of option
		buffer.put(ipHeaderLen+21,(byte)4);//Length of option
		buffer.putShort(ipHeaderLen+22, (short) 1436);//Value of option, 1500 - 20(IP Layer) - 20(TCP Layer) - 24(Options) = 1436, so MTU is 1500
		
		buffer.put(ipHeaderLen+24,(byte)8);//Kind of option
		buffer.put(ipHeaderLen+25,(byte)10);//Length of option
		buffer.putInt(ipHeaderLen+26, (int) (System.currentTimeMillis()));//Timestamp value
		buffer.putInt(ipHeaderLen+30, (int) timestamp);//Timestamp echo reply
		
	}
}
