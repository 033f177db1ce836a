/*
 * Builds the Wi-Fi boost policy settings screen. onCreatePreferences injects its dependencies,
 * points the fragment at CacheInitializer's prefs file when one is named, and loads the XML. It
 * then either removes the policy list, if the feature config hides it, or fills it from the
 * bonding config and selects the stored policy. A chosen policy is checked against the config
 * before it is written through PreferenceApi. onResume rebuilds the list decoration and reloads
 * the summary, so it depends on onCreatePreferences having set policyPreference.
 */
package com.velledex.cacheengine.app.wifiboost;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import org.slf4j.Logger;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.core.PrefKey;
import app.core.PreferenceApi;

import app.resources3.XmlRes;

public class SimpleWifiBoostPreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Used to warn when the stored policy is not found in the bonding config.
     */
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimpleWifiBoostPreferenceFragment.class.getSimpleName());

    @Inject
    public PreferenceApi prefs;
    @Inject
    public UiHelper messenger;

    /**
     * Kept even after it is removed from the screen, because onResume still sets its summary.
     */
    public ListPreference policyPreference;

    private DividerItemDecoration dividerDecoration;

    /**
     * Reads the global config on every call, so it always reflects the config currently loaded.
     */
    public final FeatureUIConfig.WifiBoostFeatureUIConfig getWifiBoostFeatureUIConfig() {
        return MoboConfigInstance.get().getGlobal().getFeatureUI().getWifiBoostFeatureUI();
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        ((AppComponent) ComponentProvider.INSTANCE.get(getActivity().getApplicationContext()).getComponent()).inject(this);

        // With a named file, the fragment reads and writes that file, and only keys with no stored
        // value get the XML defaults.
        if (CacheInitializer.prefsFileName != null) {
            getPreferenceManager().setSharedPreferencesName(CacheInitializer.prefsFileName);
            PreferenceManager.setDefaultValues(getActivity(), CacheInitializer.prefsFileName, Context.MODE_PRIVATE, XmlRes.simple_wifi_boost_preference_fragment, true);
        }
        addPreferencesFromResource(XmlRes.simple_wifi_boost_preference_fragment);
        // The key must match the XML; if findPreference returns null, the next line throws.
        policyPreference = (ListPreference) findPreference("wifi_boost_policy_pref");
        policyPreference.setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondPreferenceTitle.name()));
        if (getWifiBoostFeatureUIConfig().isHideSettingWifiBoostPolicy()) {
            getPreferenceScreen().removePreference(policyPreference);
        } else {
            WifiBondingConfig bondingConfig = MoboConfigInstance.get().getGlobal().getWifiBonding();
            final String[] policyDescriptionTitles = bondingConfig.getPolicyDescriptionTitles();
            final String[] policyDescriptionTexts = bondingConfig.getPolicyDescriptionTexts();
            final List<String> descriptions = new ArrayList<>();
            // Titles and texts are matched by index and the loop runs over the titles, so there
            // must be at least as many texts. Example: title "A" and text "B" give "\nA:\nB".
            for (int i = 0; i < policyDescriptionTitles.length; ++i) {
                descriptions.add(new StringBuilder()
                        .append("\n")
                        .append(policyDescriptionTitles[i])
                        .append(":\n")
                        .append(policyDescriptionTexts[i])
                        .toString());
            }
            final String[] summaryContent = new String[descriptions.size()];
            descriptions.toArray(summaryContent);
            policyPreference.setEntries(summaryContent);
            // Entry values are the policy names, paired with the descriptions above by position.
            policyPreference.setEntryValues(bondingConfig.getPolicyNames());

            final PrefKey prefName = PrefKey.WIFI_BONDING_POLICY;
            final String prefValue = prefs.getString(prefName);
            // Set the right preference to be selected
            int index;
            try {
                // Maps the stored name to its position in the list, so the matching entry shows as
                // selected.
                index = bondingConfig.getPolicyIndex(prefValue);
            } catch (NotFoundException ex) {
                // A stored policy that is missing from the config falls back to the first listed policy.
                LOGGER.warn("Invalid policy: " + prefValue);
                index = 0;
            }
            // Selecting by index also sets the ListPreference's own stored value to the policy
            // name at that index.
            policyPreference.setValueIndex(index);
            policyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Non-String values are skipped, but the method still returns true below.
                    if (newValue instanceof String) {
                        final String policyName = (String) newValue;
                        try {
                            // Check that policy is supported
                            MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicyValues(policyName);
                            // write preference
                            prefs.setString(prefName, policyName);

                            // Update summary.
                            policyPreference.setSummary(prefs.getString(prefName));
                        } catch (final NotFoundException e) {
                            // When the policy is unknown, PreferenceApi is not written and a
                            // message is shown, yet returning true still lets the ListPreference
                            // keep the choice.
                            messenger.showMessage("Unsupported policy: " + policyName, 1);
                        }
                    }
                    return true;
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a RecyclerView with a linear layout manager
        final RecyclerView recList = getListView();
        // Removes the previous decoration so that resuming again does not stack a second set of
        // dividers.
        if (dividerDecoration != null) {
            recList.removeItemDecoration(dividerDecoration);
        }
        // The value 1 is DividerItemDecoration.VERTICAL, which draws a line between rows of a
        // vertical list.
        dividerDecoration = new DividerItemDecoration(getActivity(), 1);
        recList.addItemDecoration(dividerDecoration);
        recList.setHasFixedSize(true);
        // A new layout manager and item animator are set on every resume, replacing the ones
        // already there.
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recList.setLayoutManager(llm);
        recList.setItemAnimator(new DefaultItemAnimator());
        // Reload.
        policyPreference.setSummary(prefs.getString(PrefKey.WIFI_BONDING_POLICY));
    }

}
