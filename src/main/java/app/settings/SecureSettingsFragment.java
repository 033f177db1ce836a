/*
 * Settings screen for the ENCRYPT feature. After the base class binds its preferences, it looks up
 * the auto-secure Wi-Fi switch and the server-region list by their preference keys and gives both
 * localized titles. It then fills the switch's on and off texts and the list's region values and
 * display names from localized configuration. The feature's enabled state is read from and written
 * to the secure toggle in featureToggles. onCreate injects this fragment through the application's
 * component once the base onCreate has run.
 */
package app.settings;

import static com.velledex.common.config.LocalizedTextConfig.CustomizableStrings.secureSettingTitleAutoSecure;
import static com.velledex.common.config.LocalizedTextConfig.CustomizableStrings.secureSettingTitleAutoSecureOff;
import static com.velledex.common.config.LocalizedTextConfig.CustomizableStrings.secureSettingTitleAutoSecureOn;
import static com.velledex.common.config.LocalizedTextConfig.CustomizableStrings.secureSettingTitleServerRegion;
import static com.velledex.common.config.LocalizedTextConfig.CustomizableStrings.serverRegionNamesNondev;
import static com.velledex.common.config.LocalizedTextConfig.CustomizableStrings.serverRegionValuesNondev;

import android.app.Fragment;
import android.os.Bundle;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.preference.BrandedListPreference;
import com.velledex.cacheengine.preference.BrandedSwitchPreference;
import com.velledex.common.config.LocalizedTextConfig;

import app.core.FeatureType;
import app.core.PrefKey;
import app.resources3.XmlRes;

public class SecureSettingsFragment extends BaseSettingsFragment {

    public static Fragment newInstance() {
        return new SecureSettingsFragment();
    }

    @Override
    public void bindPreferences() {
        super.bindPreferences();

        // The casts assume the entries keyed AUTO_SECURE_WIFIS and DCP_SERVER_REGION are a switch
        // and a list; any other preference type under those keys throws ClassCastException here.
        BrandedSwitchPreference autoSecureList = (BrandedSwitchPreference) findPreference(
                PrefKey.AUTO_SECURE_WIFIS.getKey());

        BrandedListPreference serverRegionsList = (BrandedListPreference) findPreference(
                PrefKey.DCP_SERVER_REGION.getKey());

        setPreferenceTitle(autoSecureList,
                LocalizedTextConfig.get(secureSettingTitleAutoSecure.name()));

        setPreferenceTitle(serverRegionsList,
                LocalizedTextConfig.get(secureSettingTitleServerRegion.name()));

        // The switch's current state comes from settingsHelper for the AUTO_SECURE_WIFIS key, and
        // the two localized strings are the texts shown for the on and off positions.
        setSwitchTexts(autoSecureList,
                settingsHelper.getAutoSecureState(PrefKey.AUTO_SECURE_WIFIS),
                LocalizedTextConfig.get(secureSettingTitleAutoSecureOn.name()),
                LocalizedTextConfig.get(secureSettingTitleAutoSecureOff.name()));

        // The selected index comes from settingsHelper for DCP_SERVER_REGION; the region values
        // and the region display names are passed as parallel arrays, values first and names
        // second.
        setListOptions(serverRegionsList, settingsHelper.getRegionIndex(PrefKey.DCP_SERVER_REGION),
                LocalizedTextConfig.getArray(serverRegionValuesNondev.name()),
                LocalizedTextConfig.getArray(serverRegionNamesNondev.name()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base setup runs first, and the component's inject call then sets this instance's
        // injected members.
        super.onCreate(savedInstanceState);

        ((AppComponent) ComponentProvider.INSTANCE.getHolder(getActivity().getApplicationContext())
                .getComponent()).inject(this);
    }

    @Override
    public FeatureType getCategory() {
        return FeatureType.ENCRYPT;
    }

    /**
     * The override is empty, so a restriction change leaves this screen as it is.
     */
    @Override
    public void onRestrictionChanged(boolean enabled) {
    }

    @Override
    public void setFeatureEnabled(boolean enabled) {
        // Writes go straight to the secure toggle, and isEnabled reads the same toggle back, so it
        // reports the last value set here.
        featureToggles.setSecureEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return featureToggles.isSecureOn();
    }

    @Override
    public int getTitleResId() {
        return XmlRes.settings_secure;
    }
}
