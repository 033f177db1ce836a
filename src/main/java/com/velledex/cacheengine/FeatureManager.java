/*
 * Keeps the app's features (optimize, encrypt, bond, block, ZTNA) switched on or off through
 * preferences and answers whether each is on, allowed on a connection, or shown in the UI. Each
 * setter writes an override pref plus the sub-prefs that make up the feature, records an analytics
 * event, then notifies registered listeners. The static is...FeatureOn checks combine those prefs
 * with the license and the global config. Bond and ZTNA results are cached in static volatile
 * flags shared by all instances, so onSettingChanged or the refresh methods must recompute them
 * after their prefs change.
 */
package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.FeatureConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.OptimizeConfig;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.manager.EventBus;
import com.velledex.utilities.SettingsDefaults;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import app.reporting.AnalyticsTracker;
import app.notifications.ProductLicense;
import app.cache3.CacheSettings;
import app.cache3.FeatureListener;
import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.FeatureManagerApi;
import app.core.FeatureType;
import app.activation.NetworkUtils2;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PrefStore;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.SettingsReader;
import app.core.ValueGetter;
import app.otp.LicenseHelper;
import app.problemreport.AutoSecureController;
import app.notification.StatusInfo;
import app.notification.StatusManager;

/**
 * Enable/disable main features and store them in settings. Enabling a feature turns on the sub
 * settings that make up that feature.
 */
public abstract class FeatureManager implements FeatureManagerApi {

  /**
   * Static so that the static feature checks below can log too.
   */
  public static final Logger logger = MoboLogger.INSTANCE.getLogger(FeatureManager.class.getSimpleName());

  /**
   * Notifications iterate a copy from copyListeners, never this list directly.
   */
  public final List<FeatureListener> listeners = Collections.synchronizedList(new ArrayList<>());
  /**
   * The instance checks all read this store; their static counterparts take the settings as an
   * argument instead.
   */
  public final PreferenceApi settings;
  public final EventBus eventBus;
  public final PrefStore eventSender;
  public final SettingsDefaults appContext;
  public final AnalyticsTracker analytics;
  /**
   * Decides whether optimization is active on a connection (handleMessage) and is passed to
   * dcpManager when a forwarding config is looked up.
   */
  public final ConnectionManager networkChecker;
  /**
   * dcpManager, networkDetails and forwardingResolver are used together by isWifiPrivacyActive and
   * isServicePaused to work out forwarding for a connection.
   */
  public final DataCompressionProxyManager dcpManager;
  public final CacheSettings networkDetails;
  public final AutoSecureController forwardingResolver;

  // lazily computed flags, volatile for double-checked locking
  public static volatile Boolean cachedZtnaEnabled = null;
  /**
   * Null means not computed yet. The first is...FeatureOn call fills the flag from the settings it
   * is given. Later calls return it whatever settings they pass, until refreshBondFlag or
   * refreshZtnaFlag recomputes it. Being static, one value serves every instance.
   */
  public static volatile Boolean cachedBondEnabled = null;

  public FeatureManager(final PreferenceApi settings, final EventBus eventBus,
      final PrefStore eventSender,
      final SettingsDefaults appContext,
      final AnalyticsTracker analytics, final ConnectionManager networkChecker,
      final DataCompressionProxyManager dcpManager,
      final CacheSettings networkDetails,
      final AutoSecureController forwardingResolver) {
    this.settings = settings;
    this.eventBus = eventBus;
    this.eventSender = eventSender;
    this.appContext = appContext;
    this.analytics = analytics;
    this.networkChecker = networkChecker;
    this.dcpManager = dcpManager;
    this.networkDetails = networkDetails;
    this.forwardingResolver = forwardingResolver;
  }

  /**
   * Decisions per domain whether its IPv6 (and its UDP) traffic is handled, worked out once per
   * configuration: a configuration change clears them (CacheEngineModule.provideCacheEngine).
   */
  public final Map<String, Boolean> ipv6DomainCache = new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * ConcurrentHashMap rejects null keys, which is why the accessors below check the domain for
   * null before touching either map.
   */
  public final Map<String, Boolean> udpDomainCache = new java.util.concurrent.ConcurrentHashMap<>();
  /** The server quota levels (percent used) the user was already reminded of. */
  public final java.util.Set<Integer> serverQuotaReminders = java.util.Collections.newSetFromMap(
      new java.util.concurrent.ConcurrentHashMap<Integer, Boolean>());

  /** The cached IPv6 decision of the domain; null when not worked out yet. */
  public Boolean getIpv6Decision(final String domain) {
    // A null domain yields null, meaning "not worked out", instead of reaching
    // ConcurrentHashMap.get, which throws on a null key.
    return domain == null ? null : ipv6DomainCache.get(domain);
  }

  /**
   * Null domains are never stored, so they always look not worked out. A second put for the same
   * domain overwrites the earlier decision.
   */
  public void putIpv6Decision(final String domain, final boolean allowed) {
    if (domain != null) {
      ipv6DomainCache.put(domain, allowed);
    }
  }

  public Boolean getUdpDecision(final String domain) {
    return domain == null ? null : udpDomainCache.get(domain);
  }

  public void putUdpDecision(final String domain, final boolean allowed) {
    if (domain != null) {
      udpDomainCache.put(domain, allowed);
    }
  }

  /**
   * Whether the engine is restarted when the system's background execution limits stopped it: while
   * some feature is on and the app did not disable itself for excessive restarts.
   */
  public static boolean isBackgroundRestartEnabled(final PreferenceApi settings) {
    // Because of the short-circuit &&, the feature checks, which may fill the static caches, are
    // skipped once the app has disabled itself.
    return !settings.isPrefEnabled(PrefKey.DISABLED_EXCESSIVE_RESTARTS) && isAnyFeatureOn(settings);
  }

