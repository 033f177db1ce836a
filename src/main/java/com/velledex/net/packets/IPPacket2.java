package com.velledex.net.packets;

import com.velledex.utilities.ByteBufferHelper;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.core.Preconditions2;

/**
 * Build and Retrieve IP packet information
 */
public abstract class IPPacket2 {
	public static final int OFFSET4_PROTOCOL = 9;
	public static final int OFFSET4_TTL = 8;
	public static final int OFFSET4_ID = 4;
	public static final int OFFSET4_TOTAL_LEN = 2;
	public static final int OFFSET4_CHECKSUM = 10;
	public static final int OFFSET4_DST = 16;
	public static final int OFFSET4_SRC = 12;
	public static final int OFFSET6_PAYLOAD_LEN = 4;
	public static final int OFFSET6_PROTOCOL = 6;// If  no extension headers, store protocol the same as ipv4
	public static final int OFFSET6_HOP = 7;// same as ttl in ipv4
	public static final int OFFSET6_SRC = 8;
	public static final int OFFSET6_DST = 24;
	
	protected static final int PSEUDO_OFFSET_PROTOCOL = 1;
	protected static final int PSEUDO_OFFSET_PROTOCOL6 = 7;
	
	/**
	 * Constructor builder for a packet
	 */
	public IPPacket2(InetAddress srcaddr, InetAddress dstaddr, int dataLen) {
		if (srcaddr instanceof Inet4Address) {
			PSEUDO_HEADERv4 = ByteBuffer.wrap(new byte[] {0, 0, 0, 0});// zero, protocol, L4 length (the addresses are summed from the header)
			PSEUDO_HEADERv6 = null;
			version = 4;
			ipHeaderLen = 20;
			buffer = ByteBuffer.allocate(20+dataLen);
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.put((byte)0x45); //Version (first 4 bits): IPv4 & IHL: 5*4=20 (last 4 bits)
			buffer.put((byte) 0);//TODO Allow setting TOS
			buffer.putShort((short)(ipHeaderLen+dataLen));//TOTAL LEN
			buffer.put(new byte[] {0, 0});//ID
			buffer.put(new byte[] {0, 0, (byte) TTL_INSIDE_MIN, 0, 0, 0});//No Offset, flags; TTL, protocol (setProtocol), header checksum (buildAndSum)
			buffer.put(srcaddr.getAddress() );//Src Addr will be Inet4Address
			buffer.put(dstaddr.getAddress() );//Dst Addr
		
		} else if (srcaddr instanceof Inet6Address) {
			PSEUDO_HEADERv6 = ByteBuffer.wrap(new byte[] {0, 0, 0, 0, 0, 0, 0, 0});// L4 length, zero, next header
			PSEUDO_HEADERv4 = null;
		
			version = 6;//v6
			ipHeaderLen = 20+20;// Fix Total IP header size of 40, includes extension headers (which aren't present)
			buffer = ByteBuffer.allocate(40+dataLen);
			buffer.order(ByteOrder.BIG_ENDIAN);
			//Version, traffic class, flow label
			buffer.put(new byte[] {0x60, 0, 0, 0});
			buffer.putShort((short)dataLen);
			buffer.put((byte) 6);//Next header: TCP
			buffer.put((byte) 64);//64 hop count
			buffer.put(srcaddr.getAddress() );//Src Addr
			buffer.put(dstaddr.getAddress() );//Dst Addr, 16 byte IPv6
		} else {
			PSEUDO_HEADERv4 = null;
			PSEUDO_HEADERv6 = null;
		}
	}
	
	/**
	 * Set the TTL of this packet (IPv4 only)
	 * @param ttl time to live
	 */
	public void setTTL(final int ttl) {
		if (version == 4) {
			buffer.put(OFFSET4_TTL,(byte)ttl);

		}
	}
	
	/**
	 * Fill in the length fields and header checksum, and return the pseudo header sum
	 * @param identification identification for IPv4
	 * @param payloadLength length of the payload
	 * @return the partial checksum of the pseudo header
	 */
	public long buildAndSum(final int identification, final int payloadLength) {
		long totalSum = 0;
		switch (version) {
		case 4:
			//Version and IHL have been set to buffer already
			return buildAndSum4(identification, payloadLength);
		case 6:
			//Version and IHL have been set to buffer already
			return buildAndSum6(payloadLength);
		}
		return totalSum;
	}
	
