package app.cache3;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.core.OtherVpnActiveEvent;

/**
 * Listener for the state of the app's features as the VPN manager and authenticator see it:
 * traffic redirection, connection type, VPN / proxy / captive-portal state, other VPNs, resets.
 */
public interface FeatureListener {

    void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state);

    void onConnectionTypeChanged(ConnectionType connectionType);

    void onVpnActiveChanged(boolean active);

    /** @return true when the listener handles a hotspot coming up or going down */
    boolean shouldHandleHotspot(boolean active);

    void onCaptivePortalChanged(boolean active);

    /** @return true when the listener handles tethering coming up or going down */
    boolean shouldHandleTethering(boolean active);

    void onOtherVpnActiveChanged(OtherVpnActiveEvent event);

    void onReset();

    void onSplitCallTrackingChanged(boolean trackSplitCalls);

    void onProxyActiveChanged(boolean active);

    void onThreatCached(int threatCached);

    /** A second reset stage, for listeners that show a state that must be cleared. */
    default void reset2() {
    }

    /** The outside IP address changed. */
    default void onIpChanged(Object ip) {
    }

    default void onOtherVpnActive(OtherVpnActiveEvent event) {
        onOtherVpnActiveChanged(event);
    }

    default void onScreenLockChanged(Object locked) {
    }

    default void onRequestReceived(Object request) {
    }

    default void onServerConnectionChanged(Object connected) {
    }
}
