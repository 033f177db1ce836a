package app.core;

import com.velledex.utilities.NetworkTrafficRedirectingState;

/**
 * Told when the redirection of the device's traffic through the engine starts, runs or stops
 * (the engine's NetworkTrafficRedirectingState).
 */
public interface NetworkTrafficRedirectingListener {

    void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state);
}
