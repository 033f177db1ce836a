/*
 * Fills the dependency fields of a RetryServerIntentService through Dagger's MembersInjector
 * interface. The constructor and the static create factory only store seven providers. Nothing is
 * fetched until injectMembers runs, which calls get on each provider once and writes each result
 * straight into the instance's fields in a fixed order. The per-field setters are public and
 * static so other injectors can reuse them; the SecureWifiRetryServerIntentService injector calls
 * all seven for the fields it inherits. Because the setters assign fields directly, those fields
 * must stay non-private and reachable from this package.
 */
package com.velledex.billing.services;

import com.velledex.cacheengine.manager.CacheService2;

import app.cache2.NetworkStateTracker;

import datasource.DataSourceFactory;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import app.problemreport.PlatformRestrictions;

import client.ClientContext;

import app.core.PreferenceApi;

import app.cache3.DeviceInfo;

@DaggerGenerated
@QualifierMetadata
public final class RetryServerIntentService_MembersInjector
    implements MembersInjector<RetryServerIntentService> {
  /**
   * Provider names follow the target field, not the provided type. This one feeds
   * connDetailsManager with a NetworkStateTracker, telephonyManagerProvider feeds telephonyManager
   * with a DeviceInfo, and serviceManagerStateProvider feeds serviceManagerState with a
   * CacheService2.
   */
  private final Provider<NetworkStateTracker> connDetailsManagerProvider;

  private final Provider<PreferenceApi> moboSharedPrefsProvider;

  private final Provider<DataSourceFactory> dataSourceFactoryProvider;

  private final Provider<DeviceInfo> telephonyManagerProvider;

  private final Provider<PlatformRestrictions> platformRestrictionsProvider;

  private final Provider<ClientContext> clientContextProvider;

  private final Provider<CacheService2> serviceManagerStateProvider;

  /**
   * Keeps the providers as given, with no null check; a null provider fails only later, when
   * injectMembers calls get on it.
   */
  public RetryServerIntentService_MembersInjector(
      Provider<NetworkStateTracker> connDetailsManagerProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<DataSourceFactory> dataSourceFactoryProvider,
      Provider<DeviceInfo> telephonyManagerProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<CacheService2> serviceManagerStateProvider) {
    this.connDetailsManagerProvider = connDetailsManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.dataSourceFactoryProvider = dataSourceFactoryProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
    this.serviceManagerStateProvider = serviceManagerStateProvider;
  }

  /**
   * Static factory that delegates to the constructor, with the arguments in the same order.
   */
  public static MembersInjector<RetryServerIntentService> create(
      Provider<NetworkStateTracker> connDetailsManagerProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<DataSourceFactory> dataSourceFactoryProvider,
      Provider<DeviceInfo> telephonyManagerProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<CacheService2> serviceManagerStateProvider) {
    return new RetryServerIntentService_MembersInjector(connDetailsManagerProvider, moboSharedPrefsProvider, dataSourceFactoryProvider, telephonyManagerProvider, platformRestrictionsProvider, clientContextProvider, serviceManagerStateProvider);
  }

  /**
   * Every call asks each provider again, so how the provider is bound decides whether the instance
   * gets a shared or a fresh object. Injecting the same instance twice overwrites all seven
   * fields.
   */
  @Override
  public void injectMembers(RetryServerIntentService instance) {
    injectConnDetailsManager(instance, connDetailsManagerProvider.get());
    injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    injectDataSourceFactory(instance, dataSourceFactoryProvider.get());
    injectTelephonyManager(instance, telephonyManagerProvider.get());
    injectPlatformRestrictions(instance, platformRestrictionsProvider.get());
    injectClientContext(instance, clientContextProvider.get());
    injectServiceManagerState(instance, serviceManagerStateProvider.get());
  }

  /**
   * Writes one field on an instance that already exists; the annotation records, by its full name,
   * which field this setter targets.
   */
  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.clientContext")
  public static void injectClientContext(RetryServerIntentService instance,
      ClientContext clientContext) {
    instance.clientContext = clientContext;
  }

  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.connDetailsManager")
  public static void injectConnDetailsManager(RetryServerIntentService instance,
      NetworkStateTracker connDetailsManager) {
    instance.connDetailsManager = connDetailsManager;
  }

  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.dataSourceFactory")
  public static void injectDataSourceFactory(RetryServerIntentService instance,
      DataSourceFactory dataSourceFactory) {
    instance.dataSourceFactory = dataSourceFactory;
  }

  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.moboSharedPrefs")
  public static void injectMoboSharedPrefs(RetryServerIntentService instance,
      PreferenceApi moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.platformRestrictions")
  public static void injectPlatformRestrictions(RetryServerIntentService instance,
      PlatformRestrictions platformRestrictions) {
    instance.platformRestrictions = platformRestrictions;
  }

  /**
   * Plain assignment with no check, so passing null clears the field.
   */
  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.serviceManagerState")
  public static void injectServiceManagerState(RetryServerIntentService instance,
      CacheService2 serviceManagerState) {
    instance.serviceManagerState = serviceManagerState;
  }

  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.telephonyManager")
  public static void injectTelephonyManager(RetryServerIntentService instance,
      DeviceInfo telephonyManager) {
    instance.telephonyManager = telephonyManager;
  }
}
