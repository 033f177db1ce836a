package app.problemreport;

import app.core.BooleanFlag;

/**
 * Controls the VPN tunnel: told of on/off events (such as the screen going on or off) that may
 * change when the tunnel is set up or torn down.
 */
public abstract class TunnelControl {
    public abstract void handleEvent(BooleanFlag event);
}
