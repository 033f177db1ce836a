/*
 * Hands out a single shared Reporter, built on the first request. It is made from the global
 * reporting config, the stored preferences and whatever listener setListener has stored by then.
 */
package app.engine;

import com.velledex.common.VpnStatusApi;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ReportConfig;

import app.core.PreferenceApi;

import app.agent.AsdkAgentKt;
import app.reporting.AnalyticsTracker;
import app.reporting.Reporter;
import app.reporting.ReporterImpl;
import app.reporting.ReporterProvider;
import app.accounts.VpnManager;

/**
 * Lazily creates the {@link ReporterImpl} handed out by this
 * {@link ReporterProvider}.
 */
public class ReporterProviderImpl implements ReporterProvider {

    public final PreferenceApi config;
    public Reporter reporter;
    public VpnManager listener;

    public ReporterProviderImpl(AsdkAgentKt publicApi, PreferenceApi config) {

        this.config = config;
    }

    /**
     * Synchronized so that two threads racing on the first call build only one ReporterImpl. The
     * argument does not affect which reporter is returned.
     */
    @Override
    public synchronized Reporter getReporter(AnalyticsTracker reporterProvider) {
        // The listener is read only here, when the reporter is first built, and it is null if
        // setListener was never called. A later setListener changes this field but not the
        // listener already handed to the existing reporter.
        if (reporter == null) {
            ReportConfig reportConfig = MoboConfigInstance.get().getGlobal()
                    .getReporting();
            
            reporter = new ReporterImpl(reportConfig, config, listener);
        }
        return reporter;
    }

    @Override
    public void setListener(VpnManager listener, VpnStatusApi vpnStatusApi) {
        this.listener = listener;
    }
}
