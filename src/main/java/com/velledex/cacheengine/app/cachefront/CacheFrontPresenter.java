/*
 * Drives the home screen: it fills the feature descriptions, menu visibility, status footer,
 * enable toggle and feature buttons from injected stores, licence checks and the global config,
 * and routes feature taps and menu items to the view. start registers bus listeners and does the
 * first full refresh. onResume swaps in a fresh redirect listener and reloads feature order and
 * the toggle, and onPause and onDestroy unregister what was registered. State kept between calls
 * includes the last service state, the one-time auto-open flag and the listener instances held so
 * they can be removed. Background stats and config loads reach back only through weak references,
 * so a finished task does nothing once the presenter is gone.
 */
package com.velledex.cacheengine.app.cachefront;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import app.cache2.NetworkStateTracker;
import app.core.FeatureType;
import app.core.NetworkTrafficRedirectingListener;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TextUtils2;
import app.core.TrialUtils;
import app.dcp.ProxyTracker;
import app.otp.LicenseHelper;
import app.notification.StatusManager;
import app.problemreport.EventBusListener;
import app.problemreport.ProblemReporterSubmitter;
import app.resources3.IdRes;
import app.stats.StatsReportBuilder;
import app.cache3.CacheUsage;
import app.cache3.ProblemReportService;
import app.cache3.ProblemReports;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.EventListener;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.base.BasePresenter;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.FeatureUIConfig.BaseFeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.common.config.ToggleEnabledUIConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.manager.EventBus;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;
import objectstore.ObjectStoreManager2;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import java.lang.ref.WeakReference;

import org.slf4j.Logger;

import listeners.DialogListener;

/**
 * Implements several callback interfaces so the service, shared preferences and the
 * traffic-redirect state all call back into this one presenter. The view is fixed at construction,
 * and the component sets every injected field.
 */
