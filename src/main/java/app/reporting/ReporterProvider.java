package app.reporting;

import com.velledex.common.VpnStatusApi;

import app.accounts.VpnManager;

/**
 * Hands out the one reporter of the process, built at the first use.
 */
public interface ReporterProvider {

    Reporter getReporter(AnalyticsTracker tracker);

    /** The VPN manager and status the reporter tells about (for reports while the VPN runs). */
    void setListener(VpnManager listener, VpnStatusApi vpnStatusApi);
}
