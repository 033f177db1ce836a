package app.proxy;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Sets the proxy of the Wi-Fi network the device is connected to: the subclasses read and write
 * it in the network's WifiConfiguration (each Android version keeps it in other fields), this
 * class finds the configuration and hands the changed one back to the WifiManager.
 */
public abstract class WifiProxyBase extends ProxyMethod {

    /** What the configuration says about its proxy. */
    public abstract ProxyResult describeProxy(WifiConfiguration wcf);

    /** Whether the configuration's proxy is {@code proxyHost}:{@code proxyPort} (host null: no proxy). */
    public abstract boolean isProxySet(WifiConfiguration wcf, String proxyHost, int proxyPort);

    /** Writes the proxy into the configuration (host null: turns it off); the network is not updated. */
    public abstract ProxyResult setProxy(WifiConfiguration wcf, String proxyHost, int proxyPort, String bypassPorts);

    /** The field named {@code name} among {@code fields}. */
    public static Field findField(Field[] fields, String name) throws NoSuchFieldException {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Override
    public ProxyResult enable(Context ctx, String host, int port, String exclList) {
        return apply(ctx, host, port, exclList);
    }

    @Override
    public ProxyResult disable(Context ctx) {
        return apply(ctx, null, 0, null);
    }

    @Override
    public ProxyResult getProxy(Context ctx) {
        WifiConfiguration wcf = currentConfiguration(ctx);
        if (wcf == null) {
            return new ProxyResult().fail("Not connected to Wi-Fi");
        }
        return describeProxy(wcf);
    }

    /** Sets the proxy of the current network unless it is set so already, then updates the network. */
    public ProxyResult apply(Context ctx, String host, int port, String exclList) {
        WifiConfiguration wcf = currentConfiguration(ctx);
        if (wcf == null) {
            return new ProxyResult().fail("Not connected to Wi-Fi");
        }
        if (isProxySet(wcf, host, port)) {
            return new ProxyResult().succeed(host == null ? "Proxy not set" : "Proxy set: " + host + ":" + port);
        }
        ProxyResult result = setProxy(wcf, host, port, exclList);
        if (result.success) {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi.updateNetwork(wcf) == -1) {
                return result.fail("Unable to update Wi-Fi network " + wcf.SSID);
            }
        }
        return result;
    }

    /** The configuration of the Wi-Fi network the device is connected to; null when there is none. */
    public WifiConfiguration currentConfiguration(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return null;
        }
        WifiInfo info = wifi.getConnectionInfo();
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        if (info == null || networks == null) {
            return null;
        }
        for (WifiConfiguration wcf : networks) {
            if (wcf.networkId == info.getNetworkId()) {
                return wcf;
            }
        }
        return null;
    }
}
