/*
 * Builds the SafeWeb settings list: a read-only internet security entry, an optional
 * protection-level multi-select that saves blacklist categories, and a DNS level list filled from
 * the explicit DNS config. onCreatePreferences injects settingsStore, binds the preferences to the
 * app's preference file, and sets up titles and listeners; onResume adds the list divider and
 * refreshes the protection summary. A DNS level choice is written to settingsStore and the summary
 * is then re-read from there, so settingsStore, not the widget, holds the selected level.
 */
package com.velledex.cacheengine.app.safeweb;

import android.os.Bundle;
import androidx.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.preference.ReadOnlyMultiSelectListPreference;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.DnsConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import org.slf4j.Logger;

import app.json.JsonParser;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;

import app.resources3.StringIds;
import app.resources3.XmlRes;

/**
 * Preference screen of the simple SafeWeb activity: internet security, protection level and DNS level.
 */
public class SimpleSafeWebPreferenceFragment extends PreferenceFragmentCompat {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SimpleSafeWebPreferenceFragment.class
            .getSimpleName());

    /**
     * Loads the global config on the first call and returns that cached instance on every later
     * call.
     */
    public GlobalConfig getGlobalConfig() {
        if (globalConfig == null)
            globalConfig = MoboConfigInstance.get().getGlobal();
        return globalConfig;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        AppComponent appComponent = (AppComponent) ComponentProvider.INSTANCE.from(getActivity().getApplicationContext())
                .getComponent();
        // Must run before settingsStore is read below, because that field is filled by injection.
        appComponent.inject(this);

        // The file name is set before the XML is loaded so the preferences bind to that file;
        // setDefaultValues writes XML defaults only for keys not yet stored. When the name is
        // null, the default preference file is used.
        if (CacheInitializer.prefsFileName != null) {
            getPreferenceManager().setSharedPreferencesName(CacheInitializer.prefsFileName);
            PreferenceManager.setDefaultValues(getActivity(), CacheInitializer.prefsFileName, 0,
                    XmlRes.simple_safe_web_preference_fragment, true);
        }
        addPreferencesFromResource(XmlRes.simple_safe_web_preference_fragment);

        internetSecurityPreference = (ReadOnlyMultiSelectListPreference) findPreference("safe_web_internet_security_ui");
        internetSecurityPreference.setTitle(getSafeWebUiConfig().getInternetSecurityLabel());

        protectionLevelPreference = (ReadOnlyMultiSelectListPreference) findPreference("safe_web_protection_level_ui");
        // When hidden, the preference is removed from the screen, but the field still refers to
        // it, so onResume can still read its values.
        if (getSafeWebUiConfig().isHideSettingProtectionLevel()) {
            getPreferenceScreen().removePreference(protectionLevelPreference);
        } else {
            protectionLevelPreference.setTitle(getSafeWebUiConfig().getProtectionLevelLabel());
            protectionLevelPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // Only Set values are handled; returning true in every case lets the
                    // preference keep the new selection.
                    if (newValue instanceof Set) {
                        final Set<String> v = (Set<String>) newValue;
                        updateProtectionLevelSummary(v);
                        applyBlacklistCategories(SimpleSafeWebPreferenceFragment.this, v);
                    }
                    return true;
                }
            });
        }

        dnsLevelPreference = (ListPreference) findPreference("dns_level_id");

        String dnsMethod = settingsStore.getString(PrefKey.DNS_METHOD);
        // The DNS level list is offered only for the explicit DNS method; otherwise it is removed
        // from the screen.
        if (DnsConfig.DnsMethods.EXPLICIT.matches(dnsMethod)) {
            // Populate screen from config
            Map<String, DnsProtocolConfig> dnsExplicitMap = getGlobalConfig().getDns().getExplicit();

            // These are parallel arrays in the map's key-set order: position i holds the key as
            // the stored value and a label built from that key's config.
            final String[] dnsLevelEntries = new String[dnsExplicitMap.size()];
            final String[] dnsLevelEntryValues = new String[dnsExplicitMap.size()];

            List<String> keyList = new ArrayList<>(dnsExplicitMap.keySet());
            for (int i = 0; i < keyList.size(); i++) {
                DnsProtocolConfig config = dnsExplicitMap.get(keyList.get(i));
                dnsLevelEntryValues[i] = keyList.get(i);
                // The newlines around the display name and the description give a two-line label
                // with padding above and below it.
                dnsLevelEntries[i] = "\n" + config.getDisplayName() + "\n" + config.getDescription() + "\n";
            }

            // safeWebUiConfig is read directly here; it is already set because getSafeWebUiConfig
            // ran when the internet security title was applied.
            dnsLevelPreference.setTitle(safeWebUiConfig.getProtectionLevelLabel());

            dnsLevelPreference.setDialogTitle(safeWebUiConfig.getProtectionLevelLabel());

            dnsLevelPreference.setEntries(dnsLevelEntries);
            dnsLevelPreference.setEntryValues(dnsLevelEntryValues);
            // Called after the entries are set, so that setValue can match the stored level
            // against them.
            updateDnsLevelSummary();

            dnsLevelPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // The level is stored before the refresh because updateDnsLevelSummary reads
                    // it back from settingsStore, not from newValue.
                    settingsStore.setString(PrefKey.DNS_SAFE_DNS_LEVEL,
                            String.valueOf(newValue));
                    refreshDnsLevel(SimpleSafeWebPreferenceFragment.this);
                    return true;
                }
            });
        } else {
            LOG.error("SimpleSafeWebPreferenceFragment.onCreatePreferences() dns method is not explicit");
            getPreferenceManager().getPreferenceScreen().removePreference(dnsLevelPreference);
        }

        internetSecurityPreference.setEnabled(false);
    }

    public static void refreshDnsLevel(SimpleSafeWebPreferenceFragment fragment) {
        fragment.updateDnsLevelSummary();
    }

    // Save blacklist categories which could be enabled (check) or disabled (uncheck) in UI.
    public final void saveBlacklistCategories(Set<String> categories) {
        // An empty selection is stored as the CATEGORY_NONE value; otherwise getEnabledCategories
        // combines the chosen categories. Either way the result is saved as a string under
        // BLACKLIST_LEVEL.
        String categorySetValue;
        if (categories.isEmpty())
            categorySetValue = String.valueOf(BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue());
        else
            categorySetValue = String.valueOf(BlacklistConfig.BlacklistCategories.getEnabledCategories(categories));
        settingsStore.putValue(PrefKey.BLACKLIST_LEVEL, categorySetValue);
    }

    /**
     * Builds the protection level summary from the selected malware, phishing and porn categories.
     * Called from onResume() and when the user changes the selection.
     */
    public void updateProtectionLevelSummary(Set<String> values) {
        StringBuilder summary = new StringBuilder();
        // Each value adds a separator after its label, and a value that matches none of the three
        // categories adds only the separator; the order follows the set's iteration order.
        for (String s : values) {
            if (BlacklistConfig.BlacklistCategories.CATEGORY_MALWARE.isEqual(s)) {
                summary.append(getResources().getString(StringIds.malware_category));
            } else if (BlacklistConfig.BlacklistCategories.CATEGORY_PHISHING.isEqual(s)) {
                summary.append(getResources().getString(StringIds.phishing_category));
            } else if (BlacklistConfig.BlacklistCategories.CATEGORY_PORN.isEqual(s)) {
                summary.append(getResources().getString(StringIds.porn_category));
            }
            summary.append(", ");
        }

        // An empty set gives the none label; otherwise the trailing separator is cut, so malware
        // and phishing give their two labels joined by a single comma and space.
        if (summary.length() == 0) {
            summary.append(getResources().getString(StringIds.none_category));
        } else { //Discard the last ", "
            summary.delete(summary.length() - 2, summary.length());
        }

        protectionLevelPreference.setSummary(summary.toString());
    }

    @Override
    public void onResume() {
        super.onResume();

        RecyclerView recyclerView = getListView();

        // A divider is added only when the list does not already have one.
        boolean hasDivider = false;
        // onResume can run many times on the same list, so this check keeps dividers from
        // stacking; 1 is the vertical orientation.
        for (int i = 0; i < recyclerView.getItemDecorationCount(); i++) {
            if (recyclerView.getItemDecorationAt(i) instanceof DividerItemDecoration) {
                hasDivider = true;
            }
        }
        if (!hasDivider) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Uses the values currently held by the preference, loaded from its bound preference file.
        updateProtectionLevelSummary(protectionLevelPreference.getValues());
    }

    /**
     * Shows the stored DNS_SAFE_DNS_LEVEL and its display name in the DNS level preference.
     */
    public final void updateDnsLevelSummary() {
        String dnsLevelInPref = settingsStore.getString(PrefKey.DNS_SAFE_DNS_LEVEL);
        // The stored level becomes both the default and the current value, which selects the
        // matching entry.
        dnsLevelPreference.setDefaultValue(dnsLevelInPref);
        dnsLevelPreference.setValue(dnsLevelInPref);
        try {
            // getEnabledConfig throws NotFoundException when the level has no enabled config; a
            // missing display name falls back to the raw level key.
            DnsProtocolConfig selectedDnsConfig = getGlobalConfig().getDns().getEnabledConfig(dnsLevelInPref);
            String displayName = selectedDnsConfig.getDisplayName() != null
                    ? selectedDnsConfig.getDisplayName() : dnsLevelInPref;
            dnsLevelPreference.setSummary(displayName);
        } catch (NotFoundException e) {
            // When this is reached, the method leaves the summary as it was.
            Preconditions2.checkState(false, "Not possible since pref can only be set to a valid level");
        }
    }

    public FeatureUIConfig.SafeWebFeatureUIConfig getSafeWebUiConfig() {
        if (safeWebUiConfig == null) {
            safeWebUiConfig = getGlobalConfig().getFeatureUI().getSafeWebFeatureUI();
        }
        return safeWebUiConfig;
    }

    /**
     * Stores the blacklist categories selected for the protection level.
     */
    public static void applyBlacklistCategories(SimpleSafeWebPreferenceFragment fragment, Set<String> values) {
        // BLACKLIST_LEVEL
        fragment.saveBlacklistCategories(values);
    }

    /**
     * Lazily filled caches; read them through getSafeWebUiConfig and getGlobalConfig so they are
     * never seen as null.
     */
    public FeatureUIConfig.SafeWebFeatureUIConfig safeWebUiConfig;
    public GlobalConfig globalConfig;

    /**
     * Public so the injector's static setter can assign it; it is filled during
     * onCreatePreferences.
     */
    @Inject
    public PreferenceApi settingsStore;

    @Inject
    public JsonParser featureManager;

    /**
     * Assigned by key in onCreatePreferences; the casts assume the XML declares these preference
     * types.
     */
    public ReadOnlyMultiSelectListPreference internetSecurityPreference;
    public ReadOnlyMultiSelectListPreference protectionLevelPreference;

    public ListPreference dnsLevelPreference;
}
