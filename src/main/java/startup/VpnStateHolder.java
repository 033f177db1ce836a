package startup;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.accounts.VpnManager;

/**
 * Where the VPN manager of the running graph is found by code that is not injected: set once the
 * graph is built (CacheInitializer.initComponent).
 */
@Singleton
public class VpnStateHolder {
    private volatile VpnManager vpnManager;

    @Inject
    public VpnStateHolder() {
    }

    public void attachVpnManager(VpnManager vpnManager) {
        this.vpnManager = vpnManager;
    }

    /** The attached VPN manager; null before the graph was started. */
    public VpnManager getVpnManager() {
        return vpnManager;
    }
}
