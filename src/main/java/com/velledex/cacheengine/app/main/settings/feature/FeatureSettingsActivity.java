/*
 * Hosts the settings screen of one feature, chosen by the FeatureType carried in the launch
 * intent. The feature travels as its enum constant name under the "extraFeatureId" key, which
 * createIntent and onSaveInstanceState write and onCreate reads back. onCreate then sets the
 * toolbar title from the feature's display name and puts the feature's settings fragment into the
 * container. A feature with no settings fragment finishes the activity.
 */
package com.velledex.cacheengine.app.main.settings.feature;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureTooltipIds;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.app.main.base.ToolbarActivityView;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;

import settings.FeatureSettingsPresenter;

import app.core.FeatureType;

import app.resources3.IdRes;
import app.resources3.LayoutRes;

/**
 * Shows settings for a particular feature.
 */
public class FeatureSettingsActivity extends BaseToolbarActivity<ToolbarActivityView, FeatureSettingsPresenter> implements ToolbarActivityView {
    public FeatureType featureId;


    public static Intent createIntent(Context context, FeatureType featureId) {
        Intent intent = new Intent(context, FeatureSettingsActivity.class);
        // Only the constant name is stored; onCreate turns it back with FeatureType.valueOf, so
        // the name must match a constant exactly.
        intent.putExtra("extraFeatureId", featureId.name());
        return intent;
    }


    @Override
    public void injectDependencies() {
        ((AppComponent) ComponentProvider.INSTANCE.getHolder(getApplicationContext()).getComponent()).inject(this);
    }


    @Override
    public int getLayoutId() {
        return LayoutRes.activity_title_and_fragment;
    }


    @Override
    public FeatureSettingsPresenter createPresenter() {
        return new FeatureSettingsPresenter();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String featureIdStr = intent != null ? intent.getStringExtra("extraFeatureId") : null;

        // fall back to the saved state when the intent carries no feature id
        if (StringUtils.isBlank(featureIdStr) && savedInstanceState != null) {
            featureIdStr = savedInstanceState.getString("extraFeatureId");
        }

        // Enum.valueOf throws if featureIdStr is null or not a constant name, so the id has to
        // come from either the intent or the saved state.
        featureId = FeatureType.valueOf(featureIdStr);
        // The localized placeholder is a format string that takes the display name; a placeholder
        // of "%s settings" with the name "Sync" would give "Sync settings".
        String featureSettingsName = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.featureSettingsPlaceholder.name()),
                FeatureUIConfig.getFeatureDisplayName(getFeatureType()));
        setTitle(featureSettingsName);
        Fragment featuresSettingsFragment = createFeatureFragment();
        showFragment(featuresSettingsFragment);
    }

    @Override
    public boolean showToolbarMenu() {
        return false;
    }

    /**
     * fragment can't be null, always return existing fragment or an empty fragment.
     */
    public Fragment createFeatureFragment() {
        // A feature with no map entry and one whose entry builds no fragment both end in the
        // fallback below.
        FeatureTooltipIds.Entry featureEntry = FeatureTooltipIds.entries.get(featureId);
        Fragment fragmentSettings = null;

        if (featureEntry != null) {
            fragmentSettings = featureEntry.createFragment();
        }

        if (fragmentSettings == null) {
            // no settings fragment for this feature: close the activity
            finishThisActivity(0);
            // An empty Fragment is still returned so showFragment has something to commit while
            // the activity closes.
            fragmentSettings = new Fragment();
        }

        return fragmentSettings;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the id under the same key as the intent extra, so a recreated activity can read it
        // when the intent lacks it.
        if (featureId != null) {
            outState.putString("extraFeatureId", featureId.name());
        }
    }


    /** The feature whose settings are shown (named so as not to clash with Context.getFeatureId()). */
    public FeatureType getFeatureType() {
        return featureId;
    }


    /**
     * replace removes any fragment already in the container, so a recreated activity does not show
     * two settings fragments.
     */
    public final void showFragment(Fragment fragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(IdRes.container, fragment)
                .commit();
    }
}
