package app.cache3;

import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.core.OtherVpnActiveEvent;

/**
 * Told of the ZTNA tunnel's changes by the VPN manager (AuthenticatorManager.attachListener) and
 * by the API provider (ApiProvider.addListener): tunnel up or down, the server, the outside
 * protocol, the authentication result, a revoked or removed profile, the session and login state.
 * ProtectionStatusMonitor implements it; the callbacks it has nothing to do with are no-ops.
 */
public interface ZtnaStatusChangeListenerAPI {

    void setZtnaActive(boolean ztnaActive);

    void onVpnServerChanged(String serverName);

    void setOutsideProtocol(OutsideProtocolConfig.OutsideProtocol outsideProtocol);

    boolean setVpnProfileRevoked(boolean revoked);

    /** BaseStatusApi.AUTH_SUCCEEDED or AUTH_FAILED. */
    void onAuthResult(int result);

    void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state);

    /** The outside protocol the provider's configuration names (sent whether or not ZTNA is on). */
    default void onOutsideProtocol(OutsideProtocolConfig.OutsideProtocol protocol) {
        setOutsideProtocol(protocol);
    }

    default void onConnectionStatusChanged(boolean enabled) {
    }

    default void onSessionStatusChanged(String status) {
    }

    default void onVpnStateChanged(OtherVpnActiveEvent event) {
    }

    default void onRequestStatusChanged(boolean active) {
    }

    default void onUserChanged(String username) {
    }

    default void onLoginStateChanged(boolean loggedIn) {
    }

    default void onErrorCode(int code) {
    }

    default void onDebugModeChanged(boolean debugMode) {
    }

    /** A VPN profile was removed (AuthenticatorManager.removeProfile). */
    default void onProfileRemoved(String configName) {
    }
}
