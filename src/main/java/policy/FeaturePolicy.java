package policy;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.net.InetAddress;

import com.velledex.common.config.CaptureRuleConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import app.accounts.VpnManager;
import app.bandwidth.SocketManager;
import app.dcp.CookieWatcher;
import app.dcp.ProxyEvents;
import app.core.FeatureType;
import app.core.PreferenceApi;
import app.dns2.NetworkController;
import app.events.EventLog;
import client.ClientContext;

/**
 * The registry of the outside protocols (the tunnels the traffic may leave through) the VPN manager
 * uses (CacheEngineModule.provideFeaturePolicy). No outside protocol is available: configuring one
 * is logged and refused; nothing is pending and no bytes are carried.
 */
public class FeaturePolicy implements EventLog {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(FeaturePolicy.class.getSimpleName());

    private final PreferenceApi prefs;
    private final FeatureManager featureManager;

    public FeaturePolicy(PreferenceApi prefs, FeatureManager featureManager) {
        this.prefs = prefs;
        this.featureManager = featureManager;
    }

    /** No outside-protocol tunnel runs, so none waits for the VPN. */
    public synchronized boolean isOverridePending() {
        return false;
    }

    /** The bytes the protocol's tunnel carried: none. */
    public synchronized long getBytesSent(OutsideProtocolConfig.OutsideProtocol protocol) {
        return 0L;
    }

    /** Counted with the bytes sent: the tunnel keeps one total. */
    public synchronized long getBytesReceived(OutsideProtocolConfig.OutsideProtocol protocol) {
        return 0L;
    }

    public synchronized void configure(OutsideProtocolConfig.OutsideProtocol protocol, NetworkController profile,
                                       CryptoHelperAPI cryptoHelper, VpnManager vpnManager, ClientContext clientContext) {
        if (protocol == null || protocol == OutsideProtocolConfig.OutsideProtocol.NONE) {
            return;
        }
        LOG.warn("outside protocol {} is not available in this build (no OpenVPN tunnel): not configured", protocol);
    }

    /** No protocol was configured, so none starts. */
    public synchronized void start(CookieWatcher proxy, SocketManager protector) {
        LOG.debug("no outside protocol to start");
    }

    /** Nothing runs, so nothing stops. */
    public synchronized void reset() {
    }

    /** No protocol captures any host. */
    public ProxyEvents findForHost(String host, CaptureRuleConfig.ForwardMode forwardMode) throws NotFoundException {
        throw new NotFoundException("not captured: " + host);
    }

    /** No protocol captures any address. */
    public ProxyEvents findForAddress(InetAddress address, int port, CaptureRuleConfig.ForwardMode forwardMode) throws NotFoundException {
        throw new NotFoundException("not captured: " + address + ":" + port);
    }
}
