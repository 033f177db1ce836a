/*
 * Dagger-style static setters that put a JsonParser into featureManager and a PreferenceApi into
 * settingsStore of a SimpleSafeWebPreferenceFragment, whose @Inject fields are public so these
 * assignments can reach them.
 */
package com.velledex.cacheengine.app.safeweb;

import dagger.MembersInjector;

import app.json.JsonParser;

import app.core.PreferenceApi;

public abstract class SafeWebPreferenceFragmentInjector implements MembersInjector<SimpleSafeWebPreferenceFragment> {
    public static void injectFeatureManager(SimpleSafeWebPreferenceFragment instance, JsonParser featureManager) {
        instance.featureManager = featureManager;
    }

    public static void injectSettingsStore(SimpleSafeWebPreferenceFragment instance, PreferenceApi settingsStore) {
        instance.settingsStore = settingsStore;
    }
}
