package com.velledex.cacheengine.manager;

import android.net.Network;

import java.io.IOException;

/**
 * A socket the bonding manager binds to a network (Wi-Fi or cellular) before it connects
 * (opc.SocketWrapper for a plain Socket; the proxy's pending requests hand theirs).
 */
public interface SocketProvider {

    /** Binds the socket to the network, so its traffic leaves through it. */
    void bindTo(Network network) throws IOException;
}
