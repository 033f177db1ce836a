/*
 * Provides static helpers that write the injected PreferenceApi and UiHelper into a
 * SimpleWifiBoostPreferenceFragment's public prefs and messenger fields, one field per method.
 */
package com.velledex.cacheengine.app.wifiboost;

import com.velledex.cacheengine.manager.UiHelper;

import dagger.MembersInjector;

import app.core.PreferenceApi;

public abstract class SimpleWifiBoostPreferenceFragmentInjector implements MembersInjector<SimpleWifiBoostPreferenceFragment> {
    public static void injectPrefs(final SimpleWifiBoostPreferenceFragment instance, final PreferenceApi prefs) {
        instance.prefs = prefs;
    }

    public static void injectMessenger(final SimpleWifiBoostPreferenceFragment instance, final UiHelper messenger) {
        instance.messenger = messenger;
    }
}
