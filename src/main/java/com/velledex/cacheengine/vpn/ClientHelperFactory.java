/*
 * Dagger factory that produces a GetDasNetworkAuth from VpnModule.provideClientHelper, using a
 * ClientContext, an Android Context, a UiHelper and a PreferenceApi. get() pulls each provider
 * once per call and does no caching. checkNotNullFromProvides turns a null module result into a
 * NullPointerException. Its output type is the one ClientEngineFactory requests through
 * cacheEngineContextProvider.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;

import app.core.PreferenceApi;

import com.velledex.cacheengine.manager.UiHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.velledex.cacheengine.GetDasNetworkAuth;

import javax.inject.Provider;

import client.ClientContext;

public final class ClientHelperFactory implements Factory<GetDasNetworkAuth> {
  public final VpnModule module;

  /**
   * This is the same ClientContext type that ClientContextFactory yields and ClientEngineFactory
   * also consumes.
   */
  public final Provider<ClientContext> clientContextProvider;

  public final Provider<Context> contextProvider;

  public final Provider<UiHelper> uiHelperProvider;

  public final Provider<PreferenceApi> moboSharedPrefsProvider;

  public ClientHelperFactory(
      VpnModule module,
      Provider<ClientContext> clientContextProvider,
      Provider<Context> contextProvider,
      Provider<UiHelper> uiHelperProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider) {
    this.module = module;
    this.clientContextProvider = clientContextProvider;
    this.contextProvider = contextProvider;
    this.uiHelperProvider = uiHelperProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
  }

  @Override
  public GetDasNetworkAuth get() {
    return provideInstance(module, clientContextProvider.get(), contextProvider.get(), uiHelperProvider.get(), moboSharedPrefsProvider.get());
  }

  public static ClientHelperFactory create(VpnModule module,
      Provider<ClientContext> clientContextProvider,
      Provider<Context> contextProvider,
      Provider<UiHelper> uiHelperProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider) {
    return new ClientHelperFactory(module, clientContextProvider, contextProvider, uiHelperProvider, moboSharedPrefsProvider);
  }

  public static GetDasNetworkAuth provideInstance(VpnModule module,
      ClientContext clientContext,
      Context context,
      UiHelper uiHelper,
      PreferenceApi moboSharedPrefs) {
    // The static form lets a caller pass already-built values directly, without providers.
    return Preconditions.checkNotNullFromProvides(module.provideClientHelper(clientContext, context, uiHelper, moboSharedPrefs));
  }
}
