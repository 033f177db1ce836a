package com.velledex.utilities;

/**
 * Whether the program redirects the device's traffic (the VPN runs): stored by name under
 * PrefKey.NETWORK_TRAFFIC_REDIRECTING_STATE.
 */
public enum NetworkTrafficRedirectingState {
    STOPPED,
    STARTING,
    STARTED,
    STOPPING
}