  /** Wi-Fi scan results are needed by bonding (candidate networks) and secure Wi-Fi (open networks nearby). */
  public boolean isWifiScanEnabled() {
    return isBondOn() || isSecureOn();
  }

  /** After a change of the preferences the VPN is restarted when some feature is on and a network is up. */
  public boolean shouldRestartVpn(final ConnectionType connectionType) {
    // A null or NONE connection type never triggers a restart, whatever features are on.
    return connectionType != null && connectionType != ConnectionType.NONE && isAnyFeatureEnabled();
  }

  /** The features that need the device's location (Wi-Fi names and places): secure Wi-Fi and bonding. */
  public boolean isLocationFeatureEnabled() {
    return isSecureOn() || isBondOn();
  }

  /** The VPN runs while any feature is on. */
  public boolean isVpnEnabled() {
    return isAnyFeatureEnabled();
  }

  /** Whether Wi-Fi privacy (encrypting open Wi-Fi) is switched on; the services pass it to doOnWifiPrivacychanged. */
  public boolean isWifiConnected() {
    return settings.isPrefEnabled(PrefKey.WIFI_PRIVACY);
  }

  public void clearIpv6DomainCache() {
    // After clearing, each domain is worked out again on its next lookup.
    ipv6DomainCache.clear();
  }

  public void clearUdpDomainCache() {
    udpDomainCache.clear();
  }

  /** Forgets the server quota's expiration, so the quota is worked out again. */
  public void clearServerQuotaState() {
    // Only the expiration pref is removed. The reminder levels are a separate set, cleared by
    // clearServerQuotaReminders.
    settings.clearPref(PrefKey.SERVER_QUOTA_EXPIRATION_DATE);
  }

  /** Returns true the first time for a level: the user is reminded of each level once. */
  public boolean markServerQuotaReminder(final int level) {
    return serverQuotaReminders.add(level);
  }

  public void clearServerQuotaReminders() {
    // After clearing, markServerQuotaReminder returns true again for every level.
    serverQuotaReminders.clear();
  }

  public void addListener(final FeatureListener listener) {
    // List.add accepts duplicates, so a listener added twice is called twice per notification.
    listeners.add(listener);
  }

  /**
   * Return copy of listeners so that callbacks may modify the list while it is iterated.
   *
   * @return copy of listeners
   */
  public final List<FeatureListener> copyListeners() {
    return new ArrayList<>(listeners);
  }

  /**
   * Looks up the policy named by WIFI_BONDING_POLICY and copies its values into the load-balance
   * prefs: element 0, parsed as an int, becomes the Wi-Fi threshold, and element 1 is stored as
   * the percent string. For an unknown label only the label is reset to the default; the
   * load-balance prefs keep their previous values until the next call.
   */
  public void applyBondingPolicy() {
    final String bondingPolicyLabel = settings.getString(PrefKey.WIFI_BONDING_POLICY);

    final WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();
    try {
      final String[] values = config.getPolicyValues(bondingPolicyLabel);
      settings.putStringPref(PrefKey.WIFI_LOADBAL_PERCENT, values[1]);
      // Integer.parseInt throws NumberFormatException for a non-numeric value, and only
      // NotFoundException is caught here.
      settings.setIntPref(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD, Integer.parseInt(values[0]));
    } catch (NotFoundException e) {
      logger.warn("Current bonding policy does not exist: {}", bondingPolicyLabel);
      resetBondingPolicy();
    }
  }

  /**
   * Same lookup as applyBondingPolicy, but only to check that the stored label exists. The values
   * are discarded and the load-balance prefs are left untouched.
   */
  public void validateBondingPolicy() {
    final String bondingPolicyLabel = settings.getString(PrefKey.WIFI_BONDING_POLICY);

    final WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();
    try {
      config.getPolicyValues(bondingPolicyLabel);
    } catch (NotFoundException e) {
      logger.warn("Current bonding policy does not exist: {}", bondingPolicyLabel);
      resetBondingPolicy();
    }
  }

  /**
   * Stores the bonding config's default policy label. Both lookups above fall back to it when the
   * stored label is unknown.
   */
  public final void resetBondingPolicy() {
    final WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();

    final String policy = config.getPolicy();
    settings.putStringPref(PrefKey.WIFI_BONDING_POLICY, policy);
    logger.warn("Resetting bonding policy to default: {}", policy);
  }

  public void setOptimizeEnabled(final boolean enabled) {
    settings.setBooleanPref(PrefKey.FEATURE_OVERRIDE_OPTIMIZE, enabled);

    // a disabled optimization level is reset to its default
    if (settings.getString(PrefKey.OPTIMIZATION_LEVEL)
        .equals(OptimizeConfig.OPTIMIZATION_LEVEL_DISABLED_STR)) {
      settings.resetPref(PrefKey.OPTIMIZATION_LEVEL);
    }

    // After the possible reset, the stored level must pass OptimizeConfig.isValid, checked before
    // analytics and listeners run.
    Preconditions2.checkState(OptimizeConfig.isValid(settings.getString(PrefKey.OPTIMIZATION_LEVEL)));

    // Each feature tracks a pair of event codes with the current time, the first when enabling and
    // the second when disabling; here they are 0 and 1.
    analytics.track(System.currentTimeMillis(), enabled ? 0 : 1);
    // Listeners receive the previous state, taken as the opposite of the new one, so enabling
    // passes false. This happens even when the feature already had the requested state.
    notifyListenersEnabledState(!enabled);
  }

