/*
 * Contract for reading network and feature status, rendering status text, overriding the reported
 * status and sub-status, and registering listeners for status changes.
 */
package com.velledex.common;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureSubStatus;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.notification.StatusInfo;

import app.core.FeatureType;

import app.cache3.FeatureListener;

public interface BaseStatusApi {

    int AUTH_SUCCEEDED = 0;

    int AUTH_FAILED = -1;

    ConnectionType getConnectionType();

    /**
     * useHtml and isToWrap select the output form; the overload below takes only the HTML flag.
     */
    String getCurrentStatus(ConnectionType connectionType, boolean useHtml, boolean isToWrap);

    String getCurrentStatus(ConnectionType connectionType, boolean useHtml);

    StatusInfo.StatusState getFeatureStatus();

    int getAuthServerStatus();

    FeatureType getUiFeature();

    boolean isVPNProfileRevoked();

    /**
     * Overload of the no-argument check, adding a flag that narrows it to the connected case.
     */
    boolean isVPNProfileRevoked(boolean isConnectedOnly);

    String toStringMin();

    String getToolTipText();

    boolean isNetworkConnected();

    boolean isUserDisabled();

    boolean isSuspended();

    boolean isRegistered();

    boolean isCaptive();

    boolean isInitializing();

    boolean isOffNet();

    boolean isOnNet();

    boolean isUpgradeRequired();

    FeatureSubStatus getFeatureSubStatus();

    void setFeatureSubStatusOverride(FeatureSubStatus newFeatureSubStatusOverride);

    void setFeatureStatusOverride(StatusInfo.StatusState newFeatureStatusOverride);

    /**
     * Listeners added here are expected to be removed through unregisterStatusChangeListener.
     */
    void registerStatusChangeListener(FeatureListener listener);

    void unregisterStatusChangeListener(FeatureListener listener);

    /**
     * Wi-Fi and cellular interface addresses are returned separately as string arrays.
     */
    String[] getInterfaceAddressesWifi();

    String[] getInterfaceAddressesCellular();

    void setVpnPermissionChecker(VpnStatusApi.VpnPermissionChecker vpnPermissionChecker);

    boolean isHotSpotEnabled();

    boolean isOtherVpnEnabled();

    NetworkTrafficRedirectingState getNetworkTrafficRedirectingState();
}
