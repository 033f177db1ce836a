/*
 * Dagger factory that assembles a BillingProvider through VpnModule.provideBillingProvider. get()
 * takes one value from each of its five providers and passes them to provideInstance, which calls
 * the module and rejects a null result with a NullPointerException. The ClientContext and
 * GetDasNetworkAuth it needs are the types ClientContextFactory and ClientHelperFactory produce.
 * Its BillingProvider is the type that ServiceProviderFactory consumes.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;

import app.cache3.DeviceInfo;
import app.core.PreferenceApi;

import billing2.BillingProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.velledex.cacheengine.GetDasNetworkAuth;

import javax.inject.Provider;

import client.ClientContext;

public final class ClientEngineFactory implements Factory<BillingProvider> {
  public final VpnModule module;

  public final Provider<ClientContext> clientContextProvider;

  public final Provider<Context> contextProvider;

  public final Provider<DeviceInfo> telephonyManagerProvider;

  public final Provider<PreferenceApi> moboSharedPrefsProvider;

  /**
   * Although named cacheEngineContextProvider, this supplies a GetDasNetworkAuth, not the
   * DcpCacheState that other code keeps under that name.
   */
  public final Provider<GetDasNetworkAuth> cacheEngineContextProvider;

  public ClientEngineFactory(
      VpnModule module,
      Provider<ClientContext> clientContextProvider,
      Provider<Context> contextProvider,
      Provider<DeviceInfo> telephonyManagerProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<GetDasNetworkAuth> cacheEngineContextProvider) {
    this.module = module;
    this.clientContextProvider = clientContextProvider;
    this.contextProvider = contextProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.cacheEngineContextProvider = cacheEngineContextProvider;
  }

  @Override
  public BillingProvider get() {
    // Java evaluates the provider calls left to right before the module runs. Nothing is cached,
    // so if the module builds a new object each time, two get() calls give two BillingProvider
    // instances.
    return provideInstance(module, clientContextProvider.get(), contextProvider.get(), telephonyManagerProvider.get(), moboSharedPrefsProvider.get(), cacheEngineContextProvider.get());
  }

  public static ClientEngineFactory create(VpnModule module,
      Provider<ClientContext> clientContextProvider,
      Provider<Context> contextProvider,
      Provider<DeviceInfo> telephonyManagerProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<GetDasNetworkAuth> cacheEngineContextProvider) {
    return new ClientEngineFactory(module, clientContextProvider, contextProvider, telephonyManagerProvider, moboSharedPrefsProvider, cacheEngineContextProvider);
  }

  public static BillingProvider provideInstance(VpnModule module,
      ClientContext clientContext,
      Context context,
      DeviceInfo telephonyManager,
      PreferenceApi moboSharedPrefs,
      GetDasNetworkAuth cacheEngineContext) {
    // Arguments are passed in the parameter order of provideBillingProvider. Because this method
    // is static, an instance can be built without a factory object.
    return Preconditions.checkNotNullFromProvides(module.provideBillingProvider(clientContext, context, telephonyManager, moboSharedPrefs, cacheEngineContext));
  }
}