  /**
   * Bond is usable when three things hold: the connection is Wi-Fi or the keep-VPN-on-cellular
   * pref is set; the bond feature is on; and the global bonding config either does not require
   * Wi-Fi privacy or privacy is active for the connection. Example: on cellular with the keep pref
   * off, the result is false whatever else holds.
   */
  public final boolean canUseBondOnNetwork(final ConnectionInfo info) {
    return (info.getConnectionType() == ConnectionType.WIFI || settings.getBoolean(PrefKey.BOND_KEEP_VPN_ON_CELLULAR))
        && isBondOn() && (!MoboConfigInstance.get().getGlobal().getWifiBonding().isRequireWifiPrivacy()
        || isWifiPrivacyActive(info));
  }

  /**
   * Enables or disables the block feature. Disabling turns off safe DNS and the blacklist;
   * enabling turns on whichever of them is available in the global config.
   */
  public void setBlockEnabled(final boolean enabled) {
    settings.setBooleanPref(PrefKey.FEATURE_OVERRIDE_BLOCK, enabled);

    if (!enabled) {
      settings.setBooleanPref(PrefKey.DNS_USE_SAFE_DNS, false);
      // The blacklist pref is written only when it is currently on, while safe DNS is written
      // unconditionally.
      if (settings.getBoolean(PrefKey.BLACKLIST_ENABLED)) {
        settings.setBooleanPref(PrefKey.BLACKLIST_ENABLED, false);
      }
    } else {
      final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
      // activate blocking if available in config
      if (globalConfig.getDns().isAvailable()) {
        settings.setBooleanPref(PrefKey.DNS_USE_SAFE_DNS, true);
      }

      // Each part is enabled only if its config is available. If neither is, both stay off and
      // isBlockFeatureOn stays false even though the override is now true.
      if (globalConfig.getBlacklistConfig().isAvailable()) {
        settings.setBooleanPref(PrefKey.BLACKLIST_ENABLED, true);
      }
    }

    analytics.track(System.currentTimeMillis(), enabled ? 6 : 7);
    notifyListenersEnabledState(!enabled);
  }


  /**
   * Dispatches to the per-feature setter, each of which writes its prefs, tracks the change and
   * notifies listeners. Any other FeatureType value throws IllegalStateException.
   */
  public void setFeatureEnabled(final FeatureType feature, final boolean enable) {
    switch (feature) {
      case OPTIMIZE:
        setOptimizeEnabled(enable);
        break;
      case ENCRYPT:
        setSecureEnabled(enable);
        break;
      case BOND:
        setBondEnabled(enable);
        break;
      case BLOCK:
        setBlockEnabled(enable);
        break;
      case ZTNA:
        setZtnaEnabled(enable);
        break;
      default:
        throw new IllegalStateException(("Invalid feature " + feature));
    }
  }

  public void setSecureEnabled(final boolean enabled) {
    settings.setBooleanPref(PrefKey.FEATURE_OVERRIDE_SECURE, enabled);
    // isSecureFeatureOn needs both this pref and the override, plus the license, so the two are
    // written together.
    settings.setBooleanPref(PrefKey.WIFI_PRIVACY, enabled);

    analytics.track(System.currentTimeMillis(), enabled ? 2 : 3);
    notifyListenersEnabledState(!enabled);
  }

  public void setBondEnabled(final boolean enabled) {
    setBondEnabledWithTransform(enabled, null);
  }

  /**
   * The optional transform may remap the requested value. Its result is cast to Boolean: a
   * non-Boolean result throws ClassCastException, and null throws NullPointerException when
   * unboxed into enabled.
   */
  public void setBondEnabledWithTransform(boolean enabled, ValueGetter transform) {
    if (transform != null) {
      //allow transform to map function result to a different value
      enabled = (Boolean) transform.func(enabled);
    }
    // The override, load-balance and DOUBLE_TAP prefs all get the same value. computeBondFlag
    // needs the override plus either of the other two.
    settings.setBooleanPref(PrefKey.FEATURE_OVERRIDE_BOND, enabled);
    settings.setBooleanPref(PrefKey.WIFI_LOADBAL_ENABLED, enabled);

    settings.setBooleanPref(PrefKey.DOUBLE_TAP, enabled);
    // Recomputes the static bond cache at once, so isBondOn already reflects the new prefs when
    // analytics and listeners run.
    refreshBondFlag(settings);

    analytics.track(System.currentTimeMillis(), enabled ? 4 : 5);
    notifyListenersEnabledState(!enabled);
  }

  public void setZtnaEnabled(boolean enabled) {
    // Only the override is written. computeZtnaFlag also needs ZTNA_ENABLED and the license.
    settings.setBooleanPref(PrefKey.FEATURE_OVERRIDE_ZTNA, enabled);

    analytics.track(System.currentTimeMillis(), enabled ? 10 : 11);
    notifyListenersEnabledState(!enabled);
  }

  public List getAllFeatures() {
    // Every feature enabled in the global feature config, including those with no or negative
    // display order, sorted by display order.
    return getOrderedFeatures(false);
  }

  public List getHiddenFeatures() {
    // Starts from a copy of all features and lets FeatureUIConfig.removeMatchingFeatures take out
    // entries matching the configured display list. The copy is what is returned, so
    // getAllFeatures' list is not modified.
    final List displayOrderAsUIFeatureList =
            MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderAsUIFeatureList();

    final List allFeatures = getAllFeatures();
    final ArrayList hiddenFeatures = new ArrayList<>(allFeatures);

    FeatureUIConfig.removeMatchingFeatures(hiddenFeatures, displayOrderAsUIFeatureList);

    return hiddenFeatures;
  }

