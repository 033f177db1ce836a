package policy;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.accounts.VpnManager;
import app.core.FeatureType;
import app.core.PreferenceApi;
import app.dns2.NetworkController;
import app.events.EventLog;
import client.ClientContext;

/**
 * The registry of the outside protocols (the tunnels the traffic may leave through) the VPN manager
 * uses (CacheEngineModule.provideFeaturePolicy). In this build no outside protocol is available:
 * their tunnel (app.vpn.OutsideProtocolManager, OpenVPN) needs crypto packages the tree does not
 * have, so configuring one is logged and refused; nothing is pending and no bytes are carried.
 */
public class FeaturePolicy implements EventLog {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(FeaturePolicy.class.getSimpleName());

    private final PreferenceApi prefs;
    private final FeatureManager featureManager;

    public FeaturePolicy(PreferenceApi prefs, FeatureManager featureManager) {
        this.prefs = prefs;
        this.featureManager = featureManager;
    }

    /** Whether events of a feature are logged now: while the feature is on. */
    public boolean isLogged(FeatureType feature) {
        return featureManager.isFeatureOn(feature);
    }

    /** No outside-protocol tunnel runs in this build, so none waits for the VPN. */
    public synchronized boolean isOverridePending() {
        return false;
    }

    /** The bytes the protocol's tunnel carried: none in this build. */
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
}
