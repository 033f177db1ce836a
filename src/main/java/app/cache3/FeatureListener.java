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

    default void onVpnActiveChanged(boolean active) {
    }

    /** @return true when the listener handles a hotspot coming up or going down */
    default boolean shouldHandleHotspot(boolean active) {
        return false;
    }

    default void onCaptivePortalChanged(boolean active) {
    }

    /** @return true when the listener handles tethering coming up or going down */
    default boolean shouldHandleTethering(boolean active) {
        return false;
    }

    default void onOtherVpnActiveChanged(OtherVpnActiveEvent event) {
    }

    default void onReset() {
    }

    default void onSplitCallTrackingChanged(boolean trackSplitCalls) {
    }

    default void onProxyActiveChanged(boolean active) {
    }

    default void onThreatCached(int threatCached) {
    }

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

    // ---- feature status callbacks (com.velledex.common.AbstractFeatureStatus implements these and
    // ---- forwards each change to its own FeatureListeners; FeatureManager and AuthenticatorManager
    // ---- call the last three). Default no-ops for the implementers that ignore them.

    /** The feature's registration with the authenticator changed. */
    default void onRegisteredChanged(boolean registered) {
    }

    /** The current network is (or no longer is) behind a captive portal. */
    default void onCaptiveChanged(boolean captive) {
    }

    /** The device's hotspot was turned on or off. */
    default void onHotspotChanged(boolean enabled) {
    }

    /** The status should be read again (texts, settings). */
    default void onStatusRefresh() {
    }

    /** The device reached (or left) the protected network directly. */
    default void onOnNetChanged(boolean onNet) {
    }

    /** The authentication server answered with this status (-1: authentication failed). */
    default void onAuthServerStatusChanged(int statusCode) {
    }

    /** Another VPN became active or inactive. */
    default void onOtherVpnChanged(OtherVpnActiveEvent event) {
    }

    /** @return true when the listener took the change of the VPN profile's revocation */
    default boolean onVpnProfileRevokedChanged(boolean revoked) {
        return false;
    }

    /** @return true when the listener took the change of the user's switch */
    default boolean onUserDisabledChanged(boolean disabled) {
        return false;
    }

    /** The feature manager's global switch changed (FeatureManager). */
    default void onEnabledStateChanged(boolean wasEnabled) {
    }

    /** Traffic went through the engine, incoming or outgoing (FeatureManager). */
    default void onActivity(boolean incoming) {
    }

    /** A VPN profile was removed (AuthenticatorManager). */
    default void onProfileRemoved(String configName) {
    }
}
