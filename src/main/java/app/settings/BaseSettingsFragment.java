package app.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.preference.BrandedSwitchPreference;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import javax.inject.Inject;

import app.core.FeatureType;

/**
 * A feature's settings page in FeatureSettingsActivity (SecureSettingsFragment,
 * ZtnaSettingsFragment): the preferences of the page's xml (getTitleResId) over the app's settings
 * file, with the feature's on/off switch (key {@link #KEY_FEATURE_ENABLED}) bound to
 * setFeatureEnabled/isEnabled. The subclass injects itself after super.onCreate, so the
 * preferences are bound once the activity exists (onActivityCreated).
 */
public abstract class BaseSettingsFragment extends PreferenceFragment {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(BaseSettingsFragment.class.getSimpleName());

    /** The key of the feature's own on/off switch in every feature settings xml. */
    public static final String KEY_FEATURE_ENABLED = "pref_feature_enabled";

    @Inject
    public SettingsHelper settingsHelper;

    @Inject
    public FeatureManager featureToggles;

    /** The feature the page belongs to. */
    public abstract FeatureType getCategory();

    /** A restriction (management console, missing permission) started or stopped applying to the feature. */
    public abstract void onRestrictionChanged(boolean enabled);

    public abstract void setFeatureEnabled(boolean enabled);

    public abstract boolean isEnabled();

    /** The preference xml of the page. */
    public abstract int getTitleResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CacheInitializer.prefsFileName != null) {
            getPreferenceManager().setSharedPreferencesName(CacheInitializer.prefsFileName);
        }
        addPreferencesFromResource(getTitleResId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    /** Binds the feature's switch; subclasses add their own preferences after calling this. */
    public void bindPreferences() {
        Preference enabled = findPreference(KEY_FEATURE_ENABLED);
        if (enabled instanceof BrandedSwitchPreference) {
            BrandedSwitchPreference toggle = (BrandedSwitchPreference) enabled;
            setPreferenceTitle(toggle, FeatureUIConfig.getFeatureDisplayName(getCategory()));
            toggle.setChecked(isEnabled());
            toggle.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean on = Boolean.TRUE.equals(newValue);
                LOG.warn("Feature settings: {} {}", getCategory(), on ? "on" : "off");
                setFeatureEnabled(on);
                return true;
            });
        }
    }

    public static void setPreferenceTitle(Preference preference, String title) {
        if (preference != null && title != null) {
            preference.setTitle(title);
        }
    }

    /** The switch shows the stored state and says what on and off mean. */
    public static void setSwitchTexts(SwitchPreference preference, boolean checked, String onText, String offText) {
        if (preference == null) {
            return;
        }
        preference.setChecked(checked);
        preference.setSummaryOn(onText);
        preference.setSummaryOff(offText);
    }

    /** The list offers the names, stores the matching values, and shows the one at selectedIndex. */
    public static void setListOptions(ListPreference preference, int selectedIndex, String[] values, String[] names) {
        if (preference == null || values == null || names == null) {
            return;
        }
        preference.setEntries(names);
        preference.setEntryValues(values);
        if (selectedIndex >= 0 && selectedIndex < values.length) {
            preference.setValueIndex(selectedIndex);
        }
    }
}
