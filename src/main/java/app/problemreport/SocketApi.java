package app.problemreport;

/**
 * The host's ICMP echo ("ping") socket, as the packet engine uses it for the tunnel's echo
 * requests (IcmpHandler): file descriptors are the host's; a result of 0 or less is an error.
 */
public interface SocketApi {

    /** Opens an ICMP echo socket; its descriptor, 0 or less when none could be opened. */
    int createSocket(boolean ipv6);

    /** Sends the echo request's ICMP data to the destination; the bytes sent, or 0 or less on error. */
    int sendEcho(int fd, boolean ipv6, String destination, byte[] data, int offset, int length);

    /** Waits for an echo reply; its ICMP data (the sender's address in sourceOut), null on failure. */
    byte[] receiveEcho(int fd, boolean ipv6, StringBuffer sourceOut);

    void closeSocket(int fd, boolean ipv6);
}
