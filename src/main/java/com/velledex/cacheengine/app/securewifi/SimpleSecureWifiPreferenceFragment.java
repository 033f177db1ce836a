/*
 * Builds the preference list for the secure Wi‑Fi screen from its XML resource and adapts it to
 * the global feature config. When CacheInitializer.prefsFileName is set, the rows read and write
 * that named file, and the XML defaults are written into it first. The networks-to-secure list and
 * the server region list are each either removed or given a localized title; the activity later
 * refreshes whichever rows remain. Each resume applies the list's divider, layout manager and
 * animator again.
 */
package com.velledex.cacheengine.app.securewifi;

import android.content.Context;
import android.os.Bundle;
import androidx.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.PrefKey;
import app.resources3.XmlRes;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.velledex.cacheengine.ConnectionModeHelper;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

public class SimpleSecureWifiPreferenceFragment extends PreferenceFragmentCompat {

    private DividerItemDecoration dividerDecoration;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // update the preference name used by internal SharedPreferences
        if (CacheInitializer.prefsFileName != null) {
            // The file name must be set before addPreferencesFromResource so the inflated rows
            // bind to that file. setDefaultValues with readAgain true applies the XML defaults on
            // every call, but only for keys the file doesn't already hold.
            getPreferenceManager().setSharedPreferencesName(CacheInitializer.prefsFileName);
            PreferenceManager.setDefaultValues(getActivity(), CacheInitializer.prefsFileName, Context.MODE_PRIVATE, XmlRes.simple_secure_wifi_preference_fragment, true);
        }
        addPreferencesFromResource(XmlRes.simple_secure_wifi_preference_fragment);

        // hide automatic protection section if disabled
        final FeatureUIConfig.SecureWifiFeatureUIConfig secureWifiFeatureUIConfig = getSecureWifiFeatureUIConfig();
        final ListPreference preference = (ListPreference) findPreference("protect_secure_wifis_stub");
        // The list is removed when the config hides it or ConnectionModeHelper.isAvailable reports
        // false; otherwise the same localized text titles both the row and its picker dialog.
        if(secureWifiFeatureUIConfig.isHideSettingProtectSecureWifis() || !ConnectionModeHelper.isAvailable(getContext(),null)) {
            getPreferenceScreen().removePreference(preference);
        }
        else {
            String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecure.name());
            preference.setTitle(title);
            preference.setDialogTitle(title);
        }

        // hide server location if disabled
        ListPreference regionPreference = (ListPreference) findPreference(PrefKey.DCP_SERVER_REGION.getKey());
        // The server region follows the same rule, driven only by the config flag.
        if (secureWifiFeatureUIConfig.isHideSettingServerRegion()) {
            getPreferenceScreen().removePreference(regionPreference);
        }
        else {
            String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureServerLocation.name());
            regionPreference.setTitle(title);
            regionPreference.setDialogTitle(title);
        }
    }

    /**
     * Reads the global config again on each call instead of caching it.
     */
    public final FeatureUIConfig.SecureWifiFeatureUIConfig getSecureWifiFeatureUIConfig() {
        return MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The divider is removed before being added on each resume, so repeated resumes keep a
        // single decoration on the list.
        RecyclerView recyclerView = getListView();
        if (dividerDecoration == null) {
            // Orientation 1 is DividerItemDecoration.VERTICAL, which draws a line between stacked
            // rows; the decoration is created once and reused.
            dividerDecoration = new DividerItemDecoration(getActivity(), 1);
        }
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setHasFixedSize(true);
        // A new layout manager and animator replace the previous ones on each resume.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
}
