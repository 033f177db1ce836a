/*
 * Dagger factory that builds a CommunicationsFactory through
 * VpnModule.provideCommunicationsFactory from six inputs: Context, DeviceInfo, PreferenceApi,
 * ControlMessageFactory, BillingProvider and UiHelper. get() draws one value from each provider
 * per call, with no caching, and provideInstance rejects a null module result with a
 * NullPointerException. It stands at the end of the chain whose BillingProvider type
 * ClientEngineFactory produces.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;

import app.cache3.DeviceInfo;
import app.core.ControlMessageFactory;
import app.core.PreferenceApi;

import billing.mmc.CommunicationsFactory;

import billing2.BillingProvider;

import com.velledex.cacheengine.manager.UiHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceProviderFactory implements Factory<CommunicationsFactory> {
  public final VpnModule module;

  public final Provider<Context> contextProvider;

  public final Provider<DeviceInfo> telephonyManagerProvider;

  public final Provider<PreferenceApi> moboSharedPrefsProvider;

  public final Provider<ControlMessageFactory> controlMessageFactoryProvider;

  /**
   * Named clientEngineProvider because it yields the BillingProvider type that ClientEngineFactory
   * builds; the same name is reused for the plain value in provideInstance.
   */
  public final Provider<BillingProvider> clientEngineProvider;

  public final Provider<UiHelper> uiHelperProvider;

  public ServiceProviderFactory(
      VpnModule module,
      Provider<Context> contextProvider,
      Provider<DeviceInfo> telephonyManagerProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<ControlMessageFactory> controlMessageFactoryProvider,
      Provider<BillingProvider> clientEngineProvider,
      Provider<UiHelper> uiHelperProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.controlMessageFactoryProvider = controlMessageFactoryProvider;
    this.clientEngineProvider = clientEngineProvider;
    this.uiHelperProvider = uiHelperProvider;
  }

  @Override
  public CommunicationsFactory get() {
    // Requesting the BillingProvider here triggers whatever work its provider does each time. Java
    // evaluates the six calls left to right before the module runs.
    return provideInstance(module, contextProvider.get(), telephonyManagerProvider.get(), moboSharedPrefsProvider.get(), controlMessageFactoryProvider.get(), clientEngineProvider.get(), uiHelperProvider.get());
  }

  public static ServiceProviderFactory create(VpnModule module,
      Provider<Context> contextProvider,
      Provider<DeviceInfo> telephonyManagerProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<ControlMessageFactory> controlMessageFactoryProvider,
      Provider<BillingProvider> clientEngineProvider,
      Provider<UiHelper> uiHelperProvider) {
    return new ServiceProviderFactory(module, contextProvider, telephonyManagerProvider, moboSharedPrefsProvider, controlMessageFactoryProvider, clientEngineProvider, uiHelperProvider);
  }

  public static CommunicationsFactory provideInstance(VpnModule module,
      Context context,
      DeviceInfo telephonyManager,
      PreferenceApi moboSharedPrefs,
      ControlMessageFactory controlMessageFactory,
      BillingProvider clientEngineProvider,
      UiHelper uiHelper) {
    // Argument order must match provideCommunicationsFactory's parameters, since several
    // parameters are passed positionally through this static form.
    return Preconditions.checkNotNullFromProvides(module.provideCommunicationsFactory(context, telephonyManager, moboSharedPrefs, controlMessageFactory, clientEngineProvider, uiHelper));
  }
}
