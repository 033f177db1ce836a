/*
 * Shows the secure Wi‑Fi screen: a header with counts of protected sessions and protected bytes,
 * an on/off button, and a preference list for the networks to secure, the server region and
 * automatic versus manual protection. onCreate injects the collaborators and looks up the
 * preference fragment and the config, and every later method depends on them. onResume starts a
 * stats task, syncs the button and refreshes each preference. onSharedPreferenceChanged sends each
 * edited key to a save, refresh or mode-change method. Turning protection on or off goes through
 * setOnOffButtonOn/Off, which update manualProtectionManager before the base class changes the
 * button.
 */
package com.velledex.cacheengine.app.securewifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.cache3.CacheSettings;
import app.cache3.CacheUsage;
import app.core.ConnectionInfo;
import app.core.PreferenceApi;
import app.core.NetworkTrafficRedirectingListener;
import app.core.PrefKey;
import app.cache2.DcpCacheState;
import app.problemreport.AutoSecureController;
import app.problemreport.EventBusListener;
import resources.ArrayRes;
import app.resources3.DrawableIds;
import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.StringIds;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.widget.CacheFrontSwitchPreference;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiPrivacyOnlyProxyForwardingConfig;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import objectstore.ObjectStoreManager2;
import datasource.AccountStats;
import datasource.DataSourceFactory;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Activity that displays the Secure WiFi section of the app
 */
public abstract class SimpleSecureWifiActivity extends SimpleBaseActivity implements NetworkTrafficRedirectingListener {