	public long buildAndSum4(final int identification, final int payloadLength) {
		buffer.putShort(OFFSET4_TOTAL_LEN, (short) (buffer.capacity() + payloadLength));
		buffer.putShort(OFFSET4_ID, (short) (identification&0xFFFF));// Identification
		
		// Do checksum of IPHeader
		buffer.putShort(OFFSET4_CHECKSUM, (short) 0);// Clear previous checksum
		long sum = ~checksumMethod.addBuffer(0, buffer, 0, ipHeaderLen) & 0xFFFF;
		buffer.putShort(OFFSET4_CHECKSUM, (short) sum);
		
		//Create Pseudo Header sum
		PSEUDO_HEADERv4.putShort(2, (short) ((buffer.capacity() - ipHeaderLen) + payloadLength));
		sum = checksumMethod.addBuffer(0, PSEUDO_HEADERv4, 0, PSEUDO_HEADERv4.capacity());
		
		// Add source and destination addresses
		final int srcAddrOffset = OFFSET4_SRC;
		return checksumMethod.addBuffer(sum, buffer, srcAddrOffset, 8);
	}
	
	public long buildAndSum6(final int payloadLength) {
		buffer.putShort(OFFSET6_PAYLOAD_LEN, (short) (buffer.capacity() -ipHeaderLen + payloadLength));
		
		long sum = checksumMethod.addBuffer(0, buffer, OFFSET6_SRC, 32);//TODO Add offset constant
		//Create Pseudo Header sum
		PSEUDO_HEADERv6.putShort(0, (short) ((buffer.capacity() - ipHeaderLen) + payloadLength));
		return checksumMethod.addBuffer(sum, PSEUDO_HEADERv6, 0, PSEUDO_HEADERv6.capacity());
	}
	
	public void setProtocol(final byte protocol) {
		switch (version) {
		case 4:
			buffer.put(OFFSET4_PROTOCOL, protocol);
			PSEUDO_HEADERv4.put(PSEUDO_OFFSET_PROTOCOL, protocol);//TODO Check this
			break;
		case 6:
			buffer.put(OFFSET6_PROTOCOL, protocol);//TODO Add extension header processing here
			PSEUDO_HEADERv6.put(PSEUDO_OFFSET_PROTOCOL6, protocol);
			break;
		default:
			Preconditions2.checkState(false, "Not possible");
		}
	}
	
	/**
	 * Get the Buffer
	 */
	public ByteBuffer getBuffer() {
		return buffer;
	}
	

	//=====================================
	//Getters 
	public byte getProtocol() {
		switch (version) {
		case 4:
			return buffer.get(OFFSET4_PROTOCOL);
		case 6:
			return buffer.get(OFFSET6_PROTOCOL);//TODO Add Extension header processing
		}
		return 0;
	}
	
	public byte getVersion() {
		return version;
	}
	
	public int getIpHeaderLength() {
		return ipHeaderLen;
	}
	
	public byte[] getDest() {
		byte[] dst = null;
		switch (version) {
		case 4:
			dst = new byte[4];//32 bit addr
			ByteBufferHelper.position(buffer,16);
			buffer.get(dst);
			break;
		case 6:
			dst = new byte[16];//128 bit addr
			ByteBufferHelper.position(buffer,24);
			buffer.get(dst);
			break;
		default:
			Preconditions2.checkState(false, "Not possible");
		}
		return dst;
	}
	
	public byte[] getSrc() {
		byte[] src = null;
		switch (version) {
		case 4:
			src = new byte[4];//32 bit addr
			ByteBufferHelper.position(buffer,12);
			buffer.get(src);
			break;
		case 6:
			src = new byte[16];//128 bit addr
			ByteBufferHelper.position(buffer,8);
			buffer.get(src);
			break;
		default:
			Preconditions2.checkState(false, "Not possible");
		}
		return src;
	}
	
	/**
	 * Set Destination Address of this packet
	 */
	public void setDest(InetAddress destAddr) {
		switch (version) {
		case 4:
			ByteBufferHelper.position(buffer,16);
			buffer.put(destAddr.getAddress());
			break;
		case 6:
			ByteBufferHelper.position(buffer,24);
			buffer.put(destAddr.getAddress());
			break;
		default:
			Preconditions2.checkState(false, "Not possible");
		}
	}
	
	/**
	 * Set the Source Address in the IP Packet
	 */
	public void setSrc(InetAddress srcAddr) {
		switch (version) {
		case 4:
			ByteBufferHelper.position(buffer,12);
			buffer.put(srcAddr.getAddress());
			break;
		case 6:
			ByteBufferHelper.position(buffer,8);
			buffer.put(srcAddr.getAddress());
			break;
		default:
			Preconditions2.checkState(false, "Not possible");
		}
	}
	
	public void setFlags(final int flags) {
		if (version == 4) {	
			buffer.put(6, (byte) (flags & 255));
		}
	}
	
	public void setHop(final int count) {
		buffer.put(OFFSET6_HOP, (byte) count);
	}
	
	protected byte version;// 0 if undefined, 4 if IPv4, 6 if IPv6
	protected final ByteBuffer PSEUDO_HEADERv4;
	protected final ByteBuffer PSEUDO_HEADERv6;
	private final Checksum2 checksumMethod = InternetChecksum.instance;
	protected ByteBuffer buffer;
	protected int ipHeaderLen;
	/** Time-to-live in the stack of this IP packet */
	public static final int TTL_INSIDE_MIN = 64;
}
