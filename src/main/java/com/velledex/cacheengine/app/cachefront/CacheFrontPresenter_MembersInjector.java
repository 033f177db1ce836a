/*
 * Static setters that each assign one injected dependency to the presenter's public field of the
 * same name. There are fifteen, one per @Inject field, for the dependency component to call when
 * injecting the presenter. None of them reads any state or checks its argument.
 */
package com.velledex.cacheengine.app.cachefront;

import app.cache2.NetworkStateTracker;
import app.cache3.CacheUsage;
import app.core.PreferenceApi;
import app.core.TrialUtils;
import app.dcp.ProxyTracker;
import app.notification.StatusManager;
import app.problemreport.ProblemReporterSubmitter;
import app.cache3.ProblemReportService;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.manager.EventBus;

import dagger.MembersInjector;

import objectstore.ObjectStoreManager2;
import datasource.AccountStats;
import datasource.DataSourceFactory;
/**
 * Only the static helpers are defined here. Because each one writes a distinct field and reads
 * nothing, the order in which they run does not matter.
 */
public abstract class CacheFrontPresenter_MembersInjector implements MembersInjector<CacheFrontPresenter> {

    public static void injectPrefs(CacheFrontPresenter instance, ObjectStoreManager2 prefs) {
        // Overwrites any value already present; a null argument is stored as it is.
        instance.prefs = prefs;
    }

    public static void injectProblemReporter(CacheFrontPresenter instance, ProblemReportService problemReporter) {
        instance.problemReporter = problemReporter;
    }

    public static void injectWizardState(CacheFrontPresenter instance, ProblemReporterSubmitter wizardState) {
        instance.wizardState = wizardState;
    }

    public static void injectFeatureFlags(CacheFrontPresenter instance, FeatureManager featureFlags) {
        instance.featureFlags = featureFlags;
    }

    public static void injectFeatureStore(CacheFrontPresenter instance, PreferenceApi featureStore) {
        // This store backs most of the presenter's reads, including licence flags, the enabled
        // switch and DNS settings.
        instance.featureStore = featureStore;
    }

    public static void injectSettingsStore(CacheFrontPresenter instance, DataSourceFactory settingsStore) {
        instance.settingsStore = settingsStore;
    }

    public static void injectEventBus(CacheFrontPresenter instance, EventBus eventBus) {
        instance.eventBus = eventBus;
    }

    public static void injectDataStore(CacheFrontPresenter instance, AccountStats dataStore) {
        instance.dataStore = dataStore;
    }

    public static void injectTrialManager(CacheFrontPresenter instance, TrialUtils trialManager) {
        instance.trialManager = trialManager;
    }

    public static void injectConnectionTypeHelper(CacheFrontPresenter instance, StatusManager connectionTypeHelper) {
        // Supplies the connection-type label the presenter puts into the footer text.
        instance.connectionTypeHelper = connectionTypeHelper;
    }

    public static void injectCompressionProxyManager(CacheFrontPresenter instance, DataCompressionProxyManager compressionProxyManager) {
        instance.compressionProxyManager = compressionProxyManager;
    }

    public static void injectConfigLoader(CacheFrontPresenter instance, CacheUsage configLoader) {
        instance.configLoader = configLoader;
    }

    public static void injectNetworkStateManager(CacheFrontPresenter instance, UiHelper networkStateManager) {
        instance.networkStateManager = networkStateManager;
    }

    public static void injectConnectionDetailsManager(CacheFrontPresenter instance, NetworkStateTracker connectionDetailsManager) {
        // The presenter adds its connection-type listener to this object and removes it in
        // onDestroy.
        instance.connectionDetailsManager = connectionDetailsManager;
    }

    public static void injectWifiBoostManager(CacheFrontPresenter instance, ProxyTracker wifiBoostManager) {
        // The presenter reads this only to test whether Wi-Fi boost has been validated.
        instance.wifiBoostManager = wifiBoostManager;
    }
}
