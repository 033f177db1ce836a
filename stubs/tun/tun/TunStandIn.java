package tun;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.ParcelTunDevice;
import com.velledex.cacheengine.vpn.TunDevice;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stand-in for the TUN device, which this host (Robolectric) does not have: an in-memory tunnel.
 * install() puts it where the VPN service opens the descriptor VpnService.Builder.establish()
 * returns; from then on each packet given to send() is read by the service's reader loop as an IP
 * packet from an app, and each packet the program's engine writes into the tunnel is taken with
 * receive(). While it is open the system knows a VPN network, as it does for an established
 * interface. Everything above the device is the program's own code.
 */
public class TunStandIn implements TunDevice, TunDevice.Opener {

    public final BlockingQueue<byte[]> toEngine = new LinkedBlockingQueue<>();
    public final BlockingQueue<byte[]> fromEngine = new LinkedBlockingQueue<>();
    public volatile boolean open;
    /** The builder the service established the interface with, last. */
    public volatile VpnService.Builder builder;
    /** The VPN network the system knows while the device is open. */
    public volatile Network network;

    /** Makes the VPN service open this stand-in instead of a TUN descriptor. */
    public static TunStandIn install() {
        TunStandIn tun = new TunStandIn();
        BaseVpnCacheService.tunDeviceOpener = tun;
        return tun;
    }

    /** The service opens TUN descriptors again. */
    public static void uninstall() {
        BaseVpnCacheService.tunDeviceOpener = ParcelTunDevice::establish;
    }

    /** An app sends an IP packet into the tunnel. */
    public void send(byte[] packet) {
        toEngine.add(packet);
    }

    /** The next IP packet the engine wrote into the tunnel, null if none came within the time. */
    public byte[] receive(long timeoutMs) throws InterruptedException {
        return fromEngine.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public TunDevice open(VpnService.Builder builder) {
        this.builder = builder;
        open = true;
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        network = ShadowNetwork.newInstance(100);
        Shadows.shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        Shadows.shadowOf(cm).setNetworkCapabilities(network, caps);
        return this;
    }

    @Override
    public int read(ByteBuffer packet) {
        while (open) {
            byte[] p;
            try {
                p = toEngine.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            if (p != null) {
                packet.put(p);
                return p.length;
            }
        }
        return -1;
    }

    @Override
    public void write(ByteBuffer packet) {
        byte[] bytes = new byte[packet.remaining()];
        packet.get(bytes);
        fromEngine.add(bytes);
    }

    @Override
    public void close() {
        open = false;
        if (network != null) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).removeNetwork(network);
            network = null;
        }
    }
}
