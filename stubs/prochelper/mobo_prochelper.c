/*
 * Stand-in for the app's native helper libmobo_prochelper_v2 (README "Stand-ins"): the library is not
 * in the repository. ProcFileHelper loads it with System.loadLibrary and declares the JNI natives; this
 * file holds the ones the program calls, the ICMP echo socket the packet engine relays the tunnel's
 * pings through (IcmpHandler over ProcFileHelper as its SocketApi). The build compiles it with gcc
 * into target/native.
 *
 * - The socket is the unprivileged ICMP datagram socket Android gives apps; where the system refuses
 *   it (net.ipv4.ping_group_range), a raw ICMP socket, which needs root (CAP_NET_RAW).
 * - A raw socket sees every ICMP message of the host: only echo replies are handed back, as a datagram
 *   socket does, and without the IPv4 header, so both kinds hand back the ICMP message alone.
 * - Errors are negative errno values; recvIcmpImpl answers null.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_velledex_proxyserver_stats_ProcFileHelper_createIcmpSocketImpl(
        JNIEnv *env, jclass cls, jboolean isV4) {
    int family = isV4 ? AF_INET : AF_INET6, proto = isV4 ? IPPROTO_ICMP : IPPROTO_ICMPV6;
    int fd = socket(family, SOCK_DGRAM, proto);
    if (fd < 0) fd = socket(family, SOCK_RAW, proto);
    return fd < 0 ? -errno : fd;
}

JNIEXPORT jint JNICALL Java_com_velledex_proxyserver_stats_ProcFileHelper_sendIcmpImpl(
        JNIEnv *env, jclass cls, jint fd, jboolean isV4, jstring addr, jbyteArray bytes, jint offset, jint length) {
    struct sockaddr_storage to;
    memset(&to, 0, sizeof to);
    const char *text = (*env)->GetStringUTFChars(env, addr, NULL);
    int ok = isV4 ? inet_pton(AF_INET, text, &((struct sockaddr_in *) &to)->sin_addr)
                  : inet_pton(AF_INET6, text, &((struct sockaddr_in6 *) &to)->sin6_addr);
    (*env)->ReleaseStringUTFChars(env, addr, text);
    if (ok != 1) return -EINVAL;
    to.ss_family = isV4 ? AF_INET : AF_INET6;
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    ssize_t sent = sendto(fd, data + offset, length, 0, (struct sockaddr *) &to,
                          isV4 ? sizeof(struct sockaddr_in) : sizeof(struct sockaddr_in6));
    int err = errno;
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return sent < 0 ? -err : (jint) sent;
}

JNIEXPORT jbyteArray JNICALL Java_com_velledex_proxyserver_stats_ProcFileHelper_recvIcmpImpl(
        JNIEnv *env, jclass cls, jint fd, jboolean isV4, jobject srcAddr, jint timeout) {
    unsigned char buf[65536];
    int type = 0;
    socklen_t typeLen = sizeof type;
    getsockopt(fd, SOL_SOCKET, SO_TYPE, &type, &typeLen);
    for (;;) {
        struct pollfd p = {fd, POLLIN, 0};
        /* a negative timeout waits until a message comes or the socket is shut down */
        if (timeout >= 0 && poll(&p, 1, timeout) <= 0) return NULL;
        struct sockaddr_storage from;
        socklen_t fromLen = sizeof from;
        ssize_t n = recvfrom(fd, buf, sizeof buf, 0, (struct sockaddr *) &from, &fromLen);
        if (n <= 0) return NULL;
        unsigned char *icmp = buf;
        if (type == SOCK_RAW && isV4) {
            int header = (buf[0] & 0x0f) * 4;
            icmp += header;
            n -= header;
        }
        if (n < 8 || (type == SOCK_RAW && icmp[0] != (isV4 ? 0 : 129))) continue;
        char text[INET6_ADDRSTRLEN] = "";
        inet_ntop(from.ss_family, from.ss_family == AF_INET ? (void *) &((struct sockaddr_in *) &from)->sin_addr
                                                            : (void *) &((struct sockaddr_in6 *) &from)->sin6_addr,
                  text, sizeof text);
        jclass sb = (*env)->GetObjectClass(env, srcAddr);
        jmethodID append = (*env)->GetMethodID(env, sb, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
        (*env)->CallObjectMethod(env, srcAddr, append, (*env)->NewStringUTF(env, text));
        jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (jbyte *) icmp);
        return out;
    }
}

/* Closes a descriptor; a socket is shut down first, which wakes a reader blocked on it. */
JNIEXPORT jint JNICALL Java_com_velledex_proxyserver_stats_ProcFileHelper_closeFileImpl(
        JNIEnv *env, jclass cls, jint fd, jboolean isTcp) {
    shutdown(fd, SHUT_RDWR);
    return close(fd) < 0 ? -errno : 0;
}
