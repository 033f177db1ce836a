/*
 * Assembles the StatusManager as a ProtectionStatusMonitor. It combines preferences, the feature
 * manager, the VPN manager and its statistics, a VpnStatusApi, a UI helper, the client context and
 * four status sources.
 */
package app.engine;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.ProtectionStatusMonitor;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.config.ConfigUpdateNotifierAPI;

import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;

import app.cache3.ManagedConfiguration;

import client.ClientContext;
import app.stats.ComponentSupplier;
import app.stats3.MmcSession;
import app.parser.ParserApi;
import app.notification.StatusManager;
import setupwizard.EncryptStatusSource;
import setupwizard.BondStatusSource;
import setupwizard.UiStatusSource;
import setupwizard.ZtnaStatusSource;
import app.accounts.VpnManager;

public abstract class PipelineFactory {
    public static StatusManager createPipeline(PreferenceApi config, FeatureManager vpnManagerCache,
            VpnManager vpnManager, ComponentSupplier connectionMonitorProvider,
            ConfigUpdateNotifierAPI configUpdateListener, IpCaptureRuleRegistry whitelistChecker,
            ClientContext clientContext, ParserApi dnsReverseMapperFactory,
            MmcSession mmcSession, ManagedConfiguration managedConfig,
            UiHelper umsFactory, ZtnaStatusSource ztnaStatusSource,
            VpnStatusApi vpnStatusApi,
            EncryptStatusSource setupStatusSource,
            BondStatusSource setupWizardSource,
            UiStatusSource uiStatusSource) {
      // vpnManager.getStatistics() is called once, at this point, and its result is passed
      // separately from vpnManager itself. The arguments follow the constructor's positional
      // order, not this method's signature, so check positions before reordering.
      return new ProtectionStatusMonitor(config, vpnManagerCache, umsFactory, 
            connectionMonitorProvider, vpnManager.getStatistics(),
            vpnManager, vpnStatusApi, ztnaStatusSource, setupStatusSource,
            setupWizardSource, uiStatusSource, clientContext);
    }
}
