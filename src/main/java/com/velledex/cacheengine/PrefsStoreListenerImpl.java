package com.velledex.cacheengine;

import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;

import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import problemreport.SharedPrefsListener;

/**
 * Keeps the feature flags derived from the preferences (ZTNA, bonding) up to date: every change
 * of a preference on the event bus goes to FeatureManager.onSettingChanged.
 */
public class PrefsStoreListenerImpl implements SharedPrefsListener {
    private final PreferenceApi prefs;

    @Inject
    public PrefsStoreListenerImpl(PreferenceApi prefs) {
        this.prefs = prefs;
    }

    @Subscribe
    @Override
    public void onPrefChanged(PrefChangedEvent event) {
        if (event.getKey() == null) {
            return;
        }
        PrefKey key = PrefKey.fromKey(event.getKey());
        if (key != null) {
            FeatureManager.onSettingChanged(key, prefs);
        }
    }
}
