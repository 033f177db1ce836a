package app.dns;

import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Holds the VPN platform of the running tunnel (set by the VPN service before the tunnel starts,
 * cleared when it stops) for the DNS side, which is made before the tunnel exists.
 */
public final class SharedVpnPlatformProvider {

    private static volatile ValidAddressListener platform;

    private SharedVpnPlatformProvider() {
    }

    public static void setSharedVpnPlatform(ValidAddressListener vpnPlatform) {
        platform = vpnPlatform;
    }

    /** @throws NotFoundException while no VPN platform is set */
    public static ValidAddressListener getInstance() throws NotFoundException {
        ValidAddressListener p = platform;
        if (p == null) {
            throw new NotFoundException("No VPN platform set");
        }
        return p;
    }
}
