package app.problemreport;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * A snapshot of the device's network state the pause rules decide on (BaseVpnPauseManager): the
 * active network (its ConnectivityManager type, -1 without one), the Wi-Fi radio and association,
 * the hotspot, the app's own VPN, and whether the system blocks or restricts the app's traffic.
 */
public interface NetworkStatus {

    ConnectionType getConnectionType();

    /** ConnectivityManager.TYPE_* of the active network; -1 without one. */
    int getNetworkType();

    String getTypeName();

    /** The Wi-Fi supplicant's state (android.net.wifi.SupplicantState); null without Wi-Fi. */
    Object getSupplicantState();

    boolean isNetworkAvailable();

    boolean isNetworkConnected();

    /** The network is only passing through a state (connecting, disconnecting). */
    boolean isTransient();

    /** The system blocks the app's traffic on the active network. */
    boolean isBlocked();

    /** Whether a blocked network pauses the app (PrefKey-independent: the platform reports blocking). */
    boolean isBlockingEnabled();

    /** The user restricted the app's background data. */
    boolean isRestricted();

    boolean isWifiEnabled();

    boolean isWifiConnected();

    boolean isWifiDisconnected();

    /** The Wi-Fi radio is associated with an access point (the supplicant completed). */
    boolean isWifiAssociated();

    /** The device's Wi-Fi hotspot is on. */
    boolean isWifiAp();

    /** A VPN (the app's) is set up on the device. */
    boolean isVpnConfigured();

    boolean isVpnDisconnected();
}
