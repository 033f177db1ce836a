package session;

import android.os.Handler;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * The Wi-Fi session's man-in-the-middle (MITM) state: the network in use, whether it sits behind a
 * captive portal, and the networks the user chose to keep using despite the MITM warning.
 */
public interface SessionTracker {

    /** The engine's service handler, on which the tracker does its work. */
    void bindHandler(Handler handler);

    void onNetworkChanged(String ssid, ConnectionType connectionType);

    void setCaptive(boolean captive);

    void setOnWifi(boolean onWifi);

    /** The user keeps using the network despite the warning. */
    void allowMitm(String ssid);

    boolean isMitmAllowed(String ssid);

    /** The user chose to leave the network: the device disconnects from it. */
    void disconnect();
}
