package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.AbstractFeatureStatus;

import app.accounts.VpnManager;
import app.cache2.NetworkStateTracker;
import app.core.ConnectionManager;
import app.core.FeatureType;
import app.core.PreferenceApi;
import app.notification.StatusInfo;
import setupwizard.UiStatusSource;

/**
 * The status of the Optimize feature (compression and caching): in effect where the feature
 * manager says optimisation is active for the current connection.
 */
public class OptimizationStatusImpl extends AbstractFeatureStatus implements UiStatusSource {
    private final ConnectionManager connectionManager;

    public OptimizationStatusImpl(FeatureManager featureManager, VpnManager vpnManager, PreferenceApi prefs,
                                  NetworkStateTracker connectionDetails, ConnectionManager connectionManager,
                                  UiHelper uiHelper) {
        super(FeatureType.OPTIMIZE, featureManager, vpnManager, prefs, connectionDetails, uiHelper);
        this.connectionManager = connectionManager;
        connectionDetails.addListener(type -> onConnectionTypeChanged((ConnectionType) type));
    }

    @Override
    public StatusInfo.StatusState getFeatureStatus() {
        StatusInfo.StatusState status = super.getFeatureStatus();
        if (status != StatusInfo.StatusState.ACTIVE_GOOD) {
            return status;
        }
        if (!featureManager.isOptimizeActiveFor(account.getCurrentConnection())) {
            return StatusInfo.StatusState.INACTIVE;
        }
        return connectionManager.isPaused() ? StatusInfo.StatusState.WARNING : StatusInfo.StatusState.ACTIVE_GOOD;
    }
}