public class CacheFrontPresenter extends BasePresenter implements CommandListener, SharedPreferences.OnSharedPreferenceChangeListener, DialogListener, NetworkTrafficRedirectingListener {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheFrontPresenter.class.getSimpleName());

    /**
     * Every UI change goes through this screen. Its activity also supplies the connection and
     * service-state managers that are read when a refresh gets no arguments.
     */
    public final CacheFrontScreen view;
    /**
     * Registered on the bus in start and unregistered in onPause. Unlike the redirect listener, it
     * is final and never rebuilt.
     */
    public final EventListener wifiListener;

    @Inject
    public UiHelper networkStateManager;
    @Inject
    public NetworkStateTracker connectionDetailsManager;

    @Inject
    public CacheUsage configLoader;

    @Inject
    public ProxyTracker wifiBoostManager;

    @Inject
    public ObjectStoreManager2 prefs;
    @Inject
    public ProblemReportService problemReporter;
    @Inject
    public ProblemReporterSubmitter wizardState;
    @Inject
    public FeatureManager featureFlags;
    @Inject
    public PreferenceApi featureStore;
    @Inject
    public DataSourceFactory settingsStore;
    @Inject
    public EventBus eventBus;
    @Inject
    public AccountStats dataStore;
    @Inject
    public TrialUtils trialManager;
    @Inject
    public StatusManager connectionTypeHelper;
    @Inject
    public DataCompressionProxyManager compressionProxyManager;

    public EventBusListener trafficRedirectListener;
    /**
     * Set only by registerTrafficListener, together with trafficListener, and removed again in
     * onDestroy.
     */
    public SimpleCallbackAPI<ConnectionType> connectionListener;
    public EventBusListener trafficListener;
    /**
     * Last state pushed by onStateChanged, UNINITIALIZED until the service reports one.
     */
    public CacheService2.ServiceState2 serviceState = CacheService2.ServiceState2.UNINITIALIZED;


    /**
     * Injection runs before view is assigned, so no injected field may be read through the view
     * during injection. The listeners (wifi, and the traffic-redirect one that start registers) are
     * built last and get a presenter whose fields are already set.
     */
    public CacheFrontPresenter(AppComponent component, CacheFrontScreen view) {
        component.inject(this);
        this.view = view;

        trafficRedirectListener = new EventBusListener(this);
        wifiListener = new EventListener(this);
        trafficRedirectListener = new EventBusListener(this);
    }

    private String[] getUnitsArray() {
        // Copies the report builder's unit names into an array used to fill placeholders in each
        // configured description. An empty collection gives an empty array.
        return (String[]) StatsReportBuilder.units.toArray(new String[0]);
    }

    @Override
    public void onCommand(Context context, int count, int count2, String packet) {}

    @Override
    public void unableToValidateService(String errorCategory, String errorType, String primaryMessage) {}


    /**
     * Set once autoSelectSingleFeature has opened the only feature, so later calls on this
     * presenter do not open it again.
     */
    public boolean autoWizardShown = false;

    public void start() {
        eventBus.register(trafficRedirectListener);
        eventBus.register(wifiListener);
        refreshDescriptions();
        refreshMenu();
        updateFeatureToggles();
        // Runs in the background; RefreshTask then calls refreshDescriptions again, so the
        // descriptions set above are redrawn once it finishes.
        loadConfigData();
        // When a trial is on and the current phase is active while on trial, start ends here. The
        // status footer, wizard report, auto-open and traffic listeners are then all skipped.
        // Otherwise the phase footer text, if any, is set, and refreshStatusDefault may replace
        // it.
        if (trialManager.isTrialEnabled()) {
            TrialPhaseConfig phase = trialManager.getCurrentPhase();
            if (trialManager.isOnTrial() && trialManager.isPhaseActive(phase)) {
                return;
            }
            if (phase != null) {
                view.setFooterText(phase.getFooterText());
            }
        }
        refreshStatusDefault();
        checkSetupWizardProblemReport();
        autoSelectSingleFeature();
        // Reached only when the trial return above did not fire, so these listeners may never
        // exist; onDestroy checks for that.
        registerTrafficListener();
    }

    public final void showMainView() {
        view.showMainView();
    }

    public void loadConfigData() {
        // The task holds the presenter only weakly and redraws the descriptions when it completes.
        new RefreshTask(view.getContext(), LOG, featureStore, settingsStore, prefs, dataStore, this, configLoader).execute();
    }

    public void refreshProblemReport() {
        checkSetupWizardProblemReport();
    }

    /**
     * A new listener is built and registered on each resume, after the current one is
     * unregistered. onPause unregisters whichever instance is current at that time.
     */
    public void onResume() {
        eventBus.unregister(trafficRedirectListener);
        trafficRedirectListener = new EventBusListener(this);
        eventBus.register(trafficRedirectListener);
        loadFeatureOrder();
        setupEnableToggle();
    }

    public void onMenuPrepared(Menu menu) {
        refreshMenu();
    }

    public void onOptimizeToggled() {
        // A tap on an unlicensed feature goes back to the main view, and a licensed one opens its
        // screen. The false argument marks a user tap, whereas autoSelectSingleFeature passes
        // true.
        if (!isFeatureActive(FeatureType.OPTIMIZE)) {
            showMainView();
        } else {
            view.openFeature(FeatureType.OPTIMIZE, false);
        }
    }

    public void onBlockToggled() {
        if (!isFeatureActive(FeatureType.BLOCK)) {
            showMainView();
        } else {
            view.openFeature(FeatureType.BLOCK, false);
        }
    }

    public void onBondToggled() {
        if (!isFeatureActive(FeatureType.BOND)) {
            showMainView();
        } else {
            view.openFeature(FeatureType.BOND, false);
        }
    }

    public void onEncryptToggled() {
        if (!isFeatureActive(FeatureType.ENCRYPT)) {
            showMainView();
        } else if (featureStore.getBoolean(PrefKey.LICENSE_ACTIVE)) {
            view.openFeature(FeatureType.ENCRYPT, false);
        } else {
            view.openSecureWifiSettings();
        }
    }

    @Override
    public void onStateChanged(Context context, CacheService2.ServiceState2 serviceState) {
        // Stored for later reads. The menu refresh that follows depends only on whether the store
        // is ready, not on this state.
        this.serviceState = serviceState;
        refreshMenu();
    }

    public void onLicenseChanged() {
        view.openSubscriptions();
    }

    public boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == IdRes.action_settings) {
            view.openSettings();
        } else if (id == IdRes.action_help) {
            view.openHelp();
        } else if (id == IdRes.action_debug) {
            view.openDebug();
        } else if (id == IdRes.action_connection_monitor) {
            view.openConnectionMonitor();
        } else if (item.getItemId() == IdRes.action_report_problem) {
            view.openSupportRequest();
        }
        // Every item is reported as handled, including ids that match none of the branches.
        return true;
    }

    public void onPause() {
        // Undoes the registrations from start and onResume. The connection and traffic listeners
        // from registerTrafficListener stay in place until onDestroy.
        eventBus.unregister(trafficRedirectListener);
        eventBus.unregister(wifiListener);
    }

    /** The screen is gone: the listeners that start registered let go of the presenter. */
    @Override
    public void onDestroy() {
        // registerTrafficListener sets trafficListener after adding connectionListener, so a
        // non-null trafficListener means both were added.
        if (trafficListener != null) {
            connectionDetailsManager.removeListener(connectionListener);
            eventBus.unregister(trafficListener);
        }
    }


    public String getSecureWifiDescription() {
        BaseFeatureUIConfig wifiConfig = view.featureUi.getSecureWifiFeatureUI();
        // The configured text, with placeholders filled, is used unless the config hides it on
        // home. If it is hidden or empty, the localized default is formatted with the
        // protected-session count.
        String homeDescription = !wifiConfig.isHideDescOnHome() ? UIHelper.replacePlaceholders(wifiConfig.getDescription(), getUnitsArray()) : null;
        if (StringUtils.isEmpty(homeDescription)) {
            homeDescription = String.format(LocalizedTextConfig.get(CustomizableStrings.secureHomeDesc.name()), UIHelper.getProtectedWifiSessions(false));
        }

        // Once the store is ready, the proxy endpoint is appended. For example, host "h" and port
        // 8080 add a blank line and then "DCP: h:8080". If no proxy config is found, the error is
        // logged and the text is returned without it.
        if (featureStore.isReady()) {
            try {
                DataCompressionProxyForwardingConfig dcpConfig = compressionProxyManager.getDcpConfig();
                homeDescription += "\n\nDCP: " + dcpConfig.getProxyHostname() + ":" + dcpConfig.getProxyPort();
            } catch (NotFoundException e) {
                LOG.error(e.getMessage());
            }
        }
        return homeDescription;
    }

    public String getWifiBoostDescription() {
        BaseFeatureUIConfig wifiConfig = view.featureUi.getWifiBoostFeatureUI();
        // Same fallback rule as the secure Wi-Fi text, but with the accelerated-session count and
        // no proxy line.
        String homeDescription = !wifiConfig.isHideDescOnHome() ? UIHelper.replacePlaceholders(wifiConfig.getDescription(), getUnitsArray()) : null;
        if (StringUtils.isEmpty(homeDescription)) {
            homeDescription = String.format(LocalizedTextConfig.get(CustomizableStrings.bondHomeDesc.name()), UIHelper.getTotalWifiSessionsAccelerated(false));
        }
        return homeDescription;
    }

    public String getSafeWebDescription() {
        BaseFeatureUIConfig wifiConfig = view.featureUi.getSafeWebFeatureUI();
        String homeDescription =
                !wifiConfig.isHideDescOnHome() ?
                    UIHelper.replacePlaceholders(wifiConfig.getDescription(), getUnitsArray()) :
                    null;
        if (StringUtils.isEmpty(homeDescription)) {
            // If the blocked count is "0", the text reports requests scanned, provided that count
            // is non-empty; for example, scanned "120" fills the scanned template with 120. Any
            // other non-empty blocked count fills the blocked template. Otherwise the description
            // stays null or empty.
            if (UIHelper.getMaliciousSitesBlocked().equals("0")) {
                if (!UIHelper.getSafeWebRequestsScanned().isEmpty()) {
                    homeDescription = String.format(LocalizedTextConfig.get(CustomizableStrings.blockHomeDescRequestsScanned.name()), UIHelper.getSafeWebRequestsScanned());
                }
            } else if (!UIHelper.getMaliciousSitesBlocked().isEmpty()) {
                homeDescription = String.format(LocalizedTextConfig.get(CustomizableStrings.blockHomeDescRequestsBlocked.name()), UIHelper.getMaliciousSitesBlocked());
            }
        }
        // DNS lines are appended only when safe DNS is on and each address is non-empty. If the
        // description is still null here, it is treated as empty before the lines are appended.
        if (featureStore.isReady() && featureStore.getBoolean(PrefKey.DNS_USE_SAFE_DNS)) {
            homeDescription = TextUtils2.nullToEmpty(homeDescription);
            if (!TextUtils2.nullToEmpty(featureStore.getString(PrefKey.DNS_PRIMARY_DNS_IP)).isEmpty()) {
                homeDescription += "\n\nDNS1: " + featureStore.getString(PrefKey.DNS_PRIMARY_DNS_IP);
            }
            if (!TextUtils2.nullToEmpty(featureStore.getString(PrefKey.DNS_SECONDARY_DNS_IP)).isEmpty()) {
                homeDescription += "\nDNS2: " + featureStore.getString(PrefKey.DNS_SECONDARY_DNS_IP);
            }
        }

        return homeDescription;
    }

    public String getDataDoublerDescription() {
        BaseFeatureUIConfig wifiConfig = view.featureUi.getDataDoublerFeatureUI();
        String homeDescription =
                !wifiConfig.isHideDescOnHome() ?
                        UIHelper.replacePlaceholders(wifiConfig.getDescription(), getUnitsArray())
                        : null;
        if (StringUtils.isEmpty(homeDescription)) {
            // Falls back to the monthly data-savings figure when the configured text is hidden or
            // empty.
            homeDescription = String.format(LocalizedTextConfig.get(CustomizableStrings.optimizeHomeDesc.name()), UIHelper.getMonthlyDataSavings());
        }
        return homeDescription;
    }


    public void onConnectionChanged(ConnectionType type, NetworkTrafficRedirectingState state) {
        // Both inner listener classes end up here, each taking the value its own event lacks from
        // the activity.
        refreshStatus(type, state);
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
        // A redirect-state change here only redraws the feature buttons; the footer is refreshed
        // through TrafficListener instead.
        updateFeatureToggles();
    }


    public final void updateStatusView(Context context, ConnectionType connectionType) {
        String footer = networkStateManager.getFooterText(connectionTypeHelper.getLabel(connectionType));
        view.setFooterText(footer);

        // The footer takes the branding's active colour when at least one feature is enabled, and
        // the inactive colour otherwise.
        String hex = featureFlags.isAnyFeatureEnabled() ? MoboConfigInstance.get().getGlobal().getBrandingConfig().getSettingActiveColorHex() : MoboConfigInstance.get().getGlobal().getBrandingConfig().getSettingInactiveColorHex();
        view.setFooterBackgroundColor(hex);
    }

    public final void refreshStatusDefault() {
        // Null arguments make refreshStatus read the current connection type from the activity.
        refreshStatus(null, null);
    }


    public final void refreshStatus(ConnectionType connectionType, NetworkTrafficRedirectingState info) {
        boolean onTrial = trialManager.isOnTrial();
        boolean isActive = trialManager.isPhaseActive(trialManager.getCurrentPhase());
        boolean isAfter = !StringUtils.isEmpty(getTrialConfig().getEndDisplayText());
        // The footer updates when the config shows it, except while on trial in an active phase
        // whose trial config has end display text. For example, on trial, phase active and end
        // text set means nothing changes.
        if (MoboConfigInstance.get().getGlobal().getFeatureUI().isShowHomeStatusFooter() && (!onTrial || !isAfter || !isActive)) {
            // A missing type is taken from the activity's connection manager.
            if (connectionType == null) {
                connectionType = view.activity.connectionDetailsManager.getConnectionType();
            }
            if (info == null) {
                view.activity.serviceManagerState.getNetworkTrafficRedirectingState();
            }
            updateStatusView(view.activity.getApplicationContext(), connectionType);
        }
    }

    /**
     * Adds a connection listener and a bus listener, which onDestroy removes.
     */
    public final void registerTrafficListener() {
        // Both listeners are inner classes, so they reach the view through this presenter while
        // registered.
        connectionListener = new ConnectionTypeListener();
        connectionDetailsManager.addListener(connectionListener);
        trafficListener = new EventBusListener(new TrafficListener());
        eventBus.register(trafficListener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys are matched ignoring case, and any of these five redraws the feature buttons.
        if (key.equalsIgnoreCase(PrefKey.LICENSE_ACTIVE.getKey())
                || key.equalsIgnoreCase(PrefKey.OPTIMIZATION_LEVEL.getKey())
                || key.equalsIgnoreCase(PrefKey.BLACKLIST_ENABLED.getKey())
                || key.equalsIgnoreCase(PrefKey.DNS_USE_SAFE_DNS.getKey())
                || key.equalsIgnoreCase(PrefKey.DOUBLE_TAP.getKey())) {
            updateFeatureToggles();
        } else if (getToggleEnabledConfig() != null && getToggleEnabledConfig().getShow() && key.equalsIgnoreCase(PrefKey.ENABLED.getKey())) {
            updateFeatureToggles();
        }
    }

    public boolean isDataSaverAvailable(GlobalConfig config) {
        // Data saver is available when it is not hidden and the user has opted in or the wizard
        // does not require opt-in. For example, not hidden, opt-in required and not opted in gives
        // false.
        return !config.isHideDataSaver() && (featureStore.getBoolean(PrefKey.OPTIMIZE_OPTED_IN) || !config.getSetupWizardConfig().isOptInRequired());
    }

    public final void checkSetupWizardProblemReport() {
        if (featureStore.getBoolean(PrefKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT)) {
            // An AOID of -1 counts as not registered. The flag then stays set, so a later call
            // from start or refreshProblemReport tries again.
            boolean hasRegisteredWithMMC = featureStore.getLong(PrefKey.AOID) != -1L;
            LOG.warn("checkSetupWizardProblemReport hasRegisteredWithMMC={} AOID={}", hasRegisteredWithMMC, featureStore.getLong(PrefKey.AOID));
            if (hasRegisteredWithMMC) {
                ProblemReports.sendReportWithDefaults("SetupWizard Silent PR",
                        null, featureStore, prefs, problemReporter, null, wizardState, true);
                // Cleared only after sending, so the silent report goes out once.
                featureStore.putBoolean(PrefKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, false);
            }
        }
    }

    public void refreshMenu() {
        boolean isInitialized = featureStore.isReady();
        // All three menu groups follow one condition, whether the store is ready.
        view.setMenuItemsVisible(isInitialized, isInitialized, isInitialized);
    }

    public void refreshDescriptions() {
        view.setSecureWifiDescription(getSecureWifiDescription());
        // Safe web text can reach the view as null when neither count is available and safe DNS is
        // off.
        view.setSafeWebDescription(getSafeWebDescription());
        view.setDataSaverDescription(getDataDoublerDescription());
        view.setWifiBoostDescription(getWifiBoostDescription());
    }

    public void loadFeatureOrder() {
        // The ConfigCallback, when called with a config, reapplies the order through its weak
        // reference.
        GlobalConfig config = MoboConfigInstance.get(new ConfigCallback(this)).getGlobal();
        // With a single feature displayed, the list is emptied and all four features are hidden;
        // autoSelectSingleFeature opens that feature directly instead.
        if (config.getFeatureUI().getNumberFeaturesDisplayed() == 1) {
            setFeatureOrder(new String[0], false, false, false, false);
        } else {
            setFeatureOrder(
                    config.getFeatureUI().getDisplayOrderList(),
                    !config.isHideSecureWifi(),
                    isDataSaverAvailable(config),
                    !config.isHideSafeWeb(),
                    !config.isHideWifiBoost()
            );
        }
    }

    public void setFeatureOrder(String[] order, boolean showSecureWifi, boolean showDataDoubler, boolean showSafeWeb, boolean showWifiBoost) {
        view.postFeatureListUpdate(order, showSecureWifi, showDataDoubler, showSafeWeb, showWifiBoost);
    }

    public void updateFeatureToggles() {
        // Runs the Wi-Fi boost validator when bond is on but not yet validated. enabled is always
        // true at this point, because it was just tested.
        if (featureFlags.isBondOn() && !wifiBoostManager.isWifiBoostValidated()) {
            boolean enabled = featureFlags.isBondOn();
            SimpleWifiBoostActivity.makeWifiBoostValidator(wifiBoostManager, view.activity, featureFlags).func(enabled);
        }
        ToggleEnabledUIConfig enableToggleConfig = getToggleEnabledConfig();
        // vpnOn is true when no enable toggle is configured or shown, and otherwise follows the
        // stored enabled flag. Each button is lit only if vpnOn is true and the feature is both
        // switched on and licensed.
        boolean vpnOn = enableToggleConfig == null || !enableToggleConfig.getShow() || featureStore.getBoolean(PrefKey.ENABLED);
        view.updateFeatureButtons(vpnOn && featureFlags.isSecureOn() && isFeatureActive(FeatureType.ENCRYPT),
                vpnOn && featureFlags.isOptimizeOn() && isFeatureActive(FeatureType.OPTIMIZE),
                vpnOn && featureFlags.isBlockOn() && isFeatureActive(FeatureType.BLOCK),
                vpnOn && featureFlags.isBondOn() && isFeatureActive(FeatureType.BOND));

        // Without premium, both premium layouts are hidden. With premium, the title shows only
        // when the view wants a divider, and the content follows whether premium is active.
        if (!LicenseHelper.isPremiumEnabled()) {
            view.setPremiumTitleLayoutVisible(false);
            view.setPremiumLayoutVisible(false);
        } else {
            if (view.shouldShowPremiumDivider())
                view.setPremiumTitleLayoutVisible(true);
            view.setPremiumLayoutVisible(LicenseHelper.isPremiumActive(featureStore));
        }
    }

    public MenuConfig getMenuConfig2() {
        return MoboConfigInstance.get().getGlobal().getMenuConfig();
    }

    public final void setupEnableToggle() {
        final ToggleEnabledUIConfig toggleConfig = getToggleEnabledConfig();
        if (toggleConfig == null || !toggleConfig.getShow()) {
            view.setToggleEnabledLayoutVisible(false);
        } else {
            view.setToggleEnabledLayoutVisible(true);
            // Checked state and label both come from the stored flag. The new listener carries the
            // config so that later flips pick the matching label.
            view.setToggleEnabled(featureStore.getBoolean(PrefKey.ENABLED), featureStore.getBoolean(PrefKey.ENABLED) ? toggleConfig.getLabelOn() : toggleConfig.getLabelOff(), new SettingsToggleListener(toggleConfig));
        }
    }

    public ToggleEnabledUIConfig getToggleEnabledConfig() {
       return MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig();
    }

    public TrialConfig getTrialConfig() {
        return trialManager.getTrialConfig();
    }

    public void autoSelectSingleFeature() {
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        SetupWizardConfig wizData = config.getSetupWizardConfig();
        FeatureUIConfig uiConfig = config.getFeatureUI();
        // Every condition must hold: exactly one feature displayed, not yet auto-opened, no dialog
        // or feature screen showing, the VPN flag set and the wizard completed.
        if (uiConfig.getNumberFeaturesDisplayed() == 1 && !autoWizardShown && !view.isDialogShowing() && featureStore.getBoolean(PrefKey.HASVPN) && wizData.isWizardCompleted(featureStore)
                && !view.isFeatureScreenOpen()) {
            String[] featureList = uiConfig.getDisplayOrderList();
            try {
                // The first display entry names the feature. An unknown name is rethrown as
                // IllegalStateException, leaving autoWizardShown false.
                FeatureType initialFeature = FeatureType.fromWireName(featureList[0]);
                view.openFeature(initialFeature, true);
            } catch (NotFoundException e) {
                throw new IllegalStateException(e);
            }
            autoWizardShown = true;
        }
    }

    /** The VPN was started from the home screen: the client is enabled and the toggles follow. */
    public void enable() {
        featureStore.putBoolean(PrefKey.ENABLED, true);
        setupEnableToggle();
        updateFeatureToggles();
    }

    /** The trial's last phase is over (the home screen then shows the trial's end). */
    public boolean isTrialEnded() {
        return trialManager.isEndOfTrial(trialManager.getCurrentPhase());
    }

    /** The console assigned this client its id: the status and menu that waited for it refresh. */
    public void onRegistrationComplete() {
        refreshMenu();
        refreshStatusDefault();
    }

    public boolean isTrialActive() {
        // True while the current trial phase is active, the same test start and refreshStatus
        // apply.
        return trialManager.isPhaseActive(trialManager.getCurrentPhase());
    }

    // A feature is usable when it is licensed on its own or all features are licensed.
    public boolean isFeatureActive(FeatureType feature) {
        boolean featureLicensed = LicenseHelper.isFeatureLicensed(featureStore, feature);
        boolean allLicensed = LicenseHelper.isAllFeaturesLicensed(featureStore);
        return featureLicensed || allLicensed;
    }

    /**
     * Holds the presenter weakly, so a config that arrives after the presenter is collected
     * changes nothing.
     */
    public static class ConfigCallback implements SimpleCallbackAPI<MoboConfig> {
        public WeakReference<CacheFrontPresenter> presenterRef;

        public ConfigCallback(CacheFrontPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void callback(MoboConfig moboConfig) {
            onConfigLoaded(moboConfig);
        }

        public void onConfigLoaded(MoboConfig config) {
            CacheFrontPresenter presenter = presenterRef.get();
            // The order is read from the shared config instance, not from the config passed to
            // this method.
            GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
            if (presenter != null) {
                presenter.setFeatureOrder(
                        globalConfig.getFeatureUI().getDisplayOrderList(),
                        !globalConfig.isHideSecureWifi(),
                        presenter.isDataSaverAvailable(globalConfig),
                        !globalConfig.isHideSafeWeb(),
                        !globalConfig.isHideWifiBoost()
                );
            }
        }
    }

    /**
     * Reuses the stats loader's background work; on completion only the descriptions are redrawn,
     * and only if the presenter is still reachable.
     */
    public static class RefreshTask extends UIHelper.StatsLoaderTask {

        public WeakReference<CacheFrontPresenter> presenterRef;

        public RefreshTask(Context context, Logger logger, PreferenceApi featureStore, DataSourceFactory settingsStore, ObjectStoreManager2 preferences, AccountStats stats, CacheFrontPresenter presenter, CacheUsage configLoader) {
            super(context, logger, featureStore, settingsStore, preferences, stats, true, true, configLoader);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onPostExecute(Object description) {
            // A cleared reference means the presenter was collected, and nothing is drawn.
            CacheFrontPresenter presenter = presenterRef.get();
            if (presenter != null) {
                presenter.refreshDescriptions();
            }
        }
    }

    private class TrafficListener implements NetworkTrafficRedirectingListener {

        @Override
        public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
            // A null view, activity or connection manager drops the event. Otherwise the
            // connection type is read fresh and paired with the new redirect state.
            if (view != null && view.activity != null && view.activity.connectionDetailsManager != null) {
                SimpleCacheFrontActivity activity = view.activity;
                onConnectionChanged(activity.connectionDetailsManager.getConnectionType(), state);
            }
        }
    }

    private class ConnectionTypeListener implements SimpleCallbackAPI<ConnectionType> {
        @Override
        public void callback(ConnectionType connectionType) {
            // Pairs the new connection type with the current redirect state from the activity's
            // service state, and drops the event if any link is null.
            if (view != null && view.activity != null && view.activity.serviceManagerState != null) {
                SimpleCacheFrontActivity context = view.activity;
                onConnectionChanged(connectionType, context.serviceManagerState.getNetworkTrafficRedirectingState());
            }

        }
    }

    private class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
        private ToggleEnabledUIConfig toggleConfig;

        public SettingsToggleListener(ToggleEnabledUIConfig toggleConfig) {
            this.toggleConfig = toggleConfig;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            featureStore.putBoolean(PrefKey.ENABLED, isChecked);
            // The same listener is passed back so the switch keeps this config for choosing its
            // label.
            view.setToggleEnabled(isChecked, isChecked ? toggleConfig.getLabelOn() : toggleConfig.getLabelOff(), this);
            // A problem report is sent only when the switch is turned off and the config asks for
            // it.
            if (toggleConfig.isSendPROnDisable() && !isChecked) {
                trialManager.sendProblemReport("Trial: User disabled");
            }
        }
    }

}
