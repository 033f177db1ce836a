package com.velledex.cacheengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.velledex.proxyserver.AbstractCaptivePortalTester;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.SecureSockets;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import app.bandwidth.DnsReader;
import app.cache2.ConnectionMonitor;
import app.vpn.VpnSocketFactory;

import com.velledex.cacheengine.vpn.DnsOverHttpsClient;

/**
 * The captive-portal tester CacheInitializer hands to CaptivePortalHandler: the check request goes
 * out over a socket protected from the app's own VPN (the protector the VPN service registered in
 * SocketProtectorHolder), to an address looked up with the engine's resolver rather than through
 * the tunnel. With no network there is nothing to test (NotFoundException, taken as "not captive");
 * when Android itself has already judged the network captive, no request is sent.
 */
public class GetDasNetworkAuth extends AbstractCaptivePortalTester {

    public final ConnectionMonitor networkClient;
    public final DnsReader protectorHolder;
    public final DnsOverHttpsClient.DnsResolver dnsResolver;
    public final Context context;

    public GetDasNetworkAuth(ConnectionMonitor networkClient, DnsReader protectorHolder,
                             DnsOverHttpsClient.DnsResolver dnsResolver, Context context) {
        this.networkClient = networkClient;
        this.protectorHolder = protectorHolder;
        this.dnsResolver = dnsResolver;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** True when the platform marks the active network as a captive portal. */
    @Override
    public boolean isCaptive() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    @Override
    public SecureSockets.SocketConnector getSocketOptions() throws NotFoundException {
        if (!networkClient.isConnected()) {
            throw new NotFoundException("No network connection");
        }
        // The protector is read at each connection: the VPN service sets it when it starts.
        return new VpnSocketFactory(protectorHolder.getProtector()) {
            @Override
            public InetAddress[] resolveAddresses(String hostname) throws UnknownHostException {
                List addresses = dnsResolver.resolve(hostname);
                if (addresses == null || addresses.isEmpty()) {
                    throw new UnknownHostException(hostname);
                }
                InetAddress[] result = new InetAddress[addresses.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (InetAddress) addresses.get(i);
                }
                return result;
            }
        };
    }

    /**
     * The connectivity receiver's network change (ServiceManagerIntentService). The tester keeps no
     * state per network: each check reads the active network and the protector afresh, so the change
     * is only logged.
     */
    public void onNetworkChange(android.net.NetworkInfo networkInfo) {
        LOGGER.debug("network change: {}", networkInfo == null ? "none"
                : networkInfo.getTypeName() + (networkInfo.isConnected() ? " connected" : " not connected"));
    }
}
