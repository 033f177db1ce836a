/*
 * Fills every dependency of a SecureWifiRetryServerIntentService: the seven fields it inherits
 * from RetryServerIntentService, plus its own productManagerFactory. The constructor and create
 * only store eight providers. injectMembers then calls get on each provider once. It assigns the
 * inherited fields through the public static setters of RetryServerIntentService_MembersInjector,
 * so this class does not repeat those assignments. The service's own field is set last, after all
 * inherited ones. getProductManager requests injection of the service before every lookup, so
 * these fields are rewritten on each such call.
 */
package com.velledex.billing.services;

import com.velledex.cacheengine.manager.CacheService2;

import app.cache2.NetworkStateTracker;

import datasource.DataSourceFactory;

import billing.AbstractProductManagerFactory;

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
public final class SecureWifiRetryServerIntentService_MembersInjector implements MembersInjector<SecureWifiRetryServerIntentService> {
  /**
   * As in the parent injector, the first seven providers are named after the inherited fields, not
   * after the types they yield.
   */
  private final Provider<NetworkStateTracker> connDetailsManagerProvider;

  private final Provider<PreferenceApi> moboSharedPrefsProvider;

  private final Provider<DataSourceFactory> dataSourceFactoryProvider;

  private final Provider<DeviceInfo> telephonyManagerProvider;

  private final Provider<PlatformRestrictions> platformRestrictionsProvider;

  private final Provider<ClientContext> clientContextProvider;

  private final Provider<CacheService2> serviceManagerStateProvider;

  /**
   * The only provider this injector adds; it feeds the field that getProductManager reads.
   */
  private final Provider<AbstractProductManagerFactory> productManagerFactoryProvider;

  /**
   * The first seven arguments keep the parent injector's order, and the product manager factory is
   * appended as the eighth; nothing is fetched here.
   */
  public SecureWifiRetryServerIntentService_MembersInjector(
      Provider<NetworkStateTracker> connDetailsManagerProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<DataSourceFactory> dataSourceFactoryProvider,
      Provider<DeviceInfo> telephonyManagerProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<CacheService2> serviceManagerStateProvider,
      Provider<AbstractProductManagerFactory> productManagerFactoryProvider) {
    this.connDetailsManagerProvider = connDetailsManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.dataSourceFactoryProvider = dataSourceFactoryProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
    this.serviceManagerStateProvider = serviceManagerStateProvider;
    this.productManagerFactoryProvider = productManagerFactoryProvider;
  }

  /**
   * Static factory that delegates to the constructor with the same argument order.
   */
  public static MembersInjector<SecureWifiRetryServerIntentService> create(
      Provider<NetworkStateTracker> connDetailsManagerProvider,
      Provider<PreferenceApi> moboSharedPrefsProvider,
      Provider<DataSourceFactory> dataSourceFactoryProvider,
      Provider<DeviceInfo> telephonyManagerProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<CacheService2> serviceManagerStateProvider,
      Provider<AbstractProductManagerFactory> productManagerFactoryProvider) {
    return new SecureWifiRetryServerIntentService_MembersInjector(connDetailsManagerProvider, moboSharedPrefsProvider, dataSourceFactoryProvider, telephonyManagerProvider, platformRestrictionsProvider, clientContextProvider, serviceManagerStateProvider, productManagerFactoryProvider);
  }

  /**
   * Because the parent's setters are reused, a change to how an inherited field is written is made
   * once, in RetryServerIntentService_MembersInjector. Each call fetches all eight providers again
   * and overwrites any earlier values.
   */
  @Override
  public void injectMembers(SecureWifiRetryServerIntentService instance) {
    RetryServerIntentService_MembersInjector.injectConnDetailsManager(instance, connDetailsManagerProvider.get());
    RetryServerIntentService_MembersInjector.injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    RetryServerIntentService_MembersInjector.injectDataSourceFactory(instance, dataSourceFactoryProvider.get());
    RetryServerIntentService_MembersInjector.injectTelephonyManager(instance, telephonyManagerProvider.get());
    RetryServerIntentService_MembersInjector.injectPlatformRestrictions(instance, platformRestrictionsProvider.get());
    RetryServerIntentService_MembersInjector.injectClientContext(instance, clientContextProvider.get());
    RetryServerIntentService_MembersInjector.injectServiceManagerState(instance, serviceManagerStateProvider.get());
    injectProductManagerFactory(instance, productManagerFactoryProvider.get());
  }

  /**
   * This is a direct field write, so productManagerFactory must remain non-private in
   * SecureWifiRetryServerIntentService.
   */
  @InjectedFieldSignature("com.velledex.billing.services.SecureWifiRetryServerIntentService.productManagerFactory")
  public static void injectProductManagerFactory(SecureWifiRetryServerIntentService instance,
      AbstractProductManagerFactory productManagerFactory) {
    instance.productManagerFactory = productManagerFactory;
  }
}
