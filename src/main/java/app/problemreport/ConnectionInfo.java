package app.problemreport;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.vpn.VpnServiceManager;

/**
 * The broadcast receivers the running service registers at run time for connectivity broadcasts
 * (BaseVpnCacheService, CacheService): each is created once and the same instance is returned, so
 * a register and its unregister name the same receiver.
 */
public class ConnectionInfo {

    private BroadcastReceiver serviceManager;
    private BroadcastReceiver secureWifiReceiver;
    private BroadcastReceiver softwareUpdateManager;

    /** The app's service manager receiver (the one the manifest declares for the command broadcasts). */
    public synchronized BroadcastReceiver getServiceManager(Context context) {
        if (serviceManager == null) {
            serviceManager = new VpnServiceManager();
        }
        return serviceManager;
    }

    /** The software-update check's receiver: a check that is due runs when the connection changes. */
    public synchronized BroadcastReceiver getSoftwareUpdateManager() {
        if (softwareUpdateManager == null) {
            softwareUpdateManager = new SoftwareUpdateManager();
        }
        return softwareUpdateManager;
    }

    /** The secure-Wi-Fi prompt's receiver, registered for connectivity after a prompt. */
    public synchronized BroadcastReceiver getSecureWifiReceiver() {
        if (secureWifiReceiver == null) {
            secureWifiReceiver = new SecureWifiHeadsUpNotificationBroadcastReceiver();
        }
        return secureWifiReceiver;
    }

    public BroadcastReceiver getCurrent() {
        return getSecureWifiReceiver();
    }
}