  public String getOptimizationLevelName() {
    return getOptimizationLevel(settings);
  }

  /**
   * Picks a localized-text key by connection type and returns LocalizedTextConfig.get for it. On
   * Wi-Fi the text depends only on bond; on cellular it depends only on optimize. Example:
   * cellular with optimize off gives statusNotRunning.
   */
  public String getStatusText(final ConnectionType connectionType) {
    final boolean isWifiBoostEnabled = isBondOn();
    final boolean isOptimizationEnabled = isOptimizeOn();
    String statusKey;

    if (connectionType == ConnectionType.WIFI) {
      if (isWifiBoostEnabled) {
        statusKey = LocalizedTextConfig.CustomizableStrings.statusSecuredAndBoostedWifi.name();
      } else {
        statusKey = LocalizedTextConfig.CustomizableStrings.statusSecuredWifi.name();
      }
    } else if (ConnectionInfo.isCellularType(connectionType)) {
      statusKey = isOptimizationEnabled ? LocalizedTextConfig.CustomizableStrings.statusOptimizedCellular.name() : LocalizedTextConfig.CustomizableStrings.statusNotRunning.name();
    } else {
      // Any connection type other than Wi-Fi, cellular or NONE fails this check.
      Preconditions2.checkState(connectionType == ConnectionType.NONE);
      statusKey = LocalizedTextConfig.CustomizableStrings.statusNoNetworkConnection.name();
    }

    return LocalizedTextConfig.get(statusKey);
  }

  /** The subscription dialog's texts (SubscriptionsActivity): see getSubscriptionDialogText. */
  public AuthFlowContext getSubscriptionDialogContent(final ProductLicense license, final boolean isPurchase) {
    return getSubscriptionDialogText(license, isPurchase);
  }

  /**
   * For each text, the billing config's value is used unless StringUtils.isEmpty reports it empty,
   * in which case the license's text is used. Descriptions try the config, then the long
   * description, then the short one. isPurchase selects the subscribe texts over the unsubscribe
   * texts.
   */
  public AuthFlowContext getSubscriptionDialogText(final ProductLicense license,
      final boolean isPurchase) {
    String title;
    String desc;
    String primaryButton;
    String secondaryButton;
    String negativeButton;

    final BillingConfig config = MoboConfigInstance.get().getGlobal().getBillingConfig();

    if (isPurchase) {
      title = config.getSubscribeTitleText();
      if (StringUtils.isEmpty(title)) {
        title = license.getLocalizedLicenseName();
      }

      desc = config.getSubscribeMessageText();
      if (StringUtils.isEmpty(desc)) {
        desc = license.getLocalizedLongDescription();
      }

      if (StringUtils.isEmpty(desc)) {
        desc = license.getLocalizedShortDescription();
      }

      // Only the purchase description goes through license.localize; the unsubscribe description
      // is used as returned.
      desc = (license.localize(desc));

      primaryButton = config.getSubscribeButtonText();
      if (StringUtils.isEmpty(primaryButton)) {
        primaryButton = license.getLocalizedPurchaseButtonTextInactive();
      }

      // The confirmation text is used as read from the config, with no fallback.
      secondaryButton = config.getConfirmSubscriptionButtonText();
    } else {
      title = config.getUnsubscribeTitleText();
      if (StringUtils.isEmpty(title)) {
        title = license.getLocalizedLicenseName();
      }

      desc = config.getUnsubscribeMessageText();
      if (StringUtils.isEmpty(desc)) {
        desc = license.getLocalizedLongDescription();
      }

      if (StringUtils.isEmpty(desc)) {
        desc = license.getLocalizedShortDescription();
      }

      primaryButton = config.getUnsubscribeButtonText();
      if (StringUtils.isEmpty(primaryButton)) {
        primaryButton = license.getLocalizedPurchaseButtonTextActive();
      }

      // Read again from the config without the fallback the primary button got, so it can be empty
      // while the primary button is not.
      secondaryButton = config.getUnsubscribeButtonText();
    }

    // The cancel text is shared by both dialogs.
    negativeButton = config.getUnsubscribeCancelButtonText();

    // The constructor takes the negative button before the secondary one, unlike the order of the
    // locals above.
    return new AuthFlowContext(title, desc, primaryButton, negativeButton, secondaryButton);
  }

  /**
   * Collects the features enabled in the global feature config in a fixed order (BLOCK, ENCRYPT,
   * BOND, ZTNA, OPTIMIZE), then sorts them by the configured display order. With visibleOnly,
   * features without an order or with a negative order are dropped before sorting.
   */
  public static List<FeatureType> getOrderedFeatures(final boolean visibleOnly) {
    final List<FeatureType> features = new ArrayList<>();

    final FeatureConfig featureConfig = MoboConfigInstance.get().getGlobal().getFeature();
    if (featureConfig.isBlockEnabled()) {
      features.add(FeatureType.BLOCK);
    }
    if (featureConfig.isSecureEnabled()) {
      features.add(FeatureType.ENCRYPT);
    }
    if (featureConfig.isBondEnabled()) {
      features.add(FeatureType.BOND);
    }
    if (featureConfig.isZtnaEnabled()) {
      features.add(FeatureType.ZTNA);
    }
    if (featureConfig.isOptimizeEnabled()) {
      features.add(FeatureType.OPTIMIZE);
    }

    final Map displayOrder =
            MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderMapWithUIFeature();

    if (visibleOnly) {
      // Example: with orders {BOND=1, BLOCK=-1} and no entry for ENCRYPT, only BOND survives.
      features.removeIf(f -> {
        final Integer order = (Integer) displayOrder.get(f);
        return (order == null || order < 0);
      });
    }

    // sort by display order, features without an order go last
    features.sort(new Comparator<FeatureType>() {
      @Override
      public int compare(final FeatureType f1, final FeatureType f2) {
        final Integer order1 = (Integer) displayOrder.get(f1);
        final Integer order2 = (Integer) displayOrder.get(f2);
        // Example: ENCRYPT=2, BLOCK=0 and no order for BOND give BLOCK, ENCRYPT, BOND. List.sort
        // is stable, so features without an order keep their fixed insertion order among
        // themselves.
        if (order1 == null && order2 == null) {
          return 0;
        }
        if (order1 == null) {
          return 1;
        }
        if (order2 == null) {
          return -1;
        }

        return order1 - order2;
      }
    });

    return features;
  }

