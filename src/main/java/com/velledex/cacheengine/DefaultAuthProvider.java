package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.AbstractFeatureStatus;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.accounts.VpnManager;
import app.cache2.NetworkStateTracker;
import app.cache3.ReportStateListener;
import app.core.FeatureType;
import app.core.OtherVpnActiveEvent;
import app.core.PreferenceApi;
import app.data.DnsReader;
import app.dns2.ProxyApi;
import app.notification.StatusInfo;

/**
 * The status of the engine's VPN (the Block feature's status source): whether the VPN service
 * runs, whether the user turned it off, the network traffic redirection state, and the conditions
 * that keep it from protecting (captive portal, hotspot, another app's VPN). The engine's service
 * and the VPN manager report to it as a ReportStateListener/FeatureListener; its own listeners get
 * every report passed on.
 */
public class DefaultAuthProvider extends AbstractFeatureStatus implements VpnStatusApi {
    protected final DnsReader networkGateway;
    protected final ProxyApi statistics;
    private final List<ReportStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private volatile boolean permissionGranted = true;
    private volatile String statusText;

    public DefaultAuthProvider(FeatureManager featureManager, DnsReader networkGateway, VpnManager vpnManager,
                               PreferenceApi prefs, NetworkStateTracker connectionDetails, ProxyApi statistics,
                               UiHelper uiHelper) {
        super(FeatureType.BLOCK, featureManager, vpnManager, prefs, connectionDetails, uiHelper);
        this.networkGateway = networkGateway;
        this.statistics = statistics;
        connectionDetails.addListener(type -> onConnectionTypeChanged((ConnectionType) type));
    }

    /** Good only while the VPN runs. */
    @Override
    public StatusInfo.StatusState getFeatureStatus() {
        StatusInfo.StatusState status = super.getFeatureStatus();
        return status == StatusInfo.StatusState.ACTIVE_GOOD && !running ? StatusInfo.StatusState.ACTIVE_BAD : status;
    }

    // ------------------------------------------------------------------ VpnStatusApi

    @Override
    public boolean setUserDisabled(boolean disabled) {
        return onUserDisabledChanged(disabled);
    }

    /**
     * Whether the network is protected already (the pause rules' networkProtected): another app's
     * VPN holds it, so this VPN pauses.
     */
    @Override
    public boolean isVpnPermissionGranted() {
        return otherVpnEnabled;
    }

    @Override
    public boolean isVpnRunning() {
        return running;
    }

    @Override
    public boolean isUiEnabled() {
        return !userDisabled && permissionGranted;
    }

    @Override
    public String getVpnStatusText() {
        if (statusText != null) {
            return statusText;
        }
        return LocalizedTextConfig.get(getFeatureSubStatus().getLocalizedTextId());
    }

    @Override
    public void addListener(ReportStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    @Override
    public void removeListener(ReportStateListener listener) {
        stateListeners.remove(listener);
    }

    /** The VPN's own switch (setUserDisabled, setEnabled), not the feature manager's. */
    @Override
    public boolean isUserDisabled() {
        return userDisabled;
    }

    // ------------------------------------------------------------------ ReportStateListener

    @Override
    public void setEnabled(boolean enabled) {
        userDisabled = !enabled;
        for (ReportStateListener l : stateListeners) {
            l.setEnabled(enabled);
        }
    }

    @Override
    public void setStatus(String text) {
        statusText = text;
        for (ReportStateListener l : stateListeners) {
            l.setStatus(text);
        }
    }

    @Override
    public void setActive(boolean active) {
        running = active;
        for (ReportStateListener l : stateListeners) {
            l.setActive(active);
        }
    }

    @Override
    public void reset2() {
        running = false;
        statusText = null;
        captive = false;
        hotSpotEnabled = false;
        otherVpnEnabled = false;
        redirectingState = NetworkTrafficRedirectingState.STOPPED;
        for (ReportStateListener l : stateListeners) {
            l.reset2();
        }
    }

    // ------------------------------------------------------------------ FeatureListener

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
        if (state != redirectingState) {
            running = state == NetworkTrafficRedirectingState.STARTED;
            for (ReportStateListener l : stateListeners) {
                l.onNetworkTrafficRedirectingStateChange(state);
            }
        }
        super.onNetworkTrafficRedirectingStateChange(state);
    }

    @Override
    public void onVpnActiveChanged(boolean active) {
        running = active;
    }

    @Override
    public boolean shouldHandleHotspot(boolean active) {
        onHotspotChanged(active);
        return true;
    }

    @Override
    public void onCaptivePortalChanged(boolean active) {
        onCaptiveChanged(active);
    }

    @Override
    public boolean shouldHandleTethering(boolean active) {
        onHotspotChanged(active);
        return true;
    }

    @Override
    public void onOtherVpnActiveChanged(OtherVpnActiveEvent event) {
        onOtherVpnChanged(event);
    }

    @Override
    public void onReset() {
        reset2();
    }
}
