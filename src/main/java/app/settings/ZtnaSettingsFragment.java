/*
 * Settings screen for the ZTNA feature that binds only the base preferences and maps the feature's
 * enabled state onto the ZTNA toggle in featureToggles. onCreate injects the fragment through the
 * application component's injectSettings entry point after the base onCreate has run.
 */
package app.settings;

import android.app.Fragment;
import android.os.Bundle;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;

import app.core.FeatureType;
import app.resources3.XmlRes;

public class ZtnaSettingsFragment extends BaseSettingsFragment {

    public static Fragment newInstance() {
        return new ZtnaSettingsFragment();
    }

    @Override
    public void bindPreferences() {
        super.bindPreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.getHolder(getActivity().getApplicationContext())
                .getComponent()).injectSettings(this);
    }

    @Override
    public FeatureType getCategory() {
        return FeatureType.ZTNA;
    }

    @Override
    public void onRestrictionChanged(boolean enabled) {
    }

    @Override
    public void setFeatureEnabled(boolean enabled) {
        // Reads and writes use the same ZTNA toggle, so isEnabled reflects the last value set
        // through this method.
        featureToggles.setZtnaEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return featureToggles.isZtnaOn();
    }

    @Override
    public int getTitleResId() {
        return XmlRes.settings_ztna;
    }
}
