package startup;

import com.velledex.common.VpnStatusApi;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.accounts.VpnManager;

/**
 * Connects the VPN manager's state reports (enabled, status text, active) to the VPN status the
 * screens read: the status becomes one of the manager's state listeners.
 */
@Singleton
public class VpnStatusBridge {
    private VpnManager connectedManager;

    @Inject
    public VpnStatusBridge() {
    }

    public synchronized void connect(VpnManager vpnManager, VpnStatusApi vpnStatus) {
        if (connectedManager == vpnManager) {
            return;
        }
        vpnManager.addStateListener(vpnStatus);
        connectedManager = vpnManager;
    }

    public synchronized boolean isConnected() {
        return connectedManager != null;
    }
}
