package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.UiHelper;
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
public class DefaultAuthProvider extends FeatureStatusBase implements VpnStatusApi {
    protected final DnsReader networkGateway;
    protected final ProxyApi statistics;
    private final List<ReportStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private volatile boolean userDisabled;
    private volatile boolean permissionGranted = true;
    private volatile boolean captive;
    private volatile boolean hotspot;
    private volatile boolean otherVpn;
    private volatile String statusText;
    private volatile NetworkTrafficRedirectingState redirectingState = NetworkTrafficRedirectingState.STOPPED;

    public DefaultAuthProvider(FeatureManager featureManager, DnsReader networkGateway, VpnManager vpnManager,
                               PreferenceApi prefs, NetworkStateTracker connectionDetails, ProxyApi statistics,
                               UiHelper uiHelper) {
        super(FeatureType.BLOCK, featureManager, vpnManager, prefs, connectionDetails, uiHelper);
        this.networkGateway = networkGateway;
        this.statistics = statistics;
    }

    @Override
    protected StatusInfo.StatusState computeActiveStatus() {
        return running ? StatusInfo.StatusState.ACTIVE_GOOD : StatusInfo.StatusState.ACTIVE_BAD;
    }

    @Override
    public StatusInfo.StatusState getFeatureStatus() {
        if (userDisabled) {
            return StatusInfo.StatusState.DISABLED;
        }
        if (hotspot || otherVpn) {
            return StatusInfo.StatusState.ACTIVE_BAD;
        }
        return super.getFeatureStatus();
    }

    @Override
    public FeatureSubStatus getFeatureSubStatus() {
        if (subStatusOverride == null) {
            if (userDisabled) {
                return FeatureSubStatus.DISABLED;
            }
            if (otherVpn) {
                return FeatureSubStatus.OTHER_VPN_ACTIVE;
            }
            if (hotspot) {
                return FeatureSubStatus.HOTSPOT_ENABLED;
            }
        }
        return super.getFeatureSubStatus();
    }

    // ------------------------------------------------------------------ VpnStatusApi

    @Override
    public boolean setUserDisabled(boolean disabled) {
        boolean changed = userDisabled != disabled;
        userDisabled = disabled;
        return changed;
    }

    /**
     * Whether the network is protected already (the pause rules' networkProtected): another app's
     * VPN holds it, so this VPN pauses.
     */
    @Override
    public boolean isVpnPermissionGranted() {
        return otherVpn;
    }

    /** Whether the user granted the VPN permission; the permission checker is told of the change. */
    public void setVpnPermissionGranted(boolean granted) {
        this.permissionGranted = granted;
        if (vpnPermissionChecker != null) {
            vpnPermissionChecker.onPermissionChanged(isInitializing());
        }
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

    @Override
    public boolean isUserDisabled() {
        return userDisabled;
    }

    @Override
    public boolean isCaptive() {
        return captive || super.isCaptive();
    }

    @Override
    public boolean isHotSpotEnabled() {
        return hotspot;
    }

    @Override
    public boolean isOtherVpnEnabled() {
        return otherVpn;
    }

    @Override
    public NetworkTrafficRedirectingState getNetworkTrafficRedirectingState() {
        return redirectingState;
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
        hotspot = false;
        otherVpn = false;
        redirectingState = NetworkTrafficRedirectingState.STOPPED;
        for (ReportStateListener l : stateListeners) {
            l.reset2();
        }
    }

    // ------------------------------------------------------------------ FeatureListener

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
        redirectingState = state;
        running = state == NetworkTrafficRedirectingState.STARTED;
        super.onNetworkTrafficRedirectingStateChange(state);
        for (ReportStateListener l : stateListeners) {
            l.onNetworkTrafficRedirectingStateChange(state);
        }
    }

    @Override
    public void onVpnActiveChanged(boolean active) {
        running = active;
        super.onVpnActiveChanged(active);
    }

    @Override
    public boolean shouldHandleHotspot(boolean active) {
        hotspot = active;
        return true;
    }

    @Override
    public void onCaptivePortalChanged(boolean active) {
        captive = active;
        super.onCaptivePortalChanged(active);
    }

    @Override
    public boolean shouldHandleTethering(boolean active) {
        hotspot = active;
        return true;
    }

    @Override
    public void onOtherVpnActiveChanged(OtherVpnActiveEvent event) {
        otherVpn = event != null && event.getActive();
        super.onOtherVpnActiveChanged(event);
    }

    @Override
    public void onReset() {
        reset2();
    }
}
