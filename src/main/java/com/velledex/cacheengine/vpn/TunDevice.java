package com.velledex.cacheengine.vpn;

import android.net.VpnService;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The tunnel's device: the TUN interface that {@link VpnService.Builder#establish()} opens. The
 * apps' IP packets are read from it one whole packet per read, and the packet engine's answers are
 * written into it one whole packet per write.
 */
public interface TunDevice extends Closeable {

    /**
     * Reads the next IP packet into {@code packet} (from its position on); blocks until one comes.
     *
     * @return the packet's length, -1 once the device is closed
     */
    int read(ByteBuffer packet) throws IOException;

    /** Writes one IP packet: the remaining bytes of {@code packet}. */
    void write(ByteBuffer packet) throws IOException;

    /** Opens the device of the interface a configured builder describes. */
    interface Opener {

        /** @return the device, null when the interface could not be established (the VPN is not prepared) */
        TunDevice open(VpnService.Builder builder) throws IOException;
    }
}
