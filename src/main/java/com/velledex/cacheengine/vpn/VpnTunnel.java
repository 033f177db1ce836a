package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.AbstractSecureWifiService;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.net.CIDRUtils;
import com.velledex.net.packets.IPPacket;
import com.velledex.net.packets.IPPacket2;
import com.velledex.net.packets.TcpSegment;
import com.velledex.proxyserver.stats.ProcFileHelper;
import com.velledex.utilities.Constants;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

import app.bandwidth.BinderFactory;
import app.bandwidth.ConnectionDispatcher;
import app.core.PacketData;
import app.dcp.AddressResolver;
import app.dcp.RequestManager;
import app.dns.DnsManager;
import app.dns.HostServices;
import app.dns.PoolingPacketManager;
import app.dns.ProtectedUdpReader;
import app.dns.UdpChannelReader;
import broadcast.BroadcastHelper;

/**
 * The tunnel while the VPN service redirects traffic: the TUN device the service established,
 * the packet engine over it (PoolingPacketManager with its connection dispatcher and DNS manager)
 * and the reader loop that hands every IP packet read from the device to the engine. As the
 * engine's {@link HostServices} it writes the engine's packets into the device, knows the tunnel's
 * routes, opens the UDP relays of the flows and passes the engine's requests (pause, restart,
 * incompatible foreground app) on to the service controller.
 */
public class VpnTunnel implements HostServices, Runnable {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(VpnTunnel.class.getSimpleName());

    /** The service command that pauses the VPN for a foreground app (ServiceManagerIntentService). */
    public static final int COMMAND_INCOMPATIBLE_FOREGROUND_APP = 116;

    public final BaseVpnCacheService service;
    public final TunDevice device;
    /** The largest packet the interface carries (its MTU). */
    public final int mtu;
    /** Whether IPv6 is routed into the tunnel. */
    public final boolean ipv6;
    /** The prefixes the tunnel does not route (the vpn settings' excluded prefixes). */
    public final List<CIDRUtils> excluded = new ArrayList<>();

    public ConnectionDispatcher dispatcher;
    public DnsManager dns;
    public PoolingPacketManager engine;
    public ExecutorService dnsQueue;
    public Thread reader;
    public volatile boolean running;
    /** The foreground app the VPN was last paused for. */
    public volatile String pausedForApp;

    public final Object writeLock = new Object();

    public VpnTunnel(BaseVpnCacheService service, TunDevice device, int mtu, GlobalConfig.VpnConfig vpn) {
        this.service = service;
        this.device = device;
        this.mtu = mtu;
        this.ipv6 = vpn.allowIpV6();
        addExcluded(vpn.getExcludedIpv4Prefixes());
        if (ipv6) {
            addExcluded(vpn.getExcludedIpv6Prefixes());
        }
    }

