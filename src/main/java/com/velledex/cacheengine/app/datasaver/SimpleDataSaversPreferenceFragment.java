/*
 * Preference screen for the data saver feature: it sets the optimization level and the cache
 * percentage, and hides either one when the data doubler UI config asks for that. After injection
 * it points the preference manager at the app's own prefs file, when one is named, and fills in
 * defaults before inflating the XML. Lists and labels come from the localized text config. A
 * change to the optimization level updates its summary and writes the value through PreferenceApi.
 * Each onResume rebuilds the list's divider and layout and refreshes the level summary from
 * FeatureManager.
 */
package com.velledex.cacheengine.app.datasaver;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.velledex.cacheengine.FeatureManager;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.OptimizeConfig;

import javax.inject.Inject;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.core.PrefKey;
import app.core.PreferenceApi;

import app.resources3.StringIds;
import app.resources3.XmlRes;

@Deprecated
@SuppressWarnings("deprecation")
public class SimpleDataSaversPreferenceFragment extends PreferenceFragmentCompat {

    @Inject
    public
    FeatureManager optimizationSettings;
    @Inject
    public
    PreferenceApi moboSharedPrefs;

    public ListPreference optimizationLevelPreference;

    private RecyclerView.ItemDecoration dividerDecoration;


    public final FeatureUIConfig.DataDoubleFeatureUIConfig getDataDoubleFeatureConfig() {
        return MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        ((AppComponent) ComponentProvider.INSTANCE.get(getActivity().getApplicationContext()).getComponent()).inject(this);

        // With no file name set, the framework's default shared preferences file is used and no
        // defaults are applied.
        if (CacheInitializer.prefsFileName != null) {
            getPreferenceManager().setSharedPreferencesName(CacheInitializer.prefsFileName);
            // The final true makes the defaults be read again on every call; that only fills keys
            // that have no value yet.
            PreferenceManager.setDefaultValues(getActivity(), CacheInitializer.prefsFileName, Context.MODE_PRIVATE, XmlRes.simple_data_saver_preference_fragment, true);
        }
        addPreferencesFromResource(XmlRes.simple_data_saver_preference_fragment);
        FeatureUIConfig.DataDoubleFeatureUIConfig dataDoubleFeatureConfig = getDataDoubleFeatureConfig();

        optimizationLevelPreference = (ListPreference) this.findPreference(PrefKey.OPTIMIZATION_LEVEL.getKey());
        // When hidden, the preference is removed from the screen, but the field still holds it, so
        // updateOptimizationSummary can keep setting its summary.
        if (dataDoubleFeatureConfig.isHideSettingDataSavingsLevel()) {
            getPreferenceScreen().removePreference(optimizationLevelPreference);
        } else {
            optimizationLevelPreference.setTitle(StringIds.pref_optimization_level);
            optimizationLevelPreference.setEntries(
                    LocalizedTextConfig.getArray(
                            LocalizedTextConfig.CustomizableStrings.dataSavingsLevelNames.name()
                    ));
            optimizationLevelPreference.setEntryValues(OptimizeConfig.OPTIMIZATION_LEVELS_VALUES);
            // The default shown is FeatureManager's current level name, which
            // updateOptimizationSummary expects to be "1", "3" or "7".
            optimizationLevelPreference.setDefaultValue(optimizationSettings.getOptimizationLevelName());

            optimizationLevelPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof String) {
                        String value = (String) newValue;
                        updateOptimizationSummary(value);
                        // The value is also written through PreferenceApi under the same key, and
                        // returning true lets the preference store it as well.
                        moboSharedPrefs.putString(PrefKey.OPTIMIZATION_LEVEL, value);
                    }
                    return true;
                }
            });
        }

        ListPreference cachePercentPreference = (ListPreference) this.findPreference(PrefKey.CACHE_PERCENTAGE_NEW.getKey());
        if (dataDoubleFeatureConfig.isHideSettingCacheUsage()) {
            getPreferenceScreen().removePreference(cachePercentPreference);
        } else {
            // No change listener here; the hosting activity updates this summary in
            // onSharedPreferenceChanged.
            cachePercentPreference.setTitle(StringIds.pref_cache_title);
            cachePercentPreference.setEntries(
                    LocalizedTextConfig.getArray(
                            LocalizedTextConfig.CustomizableStrings.cachePercentNames.name()
                    ));
            cachePercentPreference.setEntryValues(
                    LocalizedTextConfig.getArray(
                            LocalizedTextConfig.CustomizableStrings.cachePercentValues.name()
                    ));
        }
    }


    /**
     * Maps a level value to a legend by position ("1" to the first, "3" to the second, "7" to the
     * third) and keeps only the text before the colon; for example "Low: fewer savings" gives
     * "Low". Any other value leaves the summary empty.
     */
    public void updateOptimizationSummary(String value) {
        String[] legends = LocalizedTextConfig.getArray(
                LocalizedTextConfig.CustomizableStrings.dataSavingsLevelNames.name());
        String optimizationLevelName = "";
        switch (value) {
            case "7":
                optimizationLevelName = legends[2].substring(0, legends[2].indexOf(':')).trim();
                break;
            case "3":
                optimizationLevelName = legends[1].substring(0, legends[1].indexOf(':')).trim();
                break;
            case "1":
                optimizationLevelName = legends[0].substring(0, legends[0].indexOf(':')).trim();
                break;
            default:
                break;
        }
        optimizationLevelPreference.setSummary(optimizationLevelName);
    }

    @Override
    public void onResume() {
        super.onResume();

        RecyclerView recyclerView = getListView();

        // Runs on every resume, so the divider added on an earlier resume is removed before a
        // new one is added.
        if (dividerDecoration != null) {
            recyclerView.removeItemDecoration(dividerDecoration);
        }
        // Orientation 1 is DividerItemDecoration.VERTICAL, so dividers are drawn between rows.
        RecyclerView.ItemDecoration decoration = new DividerItemDecoration(getActivity(), 1);
        dividerDecoration = decoration;
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Run on each resume so the summary matches the level even when it changed somewhere other
        // than this screen.
        updateOptimizationSummary(optimizationSettings.getOptimizationLevelName());

    }

}
