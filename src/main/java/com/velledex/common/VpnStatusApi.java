/*
 * Declares the VPN status contract on top of the base status API: permission, running and
 * UI-enabled queries, status text, report-state listener management, and a permission-change
 * callback.
 */
package com.velledex.common;

import app.cache3.ReportStateListener;

/**
 * status of VPN
 */
public interface VpnStatusApi extends BaseStatusApi, ReportStateListener {
    boolean setUserDisabled(boolean disabled);

    boolean isVpnPermissionGranted();

    boolean isVpnRunning();
    boolean isUiEnabled();
    String getVpnStatusText();
    void addListener(ReportStateListener vpnServiceStatusListener);
    void removeListener(ReportStateListener vpnServiceStatusListener);

    public static interface VpnPermissionChecker {
        public void onPermissionChanged(boolean isInitializing);
    }
}
