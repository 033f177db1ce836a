package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.manager.EventBus;
import com.velledex.utilities.SettingsDefaults;

import java.util.List;

import app.reporting.AnalyticsTracker;
import app.cache3.CacheSettings;
import app.core.ConnectionManager;
import app.core.PrefStore;
import app.core.PreferenceApi;
import app.problemreport.AutoSecureController;

/**
 * The program's feature manager: the features (optimize, block, secure, bond, ZTNA) and their
 * switches as {@link FeatureManager} keeps them, for the application context.
 */
public class CacheEngine extends FeatureManager {

  public final Context context;

  public CacheEngine(Context context, PreferenceApi settings, EventBus eventBus, PrefStore eventSender,
      SettingsDefaults appContext, AnalyticsTracker analytics, ConnectionManager networkChecker,
      DataCompressionProxyManager dcpManager, CacheSettings networkDetails, AutoSecureController forwardingResolver) {
    super(settings, eventBus, eventSender, appContext, analytics, networkChecker, dcpManager, networkDetails,
        forwardingResolver);
    this.context = context;
  }

  /** The items this manager manages: every configured feature, in display order. */
  @Override
  public List getItems() {
    return getAllFeatures();
  }
}
