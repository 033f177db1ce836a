/*
 * Builds a developer and user settings screen over an injected preference store and keeps each
 * widget in step with that store and with the cache service. onActivityCreated injects
 * dependencies, picks the limited or full preference XML depending on whether the store is ready,
 * and only for the full XML runs setupPreferences to seed and wire every widget. Widgets are
 * seeded from the store with persistence briefly switched off. Later edits arrive in
 * onSharedPreferenceChanged, which dispatches by key to an update method that parses, stores and
 * re-displays the value. onResume and onPause register and unregister the cache state receiver and
 * the event-bus listener. State callbacks enable or disable the master checkbox and the SD-card
 * option, and a hidden developer category unlocks after repeated taps.
 */
package app.settings2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.CacheRuntimeStarter;
import com.velledex.cacheengine.EventListener;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.YesNoPreference;
import com.velledex.common.MoboSdkResponse;
import com.velledex.common.config.ConfigHelperApi;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.OpenVpnOutsideProtocolConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.posture.PostureChecker;
import com.velledex.manager.EventBus;
import com.velledex.utilities.MelvinorUserSettingsAPI;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.IOException;
import java.util.List;

import app.activation.AppNotifications;
import app.cache2.DcpCacheState;
import app.cache3.DeviceInfo;
import app.cache3.DynamicCacheAllocator;
import app.core.BillingCategory;
import app.core.CacheMode2;
import app.core.DateUtils;
import app.core.FileMetadata;
import app.core.InputFormatter;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TextUtils2;
import app.dcp.ClientConnection;
import app.dcp.ProxyTracker;
import app.dcp.RequestManager;
import app.dcp.UidResolverApi;
import app.identity.BlacklistStore;
import app.notifications.ProductLicense;
import app.problemreport.CacheFileManager;
import app.problemreport.CacheProfileHolder;
import app.resources3.XmlRes;
import billing.AbstractProductManagerFactory;
import billing.ProductManager;
import billing2.BillingResponseCode;
import objectstore.ObjectStoreManager2;
import datasource.DataSourceFactory;
import dataaccess.NetworkAccessPointStore;
import broadcast.BroadcastHelper;
import aggregation.DataUsageAggregator;
import listeners.BillingSetupListener;
import setupwizard.AbstractSetupWizard;
import app.accounts.VpnManager;

import org.slf4j.Logger;

import javax.inject.Inject;

