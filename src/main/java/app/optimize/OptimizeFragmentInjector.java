/*
 * Provides one static setter per injected field of OptimizeFragment. Each setter writes its
 * argument straight into the fragment's public field with no checks, so a null argument leaves
 * that field null. The setters can run in any order, and calling one twice just overwrites the
 * field.
 */
package app.optimize;

import com.velledex.cacheengine.FeatureManager;

import dagger.MembersInjector;

import app.cache2.NetworkStateTracker;
import app.cache3.CacheUsage;
import app.core.PreferenceApi;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import objectstore.ObjectStoreManager2;
/**
 * Dagger field injector for {@link OptimizeFragment}; each method sets one injected member.
 *
 * @see OptimizeFragment
 */
public abstract class OptimizeFragmentInjector
    implements MembersInjector<OptimizeFragment> {
  /**
   * These assignments compile only because OptimizeFragment declares the fields public.
   */
  public static void injectConfigProvider(
      OptimizeFragment instance, CacheUsage configProvider) {
    instance.configProvider = configProvider;
  }

  public static void injectAnalytics(
      OptimizeFragment instance, NetworkStateTracker analytics) {
    instance.analytics = analytics;
  }

  public static void injectSettings(
      OptimizeFragment instance, DataSourceFactory settings) {
    instance.settings = settings;
  }

  public static void injectAdSource(
      OptimizeFragment instance, AccountStats adSource) {
    instance.adSource = adSource;
  }

  public static void injectCacheManager(
      OptimizeFragment instance, FeatureManager cacheManager) {
    instance.cacheManager = cacheManager;
  }

  public static void injectStorageInfo(
      OptimizeFragment instance, PreferenceApi storageInfo) {
    instance.storageInfo = storageInfo;
  }

  public static void injectHelper(
      OptimizeFragment instance, ObjectStoreManager2 helper) {
    instance.helper = helper;
  }
}