  /**
   * Keeps the ordered features that isFeatureAllowed accepts for the connection, preserving
   * display order.
   */
  public static List getActiveFeatures(final ConnectionType connectionType,
      final SettingsReader settings, final boolean isCurrent,
      final boolean visibleOnly) {
    final List<FeatureType> res = new ArrayList<>();
    List<FeatureType> features = getOrderedFeatures(visibleOnly);

    for (FeatureType feature : features) {
      try {
        if (isFeatureAllowed(feature, connectionType, settings, isCurrent)) {
          res.add(feature);
        }
      } catch (Exception e) {
        throw new IllegalStateException(("FeatureUIConfig.getDisplayOrderAsUIFeatureList() feature name invalid="
            + feature));
      }
    }

    return res;
  }

  public static List getActiveFeaturesFor(final FeatureManager fm,
      final ConnectionType connType, final boolean isCurrent,
      final boolean visibleOnly) {
    // Reads the settings field from fm, so fm must not be null.
    return getActiveFeatures(connType, fm.settings, isCurrent, visibleOnly);
  }

  /**
   * Builds one status entry per feature from the StatusManager. Duplicate features collapse into
   * one key, and HashMap iteration order is unspecified, which is why filterFeaturesByStatus takes
   * an order.
   */
  public static Map getFeatureStatusMap(final List<FeatureType> features,
      final StatusManager statusManager) {
    final Map statusMap = new HashMap<>();
    for (FeatureType feature : features) {
      statusMap.put(feature, statusManager.getStatusApi(feature).getFeatureStatus());
    }
    return statusMap;
  }

  /**
   * Sort displayList in the order it is specified in sortByOrder.
   *
   * @param displayList  List of features to sort
   * @param sortByOrder  List that specifies the sort order for the features
   * @return Sorted displayList
   */
  public static List<FeatureType> sortByOrder(final List<FeatureType> displayList,
      final List sortByOrder) {
    // indexOf returns -1 for features missing from sortByOrder, so those sort before all listed
    // ones. Example: order [BOND, BLOCK] and list [BLOCK, ZTNA, BOND] give [ZTNA, BOND, BLOCK].
    // The list is sorted in place and returned.
    Collections.sort(displayList, new Comparator<FeatureType>() {
      @Override
      public int compare(final FeatureType o1, final FeatureType o2) {
        final int index1 = sortByOrder.indexOf(o1);
        final int index2 = sortByOrder.indexOf(o2);
        return index1 - index2;
      }
    });
    return displayList;
  }

  /**
   * Keeps the features whose status equals one of desiredStates; with no desired states the result
   * is empty. Without an order, the result follows the map's iteration order.
   */
  public static List filterFeaturesByStatus(final Map<FeatureType, ?> statusMap,
      final List order, final StatusInfo.StatusState... desiredStates) {
    final List included = Arrays.asList(desiredStates);
    final List<FeatureType> filtered = new ArrayList<>();
    final Iterator<FeatureType> iterator = statusMap.keySet().iterator();
    while (iterator.hasNext()) {
      final FeatureType feature = iterator.next();
      if (included.contains(statusMap.get(feature))) {
        filtered.add(feature);
      }
    }
    return order != null ? sortByOrder(filtered, order) : filtered;
  }

  public static String getOptimizationLevel(final SettingsReader settings) {
    return settings.getString(PrefKey.OPTIMIZATION_LEVEL);
  }

  public static boolean isOptimizeFeatureOn(final SettingsReader settings) {
    // On when the override is set, the license allows it, and either the level is not the disabled
    // level or an optimize whitelist is configured. Example: a disabled level with a configured
    // whitelist still counts as on.
    return settings.getBoolean(PrefKey.FEATURE_OVERRIDE_OPTIMIZE)
        && (!getOptimizationLevel(settings).equals(OptimizeConfig.OPTIMIZATION_LEVEL_DISABLED_STR)
        || MoboConfigInstance.get().getGlobal().isOptimizeWhitelistConfigured())
        && LicenseHelper.isFeatureAvailable(settings, FeatureType.OPTIMIZE);
  }

  public static boolean isAnyFeatureOn(final PreferenceApi settings) {
    // ENABLED is the master switch. All five checks are evaluated before combining, so the bond
    // and ZTNA caches get filled even while it is off.
    final boolean enabled = settings.getBoolean(PrefKey.ENABLED);
    final boolean isFeatureSecureOn = isSecureFeatureOn(settings);
    final boolean isFeatureBondOn = isBondFeatureOn(settings);
    final boolean isFeatureOptimizeOn = isOptimizeFeatureOn(settings);
    final boolean isFeatureBlockOn = isBlockFeatureOn(settings);
    final boolean isFeatureZtnaOn = isZtnaFeatureOn(settings);

    return enabled && (isFeatureSecureOn || isFeatureBondOn || isFeatureOptimizeOn
        || isFeatureBlockOn || isFeatureZtnaOn);
  }

