package app.problemreport;

import com.velledex.cacheengine.DefaultAuthProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;

import app.accounts.VpnManager;
import app.cache2.NetworkStateTracker;
import app.core.PreferenceApi;
import app.data.DnsReader;
import app.dns2.ProxyApi;

/**
 * The VPN status when an "EtpLite" auth provider is configured (AuthProviderSelector): the VPN
 * counts as registered only while the VPN manager holds its EtpLite session.
 */
public class EtpLiteAuthProvider extends DefaultAuthProvider {

    public EtpLiteAuthProvider(FeatureManager featureManager, DnsReader networkGateway, VpnManager vpnManager,
                               ProxyApi statistics, PreferenceApi prefs, NetworkStateTracker connectionDetails,
                               UiHelper uiHelper) {
        super(featureManager, networkGateway, vpnManager, prefs, connectionDetails, statistics, uiHelper);
    }

    @Override
    public boolean isRegistered() {
        return statusSource.isEnabled() && statusSource.isConnected();
    }
}
