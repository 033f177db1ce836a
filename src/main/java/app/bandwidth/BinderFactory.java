/*
 * Builds a dnsjava SocketBinder whose two methods never bind the socket themselves; each hands the
 * socket to the SocketManager that SocketProtectorHolder holds at call time. Datagram sockets are
 * protected with an IPv6 flag taken from the local address text, and stream sockets with the
 * address itself. While no protector is set, both methods do nothing.
 */
package app.bandwidth;

import com.velledex.web.net.InetHelper;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.xbill.DNS.SocketBinder;

import app.core.Preconditions2;

public abstract class BinderFactory {

    public static SocketBinder createSocketBinder() {

        return new SocketBinder() {

            // Read on every call, so a protector set or cleared later through
            // SocketProtectorHolder.setProtector applies to the next socket.
            public DnsReader holder = SocketProtectorHolder.INSTANCE;

            @Override
            public void bindDatagramSocket(DatagramSocket s, SocketAddress localaddr) {
                SocketManager p = holder.getProtector();
                if (p != null) {
                    // Only an InetSocketAddress has an address whose text can be tested for an
                    // IPv6 literal; any other address type fails the argument check.
                    if (localaddr instanceof InetSocketAddress) {
                        p.protectSocket(s, InetHelper.isIpv6Literal(((InetSocketAddress) localaddr).getAddress().getHostAddress()));
                    } else {
                        Preconditions2.checkArgument(false, "Only supports IP-based addresses");
                    }
                }
            }


            @Override
            public void bindSocket(Socket s, SocketAddress localAddress) {
                SocketManager p = holder.getProtector();
                if (p != null) {
                    if (localAddress instanceof InetSocketAddress) {
                        p.protectSocket(s, (InetSocketAddress) localAddress);
                    } else {
                        Preconditions2.checkArgument(false, "Only supports IP-based addresses");
                    }
                }
            }
        };
    }
}