  public static boolean isFeatureAllowed(final FeatureType feature,
      final ConnectionType connectionType, final SettingsReader settings,
      final boolean isCurrent) {
    // Computed up front, although only the ZTNA case uses it.
    final boolean isZtnaSupported = ConnectionInfo.isZtnaSupported(connectionType);
    switch (feature) {
      case OPTIMIZE: {
        // With isCurrent false, only whether the feature is on is asked. With isCurrent true, the
        // connection must also suit it: cellular for optimize, Wi-Fi for encrypt and bond, safe
        // web for block, ZTNA support for ZTNA.
        return isOptimizeFeatureOn(settings) && (!isCurrent || ConnectionInfo.isCellularType(connectionType));
      }
      case ENCRYPT: {
        return isSecureFeatureOn(settings) && (!isCurrent || connectionType == ConnectionType.WIFI);
      }
      case BOND: {
        return isBondFeatureOn(settings) && (!isCurrent || connectionType == ConnectionType.WIFI);
      }
      case BLOCK: {
        return isBlockFeatureOn(settings) && (!isCurrent || isSafeWebEnabled(settings, connectionType));
      }
      case ZTNA: {
        return isZtnaFeatureOn(settings) && (!isCurrent || isZtnaSupported);
      }
      default: {
        // False is returned for an unhandled type if this check returns.
        Preconditions2.checkArgument(false, "Invalid feature {}", feature);
      }
    }
    return false;
  }

  /**
   * If a given connection type doesn't have an associated DnsProtocolConfig, safeWeb is treated
   * as off for that connection type.
   *
   * @param settings Store for user + policy prefs
   * @param connectionType {@link ConnectionType}
   *
   * @return true if safeWeb is currently enabled
   */
  public static boolean isSafeWebEnabled(final SettingsReader settings,
      final ConnectionType connectionType) {
    boolean isSafeWebDnsAvailable = true;
    try {
      // Only the existence of a config matters; the returned config is discarded.
      DnsProtocolConfig.getDnsProtocolConfig(settings, connectionType);
    } catch (NotFoundException e) {
      isSafeWebDnsAvailable = false;
      logger.debug("isSafeWebEnabled: no DnsProtocolConfig for {}", connectionType);
    }

    // Example: block is on, but with no DNS protocol config for cellular the result is false for
    // cellular.
    return isSafeWebDnsAvailable && isBlockFeatureOn(settings);
  }

  public static boolean isBlockFeatureOn(final SettingsReader settings) {
    // On when the override is set, at least one of blacklist or safe DNS is on, and the license
    // allows it. Read fresh on every call, with no cache.
    return settings.getBoolean(PrefKey.FEATURE_OVERRIDE_BLOCK) && (settings.getBoolean(
        PrefKey.BLACKLIST_ENABLED) || settings.getBoolean(
        PrefKey.DNS_USE_SAFE_DNS)) && LicenseHelper.isFeatureAvailable(settings,
        FeatureType.BLOCK);
  }

  public static boolean isSecureFeatureOn(final SettingsReader settings) {
    // Like block, computed on every call from the override, WIFI_PRIVACY and the license.
    return settings.getBoolean(PrefKey.FEATURE_OVERRIDE_SECURE)
        && settings.getBoolean(PrefKey.WIFI_PRIVACY) && LicenseHelper.isFeatureAvailable(settings,
        FeatureType.ENCRYPT);
  }

  public boolean isVpnAlwaysOnFor(final ConnectionType connectionType) {
    return isVpnAlwaysOn(settings, connectionType);
  }

  /**
   * Determine if VPN should remain active right now: true if bond is on and
   * BOND_KEEP_VPN_ON_CELLULAR is enabled, or if safeWeb is enabled for the connection type.
   *
   * @param connectionType {@link ConnectionType}
   *
   * @return true if VPN should be currently kept active
   */
  public static boolean isVpnAlwaysOn(final PreferenceApi settings,
      final ConnectionType connectionType) {
    boolean isSimpleBondOn = isBondFeatureOn(settings);
    boolean keepVpnOnCellular = settings.getBoolean(PrefKey.BOND_KEEP_VPN_ON_CELLULAR);

    // && binds tighter than ||, so the result is (bond on and keep-on-cellular) or safe web for
    // the connection; safe web alone is enough.
    boolean isVpnAlwaysOn = isSimpleBondOn
        && keepVpnOnCellular || isSafeWebEnabled(settings, connectionType);
    logger.debug("isVpnAlwaysOn={} bond={} KEEP_VPN_ON={}", isVpnAlwaysOn, isSimpleBondOn,
        keepVpnOnCellular);
    return isVpnAlwaysOn;
  }

  public static boolean isBondFeatureOn(final SettingsReader settings) {
    // The volatile read skips the lock once the flag is set. The re-check inside the class lock
    // keeps a second thread from recomputing. The first caller's settings decide the value.
    if (cachedBondEnabled == null) {
      synchronized (FeatureManager.class) {
        if (cachedBondEnabled == null) {
          cachedBondEnabled = computeBondFlag(settings);
        }
      }
    }
    return cachedBondEnabled;
  }

