package policy;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.EnumMap;
import java.util.Map;

import app.accounts.VpnManager;
import app.core.FeatureType;
import app.core.PreferenceApi;
import app.dns2.NetworkController;
import app.events.EventLog;
import app.vpn.OutsideProtocolManager;
import client.ClientContext;

/**
 * The registry of the outside protocols (the tunnels the traffic may leave through) the VPN manager
 * uses (CacheEngineModule.provideFeaturePolicy): configuring a protocol for the active profile
 * replaces that protocol's tunnel manager; the bytes each carried come from its manager (or, while
 * it is stopped, from the total kept in the preferences). An override is pending while a tunnel
 * waits for the VPN to hand it its addresses.
 */
public class FeaturePolicy implements EventLog {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(FeaturePolicy.class.getSimpleName());

    private final PreferenceApi prefs;
    private final FeatureManager featureManager;
    private final Map<OutsideProtocolConfig.OutsideProtocol, OutsideProtocolManager> managers =
            new EnumMap<>(OutsideProtocolConfig.OutsideProtocol.class);

    public FeaturePolicy(PreferenceApi prefs, FeatureManager featureManager) {
        this.prefs = prefs;
        this.featureManager = featureManager;
    }

    /** Whether events of a feature are logged now: while the feature is on. */
    public boolean isLogged(FeatureType feature) {
        return featureManager.isFeatureOn(feature);
    }

    public synchronized boolean isOverridePending() {
        for (OutsideProtocolManager manager : managers.values()) {
            if (manager.shouldWaitForVpn()) {
                return true;
            }
        }
        return false;
    }

    /** The bytes the protocol's tunnel carried (sent and received are counted together by the tunnel). */
    public synchronized long getBytesSent(OutsideProtocolConfig.OutsideProtocol protocol) {
        OutsideProtocolManager manager = managers.get(protocol);
        return manager == null ? 0L : manager.getBytesTransferred();
    }

    /** Counted with the bytes sent: the tunnel keeps one total. */
    public synchronized long getBytesReceived(OutsideProtocolConfig.OutsideProtocol protocol) {
        return 0L;
    }

    public synchronized void configure(OutsideProtocolConfig.OutsideProtocol protocol, NetworkController profile,
                                       CryptoHelperAPI cryptoHelper, VpnManager vpnManager, ClientContext clientContext) {
        OutsideProtocolManager previous = managers.remove(protocol);
        if (previous != null) {
            previous.stop();
        }
        if (protocol == null || protocol == OutsideProtocolConfig.OutsideProtocol.NONE) {
            return;
        }
        LOG.info("outside protocol {} configured", protocol);
        managers.put(protocol, new OutsideProtocolManager(cryptoHelper, profile, vpnManager, clientContext, prefs,
                featureManager));
    }
}
