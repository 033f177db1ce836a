package app.problemreport;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.velledex.agent.messaging.model.ConnectionType;

import java.lang.reflect.Method;

import app.core.PreferenceApi;

/**
 * The device's network state read from the platform when it is built: the active network (or the
 * network a connectivity broadcast names), the Wi-Fi radio and hotspot, and the VPN.
 */
public class AndroidNetworkInfoSource implements NetworkInfoSource {

    private final NetworkInfo active;
    private final boolean wifiEnabled;
    private final boolean wifiAp;
    private final SupplicantState supplicantState;
    private final boolean vpnConfigured;
    private final boolean vpnConnected;
    private final boolean restricted;

    /**
     * @param networkInfo the network a connectivity change named (a NetworkInfo, or the broadcast
     *     Intent carrying one); null reads the active network
     */
    @SuppressWarnings("deprecation")
    public AndroidNetworkInfoSource(Context context, Object networkInfo, PreferenceApi prefs) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NetworkInfo given = null;
        if (networkInfo instanceof NetworkInfo) {
            given = (NetworkInfo) networkInfo;
        } else if (networkInfo instanceof Intent) {
            given = ((Intent) networkInfo).getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }
        active = given != null ? given : (cm != null ? cm.getActiveNetworkInfo() : null);
        wifiEnabled = wm != null && wm.isWifiEnabled();
        WifiInfo wifiInfo = wm != null ? wm.getConnectionInfo() : null;
        supplicantState = wifiInfo != null ? wifiInfo.getSupplicantState() : null;
        wifiAp = isWifiApEnabled(wm);
        boolean vpn = false;
        boolean vpnUp = false;
        if (cm != null) {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    vpn = true;
                    NetworkInfo info = cm.getNetworkInfo(network);
                    vpnUp |= info != null && info.isConnected();
                }
            }
        }
        vpnConfigured = vpn;
        vpnConnected = vpnUp;
        restricted = cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private static boolean isWifiApEnabled(WifiManager wm) {
        if (wm == null) {
            return false;
        }
        try {
            Method method = wm.getClass().getMethod("isWifiApEnabled");
            return Boolean.TRUE.equals(method.invoke(wm));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public ConnectionType getConnectionType() {
        if (active == null || !active.isConnected()) {
            return ConnectionType.NONE;
        }
        return active.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionType.WIFI : ConnectionType.CELLULAR;
    }

    @Override
    public int getNetworkType() {
        return active != null ? active.getType() : -1;
    }

    @Override
    public String getTypeName() {
        return active != null ? active.getTypeName() : "NONE";
    }

    @Override
    public Object getSupplicantState() {
        return supplicantState;
    }

    @Override
    public boolean isNetworkAvailable() {
        return active != null && active.isAvailable();
    }

    @Override
    public boolean isNetworkConnected() {
        return active != null && active.isConnected();
    }

    @Override
    public boolean isTransient() {
        return active != null && active.isConnectedOrConnecting() && !active.isConnected();
    }

    @Override
    public boolean isBlocked() {
        return active != null && active.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }

    @Override
    public boolean isBlockingEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @Override
    public boolean isRestricted() {
        return restricted;
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    @Override
    public boolean isWifiConnected() {
        return active != null && active.getType() == ConnectivityManager.TYPE_WIFI && active.isConnected();
    }

    @Override
    public boolean isWifiDisconnected() {
        return !isWifiConnected();
    }

    @Override
    public boolean isWifiAssociated() {
        return supplicantState == SupplicantState.COMPLETED;
    }

    @Override
    public boolean isWifiAp() {
        return wifiAp;
    }

    @Override
    public boolean isVpnConfigured() {
        return vpnConfigured;
    }

    @Override
    public boolean isVpnDisconnected() {
        return vpnConfigured && !vpnConnected;
    }

    @Override
    public String toString() {
        return "network=" + getTypeName() + " connected=" + isNetworkConnected() + " wifiEnabled=" + wifiEnabled
                + " supplicant=" + supplicantState + " ap=" + wifiAp + " vpn=" + vpnConfigured + "/" + vpnConnected
                + " restricted=" + restricted;
    }
}