  public static boolean computeBondFlag(final SettingsReader settings) {
    // Requires the override, either DOUBLE_TAP or load-balance, and the license.
    return settings.getBoolean(PrefKey.FEATURE_OVERRIDE_BOND) && (settings.getBoolean(
        PrefKey.DOUBLE_TAP) || settings.getBoolean(PrefKey.WIFI_LOADBAL_ENABLED))
        && LicenseHelper.isFeatureAvailable(settings, FeatureType.BOND);
  }

  public static boolean isZtnaFeatureOn(final SettingsReader settings) {
    // Same double-checked pattern and first-caller rule as the bond flag.
    if (cachedZtnaEnabled == null) {
      synchronized (FeatureManager.class) {
        if (cachedZtnaEnabled == null) {
          cachedZtnaEnabled = computeZtnaFlag(settings);
        }
      }
    }
    return cachedZtnaEnabled;
  }

  public static boolean computeZtnaFlag(final SettingsReader settings) {
    // Requires the override, ZTNA_ENABLED and the license.
    return settings.getBoolean(PrefKey.FEATURE_OVERRIDE_ZTNA) && settings.getBoolean(PrefKey.ZTNA_ENABLED)
        && LicenseHelper.isFeatureAvailable(settings, FeatureType.ZTNA);
  }

  /** Recomputes the cached feature state that depends on the given pref key. */
  public static void onSettingChanged(final PrefKey key, final PreferenceApi settings) {
    // LICENSE_ACTIVE refreshes both flags because both computations consult
    // LicenseHelper.isFeatureAvailable. Keys for optimize, secure and block need no refresh, since
    // those are computed on every call.
    switch (key) {
      case LICENSE_ACTIVE:
        refreshZtnaFlag(settings);
        refreshBondFlag(settings);
        break;
      case FEATURE_OVERRIDE_ZTNA:
      case ZTNA_ENABLED:
        refreshZtnaFlag(settings);
        break;
      case FEATURE_OVERRIDE_BOND:
      case DOUBLE_TAP:
      case WIFI_LOADBAL_ENABLED:
        refreshBondFlag(settings);
        break;
      default:
        break;
    }
  }

  public boolean isOptimizeActiveFor(final ConnectionInfo connectionInfo) {
    // The && skips handleMessage entirely when optimize is off.
    return isOptimizeFeatureOn(settings)
        && networkChecker.handleMessage(connectionInfo);
  }

  public boolean isOptimizeOn() {
    return isOptimizeFeatureOn(settings);
  }

  public boolean isAnyFeatureEnabled() {
    return isAnyFeatureOn(settings);
  }

  public boolean isFeatureOn(final FeatureType feature) {
    // Feature types not listed here report true.
    switch (feature) {
      case OPTIMIZE:
        return isOptimizeOn();
      case ENCRYPT:
        return isSecureOn();
      case BOND:
        return isBondOn();
      case BLOCK:
        return isBlockOn();
      case ZTNA:
        return isZtnaOn();
      default:
        return true;
    }
  }

  public boolean isFeatureAllowedNow(final FeatureType feature,
      final ConnectionType connectionType,
      final boolean isCurrent) {
    return isFeatureAllowed(feature, connectionType, settings, isCurrent);
  }

  public boolean shouldNotifyOpenWifi() {
    // The NOTIFY_OPEN_WIFI pref alone is not enough; secure or bond must also be on.
    return settings.getBoolean(PrefKey.NOTIFY_OPEN_WIFI) && (isSecureOn() || isBondOn());
  }

  public boolean isServicePaused(final boolean logIt, final ConnectionInfo connInfo) {
    boolean isServicePaused = false;
    DataCompressionProxyForwardingConfig dcpConfig = null;

    // First branch applies when optimize is off, the server region parses to AUTO and Wi-Fi
    // privacy is active. The service is then paused unless the DCP config enables forwarding or
    // the global restrict-network config covers this connection's type (Wi-Fi or cellular).
    if (!isOptimizeFeatureOn(settings) && NetworkUtils2.parseServerRegion(settings.getString(PrefKey.DCP_SERVER_REGION)) == NetworkUtils2.AUTO && isWifiPrivacyActive(connInfo)) {
      dcpConfig = dcpManager.getDcpConfig(connInfo, settings, networkChecker);
      if (!dcpConfig.isEnableForwarding() &&
          !(MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isWifi() && ConnectionType.WIFI.equals(connInfo.getConnectionType())) &&
          !(MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isCellular() && connInfo.isCellular())) {
        isServicePaused = true;
      }
    } else if (!MoboConfigInstance.get().getGlobal().isCollectionMode() && !isSafeWebEnabledFor(
        connInfo.getConnectionType()) && !isZtnaOn() && !canUseBondOnNetwork(
        connInfo) && !isOptimizeActiveFor(connInfo) && !isWifiPrivacyActive(
        connInfo) && (NetworkUtils2.parseServerRegion(
        settings.getString(PrefKey.DCP_SERVER_REGION))
        == NetworkUtils2.AUTO || !settings.getBoolean(PrefKey.PLACE_SHIFTING))) {
      // Otherwise, outside collection mode, the service pauses when none of safe web, ZTNA, usable
      // bond, active optimize or Wi-Fi privacy applies, and either the region is AUTO or place
      // shifting is off. Example: cellular, all features off, region AUTO gives paused.
      isServicePaused = true;
      if (logIt) {
        logger.warn("Service disabled");
      }
    }

    // dcpConfig is logged as null unless the first branch ran. This log repeats several checks,
    // including another dcpManager lookup through isWifiPrivacyActive.
    if (logIt) {
      logger.warn("isServicePaused: {} - connType={} hasvpn={}, revoked={}, SAFE_WEB_ENABLED={}, isSafeWebActive={} wifiPrivacy={}, region={}, collectionMode={} isCellularForwarding={} dcpConfig={}", isServicePaused, connInfo,
          settings.getBoolean(PrefKey.HASVPN), settings.getLongPref(PrefKey.VPN_REVOKED_TIMESTAMP) > 0, isBlockOn(), isSafeWebEnabledFor(
          connInfo.getConnectionType()), isWifiPrivacyActive(connInfo), NetworkUtils2.parseServerRegion(
          settings.getString(PrefKey.DCP_SERVER_REGION)), MoboConfigInstance.get().getGlobal().isCollectionMode(), networkChecker.isPaused(), dcpConfig);
    }

    return isServicePaused;
  }

