package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UiHelper;

import app.accounts.VpnManager;
import app.cache2.NetworkStateTracker;
import app.core.FeatureType;
import app.core.PreferenceApi;
import app.notification.StatusInfo;
import setupwizard.BondStatusSource;

/**
 * The status of the Bond feature: Wi-Fi and cellular carried together through the engine's VPN.
 * It is in effect on Wi-Fi connections the bonding policy allows.
 */
public class VpnStatusImpl extends FeatureStatusBase implements BondStatusSource {

    public VpnStatusImpl(FeatureManager featureManager, VpnManager vpnManager, PreferenceApi prefs,
                         NetworkStateTracker connectionDetails, UiHelper uiHelper) {
        super(FeatureType.BOND, featureManager, vpnManager, prefs, connectionDetails, uiHelper);
    }

    @Override
    protected boolean isActiveFor(ConnectionType connectionType) {
        return connectionType == ConnectionType.WIFI
                && featureManager.canUseBondOnNetwork(connectionDetails.getRequestQueue());
    }

    @Override
    protected StatusInfo.StatusState computeActiveStatus() {
        return vpnManager.isVpnActive() ? StatusInfo.StatusState.ACTIVE_GOOD : StatusInfo.StatusState.ACTIVE_BAD;
    }
}