    private void addExcluded(Map<String, Integer> prefixes) {
        for (Map.Entry<String, Integer> e : prefixes.entrySet()) {
            try {
                excluded.add(new CIDRUtils(e.getKey().trim() + "/" + e.getValue()));
            } catch (UnknownHostException ex) {
                LOG.error("Excluded prefix {}: {}", e.getKey(), ex.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------ life

    /** Starts the engine over the device and the loop that reads the device. */
    public synchronized void start() throws IOException {
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        RequestManager requests = service.getRequestManager();

        dispatcher = new ConnectionDispatcher(service);
        dispatcher.start();
        dnsQueue = Executors.newCachedThreadPool();
        dns = new DnsManager(service.pathManager, this, BinderFactory.createSocketBinder(), dnsQueue::execute,
                config.getDnsTimeoutMs());
        dns.stats = service.dnsStatisticsManager;
        dns.requestStats = service.statHandler;
        dns.blacklist = service.domainBlacklist;
        dns.settings = service.moboSharedPrefs;
        engine = new PoolingPacketManager(service, service.proxyPlatform, this, requests, dispatcher,
                requests::onTunnelBytes, config, service.pathManager, dns, service.authenticationPreference,
                service.uiHelper, service.featureManager, service.authManager, service.opcDirecter,
                service.clientContext, new ProcFileHelper(), service.csvFileManager);
        engine.start3();
        requests.onVpnEstablished2();

        running = true;
        reader = new Thread(this, "VpnTunnelReader");
        reader.setDaemon(true);
        reader.start();
        LOG.warn("Tunnel up: mtu={} ipv6={}", mtu, ipv6);
    }

    /** Stops reading, closes the device and stops the engine. */
    public synchronized void stop() {
        if (!running && engine == null) {
            return;
        }
        running = false;
        try {
            device.close();
        } catch (IOException e) {
            LOG.warn("Closing the tunnel: {}", e.getMessage());
        }
        if (reader != null && reader != Thread.currentThread()) {
            reader.interrupt();
        }
        if (engine != null) {
            engine.stop();
            engine = null;
        }
        if (dispatcher != null) {
            dispatcher.stop();
            dispatcher = null;
        }
        if (dnsQueue != null) {
            dnsQueue.shutdownNow();
            dnsQueue = null;
        }
        service.getRequestManager().onVpnDisconnected();
        LOG.warn("Tunnel down");
    }

    /** The reader loop: every IP packet read from the device goes to the engine. */
    @Override
    public void run() {
        while (running) {
            PacketData packet = new PacketData(0, mtu);
            int n;
            try {
                n = device.read(packet.getBuffer());
            } catch (IOException e) {
                if (running) {
                    LOG.error("Reading the tunnel failed: {}", e.getMessage());
                    restartService(e.getMessage(), false);
                }
                return;
            }
            if (n < 0) {
                return;
            }
            if (n == 0) {
                continue;
            }
            packet.getBuffer().flip();
            PoolingPacketManager current = engine;
            if (current != null) {
                current.processPacket(packet);
            }
        }
    }

    // ------------------------------------------------------------------ HostServices

    @Override
    public void write(IPPacket packet) throws IOException {
        ByteBuffer b = packet.getBuffer().duplicate();
        b.rewind();
        synchronized (writeLock) {
            device.write(b);
        }
    }

    @Override
    public void write(IPPacket2 header, ByteBuffer payload) throws IOException {
        ByteBuffer h = header.getBuffer().duplicate();
        h.clear();
        ByteBuffer out = ByteBuffer.allocate(h.capacity() + (payload == null ? 0 : payload.remaining()));
        out.put(h);
        if (payload != null) {
            out.put(payload.duplicate());
        }
        out.flip();
        synchronized (writeLock) {
            device.write(out);
        }
    }

    @Override
    public void onConnected(ConnectionType type) {
        PoolingPacketManager current = engine;
        if (current != null) {
            current.onConnected(type);
        }
    }

    /** The engine cannot serve the traffic (an incompatible DNS over TLS): the controller pauses the VPN. */
    @Override
    public void pause(boolean byUser) {
        CacheService2 controller = service.serviceManagerState;
        LOG.warn("Engine asks to pause (byUser={})", byUser);
        if (controller instanceof AbstractSecureWifiService) {
            ((AbstractSecureWifiService) controller).pauseVpn(
                    byUser ? Constants.VpnEvent.SETTINGS_CHANGE : Constants.VpnEvent.SERVICE_CHANGE);
        }
    }

    /** The engine cannot go on: the controller restarts the VPN (off the engine's thread). */
    @Override
    public void restartService(String reason, boolean immediately) {
        LOG.warn("Restarting the VPN: {} (immediately={})", reason, immediately);
        Thread t = new Thread(() -> service.serviceManagerState.reconnect(true, false), "VpnRestart");
        t.setDaemon(true);
        t.start();
    }

    /** No packet capture is configured in the VPN app: packets pass uncaptured. */
    @Override
    public void capture(IPPacket packet, TcpSegment segment) {
    }

    /** No packet capture is configured in the VPN app: packets pass uncaptured. */
    @Override
    public void capture(IPPacket packet, ByteBuffer buffer) {
    }

    /** Routed: every IPv4 destination and, when IPv6 is allowed, every IPv6 one, except the excluded prefixes. */
    @Override
    public boolean hasMatchingRoute(InetAddress destination) {
        if (destination instanceof Inet6Address && !ipv6) {
            return false;
        }
        for (CIDRUtils prefix : excluded) {
            try {
                if (prefix.isIpv4() == !(destination instanceof Inet6Address)
                        && prefix.isInRange(destination.getHostAddress())) {
                    return false;
                }
            } catch (UnknownHostException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * An app the configuration names incompatible in the foreground: the VPN pauses for it
     * (the INCOMPATIBLE_FOREGROUND_APP command, once per app).
     */
    @Override
    public void handleIncompatibleForegroundApps(AddressResolver platform) {
        String[] incompatible = MoboConfigInstance.get().getGlobal().getIncompatibleForegroundApps();
        if (incompatible == null || incompatible.length == 0) {
            return;
        }
        String app;
        try {
            app = platform.getForegroundApp();
        } catch (NotFoundException e) {
            return;
        }
        if (app == null || app.equals(pausedForApp)) {
            return;
        }
        for (String pattern : incompatible) {
            if (app.matches(pattern)) {
                LOG.warn("Incompatible foreground app: {}", app);
                pausedForApp = app;
                BroadcastHelper.sendBroadcast(service.getApplicationContext(),
                        new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                                .putExtra("com.velledex.cacheengine.command", COMMAND_INCOMPATIBLE_FOREGROUND_APP)
                                .putExtra("com.velledex.cacheengine.string", app));
                return;
            }
        }
    }

    @Override
    public UdpChannelReader createUDPReader(InetSocketAddress src, InetSocketAddress dst) throws IOException {
        return new ProtectedUdpReader(service, this, src, dst);
    }
}
