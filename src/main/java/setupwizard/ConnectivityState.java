package setupwizard;

import com.velledex.common.BaseStatusApi;
import com.velledex.common.VpnStatusApi;

/**
 * The process-wide view of the device's connectivity: the status sources of the network, the VPN,
 * Wi-Fi, cellular and location that the engine's component builds. CacheInitializer.initComponent
 * hands them over once at start; code without access to the component (configuration classes such
 * as DnsConfig) asks here.
 */
public enum ConnectivityState {

    INSTANCE;

    public volatile BaseStatusApi networkStatus;
    public volatile VpnStatusApi vpnStatus;
    public volatile BaseStatusApi wifiStatus;
    public volatile BaseStatusApi cellularStatus;
    public volatile BaseStatusApi locationStatus;

    public void init(BaseStatusApi networkStatus, VpnStatusApi vpnStatus, BaseStatusApi wifiStatus,
                     BaseStatusApi cellularStatus, BaseStatusApi locationStatus) {
        this.networkStatus = networkStatus;
        this.vpnStatus = vpnStatus;
        this.wifiStatus = wifiStatus;
        this.cellularStatus = cellularStatus;
        this.locationStatus = locationStatus;
    }

    /**
     * True when the device is on the organisation's own network, as the network status or the VPN
     * status last reported from its on-net test. Before init nothing has tested it: not on-net.
     */
    public boolean isOnNet() {
        BaseStatusApi network = networkStatus;
        VpnStatusApi vpn = vpnStatus;
        return (network != null && network.isOnNet()) || (vpn != null && vpn.isOnNet());
    }
}
