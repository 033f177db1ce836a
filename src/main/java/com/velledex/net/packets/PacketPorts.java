/*
 * Finds a packet's destination port by reading the transport header that begins right after the IP
 * header, chosen by protocol number (6 for TCP, 17 for UDP). ICMP and ICMPv6 (1 and 58) raise
 * NotFoundException, and any other protocol raises InvalidInputException.
 */
package com.velledex.net.packets;

import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;

abstract public class PacketPorts {

	/**
	 * Get the destination port from the transport header of the packet
	 */
	public static int getPort(IPPacket packet) throws InvalidInputException, NotFoundException {
		final int protocol = packet.getProtocol();
		switch (protocol) {
		case 1:
		case 58:
			throw new NotFoundException("Port N/A for ICMP");
		case 6:
			return TcpSegment.readDstPort(packet.getBuffer(), packet.getHeaderLen());
		case 17:
			final int udpHeaderStart = packet.getHeaderLen();
			return UDPHeader.getDestinationPort(packet.getBuffer(), udpHeaderStart);
		default:
			throw new InvalidInputException("Unhandled protocol " + protocol);
		}
	}
}
