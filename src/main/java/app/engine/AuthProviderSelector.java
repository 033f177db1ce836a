package app.engine;

import java.util.Map;

import com.velledex.cacheengine.DefaultAuthProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.problemreport.EtpLiteAuthProvider;

import app.core.PreferenceApi;

import app.data.DnsReader;
import app.reporting.AnalyticsTracker;
import app.accounts.VpnManager;

import app.cache2.NetworkStateTracker;

/**
 * Determines the appropriate {VpnStatusApi}.
 * If an "EtpLite" auth provider is defined in the configuration, uses {EtpLiteAuthProvider}.
 * Otherwise, falls back to {DefaultAuthProvider}.
 */
public abstract class AuthProviderSelector {
    /**
     * Selects and returns the appropriate VPN status provider based on the configured auth providers.
     *
     * @return The appropriate {VpnStatusApi} instance.
     */
    public static VpnStatusApi selectAuthProvider(FeatureManager masterConfig,
                                                DnsReader dnsReverseMapperFactory,
                                                VpnManager vpnManager,
                                                NetworkStateTracker connectionMonitorProvider,
                                                AnalyticsTracker reporterProvider,
                                                PreferenceApi config,
                                                UiHelper umsFactory) {

        // Fetch authentication provider configurations from the global config.
        Map<String, AuthProviderConfig> authProviders = MoboConfigInstance.get()
                .getGlobal()
                .getAuthProviders();

        // Iterate through the auth providers and return an EtpLiteAuthProvider if found.
        for (AuthProviderConfig authProvider : authProviders.values()) {
            // The match is case-insensitive, and a null type never matches. The first match in the
            // map's iteration order wins. An empty map falls through to DefaultAuthProvider, and a
            // null map throws NullPointerException.
            if ("EtpLite".equalsIgnoreCase(authProvider.getType())) {
                // The two constructors take the statistics at different positions: fourth here,
                // sixth for DefaultAuthProvider. vpnManager must be non-null on both paths.
                return new EtpLiteAuthProvider(masterConfig, dnsReverseMapperFactory, vpnManager,
                        vpnManager.getStatistics(), config,
                        connectionMonitorProvider, umsFactory);
            }
        }

        // Fallback to the default authentication provider.
        return new DefaultAuthProvider(masterConfig, dnsReverseMapperFactory, vpnManager,
                config, connectionMonitorProvider,
                vpnManager.getStatistics(), umsFactory);
    }
}
