package problemreport;

import app.problemreport.SocketApi;

/**
 * Native helpers for sockets the Java side cannot open itself (ICMP) and for closing descriptors
 * (ProcFileHelper over the mobo_prochelper_v2 library). They are the packet engine's ICMP echo
 * socket (SocketApi), which names the address family by IPv6 where these name it by IPv4.
 */
public interface ProcHelperApi extends SocketApi {

    int closeFile(int fd, boolean isTcp);

    int createIcmpSocket(boolean isV4);

    byte[] recvIcmp(int fd, boolean isV4, StringBuffer srcAddr);

    int sendIcmp(int fd, boolean isV4, String addr, byte[] bytesToSend, int offset, int length);

    default int createSocket(boolean ipv6) {
        return createIcmpSocket(!ipv6);
    }

    default int sendEcho(int fd, boolean ipv6, String destination, byte[] data, int offset, int length) {
        return sendIcmp(fd, !ipv6, destination, data, offset, length);
    }

    default byte[] receiveEcho(int fd, boolean ipv6, StringBuffer sourceOut) {
        return recvIcmp(fd, !ipv6, sourceOut);
    }

    default void closeSocket(int fd, boolean ipv6) {
        closeFile(fd, false);
    }
}
