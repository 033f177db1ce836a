package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.AbstractFeatureStatus;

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
public class VpnStatusImpl extends AbstractFeatureStatus implements BondStatusSource {

    public VpnStatusImpl(FeatureManager featureManager, VpnManager vpnManager, PreferenceApi prefs,
                         NetworkStateTracker connectionDetails, UiHelper uiHelper) {
        super(FeatureType.BOND, featureManager, vpnManager, prefs, connectionDetails, uiHelper);
        connectionDetails.addListener(type -> onConnectionTypeChanged((ConnectionType) type));
    }

    @Override
    public boolean isInactiveForConnection() {
        return super.isInactiveForConnection() || !featureManager.canUseBondOnNetwork(account.getCurrentConnection());
    }

    @Override
    public StatusInfo.StatusState getFeatureStatus() {
        StatusInfo.StatusState status = super.getFeatureStatus();
        return status == StatusInfo.StatusState.ACTIVE_GOOD && !statusSource.isVpnActive() ? StatusInfo.StatusState.ACTIVE_BAD : status;
    }
}
