/*
 * Dagger members injector for BaseProductIntentService. It holds one Provider per @Inject field,
 * and injectMembers asks each provider for a value and writes it straight into the matching
 * protected field of the instance, which is reachable because both classes share a package. create
 * is a static factory equivalent to the constructor. Each static inject method sets exactly one
 * field, and its InjectedFieldSignature names that field.
 */
package com.velledex.billing.services;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import app.core.PreferenceApi;

import datasource.DataSourceFactory;

import javax.inject.Provider;

import client.ClientContext;

@DaggerGenerated
@QualifierMetadata
public final class BaseProductIntentService_MembersInjector implements MembersInjector<BaseProductIntentService> {
  private final Provider<PreferenceApi> moboSharedPrefsProvider;

  private final Provider<ClientContext> clientContextProvider;

  private final Provider<DataSourceFactory> dataUsageDataSourceFactoryProvider;

  public BaseProductIntentService_MembersInjector(
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<DataSourceFactory> dataUsageDataSourceFactoryProvider) {
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.clientContextProvider = clientContextProvider;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
  }

  public static MembersInjector<BaseProductIntentService> create(
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<DataSourceFactory> dataUsageDataSourceFactoryProvider) {
    return new BaseProductIntentService_MembersInjector(moboSharedPrefsProvider, clientContextProvider, dataUsageDataSourceFactoryProvider);
  }

  @Override
  public void injectMembers(BaseProductIntentService instance) {
    // Fields are set in a fixed order: preferences, client context, then data source factory. Each
    // Provider.get() is called once per injection, so whether instances are shared between
    // services depends on the provider's binding, not on this class.
    injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    injectClientContext(instance, clientContextProvider.get());
    injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactoryProvider.get());
  }

  @InjectedFieldSignature("com.velledex.billing.services.BaseProductIntentService.moboSharedPrefs")
  public static void injectMoboSharedPrefs(BaseProductIntentService instance,
      PreferenceApi moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  @InjectedFieldSignature("com.velledex.billing.services.BaseProductIntentService.clientContext")
  public static void injectClientContext(BaseProductIntentService instance,
      ClientContext clientContext) {
    instance.clientContext = clientContext;
  }

  @InjectedFieldSignature("com.velledex.billing.services.BaseProductIntentService.dataUsageDataSourceFactory")
  public static void injectDataUsageDataSourceFactory(BaseProductIntentService instance,
      DataSourceFactory dataUsageDataSourceFactory) {
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }
}
