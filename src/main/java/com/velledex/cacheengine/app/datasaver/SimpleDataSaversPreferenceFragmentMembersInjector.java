/*
 * Static helpers that put a FeatureManager and a PreferenceApi into the fragment's public injected
 * fields.
 */
package com.velledex.cacheengine.app.datasaver;

import com.velledex.cacheengine.FeatureManager;

import dagger.MembersInjector;

import app.core.PreferenceApi;

public abstract class SimpleDataSaversPreferenceFragmentMembersInjector implements MembersInjector<SimpleDataSaversPreferenceFragment> {
    /**
     * Assigning the field directly works only because the fragment declares it public; making it
     * private would break these helpers.
     */
    public static void injectOptimizationSettings(SimpleDataSaversPreferenceFragment instance, FeatureManager optimizationSettings) {
        instance.optimizationSettings = optimizationSettings;
    }
    public static void injectMoboSharedPrefs(SimpleDataSaversPreferenceFragment instance, PreferenceApi moboSharedPrefs) {
        instance.moboSharedPrefs = moboSharedPrefs;
    }
}
