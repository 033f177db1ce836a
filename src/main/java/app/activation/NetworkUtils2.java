package app.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.logger.LogLevel;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

import app.core.SecuritySubType;

/**
 * The data-compression proxy's server regions (AUTO lets the proxy pick), and the device network
 * queries the service uses (active network, Wi-Fi SSID, connection type, cellular test).
 */
public enum NetworkUtils2 {
    AUTO,
    US_WEST,
    US_EAST,
    EU,
    ASIA_PACIFIC,
    QA,
    DEV,
    US,
    CA_CENTRAL;

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(NetworkUtils2.class.getSimpleName());

    /** Android reports this SSID when the SSID can't be read. */
    public static final String UNKNOWN_SSID = "<unknown ssid>";

    /** Time a cellular test waits for the cellular network before reporting failure. */
    public static final long CELLULAR_TEST_TIMEOUT_MS = 10000L;

    //////////////////////////////////////////////////////////////////////////////////////
    // Server regions
    //////////////////////////////////////////////////////////////////////////////////////

    /** The region named by a stored setting, ignoring case; null, empty or unknown names are AUTO. */
    public static NetworkUtils2 parseServerRegion(String name) {
        if (name == null || name.trim().isEmpty()) {
            return AUTO;
        }
        for (NetworkUtils2 region : values()) {
            if (region.name().equalsIgnoreCase(name.trim())) {
                return region;
            }
        }
        LOG.warn("Unknown server region {}, using AUTO", name);
        return AUTO;
    }

    public static NetworkUtils2 parseRegion(String name) {
        return parseServerRegion(name);
    }

    public static NetworkUtils2 fromString(String name) {
        return parseServerRegion(name);
    }

