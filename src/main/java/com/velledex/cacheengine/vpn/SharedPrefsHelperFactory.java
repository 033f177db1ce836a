/*
 * Dagger factory that gets a SettingsReader from VpnModule.provideSettingsReader, given the
 * PreferenceApi from its provider. Each get() fetches the preferences and calls the module again,
 * without caching.
 */
package com.velledex.cacheengine.vpn;

import app.core.PreferenceApi;
import app.core.SettingsReader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPrefsHelperFactory implements Factory<SettingsReader> {
  public final VpnModule module;

  public final Provider<PreferenceApi> moboSharedPrefsProvider;

  public SharedPrefsHelperFactory(VpnModule module,
      Provider<PreferenceApi> moboSharedPrefsProvider) {
    this.module = module;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
  }

  @Override
  public SettingsReader get() {
    return provideInstance(module, moboSharedPrefsProvider.get());
  }

  public static SharedPrefsHelperFactory create(VpnModule module,
      Provider<PreferenceApi> moboSharedPrefsProvider) {
    return new SharedPrefsHelperFactory(module, moboSharedPrefsProvider);
  }

  public static SettingsReader provideInstance(VpnModule module,
      PreferenceApi moboSharedPrefs) {
    // A null return from the module becomes a NullPointerException here instead of reaching
    // callers.
    return Preconditions.checkNotNullFromProvides(module.provideSettingsReader(moboSharedPrefs));
  }
}
