package com.velledex.utilities;

import app.cache3.ValueObject;

/**
 * Whether the program redirects the device's traffic (the VPN runs): stored by name under
 * PrefKey.NETWORK_TRAFFIC_REDIRECTING_STATE. Posted on the event bus when it changes (an enum
 * constant compares by value).
 */
public enum NetworkTrafficRedirectingState implements ValueObject {
    STOPPED,
    STARTING,
    STARTED,
    STOPPING
}
