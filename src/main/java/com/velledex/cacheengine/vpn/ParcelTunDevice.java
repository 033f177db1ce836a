package com.velledex.cacheengine.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The TUN interface of the device: the descriptor {@link VpnService.Builder#establish()} returns.
 * Each read of the descriptor gives one IP packet, each write puts one into the tunnel.
 */
public class ParcelTunDevice implements TunDevice {

    /** Establishes the interface the builder describes; null when the VPN is not prepared. */
    public static TunDevice establish(VpnService.Builder builder) {
        ParcelFileDescriptor descriptor = builder.establish();
        return descriptor == null ? null : new ParcelTunDevice(descriptor);
    }

    public final ParcelFileDescriptor descriptor;
    public final FileChannel in;
    public final FileChannel out;

    public ParcelTunDevice(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
        this.in = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
        this.out = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
    }

    @Override
    public int read(ByteBuffer packet) throws IOException {
        return in.read(packet);
    }

    @Override
    public void write(ByteBuffer packet) throws IOException {
        // One write() of the descriptor is one packet.
        out.write(packet);
    }

    @Override
    public void close() throws IOException {
        descriptor.close();
    }
}
