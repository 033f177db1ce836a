package proxy;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the Wi-Fi connection the device is on, for the network diagnostics of a problem report
 * (CacheInitializer.buildNetworkDiagnostics).
 */
public class WifiStatusReader {

    /** What the diagnostics show of the current Wi-Fi connection. */
    public static class WifiStatus {
        /** The network's name (SSID, without the quotes Android adds), or "none" when not on Wi-Fi. */
        public final String name;

        public WifiStatus(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final String NONE = "none";

    public WifiStatus getWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // A WifiInfo without a network id is the "not connected" answer of the platform.
        if (info == null || info.getNetworkId() == -1 || info.getSSID() == null) {
            return new WifiStatus(NONE);
        }
        String ssid = info.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return new WifiStatus(ssid);
    }
}
