/*
 * Holds static setters, one per injected field of DataUsageFragment, each copying its argument
 * straight into the fragment's public field. The class is abstract and declares no instance
 * members, so it is used only through these static methods.
 */
package ui.usage;

import com.velledex.cacheengine.FeatureManager;

import dagger.MembersInjector;

import objectstore.ObjectStoreManager2;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import app.cache2.NetworkStateTracker;
import app.cache3.CacheUsage;
import app.core.PreferenceApi;

/**
 * Static setters that assign each injected field on DataUsageFragment, each named after its field
 * (the graph's component calls them by that name).
 */
public abstract class DataUsageFragment_MembersInjector implements MembersInjector<DataUsageFragment> {

  /**
   * No null check: a null argument is stored as is, and a later call overwrites any earlier value.
   */
  public static void injectDataPlanProvider(DataUsageFragment instance, CacheUsage dataPlanProvider2) {
    instance.dataPlanProvider = dataPlanProvider2;
  }

  public static void injectUsageSettings(DataUsageFragment instance, NetworkStateTracker usageSettings2) {
    instance.usageSettings = usageSettings2;
  }

  public static void injectUsageRepository(DataUsageFragment instance,
      DataSourceFactory usageRepository2) {
    instance.usageRepository = usageRepository2;
  }

  public static void injectUsageProvider(DataUsageFragment instance, AccountStats usageProvider2) {
    instance.usageProvider = usageProvider2;
  }

  public static void injectAppConfig(DataUsageFragment instance, FeatureManager appConfig2) {
    instance.appConfig = appConfig2;
  }

  public static void injectAccountManager(DataUsageFragment instance, PreferenceApi accountManager2) {
    instance.accountManager = accountManager2;
  }

  /**
   * Assigns the store that createPresenter passes on as networkMonitor, so it must be set before
   * the presenter is built.
   */
  public static void injectNetworkMonitor(DataUsageFragment instance,
      ObjectStoreManager2 networkMonitor2) {
    instance.networkMonitor = networkMonitor2;
  }
}
