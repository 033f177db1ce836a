package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.AbstractFeatureStatus;
import com.velledex.common.config.DataCompressionProxyManager;

import app.accounts.VpnManager;
import app.cache2.NetworkStateTracker;
import app.core.ConnectionManager;
import app.core.FeatureType;
import app.core.PreferenceApi;
import app.dcp.DcpTest;
import app.notification.StatusInfo;
import setupwizard.EncryptStatusSource;

/**
 * The status of the Encrypt feature (secure Wi-Fi): traffic of Wi-Fi networks goes encrypted
 * through the data compression proxy. It is registered as a writer of the proxy test listener, so
 * each run of the proxy accessibility test updates it and its listeners.
 */
public class DcpStatusImpl extends AbstractFeatureStatus implements EncryptStatusSource, DcpTest {
    private final DataCompressionProxyManager dcpManager;
    private final ConnectionManager connectionManager;
    private volatile Boolean dcpAccessible;

    public DcpStatusImpl(FeatureManager featureManager, VpnManager vpnManager, PreferenceApi prefs,
                         NetworkStateTracker connectionDetails, DataCompressionProxyManager dcpManager,
                         ConnectionManager connectionManager, UiHelper uiHelper) {
        super(FeatureType.ENCRYPT, featureManager, vpnManager, prefs, connectionDetails, uiHelper);
        this.dcpManager = dcpManager;
        this.connectionManager = connectionManager;
        connectionDetails.addListener(type -> onConnectionTypeChanged((ConnectionType) type));
    }

    /** Where Encrypt works (on Wi-Fi), it is good only while the last proxy test reached the proxy. */
    @Override
    public StatusInfo.StatusState getFeatureStatus() {
        StatusInfo.StatusState status = super.getFeatureStatus();
        Boolean accessible = dcpAccessible;
        if (status != StatusInfo.StatusState.ACTIVE_GOOD || Boolean.TRUE.equals(accessible)) {
            return status;
        }
        return accessible == null ? StatusInfo.StatusState.WARNING : StatusInfo.StatusState.ACTIVE_BAD;
    }

    /** Whether the last proxy test reached the proxy; null before the first test. */
    @Override
    public Boolean isDcpAccessible() {
        return dcpAccessible;
    }

    /**
     * A run of the proxy accessibility test: a cleared state means the proxy is unknown again until
     * the test reports; the listeners learn of the change.
     */
    @Override
    public void start(boolean clearState, boolean async) {
        if (clearState) {
            dcpAccessible = null;
        } else {
            dcpAccessible = connectionManager.isActive();
        }
        notifyConnectionTypeChanged(connectionType);
    }
}
