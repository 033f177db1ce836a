package tun;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Part of the TUN stand-in: on this host there is no tunnel for a socket to be kept out of, so
 * every socket counts as protected. Robolectric's own shadow covers protect(Socket) only; the
 * engine's UDP sockets (DNS resolvers, UDP relays) are protected through protect(DatagramSocket),
 * which would otherwise reach Android-only socket internals.
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}