    public static NetworkUtils2 toServerRegion(String name) {
        return parseServerRegion(name);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Network queries
    //////////////////////////////////////////////////////////////////////////////////////

    public static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = connectivity(context);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The state of the network of the given ConnectivityManager type.
     * @param mustExist true to throw NotFoundException when the device has no such network
     * @return the network's info, or null when there is none and mustExist is false
     */
    public static NetworkInfo getNetworkInfo(Context context, int type, boolean mustExist) throws NotFoundException {
        ConnectivityManager cm = connectivity(context);
        if (cm != null) {
            for (Network network : cm.getAllNetworks()) {
                NetworkInfo info = cm.getNetworkInfo(network);
                if (info != null && info.getType() == type) {
                    return info;
                }
            }
            NetworkInfo info = cm.getNetworkInfo(type);
            if (info != null) {
                return info;
            }
        }
        if (mustExist) {
            throw new NotFoundException("No network of type " + typeName(type));
        }
        return null;
    }

    /**
     * The network of the given ConnectivityManager type.
     * @param connectedOnly true to consider only connected networks
     */
    public static Network findNetwork(Context context, int type, boolean connectedOnly) throws NotFoundException {
        ConnectivityManager cm = connectivity(context);
        if (cm != null) {
            for (Network network : cm.getAllNetworks()) {
                NetworkInfo info = cm.getNetworkInfo(network);
                if (info != null && info.getType() == type && (!connectedOnly || info.isConnected())) {
                    return network;
                }
            }
        }
        throw new NotFoundException("No network of type " + typeName(type));
    }

    /** A short description of a network: its type, interface and state. */
    public static String describeNetwork(Context context, Network network) throws NotFoundException {
        ConnectivityManager cm = connectivity(context);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(network);
        if (info == null) {
            throw new NotFoundException("Network gone: " + network);
        }
        LinkProperties lp = cm.getLinkProperties(network);
        StringBuilder sb = new StringBuilder(info.getTypeName());
        if (lp != null && lp.getInterfaceName() != null) {
            sb.append('/').append(lp.getInterfaceName());
        }
        return sb.append(' ').append(info.getDetailedState()).toString();
    }

    public static boolean isTypeConnected(Context context, int type) {
        try {
            NetworkInfo info = getNetworkInfo(context, type, false);
            return info != null && info.isConnected();
        } catch (NotFoundException e) {
            return false;
        }
    }

    /** A network is stable once it is fully connected (not still connecting or going away). */
    public static boolean isNetworkStable(Context context, NetworkInfo network) {
        return network != null && network.isConnected()
                && network.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        return active != null && active.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        return active != null && active.isAvailable();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** WIFI, CELLULAR (ROAMING when roaming) or NONE for the active network. */
    public static ConnectionType getConnectionType(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        if (active == null || !active.isConnected()) {
            return ConnectionType.NONE;
        }
        switch (active.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return active.isRoaming() ? ConnectionType.ROAMING : ConnectionType.CELLULAR;
            default:
                return ConnectionType.NONE;
        }
    }

    /** The connection type of a ConnectivityManager network type. */
    public static ConnectionType toNetworkType(int type) throws NotFoundException {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.CELLULAR;
            default:
                throw new NotFoundException("No connection type for network type " + type);
        }
    }

    /** Name of a ConnectivityManager network type; -1 (no network) is NONE. */
    public static String typeName(int type) {
        switch (type) {
            case -1:
                return "NONE";
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_VPN:
                return "VPN";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "BLUETOOTH";
            default:
                return Integer.toString(type);
        }
    }

    /** The network type's name; for mobile networks with the radio technology (e.g. MOBILE/LTE). */
    public static String getNetworkTypeName(Context context, int type) {
        String name = typeName(type);
        if (type == ConnectivityManager.TYPE_MOBILE) {
            NetworkInfo active = getActiveNetworkInfo(context);
            if (active != null && active.getType() == type && active.getSubtypeName() != null
                    && !active.getSubtypeName().isEmpty()) {
                name = name + "/" + active.getSubtypeName();
            }
        }
        return name;
    }

    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /** The SSID of the connected Wi-Fi network without quotes; null when not on Wi-Fi or unreadable. */
    public static String getSsid(Context context) {
        if (!isWifiConnected(context)) {
            return null;
        }
        WifiInfo wifi = getWifiInfo(context);
        if (wifi == null || wifi.getSSID() == null) {
            return null;
        }
        String ssid = wifi.getSSID();
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return UNKNOWN_SSID.equals(ssid) || ssid.isEmpty() ? null : ssid;
    }

    public static String getWifiSsid(Context context) {
        return getSsid(context);
    }

    /**
     * The BSSID of the connected Wi-Fi network (null for other connections), filling
     * securityOut[0] with the network's security.
     * @param logIt true to log what was found
     */
    public static String getBssid(Context context, ConnectionType type, SecuritySubType[] securityOut, boolean logIt) {
        if (type != ConnectionType.WIFI) {
            if (securityOut != null && securityOut.length > 0) {
                securityOut[0] = SecuritySubType.NOT_APPLICABLE;
            }
            return null;
        }
        WifiInfo wifi = getWifiInfo(context);
        String bssid = wifi == null ? null : wifi.getBSSID();
        if (securityOut != null && securityOut.length > 0) {
            securityOut[0] = getWifiSecurity(wifi);
        }
        if (logIt) {
            LOG.info("bssid={} security={}", bssid, securityOut != null && securityOut.length > 0 ? securityOut[0] : null);
        }
        return bssid;
    }

    public static SecuritySubType getWifiSecurity(WifiInfo wifi) {
        if (wifi == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            return SecuritySubType.UNKNOWN;
        }
        int security = wifi.getCurrentSecurityType();
        if (security == WifiInfo.SECURITY_TYPE_UNKNOWN) {
            return SecuritySubType.UNKNOWN;
        }
        return security == WifiInfo.SECURITY_TYPE_OPEN || security == WifiInfo.SECURITY_TYPE_OWE
                ? SecuritySubType.OPEN : SecuritySubType.SECURED;
    }

    public static void logNetworkEvent(LogLevel level, String event, Context context, NetworkInfo network) {
        logNetwork(level, event, context, network);
    }

    public static void logNetwork(LogLevel level, String event, Context context, NetworkInfo network) {
        NetworkInfo active = getActiveNetworkInfo(context);
        String text = event + ": network=" + network + " active=" + (active == null ? "NONE" : active.getTypeName());
        switch (level) {
            case FATAL:
            case ERROR:
                LOG.error(text);
                break;
            case WARN:
                LOG.warn(text);
                break;
            case INFO:
                LOG.info(text);
                break;
            case OFF:
                break;
            default:
                LOG.debug(text);
        }
    }

    /**
     * Tests whether the cellular network can carry traffic while another network is active: asks
     * for a cellular network with internet access and calls cb with true when one becomes
     * available (validated), false when none does within {@link #CELLULAR_TEST_TIMEOUT_MS}.
     * @param startTime when the test started, for the log
     */
    public static void testCellularConnection(Context context, final SimpleCallbackAPI cb, final long startTime) {
        final ConnectivityManager cm = connectivity(context);
        final AtomicBoolean done = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    finish(true);
                }
            }

            @Override
            public void onUnavailable() {
                finish(false);
            }

            void finish(boolean result) {
                if (done.compareAndSet(false, true)) {
                    LOG.info("Cellular test started at {}: {}", startTime, result);
                    try {
                        cm.unregisterNetworkCallback(this);
                    } catch (IllegalArgumentException e) {
                        /* already unregistered */
                    }
                    cb.callback(result);
                }
            }
        };
        cm.requestNetwork(request, callback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onUnavailable();
            }
        }, CELLULAR_TEST_TIMEOUT_MS);
    }
}
