/*
 * Static setters that each store one dependency in the matching field of a DebugActivity. Each one
 * overwrites the field, so a second call keeps the later value and a null argument is stored as
 * null. No call order is required among them.
 */
package com.velledex.cacheengine.app.misc;

import dagger.MembersInjector;

import datasource.AccountStats;
import datasource.DataSourceFactory;
import objectstore.ObjectStoreManager2;

import app.cache3.CacheUsage;

import app.core.PreferenceApi;

import app.dcp.UidResolverApi;

/**
 * Abstract and never instantiated here, so it is used only through its static methods despite
 * implementing MembersInjector.
 */
public abstract class DebugActivityInjector implements MembersInjector {

  public static void injectCacheUsage(final DebugActivity object, final CacheUsage dependency) {
    object.cacheUsage = dependency;
  }

  public static void injectDataSourceFactory(final DebugActivity object, final DataSourceFactory dependency) {
    object.dataSourceFactory = dependency;
  }

  public static void injectAccountStats(final DebugActivity object, final AccountStats dependency) {
    object.accountStats = dependency;
  }

  public static void injectPreferences(final DebugActivity object, final PreferenceApi dependency) {
    object.preferences = dependency;
  }

  public static void injectObjectStoreManager(final DebugActivity object, final ObjectStoreManager2 dependency) {
    object.objectStoreManager = dependency;
  }

  public static void injectUidResolver(final DebugActivity object, final UidResolverApi dependency) {
    object.uidResolver = dependency;
  }

}
