package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.BaseStatusApi;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.accounts.VpnManager;
import app.cache2.NetworkStateTracker;
import app.cache3.FeatureListener;
import app.core.FeatureType;
import app.core.PreferenceApi;
import app.notification.StatusInfo;

/**
 * What the status of one feature (optimize, encrypt, bond, ZTNA) has in common: it is off when the
 * user turned the feature off, inactive without a network, bad while the engine's VPN does not
 * run, and otherwise what the feature itself says (computeActiveStatus). Overrides set by the
 * protection monitor win over the computed state. What the pause manager reports to the feature
 * (it holds the statuses as its feature handlers) is passed on to the status's listeners.
 */
public abstract class FeatureStatusBase implements BaseStatusApi, FeatureListener {
    protected final FeatureManager featureManager;
    protected final VpnManager vpnManager;
    protected final PreferenceApi prefs;
    protected final NetworkStateTracker connectionDetails;
    protected final UiHelper uiHelper;
    protected final FeatureType feature;
    protected final List<FeatureListener> listeners = new CopyOnWriteArrayList<>();
    protected volatile FeatureSubStatus subStatusOverride;
    protected volatile StatusInfo.StatusState statusOverride;
    protected volatile VpnStatusApi.VpnPermissionChecker vpnPermissionChecker;

    protected FeatureStatusBase(FeatureType feature, FeatureManager featureManager, VpnManager vpnManager,
                                PreferenceApi prefs, NetworkStateTracker connectionDetails, UiHelper uiHelper) {
        this.feature = feature;
        this.featureManager = featureManager;
        this.vpnManager = vpnManager;
        this.prefs = prefs;
        this.connectionDetails = connectionDetails;
        this.uiHelper = uiHelper;
    }

    /** The state while the feature is on, connected and the VPN runs. */
    protected StatusInfo.StatusState computeActiveStatus() {
        return StatusInfo.StatusState.ACTIVE_GOOD;
    }

    /** Whether the feature is in effect on the given connection type. */
    protected boolean isActiveFor(ConnectionType connectionType) {
        return true;
    }

    @Override
    public ConnectionType getConnectionType() {
        return connectionDetails.getConnectionType();
    }

    @Override
    public String getCurrentStatus(ConnectionType connectionType, boolean useHtml, boolean isToWrap) {
        String text = LocalizedTextConfig.get(getFeatureSubStatus().getLocalizedTextId());
        if (text == null) {
            text = getFeatureStatus().name();
        }
        // the feature's own words in its text; the app's placeholders (%%CONNNAME%%, ...) are the UI helper's
        text = text.replace(Constants.PATTERN_FEATURE, FeatureUIConfig.getFeatureDisplayName(feature))
                .replace(Constants.PATTERN_FEATURE_ADJECTIVE_LIST,
                        MoboConfigInstance.get().getGlobal().getFeatureUI().getFeatureUIConfig(feature).getAdjective())
                .replace(Constants.PATTERN_ALTCONNTYPE, LocalizedTextConfig.get(feature == FeatureType.ENCRYPT
                        || feature == FeatureType.BOND ? CustomizableStrings.wifiSingular : CustomizableStrings.cellular));
        if (useHtml && isToWrap) {
            return "<b>" + text + "</b>";
        }
        return text;
    }

    @Override
    public String getCurrentStatus(ConnectionType connectionType, boolean useHtml) {
        return getCurrentStatus(connectionType, useHtml, false);
    }

    @Override
    public StatusInfo.StatusState getFeatureStatus() {
        if (statusOverride != null) {
            return statusOverride;
        }
        if (!featureManager.isFeatureOn(feature)) {
            return StatusInfo.StatusState.DISABLED;
        }
        if (!isNetworkConnected() || !isActiveFor(getConnectionType())) {
            return StatusInfo.StatusState.INACTIVE;
        }
        if (isCaptive() || !vpnManager.isRunning()) {
            return StatusInfo.StatusState.ACTIVE_BAD;
        }
        return computeActiveStatus();
    }

    @Override
    public FeatureSubStatus getFeatureSubStatus() {
        if (subStatusOverride != null) {
            return subStatusOverride;
        }
        if (!featureManager.isFeatureOn(feature)) {
            return FeatureSubStatus.DISABLED;
        }
        if (!isNetworkConnected()) {
            return FeatureSubStatus.NO_NETWORK_CONNECTION;
        }
        if (!isActiveFor(getConnectionType())) {
            return FeatureSubStatus.INACTIVE_FOR_CONNECTION;
        }
        if (isCaptive()) {
            return FeatureSubStatus.CAPTIVE_PORTAL;
        }
        if (!vpnManager.isRunning()) {
            return isInitializing() ? FeatureSubStatus.INITIALIZING : FeatureSubStatus.UNPROTECTED;
        }
        return FeatureSubStatus.NONE;
    }