    /**
     * Key of the networks-to-secure list in the fragment's XML, which the fragment looks up by the
     * same literal. Its value is a "0"/"1" string that mirrors the boolean
     * PrefKey.PROTECT_SECURE_WIFIS.
     */
    public static final String PROTECT_SECURE_WIFIS_SETTING = "protect_secure_wifis_stub";
    /**
     * Key of the protection-mode switch: checked means automatic protection and unchecked means
     * manual.
     */
    static final String PROTECT_MANUAL_MODE_SETTING = "protection_mode";
    private static final String SERVER_REGION = "server_region";
    protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimpleSecureWifiActivity.class.getSimpleName());
    /**
     * A new task is assigned here on every onResume.
     */
    protected MonthlyStatsTask monthlyStatsTask;
    @Inject
    protected CacheSettings ssidPreferences;
    @Inject
    protected AutoSecureController manualProtectionManager;
    @Inject
    protected DcpCacheState cacheEngineContext;
    /**
     * Set in onCreate before super.onCreate, and returned by getBaseTitle and getFeatureUIConfig.
     */
    private FeatureUIConfig.SecureWifiFeatureUIConfig featureUIConfig;
    /**
     * Set in onCreate; every refresh, save and mode method dereferences it, so none of them may
     * run before onCreate.
     */
    private PreferenceFragmentCompat prefFragment;
    private TextView txtWifiProtectedLabel;
    /**
     * Screen that holds the rows; the refresh methods remove rows from it when the config forbids
     * changing them.
     */
    private PreferenceScreen rootPreferences;
    private CacheFrontSwitchPreference protectionSwitchPreference;
    /**
     * Decides whether the network list and the server region may be managed; read in onCreate.
     */
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyConfig;

    /**
     * Returns the isCellular flag of the current connection slot; setOnOffButtonOn and the
     * LAST_NETWORK_TYPE branch of onSharedPreferenceChanged act on this result.
     */
    public final boolean isWifiConnected() {
        ConnectionInfo info = cacheEngineContext.getCurrentSlot();
        return info.isCellular();
    }

    /**
     * Pushes the stored boolean into the list: true becomes value "1" with the second localized
     * name as summary, and false becomes "0" with the first. Returns quietly once the row has been
     * removed, because findPreference then yields null.
     */
    public final void refreshSecureWifisPreference() {
        ListPreference preference = (ListPreference) prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
        if (preference != null) {
            String[] values = LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecureNames.name());

            boolean protectSecureWifis = moboSharedPrefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS);
            preference.setValue(Integer.toString(protectSecureWifis ? 1 : 0));
            preference.setSummary(values[protectSecureWifis ? 1 : 0]);

            // When managing networks is forbidden the row is removed on the first refresh, and
            // later calls find nothing and return early.
            if (!wifiPrivacyConfig.isAllowManageNetworksToSecure()) {
                rootPreferences.removePreference(preference);
            }
        }
    }

    /**
     * Counterpart of refreshSecureWifisPreference: runs when the list's own key changes and copies
     * the chosen index into PrefKey.PROTECT_SECURE_WIFIS.
     */
    public final void saveSecureWifisSetting() {
        ListPreference preference = (ListPreference) prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
        if (preference != null) {
            String[] values = LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecureNames.name());

            // store setting in internal moboSharedPrefs instance
            int index = 1;
            // index keeps 1 as its fallback: a value that doesn't parse, such as null, stores true
            // and shows values[1]. A value of "0" stores false and shows values[0].
            try {
                index = Integer.parseInt(preference.getValue());
            } catch (Exception e) {

            }
            // Only index 1 counts as true; any other number that parses stores false.
            moboSharedPrefs.putBoolean(PrefKey.PROTECT_SECURE_WIFIS, index == 1);
            preference.setSummary(values[index]);
        }
    }

    /**
     * The switch stands for automatic mode, so it is checked exactly when manualProtectionManager
     * is not in manual mode.
     */
    public final void refreshProtectionModePreference() {
        CacheFrontSwitchPreference preference = (CacheFrontSwitchPreference) prefFragment.findPreference(PROTECT_MANUAL_MODE_SETTING);
        if (preference != null) {
            preference.setChecked(!manualProtectionManager.isManualMode());
        }
    }

    /**
     * Modal dialog whose only button, OK, just closes it; setOnOffButtonOn shows it in place of
     * turning protection on.
     */
    public final void showCellularNetworkWarning() {
        LOGGER.warn("showCellularNetworkWarning");
        // The localized title and body are wrapped in HTML so that Html.fromHtml renders the
        // heading, and any %%APPNAME%% placeholder in them becomes "Secure".
        String alertHtml = ("<html>" +
                "<body>" +
                "<h2>" + LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.cellularSwfActivationWarningTitle.name()) + "</h2>" +
                "<p>" + LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.cellularSwfActivationWarningBody.name()) + "</p>" +
                "</body>" +
                "</html>").replace("%%APPNAME%%", "Secure");

        // setCancelable(false) stops the back key or an outside tap from dismissing it, so only OK
        // closes it.
        new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(alertHtml))
                .setCancelable(false)
                .setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        }).show();
    }

    /**
     * Runs after the mode switch was toggled, so its checked state already holds the user's new
     * choice. Switching it off (to manual) first asks for confirmation; switching it on applies
     * automatic mode at once.
     */
    public final void handleManualModeChange() {
        LOGGER.warn("Update manual mode settings current: {}",
                manualProtectionManager.isManualMode());
        SwitchPreference manualProtPref = (SwitchPreference) prefFragment.findPreference(PROTECT_MANUAL_MODE_SETTING);

        if(!manualProtPref.isChecked())
        {
            // Title, text and button labels come from Android string resources here, not from
            // LocalizedTextConfig like the rest of the screen.
            String title = getResources().getString(StringIds.auto_secure_disable_title);
            String message = getResources().getString(StringIds.auto_secure_disable_description);
            String okString = getResources().getString(StringIds.auto_secure_disable_ok);
            String cancelString = getResources().getString(StringIds.auto_secure_disable_cancel);

            new AlertDialog.Builder(this)
            .setMessage(message)
            .setTitle(title)
            .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirmed: switch to manual mode.
                    setManualProtection(false);
                }
            })
            .setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelled: restore automatic mode, which also checks the switch again.
                    setManualProtection(true);
                }
            })
            .show();
        }
        else
        {
            setManualProtection(true);
        }

        // The dialog does not block, so in the manual branch this logs the state before the user
        // has answered.
        LOGGER.warn("Current manual switchPref setting: {}", manualProtPref.isChecked());
    }

    /**
     * Stores the mode in manualProtectionManager, sets the switch's summary and checked state to
     * match, then resyncs the on/off button. The summaries are fixed English strings.
     */
    public final void setManualProtection(boolean isAutomatic)
    {

        manualProtectionManager.setAutomatic(isAutomatic);

        SwitchPreference manualProtPref = (SwitchPreference) prefFragment.findPreference(PROTECT_MANUAL_MODE_SETTING);

        if(isAutomatic)
        {
            manualProtPref.setSummary("Automatic");
            manualProtPref.setChecked(true);
        }
        else
        {
            manualProtPref.setSummary("Manual");
            manualProtPref.setChecked(false);
        }

        // Reapplying the button state goes through setOnOffButtonOn or Off, which set whether
        // protection is enabled in manualProtectionManager.
        updateOnOffButtonState();
    }

    /**
     * The button is on only when redirecting is not STOPPED and the Wi‑Fi privacy flag is set; any
     * other combination turns it off. Enum.valueOf throws if the stored string is not a constant
     * name.
     */
    public final void updateOnOffButtonState() {
        boolean isVelledexOn = NetworkTrafficRedirectingState.valueOf(
                moboSharedPrefs.getString(PrefKey.NETWORK_TRAFFIC_REDIRECTING_STATE))
                != NetworkTrafficRedirectingState.STOPPED;
        boolean isWifiPrivacyOn = moboSharedPrefs.getBoolean(
                PrefKey.IS_WIFI_PRIVACY_ON);
        // Going through this class's setOnOffButtonOn/Off also updates manualProtectionManager,
        // and the on path may show the cellular warning instead.
        if (isVelledexOn && isWifiPrivacyOn) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    /**
     * Header count of protected Wi‑Fi sessions; it also runs when the monthly stats task finishes.
     */
    public final void updateDataUsageText() {
        firstIconTextLarge.setText(UIHelper.getProtectedWifiSessions(false));
    }

    /**
     * Show the selected proxy server region as the preference summary, and remove the preference
     * if the user may not change the server location.
     */
    public final void refreshServerRegionPreference() {
        PreferenceFragmentCompat prefFrag = this.prefFragment;
        ListPreference preference = (ListPreference) prefFrag.findPreference(PrefKey.DCP_SERVER_REGION.getKey());
        if (preference == null) {
            return;
        }

        String serverRegion = moboSharedPrefs.getString(PrefKey.DCP_SERVER_REGION);

        // retrieve the list of entries (translated names), and the list of raw server region preference values
        String[] entries = getResources().getStringArray(ArrayRes.server_region_names);
        String[] entryValues = getResources().getStringArray(ArrayRes.server_region_values);

        // the summary is the translated name matching the stored raw server region value
        String summary = "";
        // Linear search that pairs each name with the value at the same index; with no match the
        // summary stays empty. For example, if the stored value equals entryValues[2], the summary
        // is entries[2].
        for (int i = 0; i < entries.length; i++) {
            if (serverRegion.equals(entryValues[i])) {
                summary = entries[i];
                break;
            }
        }

        preference.setSummary(summary);

        // The row is removed after its summary is set; from then on findPreference returns null
        // and later calls return early.
        if (!wifiPrivacyConfig.isAllowManageServerLocation()) {
            rootPreferences.removePreference(preference);
        }
    }

    @Override
    public String getBaseTitle() {
        return this.featureUIConfig.getFeatureTitle();
    }

    @Override
    public int getContentView() {
        return LayoutRes.simple_secure_wifi_activity;
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return this.featureUIConfig;
    }

    /**
     * Callback for the on/off button. In automatic mode on Wi‑Fi it marks the current network,
     * named by ssidPreferences' value and the slot's BSSID, as secured or not to match the new
     * state. The settings-change event is sent in every case.
     */
    @Override
    public void onButtonStateChanged(boolean value) {
        if (!manualProtectionManager.isManualMode()) {
            ConnectionInfo currentSlot = cacheEngineContext.getCurrentSlot();
            if (currentSlot.getConnectionType().equals(ConnectionType.WIFI)) {
                String ssid = ssidPreferences.getValue();
                String bssid = currentSlot.getBssid();
                ssidPreferences.setSecured(ssid, bssid, value);
            }
        }
        // Notify that settings changed
        serviceManagerState.notifyEvent(Constants.VpnEvent.SETTINGS_CHANGE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the feature config is already there if the base class
        // reads getBaseTitle or getFeatureUIConfig during its own onCreate.
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();
        // Injection follows super.onCreate, so the three @Inject fields stay null until the next
        // line.
        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);

        txtWifiProtectedLabel = findViewById(IdRes.wifi_protected_label);

        wifiPrivacyConfig = MoboConfigInstance.get().getGlobal().getProxyForwardingConfig();
        firstIcon.setImageResource(DrawableIds.secure_wifi_wifi);

        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiSessionsProtected.name()));
        txtWifiProtectedLabel.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiProtected.name()));

        // The fragment is found by ID and dereferenced at once, so it must exist by now. Its
        // onCreatePreferences may already have removed rows, which is why the server region lookup
        // below checks for null.
        this.prefFragment = (PreferenceFragmentCompat) getSupportFragmentManager().findFragmentById(IdRes.simple_secure_wifi_preference_fragment_id);
        this.rootPreferences = (PreferenceScreen) this.prefFragment.findPreference("root_preferences");
        // Entries and values come from localized config arrays; saveSecureWifisSetting later
        // indexes the names array by the chosen value.
        ListPreference preference = (ListPreference) prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
        preference.setSummary(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.allLabel.name()));
        preference.setEntries(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecureNames.name()));
        preference.setEntryValues(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecureValues.name()));

        // modify dummy preferences on the menu
        // The fragment removes the server region when the config hides it.
        preference = (ListPreference) prefFragment.findPreference(PrefKey.DCP_SERVER_REGION.getKey());
        if (preference != null) {
            preference.setSummary(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.serverAutoSelectName.name()));
            preference.setEntries(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.serverRegionNamesNondev.name()));
            preference.setEntryValues(LocalizedTextConfig.getArray(LocalizedTextConfig.CustomizableStrings.serverRegionValuesNondev.name()));
        }
        // Registers a listener that wraps this activity on the event bus.
        eventBus.register(new EventBusListener(this));
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(
            NetworkTrafficRedirectingState state) {
        // Keeps the on/off button in step with the redirecting state.
        updateOnOffButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh stats task on each resume; when it finishes it refreshes the session count
        // through updateDataUsageText.
        monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory, cacheUsage);
        monthlyStatsTask.execute();

        // The button and the preferences are synced again on every resume, since settings may have
        // changed while the screen was away.
        updateOnOffButtonState();

        refreshSecureWifisPreference();

        // show/hide the server region ListPreference item based on preference
        refreshServerRegionPreference();
        refreshProtectionModePreference();

        // hide the settings fragment if neither section should be displayed (if we should remove this fragment)
        if (!wifiPrivacyConfig.isAllowManageServerLocation() && !wifiPrivacyConfig.isAllowManageNetworksToSecure()) {
            prefFragment.getView().setVisibility(View.GONE);
        }

        updateDataUsageText();
        // The formatted byte total is split on a space into number and unit. For example, "12.5
        // MB" puts "12.5" in the large text view and "MB" in the unit view.
        String bytes = UIHelper.getWifiBytesProtectedFromStats(UIHelper.createStatsCalculator(this, moboSharedPrefs, dataUsageDataSourceFactory, domainBlacklistDataSourceFactory, objectStoreManager, cacheUsage), false, getDataUnits());
        String[] bytesDataArray = bytes.split(" ");

        ((TextView) SimpleSecureWifiActivity.this.findViewById(IdRes.simple_secure_wifi_activity_textview_big)).setText(bytesDataArray[0]);
        ((TextView) SimpleSecureWifiActivity.this.findViewById(IdRes.simple_secure_wifi_activity_bytes_textview)).setText(bytesDataArray[1]);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (key.equalsIgnoreCase(PrefKey.DCP_SERVER_REGION.getKey())) {
            refreshServerRegionPreference();
        } else if (key.equalsIgnoreCase(PROTECT_SECURE_WIFIS_SETTING)) {
            saveSecureWifisSetting();
        } else if (key.equalsIgnoreCase(PrefKey.PROTECT_SECURE_WIFIS.getKey())) {
            refreshSecureWifisPreference();
        } else if (key.equalsIgnoreCase(PROTECT_MANUAL_MODE_SETTING)) {
            handleManualModeChange();
        } else if (key.equalsIgnoreCase(PrefKey.LAST_NETWORK_TYPE.getKey())) {
            // When the network type changes in manual mode and the current slot reports cellular,
            // protection is switched off.
            if (manualProtectionManager.isManualMode() && isWifiConnected()) {
                this.setOnOffButtonOff();
            }
        }

    }

    @Override
    public void setOnOffButtonOff() {
        // Protection is disabled in manualProtectionManager before the base class updates the
        // button.
        manualProtectionManager.setProtectionEnabled(false);
        super.setOnOffButtonOff();
    }

    @Override
    public void setOnOffButtonOn() {
        // When the current slot reports cellular, only the warning is shown, and the protection
        // flag and the button stay as they were.
        if (isWifiConnected()) {
            showCellularNetworkWarning();
        } else {
            manualProtectionManager.setProtectionEnabled(true);
            super.setOnOffButtonOn();
        }
    }

    /**
     * Non-static inner task, so it holds a reference to the activity; its result serves only as a
     * trigger.
     */
    public class MonthlyStatsTask extends UIHelper.StatsLoaderTask {
        public MonthlyStatsTask(Context context, Logger logger, PreferenceApi sharedPrefs, DataSourceFactory dataSourceFactory, ObjectStoreManager2 objectStoreManager, AccountStats accountStats, CacheUsage cacheUsage) {
            super(context, logger, sharedPrefs, dataSourceFactory, objectStoreManager, accountStats, false, false, cacheUsage);
        }

        public void onStatsLoaded(String result) {
            updateDataUsageText();
        }

        @Override
        public void onPostExecute(Object result) {
            // The loaded result is cast to String; onStatsLoaded ignores it and reads the session
            // count again.
            onStatsLoaded((String) result);
        }
    }
}