  public boolean isSafeWebEnabledFor(final ConnectionType connectionType) {
    return isSafeWebEnabled(settings, connectionType);
  }

  public boolean isBlockOn() {
    return isBlockFeatureOn(settings);
  }

  public boolean isSecureOn() {
    return isSecureFeatureOn(settings);
  }

  public boolean isBondOn() {
    return isBondFeatureOn(settings);
  }

  public boolean isZtnaOn() {
    return isZtnaFeatureOn(settings);
  }

  public static void refreshBondFlag(final SettingsReader settings) {
    boolean nowEnabled = computeBondFlag(settings);
    cachedBondEnabled = nowEnabled;
    logger.debug("updateIsWifiBoosted: s_isWifiBoosted={}", nowEnabled);
  }

  public static void refreshZtnaFlag(final SettingsReader settings) {
    cachedZtnaEnabled = computeZtnaFlag(settings);
  }

  /**
   * Whether Wi-Fi privacy is active for the given connection: the secure feature is on and the
   * forwarding config of the connection enables Wi-Fi privacy.
   *
   * @param connInfo The current connection
   *
   * @return true if Wi-Fi privacy is active.
   */
  public boolean isWifiPrivacyActive(final ConnectionInfo connInfo) {
    // Fetched before the secure check, so dcpManager is consulted on every call whether or not
    // secure is on.
    final DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig(connInfo, settings, networkChecker);
    // Active only when secure is on and the forwarding config, auto-secure matching of the network
    // value and SSID, and the SSID's temporary-disable flag together enable Wi-Fi privacy.
    final boolean isWifiPrivacyActive = isSecureOn() && DataCompressionProxyForwardingConfig.isWifiPrivacyEnabled(
        dcpConfig, networkDetails, forwardingResolver,
        networkDetails.getValue(), connInfo.getSsid(),
        settings.getBoolean(PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID));

    // The extra matchesPair call and pref read happen only at debug level.
    if (logger.isDebugEnabled()) {
      logger.debug(
          "isUseSSL? {}, enableForwarding? {}, isAutoSecure? {}, swfTemporarilyDisabled? {}, isWifiPrivacyOn: {}",
          dcpConfig.isUseSSL(), dcpConfig.isEnableForwarding(),
          networkDetails.matchesPair(networkDetails.getValue(), connInfo.getSsid()),
          settings.getBoolean(PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID),
          isWifiPrivacyActive);
    }

    return isWifiPrivacyActive;
  }

  /**
   * Synchronized on the instance together with notifyListenersActivity, so for one instance the
   * two kinds of callbacks never run at the same time. Callbacks run on the caller's thread while
   * that lock is held.
   */
  public final synchronized void notifyListenersEnabledState(final boolean wasEnabled) {
    final List<FeatureListener> currentListeners = copyListeners();
    for (FeatureListener l : currentListeners) {
      l.onEnabledStateChanged(wasEnabled);
    }
  }

  public void postHideSafeWebChanged() {
    // Each hide method logs, then posts one PrefChangedEvent per pref that makes up the feature,
    // so subscribers re-read those prefs.
    logger.warn("hideSafeWebChanged");

    // Post changes to config prefs
    eventBus.post(new PrefChangedEvent(eventSender, PrefKey.BLACKLIST_ENABLED.getKey(), appContext));
    eventBus.post(new PrefChangedEvent(eventSender, PrefKey.DNS_USE_SAFE_DNS.getKey(), appContext));
  }

  public void postHideSecureWifiChanged() {
    logger.warn("hideSecureWifiChanged");

    eventBus.post(new PrefChangedEvent(eventSender, PrefKey.WIFI_PRIVACY.getKey(), appContext));
  }

  public void postHideWifiBoostChanged() {
    logger.warn("hideWifiBoostChanged");

    // Post changes to config prefs
    eventBus.post(new PrefChangedEvent(eventSender, PrefKey.WIFI_LOADBAL_ENABLED.getKey(), appContext));
    eventBus.post(new PrefChangedEvent(eventSender, PrefKey.DOUBLE_TAP.getKey(), appContext));
  }

  public void postHideDataSaverChanged() {
    logger.warn("hideDataSaverChanged");

    // Post changes to config prefs
    eventBus.post(new PrefChangedEvent(eventSender, PrefKey.OPTIMIZATION_LEVEL.getKey(), appContext));
  }

  /**
   * Notify listeners that activity occurred.
   */
  public synchronized void notifyListenersActivity(final boolean isIncoming) {
    // Same pattern as notifyListenersEnabledState: iterate a copy while holding the instance lock.
    final List<FeatureListener> currentListeners = copyListeners();
    for (FeatureListener l : currentListeners) {
      l.onActivity(isIncoming);
    }
  }
}