    @Override
    public void setFeatureSubStatusOverride(FeatureSubStatus newFeatureSubStatusOverride) {
        this.subStatusOverride = newFeatureSubStatusOverride;
    }

    @Override
    public void setFeatureStatusOverride(StatusInfo.StatusState newFeatureStatusOverride) {
        this.statusOverride = newFeatureStatusOverride;
    }

    @Override
    public int getAuthServerStatus() {
        return AUTH_SUCCEEDED;
    }

    @Override
    public FeatureType getUiFeature() {
        return feature;
    }

    @Override
    public boolean isVPNProfileRevoked() {
        return false;
    }

    @Override
    public boolean isVPNProfileRevoked(boolean isConnectedOnly) {
        return isVPNProfileRevoked() && (!isConnectedOnly || isNetworkConnected());
    }

    @Override
    public String toStringMin() {
        return feature + ":" + getFeatureStatus() + "/" + getFeatureSubStatus();
    }

    @Override
    public String getToolTipText() {
        return getCurrentStatus(getConnectionType(), false);
    }

    @Override
    public boolean isNetworkConnected() {
        return connectionDetails.isConnected();
    }

    @Override
    public boolean isUserDisabled() {
        return !featureManager.isFeatureOn(feature);
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    @Override
    public boolean isRegistered() {
        return vpnManager.isEnabled();
    }

    @Override
    public boolean isCaptive() {
        return connectionDetails.isWasCaptive();
    }

    @Override
    public boolean isInitializing() {
        return !prefs.isReady();
    }

    @Override
    public boolean isOffNet() {
        return false;
    }

    @Override
    public boolean isOnNet() {
        return false;
    }

    @Override
    public boolean isUpgradeRequired() {
        return false;
    }

    @Override
    public void registerStatusChangeListener(FeatureListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterStatusChangeListener(FeatureListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String[] getInterfaceAddressesWifi() {
        return interfaceAddresses("wlan");
    }

    @Override
    public String[] getInterfaceAddressesCellular() {
        return interfaceAddresses("rmnet");
    }

    @Override
    public void setVpnPermissionChecker(VpnStatusApi.VpnPermissionChecker vpnPermissionChecker) {
        this.vpnPermissionChecker = vpnPermissionChecker;
    }

    @Override
    public boolean isHotSpotEnabled() {
        return false;
    }

    @Override
    public boolean isOtherVpnEnabled() {
        return false;
    }

    @Override
    public NetworkTrafficRedirectingState getNetworkTrafficRedirectingState() {
        return vpnManager.isRunning() ? NetworkTrafficRedirectingState.STARTED : NetworkTrafficRedirectingState.STOPPED;
    }

    // ------------------------------------------------------------------ FeatureListener, passed on

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
        for (FeatureListener l : listeners) {
            l.onNetworkTrafficRedirectingStateChange(state);
        }
    }

    @Override
    public void onConnectionTypeChanged(ConnectionType connectionType) {
        for (FeatureListener l : listeners) {
            l.onConnectionTypeChanged(connectionType);
        }
    }

    @Override
    public void onVpnActiveChanged(boolean active) {
        for (FeatureListener l : listeners) {
            l.onVpnActiveChanged(active);
        }
    }

    @Override
    public boolean shouldHandleHotspot(boolean active) {
        return false;
    }

    @Override
    public void onCaptivePortalChanged(boolean active) {
        for (FeatureListener l : listeners) {
            l.onCaptivePortalChanged(active);
        }
    }

    @Override
    public boolean shouldHandleTethering(boolean active) {
        return false;
    }

    @Override
    public void onOtherVpnActiveChanged(app.core.OtherVpnActiveEvent event) {
        for (FeatureListener l : listeners) {
            l.onOtherVpnActiveChanged(event);
        }
    }

    @Override
    public void onReset() {
        for (FeatureListener l : listeners) {
            l.onReset();
        }
    }

    @Override
    public void onSplitCallTrackingChanged(boolean trackSplitCalls) {
        for (FeatureListener l : listeners) {
            l.onSplitCallTrackingChanged(trackSplitCalls);
        }
    }

    @Override
    public void onProxyActiveChanged(boolean active) {
        for (FeatureListener l : listeners) {
            l.onProxyActiveChanged(active);
        }
    }

    @Override
    public void onThreatCached(int threatCached) {
        for (FeatureListener l : listeners) {
            l.onThreatCached(threatCached);
        }
    }

    /** Tells the listeners that the connection type changed (the feature's state follows it). */
    protected void notifyConnectionTypeChanged() {
        ConnectionType type = getConnectionType();
        for (FeatureListener listener : listeners) {
            listener.onConnectionTypeChanged(type);
        }
    }

    private static String[] interfaceAddresses(String namePrefix) {
        List<String> result = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                if (ni.getName() == null || !ni.getName().startsWith(namePrefix)) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    result.add(address.getHostAddress());
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces readable: none listed
        }
        return result.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + toStringMin() + "}";
    }
}