/**
 * Acts as three listeners at once: it receives preference edits, service state and command
 * callbacks through the CacheStateReceiver built with this fragment, and billing setup results.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, CommandListener, BillingSetupListener {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SettingsFragment.class.getName());
    // Injected in onActivityCreated
    @Inject
    public PreferenceApi preferenceService;
    @Inject
    public ConfigHelperApi configHelper;
    /**
     * Source of the service state and the traffic-redirecting state, read in onResume,
     * updateSaveToSdCard, the MTU validator and the overlay listener.
     */
    @Inject
    public CacheService2 cacheService;
    @Inject
    public PostureChecker postureChecker;
    /**
     * Supplies the cache profile behind the cache summary and performs the cache clear behind the
     * clear-cache yes/no widget.
     */
    @Inject
    public CacheFileManager cacheFileManager;
    /**
     * A UiHelper that attaches, updates and removes the overlay and status panel and shows toasts;
     * it is driven from refreshNetworkState, onPause and updateSafeDnsLevel.
     */
    @Inject
    public UiHelper vpnServiceController;
    @Inject
    public BlacklistStore blockedSitesStore;
    /**
     * A ProxyTracker whose active flag follows the double-tap preference through setDoubleTap.
     */
    @Inject
    public ProxyTracker doubleTapDetector;
    @Inject
    public EventBus eventBus;
    @Inject
    public ObjectStoreManager2 networkListener;
    /**
     * Provides the network access point store and the forced DB corruption, and is handed to the
     * license removal task.
     */
    @Inject
    public DataSourceFactory databaseManager;
    @Inject
    public AbstractProductManagerFactory licenseFactory;
    @Inject
    public UidResolverApi uidResolver;
    /**
     * Receives the duplicate-response flag as secure mode and the browser DCP caching flag from
     * updateDuplicateResponse and updateChromeDcpCaching.
     */
    @Inject
    public DcpCacheState dcpSettings;
    /**
     * Its loadProfile("ETP") either returns or throws NotFoundException, and that outcome decides
     * whether the ETP and CAS widgets stay on screen; it also receives setAutoConnect(true) after
     * a status-code change.
     */
    @Inject
    public VpnManager profileManager;
    @Inject
    public DeviceInfo statsCollector;

    /**
     * Created once in onActivityCreated, and registered on the event bus only between onResume and
     * onPause.
     */
    public EventListener eventListener;
    /**
     * Product manager for the secure-wifi billing category. expireAllLicenses uses it, and onStop
     * shuts it down.
     */
    public ProductManager licenseManager;
    public static final CharSequence DEV_CATEGORY_KEY = "pref_cat_dev";
    /**
     * Taps counted toward unlocking the developer options. setupPreferences loads it from the
     * DEVELOPER_MODE pref, and a stored value of 9 marks the unlocked state.
     */
    public int devTapCount = 0;
    /**
     * Built in onActivityCreated, registered with its own filter in onResume and unregistered in
     * onPause.
     */
    public CacheStateReceiver stateReceiver = null;

    /**
     * Writes the typed password into the OPENVPN outside-protocol config, saves it through
     * configHelper, and then re-reads it into the widget. Returning true lets the widget keep the
     * new text.
     */
    public final Preference.OnPreferenceChangeListener passwordChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                // The cast assumes the OPENVPN config object is an OpenVpnOutsideProtocolConfig.
                // When the config is absent the lookup throws NotFoundException and the catch
                // below handles it.
                OpenVpnOutsideProtocolConfig config = (OpenVpnOutsideProtocolConfig) configHelper.getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol.OPENVPN);
                config.setPass((String)newValue);
                MoboSdkResponse response = configHelper.setOutsideProtocolConfig(config);
                LOG.warn("Overriding Outside Protocol config Password response={}", response);
                refreshDevPasswordPref();
                return true;
            } catch (NotFoundException e) {
                // Reports the missing config through checkState with a false condition. The return
                // false after it, if reached, tells the preference framework to discard the edit.
                Preconditions2.checkState(false,
                        "Error setting OpenVpnOutsideProtocolConfig with dev password override, error=" + e.getMessage());
                return false;
            }
        }
    };

    /**
     * Shows the overlay and status panel only while the store is loaded and redirection is STARTED
     * or STARTING; in every other case both are removed. When force is true the helper is first
     * attached to the given activity. createOverlayListener passes true and onResume passes false,
     * so a resume only updates what is already attached.
     */
    public static void refreshNetworkState(Activity fragment, PreferenceApi preferenceService, UiHelper uiHelper, NetworkTrafficRedirectingState state, boolean force) {
        if (preferenceService.isLoaded() && (state == NetworkTrafficRedirectingState.STARTED || state == NetworkTrafficRedirectingState.STARTING)) {
            if (force) {
                uiHelper.attach(fragment);
            }
            uiHelper.updateOverlay();
            uiHelper.updateStatusPanel();
        } else {
            uiHelper.removeOverlay();
            uiHelper.removeStatusPanel();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This should be OK as it should only be called after attached to the Activity
        AppComponent injector = (AppComponent) ComponentProvider.INSTANCE.get(getActivity().getApplicationContext()).getComponent();

        // Fills every @Inject field. Everything below reads preferenceService, licenseFactory or
        // other injected fields, so this call must come first.
        injector.inject(this);

        eventListener = new EventListener(this);

        // A custom file name must be set on the PreferenceManager before any XML is inflated, so
        // that the widgets read and write that file. setDefaultValues with readAgain true applies
        // the XML defaults to keys missing from the file each time and never overwrites keys
        // already present.
        if (CacheInitializer.prefsFileName != null) {
            // Use the non-standard preferences file if one is set
            getPreferenceManager().setSharedPreferencesName(CacheInitializer.prefsFileName);
            PreferenceManager.setDefaultValues(getActivity(), CacheInitializer.prefsFileName, Context.MODE_PRIVATE, XmlRes.settingsfragment, true);
        }

        // Show only the limited settings until the preferences are ready
        if (!preferenceService.isReady()) {
            addPreferencesFromResource(XmlRes.settingsfragment_limited);
        } else {
            addPreferencesFromResource(XmlRes.settingsfragment);
            // This runs only with the full XML, because setupPreferences dereferences many lookups
            // without null checks and would fail against the limited layout.
            setupPreferences();
        }

        // Runs for both the limited and the full layout, after setupPreferences has had its chance
        // to remove ETP widgets.
        bindEtpPreferences();
        stateReceiver = new CacheStateReceiver(this);

        // Obtained after injection because licenseFactory is injected, and released again in
        // onStop.
        licenseManager = licenseFactory.getProductManager(BillingCategory.SECURE_WIFI, true);
     }

    /**
     * Sets LICENSE_ACTIVE to the inverse of ACTIVATE_SECURE_WIFI_PURCHASING: purchasing on makes
     * the license inactive, and purchasing off makes it active. It runs whenever that key changes.
     */
    public void updateSecureWifiPurchasing() {
        if (preferenceService.getBoolean(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING)) {
            preferenceService.putBoolean(PrefKey.LICENSE_ACTIVE, false);
        } else {
            preferenceService.putBoolean(PrefKey.LICENSE_ACTIVE, true);
        }
    }

    /**
     * Called directly from onResume with the current state and by the state receiver on changes.
     * It first refreshes the SD-card option, whose enabled state also depends on the service
     * state. The null check lets it run under the limited layout.
     */
    @Override
    public void onStateChanged(Context context, CacheService2.ServiceState2 state) {
        Preference enabledPref = findPreference(MelvinorUserSettingsAPI.ENABLED);
        updateSaveToSdCard();

        // Disable the lever during a state transition
        if (enabledPref != null) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) enabledPref;

            // Only the two transitional states lock the checkbox. Every other state, including
            // UNINITIALIZED and STOPPED, re-enables it.
            switch (state) {
                case STARTING:
                case STOPPING:
                    checkBoxPref.setEnabled(false);
                    break;
                default:
                    checkBoxPref.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    public void onCommand(Context context, int commandId, int bytes, String hostIp) {
    }

    /**
     * Any RuntimeException from unregistering the receiver is swallowed, so the event-bus
     * unregistration and super.onPause still run.
     */
    @Override
    public void onPause() {
        try {
            BroadcastHelper.unregisterReceiver(getActivity(), stateReceiver);
        } catch (RuntimeException e) {}
        eventBus.unregister(eventListener);
        super.onPause();

        // While the screen is being left, the overlay and status panel are refreshed only if the
        // app holds the draw-over-other-apps permission that Settings.canDrawOverlays reports.
        if(Settings.canDrawOverlays(getActivity())) {
            vpnServiceController.updateOverlay();
            vpnServiceController.updateStatusPanel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checkbox is synced from the current state before the receiver is registered, so the
        // screen is correct even if no broadcast arrives afterwards.
        onStateChanged(getActivity(), cacheService.getState());
        BroadcastHelper.registerReceiver(getActivity(), stateReceiver, stateReceiver.filter);
        CacheRuntimeStarter.INSTANCE.start(getActivity(), preferenceService);
        // Work that reads stored prefs runs only when the store is ready. The stored global-proxy
        // value is re-sent as a toggle command on every resume, followed by the checkbox and cache
        // summary sync.
        if (preferenceService.isReady()) {
            boolean enableProxy = preferenceService.getBoolean(PrefKey.PROXY_USE_GLOBALPROXY);
            ServiceManager.sendToggleCommand(getActivity(), enableProxy);
            updateEnabledState();
            updateCacheSummary();
        }
        eventBus.register(eventListener);

        // Uses force false, so the overlay and status panel are updated or removed but not
        // re-attached.
        refreshNetworkState(getActivity(), preferenceService, vpnServiceController, cacheService.getNetworkTrafficRedirectingState(), false);
    }

    /**
     * Builds a summary such as "25%, 512MB allocated, 100MB used". Sizes are bytes divided by
     * 1048576 with integer division, so 1,572,863 bytes shows as 1MB. Nothing changes if the
     * profile holder, the allocator or the cache-percent widget is missing.
     */
    public final void updateCacheSummary() {
        CacheProfileHolder cacheProfileHolder = cacheFileManager.getProfileHolder();
        if (cacheProfileHolder != null) {
            DynamicCacheAllocator allocator = cacheProfileHolder.getAllocator();
            Preference pref = getPreferenceScreen().findPreference(PrefKey.CACHE_PERCENT.getKey());
            if (pref != null && allocator != null) {
                pref.setSummary(String.format("%s%%, %dMB allocated, %dMB used",
                        preferenceService.getInt(PrefKey.CACHE_PERCENT),
                        allocator.getAllocatedSize() / (1024 * 1024),
                        allocator.getUsedSize() / (1024 * 1024)));
            }
        }
    }

    /**
     * Pushes the stored ENABLED value into the checkbox. The lookup result is dereferenced without
     * a check, so the enabled widget must exist when this runs.
     */
    public final void updateEnabledState() {
        // State change from shared prefs, if the selection changes reflect this in the UI
        CheckBoxPreference enabledPref = (CheckBoxPreference) findPreference(MelvinorUserSettingsAPI.ENABLED);
        enabledPref.setChecked(preferenceService.getBoolean(PrefKey.ENABLED));
    }

    /**
     * Routes each changed key to one handler, and the first matching branch wins. Keys compare
     * case-insensitively except the wifi threshold key; unmatched keys are only logged. Many
     * handlers read the edited text back from the widget and store a parsed copy under a typed
     * key, for example MMC_REQUEST_INTERVAL_STRING feeding the long MMC_REQUEST_INTERVAL.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        LOG.warn("Settings changed: {}", key);

        // When the SaveToSdCard preference changes, display if the option will actually take effect
        if (key.equalsIgnoreCase(PrefKey.SAVE_TO_SDCARD.getKey())) {
            updateSaveToSdCard();
        } else if (key.equalsIgnoreCase("debug_mode")) {
            updateDebugMode();
        } else if (key.equalsIgnoreCase("log_level")) {
            updateLogLevel();
        } else if (key.equalsIgnoreCase(MelvinorUserSettingsAPI.DUPLICATE_RESPONSE)) {
            updateDuplicateResponse();
        } else if (key.equalsIgnoreCase(PrefKey.PROXY_USE_GLOBALPROXY.getKey())) {
            // Read straight from the changed SharedPreferences with false as the fallback, then
            // forwarded as a toggle command without going through preferenceService.
            boolean toggle = sharedPreferences.getBoolean(key, false);
            ServiceManager.sendToggleCommand(getActivity(), toggle);
        } else if (key.equalsIgnoreCase(PrefKey.CACHE_PERCENT.getKey())) {
            updateCacheSummary();
        } else if (key.equalsIgnoreCase(PrefKey.GUI_PER_SITE_SHOWING.getKey())) {
            // Only logged. When the key is unset, the fallback is the global config's per-site
            // showing flag.
            boolean isShowingUI = sharedPreferences.getBoolean(PrefKey.GUI_PER_SITE_SHOWING.getKey(), MoboConfigInstance.get().getGlobal().isPerSiteShowing());
            LOG.info("Show per-site UI? " + isShowingUI);
        } else if (key.equalsIgnoreCase(PrefKey.ENABLE_ON_REBOOT.getKey())) {
            // Only logged, with true as the fallback when the key is unset.
            boolean isEnableOnReboot= sharedPreferences.getBoolean(PrefKey.ENABLE_ON_REBOOT.getKey(), true);
            LOG.info("Enable on reboot? " + isEnableOnReboot);
        } else if (key.equalsIgnoreCase(MelvinorUserSettingsAPI.ENABLE_CHROME_DCP_CACHING)) {
            updateChromeDcpCaching();
        } else if (key.equalsIgnoreCase(PrefKey.DCP_SERVER_REGION.getKey())) {
            setupDcpRegion();
        } else if (key.equalsIgnoreCase(PrefKey.OPTIMIZATION_LEVEL.getKey())) {
            setupOptimizationLevel();
        } else if (key.equalsIgnoreCase(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey())) {
            updateThrottlingOverride();
        } else if (key.equalsIgnoreCase(MelvinorUserSettingsAPI.WIFI_BONDING_PERCENT)) {
            updateBondingPercent();
        } else if (key.equalsIgnoreCase(PrefKey.DNS_SAFE_DNS_LEVEL.getKey()) ||
            key.equalsIgnoreCase(PrefKey.DNS_USE_SAFE_DNS.getKey())) {
            updateSafeDnsLevel();
        } else if (key.equalsIgnoreCase(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING.getKey())) {
            updateSecureWifiPurchasing();
        } else if (key.equalsIgnoreCase(PrefKey.MMC_ADDRESS.getKey())) {
            onMmcAddressChanged();
        } else if (key.equalsIgnoreCase(PrefKey.MMC_CLUSTER.getKey())) {
            onMmcAddressChanged();
        } else if (key.equalsIgnoreCase(PrefKey.DOUBLE_TAP.getKey())) {
            boolean toggle = sharedPreferences.getBoolean(key, false);
            setDoubleTap(toggle);
        } else if (key.equalsIgnoreCase("doubletap_good_wifi_connections_threshold_stub")) {
            updateConnectionsThreshold();
        } else if (key.equalsIgnoreCase("doubletap_good_wifi_reads_threshold_stub")) {
            updateReadsThreshold();
        } else if (key.equalsIgnoreCase(PrefKey.MMC_REQUEST_INTERVAL_STRING.getKey())) {
            updateMmcInterval();
        } else if (key.equals(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD_STRING.getKey())) {
            updateWifiThreshold();
        } else if (key.equalsIgnoreCase(PrefKey.BP_QUERY_INTERVAL_STRING.getKey())) {
            updateBpQueryInterval();
        } else if (key.equalsIgnoreCase(PrefKey.SUBSCRIPTION_PERIOD_MINUTES_STRING.getKey())) {
            updateSubscriptionPeriod();
        } else if (key.equalsIgnoreCase(PrefKey.BILLING_SUB_GRACE_PERIOD_MS_STRING.getKey())) {
            updateGracePeriod();
        } else if (key.equalsIgnoreCase(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE_STRING.getKey())) {
            updateDnsErrorCode();
        } else if (key.equalsIgnoreCase(PrefKey.CAS_APIDOMAIN.getKey())) {
            // The raw string is stored as the override, and it is null when the key was removed.
            setCasServerOverride(sharedPreferences.getString(key, null));
        } else if (key.equalsIgnoreCase(PrefKey.CAS_OFFNET_SERVER_OVERRIDE.getKey())) {
            setOffnetServerOverride(sharedPreferences.getString(key, null));
        } else if (key.equalsIgnoreCase(PrefKey.ETP_TRUE_CLIENT_IP.getKey())) {
            updateTrueClientIp();
        } else if (key.equalsIgnoreCase(PrefKey.ETP_AX_DOT_IP.getKey())) {
            updateAxDotIp();
        } else if (key.equalsIgnoreCase(PrefKey.PROTECTED_NETWORK_ID.getKey())) {
            refreshProtectedNetworkId();
        } else if (key.equalsIgnoreCase(PrefKey.SIMULATE_STATUS_CODE.getKey())) {
            updateSimulateStatusCode();
        } else if (key.equalsIgnoreCase(PrefKey.SIMULATE_INSTRUMENTATION_ONCE.getKey()) ||
            key.equalsIgnoreCase(PrefKey.SIMULATE_ROOT.getKey())) {
            scheduleDevSettingCheck();
        } else if (key.equalsIgnoreCase(PrefKey.LICENSE_PERIOD_OVERRIDE_SECONDS.getKey())) {
            logLicensePeriodChange();
        } else {
            LOG.error("Unknown/unsupported pref update, ignoring: {}", key);
        }
    }

    /**
     * Rebuilds the cluster list so its summary shows the new cluster, then shows an informational
     * dialog whose only button dismisses it. The dialog itself starts nothing.
     */
    public final void onMmcAddressChanged() {
        LOG.warn("onMmcAddressChanged.");
        preferenceService.remove(PrefKey.MMC_AGENT_GUID); // reRegister
        setupMmcCluster();

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage("Re-registering with MMC...");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // Schedules a posture check in 10 seconds
    public final void scheduleDevSettingCheck() {
        // The delay is kept in seconds for the log and multiplied by 1000 for the scheduler, so 10
        // becomes 10000 milliseconds.
        long delay = 10L;
        LOG.error("POSTURE: Schedule running dev setting check for {} seconds time", delay);
        TaskScheduler.INSTANCE.scheduleDelayed(this::runPostureCheck, delay * 1000);
    }

    // Runs the posture check scheduled by scheduleDevSettingCheck()
    public final void runPostureCheck() {
        LOG.error("POSTURE: Running dev setting check");
        postureChecker.runCheck();
    }

    /**
     * Wires the full layout, mostly in one pattern: persistence off, copy the value from
     * preferenceService into the widget, persistence back on. With persistence off, setChecked and
     * setText update only the widget and write nothing to SharedPreferences. Seeding therefore
     * neither overwrites stored values nor fires onSharedPreferenceChanged, and restoring
     * persistence lets later user edits persist. Lookups without null checks require their keys to
     * exist in the full XML.
     */
    public final void setupPreferences() {
        final PreferenceScreen root = getPreferenceScreen();
        // The developer category. It is final because the tap-unlock listener below captures it
        // and adds it back to the root.
        final PreferenceCategory devPreferences = (PreferenceCategory) root.findPreference(DEV_CATEGORY_KEY);

        CheckBoxPreference notificationIconPref = (CheckBoxPreference) root.findPreference(PrefKey.GUI_NOTIFICATION_ICON_SHOW.getKey());
        notificationIconPref.setPersistent(false);
        notificationIconPref.setChecked(preferenceService.getBoolean(PrefKey.GUI_NOTIFICATION_ICON_SHOW));
        notificationIconPref.setPersistent(true);

        Preference cacheSizePref = root.findPreference(PrefKey.CACHE_PERCENT.getKey());
        // Supplies the global config's default cache-size percent as this widget's default value.
        cacheSizePref.setDefaultValue(MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault());

        EditTextPreference throttlingPref = (EditTextPreference) root.findPreference(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey());
        throttlingPref.setPersistent(false);
        // The same string is used for the summary and for the text. An empty value later makes
        // updateThrottlingOverride set CLEAR_MAX_KBPS.
        String currentValue = preferenceService.getString(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
        throttlingPref.setSummary(currentValue);
        throttlingPref.setPersistent(false);
        throttlingPref.setText(currentValue);
        throttlingPref.setPersistent(true);

        CheckBoxPreference allowWifiCompressionPref = (CheckBoxPreference) root.findPreference(PrefKey.ALLOW_WIFI_COMPRESSION.getKey());
        allowWifiCompressionPref.setPersistent(false);
        allowWifiCompressionPref.setChecked(preferenceService.getBoolean(PrefKey.ALLOW_WIFI_COMPRESSION));
        allowWifiCompressionPref.setPersistent(true);

        CheckBoxPreference detectUserActivityPref = (CheckBoxPreference) root.findPreference(PrefKey.DETECT_USER_ACTIVITY.getKey());
        detectUserActivityPref.setPersistent(false);
        detectUserActivityPref.setChecked(preferenceService.getBoolean(PrefKey.DETECT_USER_ACTIVITY));
        detectUserActivityPref.setPersistent(true);

        CheckBoxPreference wifiLoadbalPref = (CheckBoxPreference) root.findPreference(PrefKey.WIFI_LOADBAL_ENABLED.getKey());
        wifiLoadbalPref.setPersistent(false);
        // The load-balance checkbox reflects FeatureManager's bond feature check, not the raw
        // WIFI_LOADBAL_ENABLED value.
        wifiLoadbalPref.setChecked(FeatureManager.isBondFeatureOn(preferenceService));
        wifiLoadbalPref.setPersistent(true);

        CheckBoxPreference wifiLoadbalRoamingPref = (CheckBoxPreference) root.findPreference(PrefKey.WIFI_LOADBAL_ROAMING.getKey());
        wifiLoadbalRoamingPref.setPersistent(false);
        wifiLoadbalRoamingPref.setChecked(preferenceService.getBoolean(PrefKey.WIFI_LOADBAL_ROAMING));
        wifiLoadbalRoamingPref.setPersistent(true);

        // Keyed by the settings API's bonding-percent key, but it displays the
        // WIFI_LOADBAL_PERCENT value.
        EditTextPreference wifiLoadbalPercentPref = (EditTextPreference) root.findPreference(MelvinorUserSettingsAPI.WIFI_BONDING_PERCENT);
        wifiLoadbalPercentPref.setPersistent(false);
        wifiLoadbalPercentPref.setText(preferenceService.getString(PrefKey.WIFI_LOADBAL_PERCENT));
        wifiLoadbalPercentPref.setPersistent(true);

        CheckBoxPreference wifiRssiAutoswitchPref = (CheckBoxPreference) root.findPreference(PrefKey.WIFI_RSSI_AUTOSWITCH.getKey());
        wifiRssiAutoswitchPref.setPersistent(false);
        wifiRssiAutoswitchPref.setChecked(preferenceService.getBoolean(PrefKey.WIFI_RSSI_AUTOSWITCH));
        wifiRssiAutoswitchPref.setPersistent(true);

        EditTextPreference offnetServerOverridePref = (EditTextPreference) root.findPreference(PrefKey.CAS_OFFNET_SERVER_OVERRIDE.getKey());
        offnetServerOverridePref.setSummary(preferenceService.getString(PrefKey.CAS_OFFNET_SERVER_OVERRIDE));
        offnetServerOverridePref.setPersistent(false);
        offnetServerOverridePref.setText(preferenceService.getString(PrefKey.CAS_OFFNET_SERVER_OVERRIDE));
        offnetServerOverridePref.setPersistent(true);

        // Loading the ETP profile decides the outcome. On success the two ETP checkboxes are
        // seeded; on NotFoundException the CAS domain and both ETP checkboxes are removed from the
        // root.
        try {
            profileManager.loadProfile("ETP");

            CheckBoxPreference browserOnlyModePref = (CheckBoxPreference) root.findPreference(PrefKey.ETP_BROWSER_ONLY_MODE.getKey());
            browserOnlyModePref.setPersistent(false);
            browserOnlyModePref.setChecked(preferenceService.getBoolean(PrefKey.ETP_BROWSER_ONLY_MODE));
            browserOnlyModePref.setPersistent(true);

            CheckBoxPreference failProbePref = (CheckBoxPreference) root.findPreference(PrefKey.ETP_FORCE_PROXY_PROBE_FAIL.getKey());
            failProbePref.setPersistent(false);
            failProbePref.setChecked(preferenceService.getBoolean(PrefKey.ETP_FORCE_PROXY_PROBE_FAIL));
            failProbePref.setPersistent(true);
        } catch (NotFoundException e) {
            root.removePreference(root.findPreference(PrefKey.CAS_APIDOMAIN.getKey()));
            root.removePreference(root.findPreference(PrefKey.ETP_BROWSER_ONLY_MODE.getKey()));
            root.removePreference(root.findPreference(PrefKey.ETP_FORCE_PROXY_PROBE_FAIL.getKey()));
        }


        CheckBoxPreference bondSwitchResetHandlersPref = (CheckBoxPreference) root.findPreference(PrefKey.BOND_SWITCH_RESETHANDLERS.getKey());
        bondSwitchResetHandlersPref.setPersistent(false);
        bondSwitchResetHandlersPref.setChecked(preferenceService.getBoolean(PrefKey.BOND_SWITCH_RESETHANDLERS));
        bondSwitchResetHandlersPref.setPersistent(true);

        // Fills the MMC cluster list before the remaining widgets are seeded.
        setupMmcCluster();

        EditTextPreference mmcIntervalPref = (EditTextPreference) root.findPreference(PrefKey.MMC_REQUEST_INTERVAL_STRING.getKey());
        // The widget uses the _STRING key, while the value comes from the long
        // MMC_REQUEST_INTERVAL rendered as decimal text.
        currentValue = Long.toString(preferenceService.getLong(PrefKey.MMC_REQUEST_INTERVAL));
        mmcIntervalPref.setSummary(currentValue);
        mmcIntervalPref.setPersistent(false);
        mmcIntervalPref.setText(currentValue);
        mmcIntervalPref.setPersistent(true);

        // Persistence is never switched back on for this widget, so its edits reach storage only
        // through overridePref, which stores accepted values itself.
        EditTextPreference doubleTapMinRssiPref = (EditTextPreference) root.findPreference(PrefKey.DOUBLE_TAP_MINRSSI.getKey());
        currentValue = preferenceService.getString(PrefKey.DOUBLE_TAP_MINRSSI);
        doubleTapMinRssiPref.setSummary(currentValue);
        doubleTapMinRssiPref.setPersistent(false);
        doubleTapMinRssiPref.setText(currentValue);
        doubleTapMinRssiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // overridePref parses the text as an int and hands it to callback. An exception
                // from the check makes overridePref restore the stored value and show the
                // exception message.
                return overridePref(PrefKey.DOUBLE_TAP_MINRSSI, (String) newValue, new SimpleCallbackAPI() {
                    private void validateRssi(Integer rssi) {
                        // Accepts -90 through -40 inclusive. For example -65 passes, while -30 or
                        // -95 throws.
                        if (rssi > -40 || rssi < -90) {
                            throw new IllegalArgumentException("Invalid RSSI, must be -40 <= RSSI <= -90");
                        }
                    }
                    @Override
                    public void callback(Object data) {
                        validateRssi((Integer) data);
                    }
                });
            }
        });

        // Literal-keyed edit boxes seeded from the int threshold prefs. Their edits come back
        // through updateConnectionsThreshold and updateReadsThreshold.
        EditTextPreference doubleTapWifiConnThreshold = (EditTextPreference) root.findPreference("doubletap_good_wifi_connections_threshold_stub");
        currentValue = String.valueOf(preferenceService.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
        doubleTapWifiConnThreshold.setSummary(currentValue);
        doubleTapWifiConnThreshold.setPersistent(false);
        doubleTapWifiConnThreshold.setText(currentValue);
        doubleTapWifiConnThreshold.setPersistent(true);

        EditTextPreference doubleWapWifiReadsThreshold = (EditTextPreference) root.findPreference("doubletap_good_wifi_reads_threshold_stub");
        currentValue = String.valueOf(preferenceService.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
        doubleWapWifiReadsThreshold.setSummary(currentValue);
        doubleWapWifiReadsThreshold.setPersistent(false);
        doubleWapWifiReadsThreshold.setText(currentValue);
        doubleWapWifiReadsThreshold.setPersistent(true);

        CheckBoxPreference forwardAllCellularTrafficPref = (CheckBoxPreference) root.findPreference(PrefKey.FORWARD_ALL_CELLULAR_TRAFFIC.getKey());
        forwardAllCellularTrafficPref.setPersistent(false);
        forwardAllCellularTrafficPref.setChecked(preferenceService.getBoolean(PrefKey.FORWARD_ALL_CELLULAR_TRAFFIC));
        forwardAllCellularTrafficPref.setPersistent(true);

        CheckBoxPreference disablePortBlockingPref = (CheckBoxPreference) root.findPreference(PrefKey.DISABLE_PORT_BLOCKING.getKey());
        disablePortBlockingPref.setPersistent(false);
        disablePortBlockingPref.setChecked(preferenceService.getBoolean(PrefKey.DISABLE_PORT_BLOCKING));
        disablePortBlockingPref.setPersistent(true);

        EditTextPreference simulateStatusCodePref = (EditTextPreference) root.findPreference(PrefKey.SIMULATE_STATUS_CODE.getKey());
        currentValue = preferenceService.getString(PrefKey.SIMULATE_STATUS_CODE);
        simulateStatusCodePref.setSummary(currentValue);
        simulateStatusCodePref.setPersistent(false);
        simulateStatusCodePref.setText(currentValue);
        simulateStatusCodePref.setPersistent(true);

        // Like the RSSI widget, this one stays non-persistent, so only overridePref stores the
        // MTU.
        EditTextPreference mtuPref = (EditTextPreference) root.findPreference(PrefKey.VPN_MTU.getKey());
        currentValue = preferenceService.getString(PrefKey.VPN_MTU);
        mtuPref.setSummary(currentValue);
        mtuPref.setPersistent(false);
        mtuPref.setText(currentValue);
        mtuPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return overridePref(PrefKey.VPN_MTU, (String) newValue, new SimpleCallbackAPI() {
                    private void validateMtu(Integer mtu) {
                        // Accepts 1500 up to ClientConnection.getMaxBufferSize() inclusive. For
                        // example 1400 is rejected and 1500 passes.
                        if (mtu < 1500 || mtu > ClientConnection.getMaxBufferSize()) {
                            throw new IllegalArgumentException("Invalid MTU, must be 1500 <= MTU <= " + ClientConnection.getMaxBufferSize());
                        }

                        // Reached only after the range check passes. Because it runs inside the
                        // callback, the command broadcast goes out before overridePref writes the
                        // new MTU to preferenceService.
                        if (cacheService.getNetworkTrafficRedirectingState() == NetworkTrafficRedirectingState.STARTED) {
                            // Tell the running service that the MTU changed
                            BroadcastHelper.sendBroadcast(getActivity().getApplicationContext(), new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                                    .putExtra("com.velledex.cacheengine.command", 115)
                                    .putExtra("com.velledex.cacheengine.string", "MTU changed"));
                        }
                    }

                    @Override
                    public void callback(Object data) {
                        validateMtu((Integer) data);
                    }
                });
            }
        });

        // When the key is unset, the default comes from the global config's proc reader flag.
        // bindCheckBoxPref makes the widget non-persistent, so the listener stores the value
        // itself and then sets the UID resolver and the aggregator's browser-domain-name flag to
        // match.
        bindCheckBoxPref(root, preferenceService, PrefKey.STATS_BY_APP, MoboConfigInstance.get().getGlobal().isUseProcReader(), new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        preferenceService.putBoolean(PrefKey.STATS_BY_APP, (boolean) newValue);
                        if ((boolean) newValue) {
                            uidResolver.setEnabled(true);
                            DataUsageAggregator.useBrowserDomainNames = true;
                        } else {
                            uidResolver.setEnabled(false);
                            DataUsageAggregator.useBrowserDomainNames = false;
                        }
                        return true;
                    }
                });

        bindYesNoPref(root, PrefKey.CACHE_CLEAR_FLAG.getKey(), new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean)newValue) {

                    // Runs only on a yes answer. clearCache returns a message string, and its
                    // length decides whether an error dialog appears, with an empty string meaning
                    // no error.
                    String message = cacheFileManager.clearCache();
                    if (message.length() > 0) {
                        // Clear was unsuccessful
                        CacheInitializer.showErrorDialog(message, getActivity());
                    }
                }
                return true;
            }
        });
        // A restart is requested by sending a FatalError through ServiceManager. The toast only
        // confirms that the request was sent.
        root.findPreference(PrefKey.DEVOPTION_RESTART_SERVICE.getKey()).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ServiceManager.sendFatalError(getActivity().getApplicationContext(), new FatalError("dev option"));
                Toast.makeText(getActivity(), "Sent restart request.", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        root.findPreference(PrefKey.DEVOPTION_RESTART_VPN.getKey()).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // sendDefaultCommand is the request used to restart the VPN. As with the
                        // service restart, the toast only confirms sending.
                        ServiceManager.sendDefaultCommand(getActivity().getApplicationContext());
                        Toast.makeText(getActivity(), "Sent restart VPN request.", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
        );

        bindYesNoPref(root, PrefKey.CLEAR_BLOCKED_SITES.getKey(), new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean) newValue) {
                    // Clears every entry in the blocked-sites store; a no answer leaves the store
                    // untouched.
                    blockedSitesStore.clearAll();
                }
                return true;
            }
        });

        bindYesNoPref(root, PrefKey.CLEAR_AUTH_STATE.getKey(), new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean) newValue) {
                    // A yes answer only sets CLEAR_AUTH_STATE in the store. The yes/no widget
                    // itself is non-persistent.
                    preferenceService.putBoolean(PrefKey.CLEAR_AUTH_STATE, true);
                }
                return true;
            }
        });

        // Shows a text dump of the whole preference store. Persistence stays off, so nothing typed
        // here is saved under the SHOW_PREFS key.
        EditTextPreference showPrefs = (EditTextPreference) root.findPreference(PrefKey.SHOW_PREFS.getKey());
        showPrefs.setPersistent(false);
        showPrefs.setText(preferenceService.toString());

        bindYesNoPref(root, PrefKey.COPY_APPDATA.getKey(), new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean) newValue) {
                    try {
                        // Copies files in the database directory whose names match .*\.db into the
                        // app's external files directory. A copy count of zero, or a
                        // NotFoundException, shows an alert instead of a success message.
                        int numCopied = FileMetadata.copyFiles(MoboPaths.DATABASE_DIR.toString(), ".*\\.db", getActivity().getExternalFilesDir(null).getAbsolutePath());
                        if (numCopied == 0) {
                            AppNotifications.showAlert(getActivity(), "Copy failed",
                                    "No files found matching: " + MoboPaths.DATABASE_DIR.toString() + "/.*\\.db", android.R.string.ok, false);
                        }
                    } catch (NotFoundException e) {
                        AppNotifications.showAlert(getActivity(), "Copy failed",
                                e.getMessage(), android.R.string.ok, false);
                    }
                }
                return true;
            }
        });

        bindYesNoPref(root, PrefKey.TRACE_DUMP.getKey(), new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean) newValue) {
                    try {
                        // The file is named tracedump-<yyyy-MM-dd-HHmmss>.txt under the logs path.
                        // An IOException from writing is shown in a toast instead of being thrown.
                        String tracedumpFile = MoboPaths.getLogsPath() + "/tracedump-" +
                                DateUtils.formatTimeSafe(System.currentTimeMillis(), "yyyy-MM-dd-HHmmss") + ".txt";
                        Preconditions2.dumpTrace(tracedumpFile);

                        Toast.makeText(getActivity(), "Saved: " + tracedumpFile, Toast.LENGTH_SHORT).show();

                    } catch (IOException e) {
                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        bindYesNoPref(root, "resend_network_access_point_mmc", new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean) newValue) {
                    // Opens the access point store and clears its posted-to-MMC marks. The finally
                    // block closes the store even when open or clear fails, and any exception's
                    // message appears in a toast.
                    NetworkAccessPointStore store = databaseManager.getNetworkAccessPointStore();
                    try {
                        store.open();
                        store.clearPostedToMmc();
                        Toast.makeText(getActivity(), "Cleared Network Access Point posted to MMC", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        store.close();
                    }
                }
                return true;
            }
        });

        // The SD-card option stays only when external files storage is available; otherwise it is
        // removed from the dev category.
        if (getActivity().getExternalFilesDir(null) != null) {
            updateSaveToSdCard();
        } else {
            devPreferences.removePreference((CheckBoxPreference) findPreference("savetosd"));
        }

        // These calls sync summaries and runtime settings from the store once every widget above
        // exists.
        updateDebugMode();
        updateDuplicateResponse();
        setupOptimizationLevel();
        setupDcpRegion();
        setupStatsByApp();

        updateSafeDnsLevel();

        // isChromeDcpOverride returns false in this class, so the browser DCP caching checkbox is
        // removed here.
        if (isChromeDcpOverride()) {
            updateChromeDcpCaching();
        } else {
            devPreferences.removePreference(findPreference(MelvinorUserSettingsAPI.ENABLE_CHROME_DCP_CACHING));
        }

        // Without ALLOW_DISABLE the global-proxy toggle is removed, so the proxy cannot be
        // switched from this screen.
        if (!preferenceService.getBoolean(PrefKey.ALLOW_DISABLE)) {
            devPreferences.removePreference(findPreference(PrefKey.PROXY_USE_GLOBALPROXY.getKey()));
        }

        // This lookup is null-checked, so the layout may omit the widget. It shows the bond
        // feature check and uses the shared listener from createOverlayListener.
        CheckBoxPreference doubleTapPref = (CheckBoxPreference) root.findPreference(PrefKey.DOUBLE_TAP.getKey());
        if(doubleTapPref != null) {
            doubleTapPref.setPersistent(false);
            doubleTapPref.setChecked(FeatureManager.isBondFeatureOn(preferenceService));
            doubleTapPref.setPersistent(true);
            doubleTapPref.setOnPreferenceChangeListener(createOverlayListener());
        }

        CheckBoxPreference overlayPref = (CheckBoxPreference) root.findPreference(PrefKey.DEVOPTION_OVERLAY_ENABLED.getKey());
        overlayPref.setPersistent(false);
        // Shown checked only when the stored flag is set and the app may also draw overlays.
        overlayPref.setChecked(preferenceService.getBoolean(PrefKey.DEVOPTION_OVERLAY_ENABLED) && Settings.canDrawOverlays(getActivity()));
        overlayPref.setPersistent(true);
        overlayPref.setOnPreferenceChangeListener(createOverlayListener());

        CheckBoxPreference consoleOverlayPref = (CheckBoxPreference) root.findPreference(PrefKey.SHOW_BANDWIDTH_OVERLAY.getKey());
        if(consoleOverlayPref != null) {
            consoleOverlayPref.setPersistent(false);
            consoleOverlayPref.setChecked(preferenceService.getBoolean(PrefKey.SHOW_BANDWIDTH_OVERLAY) && Settings.canDrawOverlays(getActivity()));
            consoleOverlayPref.setPersistent(true);
            consoleOverlayPref.setPersistent(true);
            consoleOverlayPref.setOnPreferenceChangeListener(createOverlayListener());
        }



        // The summary comes from the int threshold, and the text below is seeded from the same
        // value.
        updateWifiThresholdSummary();
        EditTextPreference wifiLoadbalWifiThresholdPref = (EditTextPreference) root.findPreference(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD_STRING.getKey());
        wifiLoadbalWifiThresholdPref.setText("" + preferenceService.getInt(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD));

        CheckBoxPreference notifyOpenWifiPreference = (CheckBoxPreference) root.findPreference(PrefKey.NOTIFY_OPEN_WIFI.getKey());
        notifyOpenWifiPreference.setPersistent(false);
        notifyOpenWifiPreference.setChecked(preferenceService.getBoolean(PrefKey.NOTIFY_OPEN_WIFI));
        notifyOpenWifiPreference.setPersistent(true);

        CheckBoxPreference lockdownPreference = (CheckBoxPreference) root.findPreference(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING.getKey());
        if (lockdownPreference != null) {
            lockdownPreference.setPersistent(false);
            lockdownPreference.setChecked(preferenceService.getBoolean(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING));
            lockdownPreference.setPersistent(true);
        }

        CheckBoxPreference resetSurveyRemindersPreference = (CheckBoxPreference) root.findPreference(PrefKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES.getKey());
        if (resetSurveyRemindersPreference != null) {
            resetSurveyRemindersPreference.setPersistent(false);
            resetSurveyRemindersPreference.setChecked(preferenceService.getBoolean(PrefKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES));
            resetSurveyRemindersPreference.setPersistent(true);
        }

        CheckBoxPreference checkBondingAllowed = (CheckBoxPreference) root.findPreference(PrefKey.CHECK_BONDING_ALLOWED.getKey());
        if (checkBondingAllowed != null) {
            checkBondingAllowed.setPersistent(false);
            checkBondingAllowed.setChecked(preferenceService.getBoolean(PrefKey.CHECK_BONDING_ALLOWED));
            checkBondingAllowed.setPersistent(true);
        }

        CheckBoxPreference enableDNS64 = (CheckBoxPreference) root.findPreference(PrefKey.DNS64_SUPPORTED.getKey());
        if (enableDNS64 != null) {
            enableDNS64.setPersistent(false);
            enableDNS64.setChecked(preferenceService.getBoolean(PrefKey.DNS64_SUPPORTED));
            enableDNS64.setPersistent(true);
        }

        CheckBoxPreference forceReportErrorOnDisable = (CheckBoxPreference) root.findPreference(PrefKey.FORCE_REPORT_ERROR_ON_DISABLE.getKey());
        if (forceReportErrorOnDisable != null) {
            forceReportErrorOnDisable.setPersistent(false);
            forceReportErrorOnDisable.setChecked(preferenceService.getBoolean(PrefKey.FORCE_REPORT_ERROR_ON_DISABLE));
            forceReportErrorOnDisable.setPersistent(true);
        }

        CheckBoxPreference forceCellularIpv6ForTest = (CheckBoxPreference) root.findPreference(PrefKey.DEVOPTION_FORCE_CELL_IPV6.getKey());
        if (forceCellularIpv6ForTest != null) {
            forceCellularIpv6ForTest.setPersistent(false);
            forceCellularIpv6ForTest.setChecked(preferenceService.getBoolean(PrefKey.DEVOPTION_FORCE_CELL_IPV6));
            forceCellularIpv6ForTest.setPersistent(true);
        }

        CheckBoxPreference disableAuthzRefresh = (CheckBoxPreference) root.findPreference(PrefKey.DEVOPTION_DISABLE_AUTHZ_REFRESH.getKey());
        disableAuthzRefresh.setPersistent(false);
        disableAuthzRefresh.setChecked(preferenceService.getBoolean(PrefKey.DEVOPTION_DISABLE_AUTHZ_REFRESH));
        disableAuthzRefresh.setPersistent(true);


        // Parses whole minutes into ACTIVATE_ALL_LICENSES_MINS, completes every setup-wizard step
        // and starts the license-removal task. A non-numeric value only shows a toast. Returning
        // true in both cases keeps the typed text.
        Preference activateAllLicenses = (EditTextPreference) root.findPreference("activate_all_licenses_ui");
        if(activateAllLicenses != null) {
            activateAllLicenses.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                    String itemValue = ((String) newValue);
                    try {
                        long minutes = Long.parseLong(itemValue);
                        LOG.warn("activateAllLicenses: {}", minutes);
                        preferenceService.putLong(PrefKey.ACTIVATE_ALL_LICENSES_MINS, minutes);

                        AbstractSetupWizard.completeAllSteps(preferenceService);

                        new SecureWifiSettings.RemoveLicensesTask(databaseManager, preferenceService,
                                getActivity().getApplicationContext(),
                                "Licenses removed successfully from local DB, restart app"
                        ).execute();

                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), "Activate all licenses minutes must be numeric", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }

        CheckBoxPreference simWifiDnsPref = (CheckBoxPreference) root.findPreference(PrefKey.SIMULATE_UNRESPONSIVE_WIFI_DNS.getKey());
        simWifiDnsPref.setPersistent(false);
        simWifiDnsPref.setChecked(preferenceService.getBoolean(PrefKey.SIMULATE_UNRESPONSIVE_WIFI_DNS));
        simWifiDnsPref.setPersistent(true);

        CheckBoxPreference simCellularDnsPref = (CheckBoxPreference) root.findPreference(PrefKey.SIMULATE_UNRESPONSIVE_CELL_DNS.getKey());
        simCellularDnsPref.setPersistent(false);
        simCellularDnsPref.setChecked(preferenceService.getBoolean(PrefKey.SIMULATE_UNRESPONSIVE_CELL_DNS));
        simCellularDnsPref.setPersistent(true);

        // Never persisted and shown unchecked. A tap forces DB corruption, and forceDbCorruption
        // unchecks the box again after the tap toggled it.
        CheckBoxPreference forceDbCorruptionPref = (CheckBoxPreference) root.findPreference("force_db_corruption");
        forceDbCorruptionPref.setPersistent(false);
        forceDbCorruptionPref.setChecked(false);
        forceDbCorruptionPref.setOnPreferenceClickListener(preference -> forceDbCorruption(forceDbCorruptionPref, preference));
        forceDbCorruptionPref.setPersistent(false);

        Preference devModeOptions = findPreference(PrefKey.DEVELOPER_MODE.getKey());

        // When the UID resolver is already enabled, the stats-by-app checkbox is removed from the
        // dev category.
        if(uidResolver.isEnabled()) {
            devPreferences.removePreference(findPreference(MelvinorUserSettingsAPI.STATS_BY_APP));
        }

        // A stored count above 8 means unlocked: the global config is told to show hidden settings
        // and the tap target is removed. Counts from 0 to 8 leave the tap target on screen.
        devTapCount = preferenceService.getInt(PrefKey.DEVELOPER_MODE);
        if (devTapCount > 8) {
            MoboConfigInstance.get().getGlobal().setShowHiddenSettings(true);
            root.removePreference(devModeOptions);
            // Reflect the unlocked state in the UI
        }
        // shouldShowDevOptions returns false in this class, so the safe-DNS level widget is
        // removed whenever it is present.
        if (!shouldShowDevOptions()) {
            Preference safeDnsLevel = findPreference(PrefKey.DNS_SAFE_DNS_LEVEL.getKey());
            if (safeDnsLevel!=null) {
                devPreferences.removePreference(safeDnsLevel);
            }
        }
        // Each tap below 8 adds one, and taps that reach 5, 6 and 7 show 3, 2 and 1 remaining. At
        // 8 the count becomes 9 and is stored, so later taps do nothing. Counts below 8 are never
        // stored, so partial progress restarts from the stored value when the screen is rebuilt.
        devModeOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Unlock the developer options after 8 taps
                if (devTapCount < 8) {
                    devTapCount++;
                }

                if (devTapCount > 4 && devTapCount < 8) {
                    Toast.makeText(getActivity(), "You are now " + (8 - devTapCount) + " away from unlocking dev options.", Toast.LENGTH_SHORT).show();
                }

                if (devTapCount == 8) {
                    devTapCount++;
                    // Storing 9 makes the check above, a count over 8, treat the options as
                    // unlocked on the next setupPreferences.
                    preferenceService.putInt(PrefKey.DEVELOPER_MODE, devTapCount);
                    // Reflect the unlocked state in the UI

                    root.removePreference(devModeOptions);
                    root.addPreference(devPreferences);
                }
                return true;
            }
        });

        EditTextPreference subscriptionPeriod = (EditTextPreference) root.findPreference(PrefKey.SUBSCRIPTION_PERIOD_MINUTES_STRING.getKey());
        // Both billing widgets use _STRING keys and are seeded from the typed int or long values.
        // Their edits come back through updateSubscriptionPeriod and updateGracePeriod.
        currentValue = Integer.toString(preferenceService.getInt(PrefKey.SUBSCRIPTION_PERIOD_MINUTES));
        subscriptionPeriod.setPersistent(false);
        subscriptionPeriod.setText(currentValue);
        subscriptionPeriod.setPersistent(true);

        EditTextPreference graceInterval = (EditTextPreference) root.findPreference(PrefKey.BILLING_SUB_GRACE_PERIOD_MS_STRING.getKey());
        currentValue = Long.toString(preferenceService.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS));
        graceInterval.setPersistent(false);
        graceInterval.setText(currentValue);
        graceInterval.setPersistent(true);

        updateSaveToSdCard();

        EditTextPreference codeErrorPreference = (EditTextPreference) root.findPreference(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE_STRING.getKey());
        currentValue = String.valueOf(preferenceService.getInt(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE));
        codeErrorPreference.setSummary(currentValue);
        codeErrorPreference.setPersistent(false);
        codeErrorPreference.setText(currentValue);
        codeErrorPreference.setPersistent(true);

        EditTextPreference protectedNetworkPreference = (EditTextPreference) root.findPreference(PrefKey.PROTECTED_NETWORK_ID.getKey());
        // String.valueOf turns a null stored ID into the text "null", which then appears as both
        // text and summary.
        currentValue = String.valueOf(preferenceService.getString(PrefKey.PROTECTED_NETWORK_ID));
        protectedNetworkPreference.setSummary(currentValue);
        protectedNetworkPreference.setPersistent(false);
        protectedNetworkPreference.setText(currentValue);
        protectedNetworkPreference.setPersistent(true);

        EditTextPreference msisdnPreference = (EditTextPreference) root.findPreference(PrefKey.BILLING_TEST_MSISDN.getKey());
        currentValue = String.valueOf(preferenceService.getString(PrefKey.BILLING_TEST_MSISDN));
        msisdnPreference.setSummary(currentValue);
        msisdnPreference.setPersistent(false);
        msisdnPreference.setText(currentValue);
        msisdnPreference.setPersistent(true);

        // A yes answer runs expireAllLicenses, which also resets EXPIRE_ALL_LICENSES to false
        // afterwards.
        bindYesNoPref(root, PrefKey.EXPIRE_ALL_LICENSES.getKey(), new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((boolean)newValue) {
                    expireAllLicenses();
                }
                return true;
            }
        });

        // Seeds the dev password widget from the OPENVPN config, or removes it when that config is
        // missing.
        refreshDevPasswordPref();

        // Parses whole seconds into LICENSE_PERIOD_OVERRIDE_SECONDS. Non-numeric text only shows a
        // toast, and returning true either way keeps the typed text.
        Preference licensePeriodOverrideSeconds = (EditTextPreference) root.findPreference("license_period_override_seconds_ui");
        if(licensePeriodOverrideSeconds != null) {
            licensePeriodOverrideSeconds.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                    String itemValue = ((String) newValue);
                    try {
                        int seconds = Integer.parseInt(itemValue);
                        LOG.warn("license_period_override: {}", seconds);
                        preferenceService.putInt(PrefKey.LICENSE_PERIOD_OVERRIDE_SECONDS, seconds);

                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), "License period override must be in seconds", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Returns false here. setupPreferences uses it to decide whether the safe-DNS level widget
     * stays.
     */
    public boolean shouldShowDevOptions() {
        return false;
    }

    /**
     * Returns false here. setupPreferences then removes the browser DCP caching checkbox instead
     * of applying it.
     */
    public boolean isChromeDcpOverride() {
        return false;
    }

    /**
     * Touches only licenses whose expiry is still in the future. Each one gets its expiry set to
     * now, is expired through the manager and is written back; a failed DB update is logged and
     * the loop continues. Each System.currentTimeMillis() call reads the clock anew, so the stored
     * times can differ slightly.
     */
    public final void expireAllLicenses() {
        LOG.warn("expiringAllLicenses");
        List<ProductLicense> activeLicenses = licenseManager.getDbLicenses();
        for (ProductLicense license : activeLicenses) {
            if (license.getLicenseExpirationDate() > System.currentTimeMillis()) {
                license.setLicenseExpirationDate(System.currentTimeMillis(), true);
                licenseManager.expireLicenseWithDate(license, System.currentTimeMillis(), true);
                boolean updatedInDb = licenseManager.updateLicenseInDb(license);
                if (!updatedInDb) {
                    LOG.error("Error updating license in db while trying to expire licenses.");
                }
                LOG.warn("Expired license: {}", license.getLicenseId());
            }
        }
        // Resetting the flag lets the yes/no action run again later.
        preferenceService.putBoolean(PrefKey.EXPIRE_ALL_LICENSES, false);
    }

    /**
     * Returns false, so the click is not reported as handled and the preference's normal click
     * handling continues.
     */
    public final boolean forceDbCorruption(CheckBoxPreference myPreference, Preference preference) {
        LOG.warn("Settings: Force DB Corruption");
        databaseManager.forceCorruption();
        myPreference.setChecked(false);
        Toast.makeText(getActivity(), "DB Corruption forced", Toast.LENGTH_SHORT).show();
        return false;
    }

    public final void logLicensePeriodChange() {
        LOG.warn("License period override changed: {}", preferenceService.getInt(PrefKey.LICENSE_PERIOD_OVERRIDE_SECONDS));
    }

    /**
     * Builds a new listener on each call. Whichever widget it is attached to writes
     * DEVOPTION_OVERLAY_ENABLED with that widget's new value, then forces a refresh that
     * re-attaches the UI helper.
     */
    public final Preference.OnPreferenceChangeListener createOverlayListener() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preferenceService.putBoolean(PrefKey.DEVOPTION_OVERLAY_ENABLED, (boolean) newValue);
                refreshNetworkState(getActivity(), preferenceService, vpnServiceController, cacheService.getNetworkTrafficRedirectingState(), true);
                return true;
            }
        };
    }

    /**
     * Parses the text, stores it, and shows the stored value again. On bad input the toast shows
     * the rejected text and the widget is reset to the stored int. For example, typing "abc" over
     * 3 shows 3 again.
     */
    public final void updateDnsErrorCode() {
        EditTextPreference dnsCodeErrorPreference = (EditTextPreference) findPreference(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE_STRING.getKey());
        try {
            int code = Integer.parseInt(dnsCodeErrorPreference.getText());
            preferenceService.putInt(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE, code);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Dns Handler Simulate Error code: " + dnsCodeErrorPreference.getText(), Toast.LENGTH_SHORT).show();
        }
        String currentValue = Integer.toString(preferenceService.getInt(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE));
        dnsCodeErrorPreference.setText(currentValue);
        dnsCodeErrorPreference.setSummary(currentValue);
    }

    public final void setDoubleTap(boolean toggle) {
        doubleTapDetector.setActive(toggle);
    }

    /**
     * Parses newValue as an int and runs the validator on it; only then is the original string
     * stored. Any exception, from a bad number or a rejected value, restores the stored string and
     * toasts the exception's message. The widget's text and summary are set from the outcome in
     * both cases. Returns false when the widget is missing or the input is rejected, so the
     * framework drops the edit. For example, MTU "1400" fails and the widget reverts.
     */
    public final boolean overridePref(PrefKey key, String newValue, SimpleCallbackAPI validatePref) {
        boolean success = false;
        EditTextPreference pref = (EditTextPreference) findPreference(key.getKey());
        if (pref != null) {
            String currentValue;
            try {
                int integerValue = Integer.parseInt(newValue);
                validatePref.callback(integerValue);
                currentValue = newValue;
                preferenceService.putString(key, currentValue);
                success = true;
            } catch (Exception e) {
                currentValue = preferenceService.getString(key);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            pref.setText(currentValue);
            pref.setSummary(currentValue);
        }
        return success;
    }

    /**
     * bindCheckBoxPref has already turned persistence off for this widget, so this only updates
     * what is displayed.
     */
    public final void setupStatsByApp() {
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(PrefKey.STATS_BY_APP.getKey());
        pref.setChecked(this.preferenceService.getBoolean(PrefKey.STATS_BY_APP));
    }

    /**
     * Shows the stored region as the list's summary and default value. The list's selected entry
     * is not changed here.
     */
    public final void setupDcpRegion() {
        String dcpRegionServerOverride = preferenceService.getString(PrefKey.DCP_SERVER_REGION);
        ListPreference optimizeLevelPreference = (ListPreference) findPreference(PrefKey.DCP_SERVER_REGION.getKey());
        optimizeLevelPreference.setDefaultValue(dcpRegionServerOverride);
        optimizeLevelPreference.setSummary(dcpRegionServerOverride);
    }

    /**
     * The global config's level string is parsed into the widget default. The stored
     * OPTIMIZATION_LEVEL picks the summary: 0 None, 1 Minimum, 7 Maximum, and any other number,
     * such as 3, Standard. Either parseInt throws NumberFormatException on non-numeric text.
     */
    public final void setupOptimizationLevel() {
        String level = MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel();
        int levelInt = Integer.parseInt(level);
        Preference optimizeLevelPreference = findPreference(PrefKey.OPTIMIZATION_LEVEL.getKey());
        optimizeLevelPreference.setDefaultValue(levelInt);
        String optimizeLevel = preferenceService.getString(PrefKey.OPTIMIZATION_LEVEL);
        int optimizeLevelInt = Integer.parseInt(optimizeLevel);
        switch (optimizeLevelInt) {
            case 0:
                optimizeLevelPreference.setSummary("None");
                break;
            case 1:
                optimizeLevelPreference.setSummary("Minimum");
                break;
            case 7:
                optimizeLevelPreference.setSummary("Maximum");
                break;
            default:
               optimizeLevelPreference.setSummary("Standard");
                break;
        }
    }

    /**
     * Fills the cluster list with the configured MMC names, used for both labels and values, and
     * shows the stored cluster as summary. PreferenceGroup.addPreference returns early if the
     * category already holds the widget, so the calls from setupPreferences and
     * onMmcAddressChanged do not duplicate it.
     */
    public final void setupMmcCluster() {
        final PreferenceCategory devPreferences = (PreferenceCategory) getPreferenceScreen().findPreference(DEV_CATEGORY_KEY);
        String mmcCluster = preferenceService.getString(PrefKey.MMC_CLUSTER);
        ListPreference mmcPreference = (ListPreference) devPreferences.findPreference(PrefKey.MMC_CLUSTER.getKey());
        mmcPreference.setKey(PrefKey.MMC_CLUSTER.getKey());

        String[] mmcNames = MoboConfigInstance.get().getGlobal().getMmcConfig().getMmcNames();
        mmcPreference.setEntries(mmcNames);
        mmcPreference.setEntryValues(mmcNames);
        mmcPreference.setSummary(mmcCluster);
        mmcPreference.setTitle("MMC");
        mmcPreference.setDefaultValue(mmcCluster);
        devPreferences.addPreference(mmcPreference);
    }

    /**
     * Refreshes the log level summary first, which works under either layout. The ETP profile load
     * then decides as in setupPreferences: on success the IP, CAS domain and device GUID widgets
     * are seeded without persisting, and otherwise they are removed. Only the CAS domain lookup is
     * null-checked, because setupPreferences may already have removed that widget.
     */
    public final void bindEtpPreferences() {
        updateLogLevel();
        PreferenceGroup prefGroup = getPreferenceScreen();

        try {
            profileManager.loadProfile("ETP");

            Preference etpTrueClientIp = prefGroup.findPreference(PrefKey.ETP_TRUE_CLIENT_IP.getKey());
            etpTrueClientIp.setSummary(preferenceService.getString(PrefKey.ETP_TRUE_CLIENT_IP));
            etpTrueClientIp.setPersistent(false);
            ((EditTextPreference) etpTrueClientIp).setText(preferenceService.getString(PrefKey.ETP_TRUE_CLIENT_IP));
            etpTrueClientIp.setPersistent(true);

            Preference etpAxDotIp = prefGroup.findPreference(PrefKey.ETP_AX_DOT_IP.getKey());
            etpAxDotIp.setSummary(preferenceService.getString(PrefKey.ETP_AX_DOT_IP));
            etpAxDotIp.setPersistent(false);
            ((EditTextPreference) etpAxDotIp).setText(preferenceService.getString(PrefKey.ETP_AX_DOT_IP));
            etpAxDotIp.setPersistent(true);

            EditTextPreference casServer = (EditTextPreference) prefGroup.findPreference(PrefKey.CAS_APIDOMAIN.getKey());
            casServer.setSummary(preferenceService.getString(PrefKey.CAS_APIDOMAIN));
            casServer.setPersistent(false);
            casServer.setText(preferenceService.getString(PrefKey.CAS_APIDOMAIN));
            casServer.setPersistent(true);

            CheckBoxPreference disablePersistentDeviceGuid = (CheckBoxPreference) prefGroup.findPreference(PrefKey.CAS_DISABLE_PERSISTENT_DEVICEGUID.getKey());
            disablePersistentDeviceGuid.setPersistent(false);
            disablePersistentDeviceGuid.setChecked(preferenceService.getBoolean(PrefKey.CAS_DISABLE_PERSISTENT_DEVICEGUID));
            disablePersistentDeviceGuid.setPersistent(true);
        } catch (NotFoundException e) {
            Preference casApiDomainPref = prefGroup.findPreference(PrefKey.CAS_APIDOMAIN.getKey());
            if (casApiDomainPref != null) {
                prefGroup.removePreference(casApiDomainPref);
            }
            prefGroup.removePreference(prefGroup.findPreference(PrefKey.ETP_AX_DOT_IP.getKey()));
            prefGroup.removePreference(prefGroup.findPreference(PrefKey.ETP_TRUE_CLIENT_IP.getKey()));
            prefGroup.removePreference(prefGroup.findPreference(PrefKey.CAS_DISABLE_PERSISTENT_DEVICEGUID.getKey()));
        }
    }

    /**
     * Reads the OPENVPN password into the widget and attaches passwordChangeListener. A
     * 50-character password shows its first 40 characters plus "...", a 40-character one shows in
     * full, and a null one gives an empty summary. A missing config removes the widget from the
     * dev category.
     */
    public final void refreshDevPasswordPref() {
        PreferenceGroup prefGroup = getPreferenceScreen();
        PreferenceGroup devPreferences = (PreferenceCategory) prefGroup.findPreference(DEV_CATEGORY_KEY);
        EditTextPreference passwordPref = (EditTextPreference) prefGroup.findPreference(PrefKey.DEV_OVERRIDE_OUTSIDEPROTOCOL_PASSWORD.getKey());
        try {
            String pass = ((OpenVpnOutsideProtocolConfig) configHelper.getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol.OPENVPN))
                    .getPass();
            String summary = "";
            if (pass != null) {
                // Show at most 40 characters of the password
                summary = TextUtils2.truncate(pass, 40) + (pass.length() > 40 ? "..." : "");
            }
            passwordPref.setSummary(summary);
            passwordPref.setPersistent(false);
            passwordPref.setText(pass);
            passwordPref.setPersistent(true);
            passwordPref.setOnPreferenceChangeListener(passwordChangeListener);
        } catch (NotFoundException e) {
            LOG.warn("OutsideProtocol.OPENVPN not found, hiding the dev override outside protocol password pref", e);
            devPreferences.removePreference(passwordPref);
        }
    }

    /**
     * Stores the changed value in preferenceService and mirrors it in the summary. A removed key
     * arrives as null and is stored as given.
     */
    public final void setCasServerOverride(String newValue) {
        EditTextPreference casPref = (EditTextPreference) findPreference(PrefKey.CAS_APIDOMAIN.getKey());
        LOG.warn("Overriding CAS server: {}", newValue);
        preferenceService.putString(PrefKey.CAS_APIDOMAIN, newValue);
        casPref.setSummary(newValue);
    }

    public final void setOffnetServerOverride(String newValue) {
        EditTextPreference casPref = (EditTextPreference) findPreference(PrefKey.CAS_OFFNET_SERVER_OVERRIDE.getKey());
        LOG.warn("Overriding off-net server: {}", newValue);
        preferenceService.putString(PrefKey.CAS_OFFNET_SERVER_OVERRIDE, newValue);
        casPref.setSummary(newValue);
    }

    /**
     * Reads the widget's text after the edit, copies it into the store and updates the summary.
     */
    public final void updateTrueClientIp() {
        Preference trueClientIpPref = findPreference(PrefKey.ETP_TRUE_CLIENT_IP.getKey());
        EditTextPreference trueClientIpEditTextPref = (EditTextPreference) trueClientIpPref;
        String trueClientIp = trueClientIpEditTextPref.getText();
        LOG.warn("True Client IP: {}", trueClientIp);
        preferenceService.putString(PrefKey.ETP_TRUE_CLIENT_IP, trueClientIp);
        trueClientIpEditTextPref.setSummary(trueClientIp);
    }

    public final void updateAxDotIp() {
        Preference axDotIpPref = findPreference(PrefKey.ETP_AX_DOT_IP.getKey());
        EditTextPreference axDotIpEditTextPref = (EditTextPreference) axDotIpPref;
        String axDotIp = axDotIpEditTextPref.getText();
        LOG.warn("AX DoT IP: {}", axDotIp);
        preferenceService.putString(PrefKey.ETP_AX_DOT_IP, axDotIp);
        axDotIpPref.setSummary(axDotIp);
    }

    /**
     * Copies in the other direction: the store is the source, and its value goes into the widget's
     * text and summary.
     */
    public final void refreshProtectedNetworkId() {
        EditTextPreference networkIdPref = (EditTextPreference) findPreference(PrefKey.PROTECTED_NETWORK_ID.getKey());
        String id = preferenceService.getString(PrefKey.PROTECTED_NETWORK_ID);
        networkIdPref.setText(id);
        networkIdPref.setSummary(id);
    }

    /**
     * Empty text leaves the stored code as it is. Numeric text is stored exactly as typed.
     * Non-numeric text makes Integer.valueOf throw, which clears the stored code to "" and shows a
     * toast. Auto-connect is switched on only on the path without an exception, and the widget
     * then shows the stored value, so "5xx" becomes "".
     */
    public final void updateSimulateStatusCode() {
        EditTextPreference preference = (EditTextPreference) findPreference(PrefKey.SIMULATE_STATUS_CODE.getKey());
        try {
            if (!preference.getText().isEmpty()) {
                Integer.valueOf(preference.getText());
                preferenceService.putString(PrefKey.SIMULATE_STATUS_CODE, preference.getText());
            }
            profileManager.setAutoConnect(true);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Unable to set CAS error code to " + preference.getText() + " : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            preferenceService.putString(PrefKey.SIMULATE_STATUS_CODE, "");
        }
        String currentValue = preferenceService.getString(PrefKey.SIMULATE_STATUS_CODE);
        preference.setText(currentValue);
        preference.setSummary(currentValue);
    }

    /**
     * The summary reflects the stored flag. The checkbox is editable only while the service is
     * UNINITIALIZED or STOPPED; any other state disables it and appends the notice. For example, a
     * stored true while STARTING shows "Enabled (The Proxy must be disabled…)".
     */
    public final void updateSaveToSdCard() {
        final CacheService2.ServiceState2 state = cacheService.getState();
        Preference pref = findPreference("savetosd");
        if (pref != null) {
            CheckBoxPreference savePref = (CheckBoxPreference) pref;

            String summary = (preferenceService.getBoolean(PrefKey.SAVE_TO_SDCARD) ? "Enabled" : "Disabled");
            if (state == CacheService2.ServiceState2.UNINITIALIZED || state == CacheService2.ServiceState2.STOPPED) {
                savePref.setEnabled(true);
            } else {
                savePref.setEnabled(false);
                summary += " (The Proxy must be disabled in order to change this preference)";
            }
            savePref.setSummary(summary);
        }
    }

    /**
     * Uses the same parse, store and re-display steps as updateDnsErrorCode. Invalid text is
     * replaced by the last stored minute count.
     */
    public final void updateSubscriptionPeriod() {
        Preference pref = findPreference(PrefKey.SUBSCRIPTION_PERIOD_MINUTES_STRING.getKey());
        EditTextPreference editPref = (EditTextPreference) pref;
        try {
            int newValue = Integer.parseInt(editPref.getText());
            preferenceService.putInt(PrefKey.SUBSCRIPTION_PERIOD_MINUTES, newValue);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid subscription interval: " + editPref.getText(), Toast.LENGTH_SHORT).show();
        }
        String newValue = Integer.toString(preferenceService.getInt(PrefKey.SUBSCRIPTION_PERIOD_MINUTES));
        editPref.setText(newValue);
        editPref.setSummary(newValue);
    }

    /**
     * A successful parse also sets MMC_REQUEST_INTERVAL_OVERRIDDEN to true. A failed parse leaves
     * both keys untouched and restores the last stored interval in the widget.
     */
    public final void updateMmcInterval() {
        Preference pref = findPreference(PrefKey.MMC_REQUEST_INTERVAL_STRING.getKey());
        EditTextPreference editPref = (EditTextPreference) pref;
        try {
            long newValue = Long.parseLong(editPref.getText());
            preferenceService.putLong(PrefKey.MMC_REQUEST_INTERVAL, newValue);
            preferenceService.putBoolean(PrefKey.MMC_REQUEST_INTERVAL_OVERRIDDEN, true);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid MMC interval: " + editPref.getText(), Toast.LENGTH_SHORT).show();
        }
        String newValue = Long.toString(preferenceService.getLong(PrefKey.MMC_REQUEST_INTERVAL));
        editPref.setText(newValue);
        editPref.setSummary(newValue);
    }

    /**
     * Bad input here is only logged and the widget text is not reset. The summary keeps the last
     * stored int while the text shows what was typed.
     */
    public final void updateWifiThreshold() {
        Preference pref = findPreference(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD_STRING.getKey());
        EditTextPreference editPref = (EditTextPreference) pref;
        try {
            preferenceService.putInt(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD, Integer.parseInt(editPref.getText()));
            updateWifiThresholdSummary();
        } catch (NumberFormatException e) {
            LOG.error("Invalid value " + e.getMessage());
        }
    }

    /**
     * Parses the text into the connections threshold and re-displays the stored value. It does
     * nothing when the widget is absent.
     */
    public final void updateConnectionsThreshold() {
        Preference pref = findPreference("doubletap_good_wifi_connections_threshold_stub");
        if (pref != null) {
            EditTextPreference editPref = (EditTextPreference) pref;
            try {
                int newValue = Integer.parseInt(editPref.getText());
                preferenceService.putInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD, newValue);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Invalid value: " + editPref.getText() + " error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            String newValue = String.valueOf(preferenceService.getString(PrefKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
            editPref.setText(newValue);
            editPref.setSummary(newValue);
        }
    }

    /**
     * Does for the reads threshold what updateConnectionsThreshold does for the connections
     * threshold, including the null guard.
     */
    public final void updateReadsThreshold() {
        Preference pref = findPreference("doubletap_good_wifi_reads_threshold_stub");
        if (pref != null) {
            EditTextPreference editPref = (EditTextPreference) pref;
            try {
                int newValue = Integer.parseInt(editPref.getText());
                preferenceService.putInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD, newValue);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Invalid value: " + editPref.getText() + " error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            String newValue = String.valueOf(preferenceService.getString(PrefKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
            editPref.setText(newValue);
            editPref.setSummary(newValue);
        }
    }

    /**
     * Parses the text into the long BP_QUERY_INTERVAL. Invalid text shows a toast and is replaced
     * by the stored value.
     */
    public final void updateBpQueryInterval() {
        Preference pref = findPreference(PrefKey.BP_QUERY_INTERVAL_STRING.getKey());
        EditTextPreference editPref = (EditTextPreference) pref;
        try {
            long newValue = Long.parseLong(editPref.getText());
            preferenceService.putLong(PrefKey.BP_QUERY_INTERVAL, newValue);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid MMC interval: " + editPref.getText(), Toast.LENGTH_SHORT).show();
        }
        String newValue = Long.toString(preferenceService.getLong(PrefKey.BP_QUERY_INTERVAL));
        editPref.setText(newValue);
        editPref.setSummary(newValue);
    }

    /**
     * The grace period is a millisecond count stored as a long, and invalid text reverts to it.
     */
    public final void updateGracePeriod() {
        Preference pref = findPreference(PrefKey.BILLING_SUB_GRACE_PERIOD_MS_STRING.getKey());
        EditTextPreference editPref = (EditTextPreference) pref;
        try {
            long newValue = Long.parseLong(editPref.getText());
            preferenceService.putLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS, newValue);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid grace interval: " + editPref.getText(), Toast.LENGTH_SHORT).show();
        }
        String newValue = Long.toString(preferenceService.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS));
        editPref.setText(newValue);
        editPref.setSummary(newValue);
    }

    /**
     * Only copies the stored percent back into the widget; the typed value is not parsed or stored
     * here.
     */
    public final void updateBondingPercent() {
        Preference pref = findPreference(MelvinorUserSettingsAPI.WIFI_BONDING_PERCENT);
        EditTextPreference editPref = (EditTextPreference) pref;
        editPref.setText(preferenceService.getString(PrefKey.WIFI_LOADBAL_PERCENT));
    }

    /**
     * Mirrors the stored value into the widget, and an empty value also sets CLEAR_MAX_KBPS to
     * true. The stored value must not be null, or the length check fails.
     */
    public final void updateThrottlingOverride() {
        EditTextPreference kbpsPreference = (EditTextPreference) findPreference(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey());
        String newValue = preferenceService.getString(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
        kbpsPreference.setSummary(newValue);
        kbpsPreference.setText(newValue);

        if (newValue.length() == 0) {
            preferenceService.putBoolean(PrefKey.CLEAR_MAX_KBPS, true);
        }
    }

    public final void updateWifiThresholdSummary() {
        int threshold = preferenceService.getInt(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD);
        EditTextPreference pref = (EditTextPreference) findPreference(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD_STRING.getKey());
        pref.setSummary("" + threshold);
    }

    /**
     * Shows the current debug mode and applies it to request handling.
     */
    public final void updateDebugMode() {
        String name;
        // DEBUG_MODE is stored as a string and parsed. 0 to 3 map to NORMAL, PASSTHROUGH_ONLY,
        // WRITE_TO_CACHE and READ_FROM_CACHE and set the static RequestManager.debugMode, which
        // holds for the whole process. Any other number shows UNDEFINED and leaves the current
        // mode unchanged.
        int debugModeValue = Integer.parseInt(preferenceService.getString(PrefKey.DEBUG_MODE));
        ListPreference debugModePreference = (ListPreference) findPreference(MelvinorUserSettingsAPI.DEBUG_MODE);
        CacheMode2 cacheMode;
        switch (debugModeValue) {
            case 0:
                cacheMode = CacheMode2.NORMAL;
                name = cacheMode.name();
                RequestManager.debugMode = cacheMode;
                break;
            case 1:
                cacheMode = CacheMode2.PASSTHROUGH_ONLY;
                name = cacheMode.name();
                RequestManager.debugMode = cacheMode;
                break;
            case 2:
                cacheMode = CacheMode2.WRITE_TO_CACHE;
                name = cacheMode.name();
                RequestManager.debugMode = cacheMode;
                break;
            case 3:
                cacheMode = CacheMode2.READ_FROM_CACHE;
                name = cacheMode.name();
                RequestManager.debugMode = cacheMode;
                break;
            default:
                name = "UNDEFINED";
        }
        debugModePreference.setSummary(name);
    }

    /**
     * The summary is "Disabled" when safe DNS is off and "Entered manually" for the ENTER MANUALLY
     * level. Otherwise it is the config's display name for the level, or the raw level if there is
     * none. A level the config does not know removes both DNS keys, shows a toast and leaves the
     * summary empty.
     */
    public final void updateSafeDnsLevel() {
        DnsPreference dnsLevelPreference = (DnsPreference) findPreference(MelvinorUserSettingsAPI.SAFE_DNS_LEVEL);
        String currentLevel;
        boolean useSafeDns = preferenceService.getBoolean(PrefKey.DNS_USE_SAFE_DNS);
        if (!useSafeDns) {
            // Skip setting the plumbing that requires MoboConfigInstance if it's disabled
            currentLevel = "Disabled";
        } else {
            currentLevel = preferenceService.getString(PrefKey.DNS_SAFE_DNS_LEVEL);
            try {
                if (currentLevel.equals("ENTER MANUALLY")) {
                    currentLevel = "Entered manually";
                } else {
                    DnsProtocolConfig safeDnsLevelConfig = MoboConfigInstance.get().getGlobal().getDns().getEnabledConfig(currentLevel);
                    if (safeDnsLevelConfig.getDisplayName() != null) {
                        currentLevel = safeDnsLevelConfig.getDisplayName();
                    }
                }
            } catch (NotFoundException e) {
                LOG.error("Unsupported DNS level, disabling it");
                preferenceService.remove(PrefKey.DNS_SAFE_DNS_LEVEL);
                preferenceService.remove(PrefKey.DNS_USE_SAFE_DNS);
                vpnServiceController.showToast("Invalid DNS level: " + currentLevel, 1);
                currentLevel = "";
            }
        }
        dnsLevelPreference.setSummary(currentLevel);
    }

    public final void updateDuplicateResponse() {
        // Pushes the stored duplicate-response flag into the DCP settings as secure mode.
        boolean enableDuplicateResponse = preferenceService.getBoolean(PrefKey.DUPLICATE_RESPONSE);
        dcpSettings.setSecureMode(enableDuplicateResponse);
    }

    /**
     * The null check lets this run under either layout, since bindEtpPreferences calls it first.
     */
    public final void updateLogLevel() {
        String level = InputFormatter.getLogLevel(preferenceService).name();
        ListPreference logLevelPreference = (ListPreference) findPreference("log_level");
        if (logLevelPreference != null) {
            logLevelPreference.setSummary(level);
        }
    }

    /**
     * The widget's presence gates the call: once setupPreferences has removed the checkbox, the
     * stored flag is no longer applied to dcpSettings.
     */
    public final void updateChromeDcpCaching() {
        CheckBoxPreference pref = (CheckBoxPreference) findPreference("enableChromeDCPCaching");
        if (pref != null) {
            boolean enableChromeDcpCaching = preferenceService.getBoolean(PrefKey.CHROME_DCP_CACHING_ENABLE);
            dcpSettings.setChromeCachingEnabled(enableChromeDcpCaching);
        }
    }

    /**
     * Makes the checkbox non-persistent, so its changes reach storage only through the listener.
     * When the key is absent from the store the box shows defVal; otherwise its checked state is
     * left as is. A missing widget is logged instead of throwing.
     */
    public final void bindCheckBoxPref(PreferenceScreen root, final PreferenceApi service, PrefKey key, boolean defVal, Preference.OnPreferenceChangeListener listener) {
        CheckBoxPreference enablePref = (CheckBoxPreference) root.findPreference(key.getKey());
        if (enablePref != null) {
            enablePref.setPersistent(false);
            enablePref.setOnPreferenceChangeListener(listener);

            // Cheap defaults
            if (!service.contains(key)) {
                enablePref.setChecked(defVal);
            }
        } else {
            LOG.error("Invalid preference specified: " + key);
        }
    }

    /**
     * The cast requires the key to name a YesNoPreference. A missing key is skipped silently, and
     * because the widget is non-persistent a yes answer only triggers the listener.
     */
    public final void bindYesNoPref(PreferenceScreen root, String prefKey, Preference.OnPreferenceChangeListener listener) {
        Preference enablePref = (YesNoPreference) root.findPreference(prefKey);
        if (enablePref != null) {
            enablePref.setPersistent(false);
            enablePref.setOnPreferenceChangeListener(listener);
        }
    }

    /**
     * Billing setup results do not change anything on this screen.
     */
    @Override
    public void onBillingSetupFinished(BillingResponseCode responseCode) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers a stop before onActivityCreated has assigned the manager.
        if (licenseManager != null) {
            licenseManager.shutdown();
        }
    }
}
