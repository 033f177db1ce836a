package problemreport;

/**
 * Native helpers for sockets the Java side cannot open itself (ICMP) and for closing descriptors
 * (ProcFileHelper over the mobo_prochelper_v2 library).
 */
public interface ProcHelperApi {

    int closeFile(int fd, boolean isTcp);

    int createIcmpSocket(boolean isV4);

    byte[] recvIcmp(int fd, boolean isV4, StringBuffer srcAddr);

    int sendIcmp(int fd, boolean isV4, String addr, byte[] bytesToSend, int offset, int length);
}
