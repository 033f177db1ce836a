/*
 * Reacts to preference changes by reading the new value from configStore and pushing it into the
 * cache, network, DNS-blocking, notification and statistics components it holds. onEvent is the
 * entry point: it maps the event key to a PrefKey, logs the value, lets FeatureManager see the
 * change, then a switch calls one handler per key. Concrete handlers live here, and
 * platform-specific ones are left abstract for subclasses. Some helpers need the setter-injected
 * collaborators, such as the client controller and the account and object-store managers.
 * clearCacheIfRequested chains clearCache, resetStatistics, clearBackups and clearLogs, and each
 * returns a newline-separated error text that is empty when nothing failed.
 */
package com.velledex.cacheengine.manager;

import app.account.Account2;
import app.reporting.AnalyticsTracker;
import app.cache3.ActivityMonitor;
import app.cache3.BitrateManager;
import app.cache3.CacheUsage;
import app.cache3.DynamicCacheAllocator;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.EventBus;
import com.velledex.utilities.MelvinorUserSettingsAPI;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.net.DnsBlockNotifier;
import app.cache2.DcpCacheState;
import app.core.CacheMode2;
import app.core.ConnectionManager;
import app.core.InputFormatter;
import app.core.OtherVpnActiveEvent;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PrefStore;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.TextUtils2;
import app.dcp.ProxyTracker;
import app.dcp.RequestManager;
import app.model.Preferences;
import objectstore.ObjectStoreException;
import objectstore.ObjectStoreManager2;
import managers.AccountManager;
import managers.PreferencesManager;
import otp.TemplateFormatter;
import app.problemreport.CacheFileManager;
import problemreport.PreferenceController;
import datasource.DailyDomainCachedBytesDataSource;
import datasource.DataSourceFactory;
import datasource.DomainStatisticDataSource;
import datasource.ResourceStatisticDataSource;
import datasource.TrafficTotals;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A class that listens to Preference change events and performs the required action for that event.
 */
public abstract class AbstractPreferenceController implements PreferenceController {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(AbstractPreferenceController.class.getSimpleName());

	public final FeatureManager vpnManager;
	public final DcpCacheState cacheSettings;
	public final PrefStore settings;
	public final PreferenceApi configStore;
	public final DataSourceFactory statisticsDataSources;
	public final BitrateManager bandwidthController;
	public final UiHelper notificationManager;
	public final EventBus eventBus;
	public final CacheService2 deviceState;

	/**
	 * These collaborators are not final and are supplied through the setters after construction,
	 * so they stay null until then; clearCache, resetStatistics, clearBackups and clearAuthState
	 * test for null, while other callers assume the setter already ran.
	 */
	public CacheFileManager clientController;
	public ObjectStoreManager2 objectStoreManager;
	public AccountManager accountManager;
	public PreferencesManager preferenceStore;
	public final ProxyTracker networkController;
	public final CacheUsage accountPurger;
	public final AnalyticsTracker statsReporter;
	public DynamicCacheAllocator dataSourceHolder;

	public ActivityMonitor vpnStatus;
	public final ConnectionManager scheduler;
	/**
	 * Mirrors PrefKey.ENABLED only after updateEnabledState has run; isEnabled returns this cached
	 * flag rather than reading the store.
	 */
	public boolean enabled = false;

	/**
	 * The constructor only stores its arguments, apart from one side effect below. The
	 * setter-injected fields are left null here.
	 */
	public AbstractPreferenceController(FeatureManager vpnManager, PrefStore settings,
			PreferenceApi configStore, ProxyTracker networkController, DcpCacheState cacheSettings,
			DataSourceFactory statisticsDataSources, BitrateManager bandwidthController,
			CacheUsage accountPurger, UiHelper notificationManager, AnalyticsTracker statsReporter,
			EventBus eventBus, CacheService2 deviceState, ActivityMonitor vpnStatus,
			ConnectionManager scheduler) {
		this.vpnManager = vpnManager;
		this.settings = settings;
		this.configStore = configStore;
		this.networkController = networkController;
		this.cacheSettings = cacheSettings;
		this.statisticsDataSources = statisticsDataSources;
		this.bandwidthController = bandwidthController;
		this.accountPurger = accountPurger;
		this.notificationManager = notificationManager;
		this.statsReporter = statsReporter;
		this.eventBus = eventBus;
		this.deviceState = deviceState;
		this.vpnStatus = vpnStatus;
		this.scheduler = scheduler;

		// Seeds the DNS-block simulation flag from the store at construction, so it holds the
		// stored value before any SIMULATE_DNS_BLOCKING event arrives; applySimulateDnsBlocking
		// repeats the same step on later changes.
		DnsBlockNotifier.setBlockCheckEnabled(configStore.getBoolean(PrefKey.SIMULATE_DNS_BLOCKING));
	}

	/**
	 * The value comes from vpnManager.isBondOn() rather than from the DOUBLE_TAP preference
	 * itself, so any change that affects bonding can be reapplied through this method.
	 */
	public void applyDoubleTap() {
		networkController.setActive(vpnManager.isBondOn());
	}

	public void applyDoubleTapMinRssi() {
		// The preference is stored as a string and parsed here; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException, which escapes to the caller.
		int newVal = Integer.parseInt(configStore.getString(PrefKey.DOUBLE_TAP_MINRSSI));
		networkController.setPort(newVal);
	}

	public void onBandwidthConfigChanged(PrefKey pref) {
		bandwidthController.reloadConfigs();
	}

	public void restartIfVpnInactive() {
		// Used by the feature-override cases in onEvent: the restart happens only when vpnManager
		// reports that no feature is enabled.
		if(!vpnManager.isAnyFeatureEnabled()){
			restartVpn();
		}
	}

	public void onMmcClusterChanged() {
		String mmcCluster = configStore.getString(PrefKey.MMC_CLUSTER);
		// Clears the agent GUID before looking up the new cluster's hosts. If the lookup fails,
		// the GUID stays cleared while the address keys keep their previous values.
		configStore.putString(PrefKey.MMC_AGENT_GUID, "");
		try {
			// The cluster's host array is read by position: index 0 becomes both MMC_ADDRESS and
			// ADMIN_URL, and index 1 becomes DOWNLOAD_SERVER.
			String[] hostNames = MoboConfigInstance.get().getGlobal().getMmcConfig().getHostnamesForCluster(mmcCluster);
			logger.warn("onMMCAddressChange mmcCluster: {}, ADMIN_URL: {}, DOWNLOAD_SERVER={}", mmcCluster, hostNames[0], hostNames[1]);
			configStore.putString(PrefKey.MMC_ADDRESS, hostNames[0]);
			configStore.putString(PrefKey.ADMIN_URL, hostNames[0]);
			configStore.putString(PrefKey.DOWNLOAD_SERVER, hostNames[1]);
		} catch (NotFoundException e) {
			Preconditions2.fail("Invalid cluster: {}", mmcCluster);
		}

		// Runs after the store writes so that the interval handler sees the new addresses.
		onMmcRequestIntervalChanged();
	}

	public void onMmcClientDisabled(PrefKey pref) {

	}

	public final void updateNotifications(){
		MoboConfigInstance.get().getGlobal().getNotifications(configStore).updateFromPrefs(configStore);
	}

	public void onOptimizationLevelChanged() {
		logger.debug("onOptimizationLevelChanged: now {}", configStore.getString(PrefKey.OPTIMIZATION_LEVEL));

		// The scheduler is reset before reconfigure(true), so the reconfiguration starts from a
		// fresh scheduler state.
		scheduler.reset();
		reconfigure(true);
	}

	/**
	 * Builds the event from both the running flag and the info string, so either stored value is
	 * carried on the bus.
	 */
	public final void postVpnRunningState() {
		eventBus.postIfChanged(new OtherVpnActiveEvent(configStore.getBoolean(PrefKey.SDK_OTHER_VPN_RUNNING),
				configStore.getString(PrefKey.SDK_OTHER_VPN_INFO)));
	}

	public abstract void restartVpn();

	public abstract void onExcessiveRestartsChanged(PrefKey pref);

	public abstract void onEnabledChanged();

	public abstract void onForwardCellularChanged();

	public abstract void onLicenseActiveChanged();

	public abstract void onThrottlingChanged();

	public abstract void onMaxServerQuotaChanged();

	public abstract void onPrivateDnsChanged();

	public abstract void onProtectSecureWifisChanged();

	public abstract void onSafeDnsLevelChanged();

	public abstract void onSaveToSdcardChanged();

	public abstract void onDcpServerRegionChanged();

	public abstract void onBandwidthOverlayChanged();

	public abstract void onProxyGlobalChanged();

	public abstract void onReadPhoneStatePrompted();

	public abstract void onMmcRequestIntervalChanged();

	public abstract void onWifiPrivacyChanged();

	public abstract void onStatsResetComplete();

	public abstract void onWifiCompressionChanged(PrefKey pref);

	public abstract void onBackgroundLimitsDetected();

	public abstract void onBlacklistChanged();

	public abstract void onCachePercentChanged();

	public void resetStatsPost() {
		// Setting the approved detailed stats to null is the whole reaction to a STATS_POST_USAGE
		// change.
		configStore.setMmcApprovedDetailedStats(null);
	}

	public final void restoreProtectedNetworkId() {
		String oldId = configStore.getString(PrefKey.PROTECTED_NETWORK_ID_PREVIOUS);
		// Only a non-empty previous id is copied back. An empty or missing value leaves
		// PROTECTED_NETWORK_ID as it was.
		if (TextUtils2.isNotEmpty(oldId)) {
			configStore.putString(PrefKey.PROTECTED_NETWORK_ID, oldId);
		}
	}

	public void logPreferenceValue(PrefKey pref) {
		logger.info(pref.getKey() + "value: " + configStore.getBoolean(pref));
	}

	public final void onRegistrationChanged(PrefKey pref) {
		// When clientController has not been set yet, the precondition check is raised and the
		// else branch logs an error, so re-registration is skipped.
		Preconditions2.check(clientController != null, "clientController is null");
		if (clientController != null) {
			logger.warn("onRegistrationChanged, pref={}", pref.getKey());
			clientController.reregister();
		} else {
			logger.error("onRegistrationChanged, pref={} clientController=null", pref.getKey());
		}
	}

	public void onDnsBlockingChanged() {
		// The unprotected notice is shown only when FeatureManager reports the store as
		// unprotected, but the DNS-block cache is reset in every case.
		if (!FeatureManager.isProtected(configStore)) {
			UnprotectedStatusNotifier.notifyUnprotected(notificationManager);
		}

		DnsBlockNotifier.resetCachedConfig();
	}

	public abstract void onUserActivityDetectionChanged();

	@Override
	public String clearCache() {
		// Stays null when accountManager is unset, when getAll throws ObjectStoreException, or
		// when the manager has shut down. In every one of these cases the method falls back to
		// deleting the Cache folder under the user directory.
		Account2[] accounts = null;

		StringBuilder sb = new StringBuilder();
		if (accountManager != null) {
			try {
				accounts = accountManager.getAll();
				if (logger.isDebugEnabled()) {
					logger.debug("Deleting cache for accounts: "
							+ accounts.length);
				}
			} catch (ObjectStoreException e) {
				logger.error("Getting all accounts", e);
				sb.append("Error getting all accounts\n");
			} catch (IllegalThreadStateException e) {
				logger.warn("AccountManager has shut down.", e);
			}
		}

		// Only the ObjectStoreException path adds a line to the returned text; the shut-down path
		// only logs a warning, and then whatever errors deleteRecursively reports are appended.
		if (accounts == null) {
			File cacheDir = new File(MoboPaths.USER_DIR.toString() + "Cache");
			sb.append(deleteRecursively(cacheDir));
		} else {
			// Each account is purged on its own only when isNotifications() is true; other
			// accounts add one line per account to the returned message. Only the permitted
			// accounts are then passed to purgeAccounts.
			List<Account2> permitted = new ArrayList<Account2>();
			for (Account2 account : accounts) {
				if (account.isNotifications()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Clearing account: " + account);
					}
					permitted.add(account);
				} else {
					sb.append("User does not have permission to purge the cache\n");
				}
			}
			accountPurger.purgeAccounts(permitted.toArray(new Account2[0]), true);
		}

		return sb.toString();
	}

	@Override
	public void setPreferencesManager(PreferencesManager manager) {
		preferenceStore = manager;
	}

	public final void applySimulateDnsBlocking() {
		DnsBlockNotifier.setBlockCheckEnabled(configStore.getBoolean(PrefKey.SIMULATE_DNS_BLOCKING));
	}

	@Override
	public void updateEnabledState() {
		// Turning the service on also clears the excessive-restart flag and empties the recorded
		// unexpected-initialization times; turning it off leaves both as they were.
		if (configStore.getBoolean(PrefKey.ENABLED)) {
			configStore.putBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS, false);
			configStore.putStringSet(PrefKey.UNEXPECTED_INITIALIZATION_TIMES, new HashSet<String>());
			enabled = true;
		} else {
			enabled = false;
		}
		// Records four events, each taking its code from a pair chosen by the enabled state, all
		// stamped with the current time. For example, when enabled the codes are 6, 4, 0 and 2 in
		// that order; when disabled they are 7, 5, 1 and 3.
		statsReporter.recordEvent(System.currentTimeMillis(), enabled ? 6 : 7);
		statsReporter.recordEvent(System.currentTimeMillis(), enabled ? 4 : 5);
		statsReporter.recordEvent(System.currentTimeMillis(), enabled ? 0 : 1);
		statsReporter.recordEvent(System.currentTimeMillis(), enabled ? 2 : 3);
	}

	public final void showUpgradeRequiredNotification() {
		// When the flag is set, the localized title and message are filled from the notification
		// manager's template values and shown; when it is cleared, the same notification type is
		// cancelled.
		if (configStore.getBoolean(PrefKey.UPGRADE_REQUIRED)) {
			String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUpgradeRequiredTitle
					.name());
			String message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUpgradeRequiredMessage
					.name());

			Map values = notificationManager.getTemplateValues();

			String parsedTitle = TemplateFormatter.format(title, values);
			String parsedMessage = TemplateFormatter.format(message, values);

			notificationManager.showNotification(UiHelper.NotificationType.UPGRADE_REQUIRED, parsedTitle,
					parsedMessage, true, true);
		} else {
			notificationManager.cancelNotification(UiHelper.NotificationType.UPGRADE_REQUIRED);
		}
	}

	@Override
	public void setClientController(CacheFileManager clientController) {
		this.clientController = clientController;
	}

	@Override
	public void setAccountManager(AccountManager manager) {
		accountManager = manager;
	}

	public final void onUserIdChanged() {
		// Acts only in the VPN process or on Apple platforms; everywhere else the change is only
		// traced.
		if (Platform.isVpnProcess() || Platform.isApple()) {
			String userId = configStore.getString(PrefKey.USER_ID);
			logger.warn("onUserIdChanged: {}", userId);

			if (TextUtils2.isNotEmpty(userId)) {
				// Needs setClientController to have been called before a non-empty user id
				// arrives.
				clientController.setUserId(userId);
			} else {
				logger.warn("onUserIdChanged: empty user ID");
			}
		} else {
			logger.trace("onUserIdChanged called in non-VPN process, ignoring");
		}
	}

	@Override
	public void setObjectStoreManager(ObjectStoreManager2 manager) {
		objectStoreManager = manager;
	}

	@Override
	public String resetStatistics() {
		StringBuilder sb = new StringBuilder();

		// The object-store part runs only when both the preference store and the account manager
		// have been set. Otherwise only the data sources below are reset.
		if (preferenceStore != null && accountManager != null) {
			Preferences prefs = preferenceStore.getActualPreferences();
			prefs.getStatistics().resetStats();

			// The outer catch covers saving the preferences and listing the accounts; any
			// Throwable there adds a single line and stops the per-account loop.
			try {
				preferenceStore.updateObject(prefs);

				Account2[] accounts = accountManager.findAllIncludingReserved().toArray(new Account2[0]);
				for (Account2 account : accounts) {
					account.getPrimaryState().resetStats();
					// A NotFoundException for one account adds a line naming that account, and the
					// loop then goes on to the next one.
					try {
						accountManager.updateObject(account);
					} catch (NotFoundException e) {
						sb.append("Error reseting stats for account: ");
						sb.append(account.getDisplayName());
						sb.append('\n');
						logger.error("Reseting stats for account", e);
					}
				}
			} catch (Throwable e) {
				sb.append("Error resetting ODB stats\n");
				logger.error("Error resetting ODB stats", e);
			}
		}

		// Each of the five data sources follows the same open, reset, close sequence. close runs
		// in finally once open has succeeded, and a failure in either open or reset adds the same
		// message line for that source.
		if (statisticsDataSources != null) {
			DailyDomainCachedBytesDataSource dailyDomainCached = statisticsDataSources.getDailyDomainCachedBytesDataSource();
			try {
				dailyDomainCached.open();
				try {
					dailyDomainCached.reset();
				} catch (SQLException e) {
					sb.append("Error reseting stats for DailyDomainCachedBytesDataSource\n");
					logger.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
				} finally {
					dailyDomainCached.close();
				}
			} catch (SQLException e1) {
				sb.append("Error reseting stats for DailyDomainCachedBytesDataSource\n");
				logger.error("Reseting stats for DailyDomainCachedBytesDataSource", e1);
			}

			DomainStatisticDataSource domainTotals = statisticsDataSources.getDomainStatisticDataSource();
			try {
				domainTotals.open();
				try {
					domainTotals.reset();
				} catch (SQLException e) {
					sb.append("Error reseting stats for DomainStatisticDataSource\n");
					logger.error("Reseting stats for DomainStatisticDataSource", e);
				} finally {
					domainTotals.close();
				}
			} catch (SQLException e1) {
				sb.append("Error reseting stats for DomainStatisticDataSource\n");
				logger.error("Reseting stats for DomainStatisticDataSource", e1);
			}

			TrafficTotals userTotals = statisticsDataSources.getUserStatisticDataSource();
			try {
				userTotals.open();
				try {
					userTotals.reset();
				} catch (SQLException e) {
					sb.append("Error reseting stats for UserStatisticDataSource\n");
					logger.error("Reseting stats for UserStatisticDataSource", e);
				} finally {
					userTotals.close();
				}
			} catch (SQLException e1) {
				sb.append("Error reseting stats for UserStatisticDataSource\n");
				logger.error("Reseting stats for UserStatisticDataSource", e1);
			}

			TrafficTotals monthTotals = statisticsDataSources.getMonthlyStatisticDataSource();
			try {
				monthTotals.open();
				try {
					monthTotals.reset();
				} catch (SQLException e) {
					sb.append("Error reseting stats for MonthlyStatisticDataSource\n");
					logger.error("Reseting stats for MonthlyStatisticDataSource", e);
				} finally {
					monthTotals.close();
				}
			} catch (SQLException e1) {
				sb.append("Error reseting stats for MonthlyStatisticDataSource\n");
				logger.error("Reseting stats for MonthlyStatisticDataSource", e1);
			}

			ResourceStatisticDataSource resList = statisticsDataSources.getTrackedResourceDataSource();
			try {
				resList.open();
				try {
					resList.reset();
				} catch (SQLException e) {
					sb.append("Error reseting stats for TrackedResourceDataSource\n");
					logger.error("Reseting stats for TrackedResourceDataSource", e);
				} finally {
					resList.close();
				}
			} catch (SQLException e1) {
				sb.append("Error reseting stats for TrackedResourceDataSource\n");
				logger.error("Reseting stats for TrackedResourceDataSource", e1);
			}

			// Called once all five resets have been tried, even if some failed, and only when the
			// data-source factory is present.
			onStatsResetComplete();
		}

		return sb.toString();
	}

	public final void updateVpnRevokedState() {
		// Any positive timestamp counts as revoked; zero or a negative value reports not revoked.
		boolean isRevoked = configStore.getLong(PrefKey.VPN_REVOKED_TIMESTAMP) > 0;
		vpnManager.notifyListenersActivity(isRevoked);
	}

	@Override
	public void setDataSourceHolder(DynamicCacheAllocator holder) {
		dataSourceHolder = holder;
	}

	/**
	 * Dispatches a preference change event to the handler for the changed
	 * preference.
	 */
	@a8.e_2
	public void onEvent(PrefChangedEvent event) {
		logger.debug("onEvent , StoreEvent object: {}", event.toString());

		// Keys that PrefKey.fromKey cannot map give null and are dropped without logging or
		// dispatch.
		PrefKey type = PrefKey.fromKey(event.getKey());
		if (type != null) {
			if(isSensitivePreference(type)){
				logger.debug("Preference change detected: {}={}", type, configStore.readValue(type));
			} else {
				// Values of keys marked secret are masked with InputFormatter.mask before they
				// reach the warn-level log.
				logger.warn("Preference change detected: {}={}",
						type, type.isSecret() ? InputFormatter.mask(
								configStore.readValue(type)) : configStore
								.readValue(type));
			}
			// FeatureManager sees every recognized change before the per-key handler runs,
			// including keys that fall through to the default branch.
			FeatureManager.onSettingChanged(type, configStore);

			switch (type) {
			case SAVE_TO_SDCARD: {
				onSaveToSdcardChanged();
				break;
			}

			case ENABLED: {
				onEnabledChanged();
				break;
			}

			case DUPLICATE_RESPONSE: {
				applyDuplicateResponseDetection();
				break;
			}

			// The feature-override keys share a handler with their matching setting, then also
			// restart the VPN when no feature is enabled.
			case FEATURE_OVERRIDE_SECURE:
			case WIFI_PRIVACY: {
				onWifiPrivacyChanged();
				restartIfVpnInactive();
				break;
			}

			case LICENSE_ACTIVE: {
				onLicenseActiveChanged();
				break;
			}

			case DEBUG_MODE: {
				applyDebugMode();
				break;
			}

			case LOG_LEVEL: {
				applyLogLevel();
				break;
			}

			case THROTTLING_MAX_KBPS: {
				onThrottlingChanged();
				break;
			}

			case FEATURE_OVERRIDE_OPTIMIZE:
			case OPTIMIZATION_LEVEL: {
				onOptimizationLevelChanged();
				restartIfVpnInactive();
				break;
			}

			case DCP_SERVER_REGION: {
				onDcpServerRegionChanged();
				break;
			}

			case PROXY_USE_GLOBALPROXY: {
				onProxyGlobalChanged();
				break;
			}

			case CACHE_PERCENT: {
				onCachePercentChanged();
				break;
			}

			case CACHE_CLEAR_FLAG: {
				clearCacheIfRequested();
				break;
			}

			case CHROME_DCP_CACHING_ENABLE: {
				onChromeDcpCachingChanged();
				break;
			}

			case STATS_POST_USAGE: {
				resetStatsPost();
				break;
			}

			case BLACKLIST_ENABLED: {
				onBlacklistChanged();
				break;
			}

			case DNS_USE_SAFE_DNS: {

				onDnsBlockingChanged();
				break;
			}
			// The block override touches both the blacklist and the DNS blocking handlers before
			// the conditional restart.
			case FEATURE_OVERRIDE_BLOCK: {
				onBlacklistChanged();
				onDnsBlockingChanged();
				restartIfVpnInactive();
				break;
			}

			case FEATURE_OVERRIDE_ZTNA:
			{
				restartIfVpnInactive();
				break;
			}

			case PURCHASE_TO_MMC_STATE_KNOWN: {
				logPreferenceValue(type);
				break;
			}

			case DISABLED_EXCESSIVE_RESTARTS: {
				onExcessiveRestartsChanged(type);
				break;
			}

			case MMC_CLIENT_DISABLED: {
				onMmcClientDisabled(type);
				break;
			}

			case ALLOW_WIFI_COMPRESSION: {
				onWifiCompressionChanged(type);
				break;
			}

			case CLEAR_MAX_KBPS: {
				clearMaxKbps();
				break;
			}

			case ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS: {
				onBandwidthConfigChanged(type);
				break;
			}

			case DOUBLE_TAP: {
				applyDoubleTap();
				break;
			}

			case DOUBLE_TAP_MINRSSI: {
				applyDoubleTapMinRssi();
				break;
			}

			// Both bond-dependent settings are reapplied here, since each reads
			// vpnManager.isBondOn() rather than its own preference.
			case FEATURE_OVERRIDE_BOND: {
				applyDoubleTap();
				applyWifiLoadBalEnabled();
				restartIfVpnInactive();
				break;
			}
			case WIFI_LOADBAL_ENABLED: {
				applyWifiLoadBalEnabled();
				break;
			}
			case WIFI_LOADBAL_PERCENT: {
				applyLoadBalPercent();
				break;
			}
			case WIFI_LOADBAL_WIFITHRESHOLD: {
				applyLoadBalThreshold();
				break;
			}

			case FORWARD_ALL_CELLULAR_TRAFFIC: {
				onForwardCellularChanged();
				break;
			}

			case DCP_MAX_SERVER_QUOTA: {
				onMaxServerQuotaChanged();
				break;
			}

			case WIFI_RSSI_AUTOSWITCH: {
				applyWifiRssiAutoswitch();
				break;
			}

			case PROTECT_SECURE_WIFIS: {
				onProtectSecureWifisChanged();
				break;
			}

			case MMC_CLUSTER: {
				onMmcClusterChanged();
				break;
			}

			case MMC_REQUEST_INTERVAL: {
				onMmcRequestIntervalChanged();
				break;
			}

			case FORCE_MMC_REGISTRATION: {
				// Only a change to true triggers the interval handler; resetting the flag to false
				// does nothing.
				if (configStore.getBoolean(PrefKey.FORCE_MMC_REGISTRATION)) {
					onMmcRequestIntervalChanged();
				}
				break;
			}
                
                case CRASH_DEBUG: {
                    onCrashDebugChanged();
                    break;
                }

			case SHOW_BANDWIDTH_OVERLAY: {
				onBandwidthOverlayChanged();
				break;
			}

			case USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM: {
				onReadPhoneStatePrompted();
				break;
			}

			case WIFI_BONDING_POLICY: {
				applyWifiBondingPolicy();
				break;
			}

			case DEVELOPER_MODE: {
				onDeveloperModeChanged();
				break;
			}

			case BACKGROUND_EXECUTION_LIMITS_DETECTED:{
				onBackgroundLimitsDetected();
				break;
			}

			case DNS_SAFE_DNS_LEVEL:{
				onSafeDnsLevelChanged();
				break;
			}

			case PRIVATE_DNS_FOR_CONNECTION: {
				onPrivateDnsChanged();
				break;
			}

			case VPN_REVOKED_TIMESTAMP: {
				updateVpnRevokedState();
				break;
			}

			case PROTECTED_NETWORK_ID_PREVIOUS: {
				restoreProtectedNetworkId();
				break;
			}

			case SDK_OTHER_VPN_RUNNING: {
				postVpnRunningState();
				break;
			}

			case DETECT_USER_ACTIVITY: {
				onUserActivityDetectionChanged();
				break;
			}

			// Any change to these registration credentials or the API domain leads to a
			// re-registration through the client controller.
			case SPS_CUSTOMERID:
			case SPS_AUTHNKEY:
			case SPS_DEVICEID:
			case SPS_AUTHNKEYID:
			case SPS_AUTHNKEYTYPE:
			case CAS_APIDOMAIN: {
				onRegistrationChanged(type);
				break;
			}

			case CLEAR_AUTH_STATE: {
				clearAuthState();
				break;
			}

			case BLOCK_OVERRIDE_ALLOWED_LIST: {
				applyBlockOverrideAllowedList(type);
				break;
			}

			case UPGRADE_REQUIRED: {
				showUpgradeRequiredNotification();
				break;
			}

			case NOTIFICATIONS_ENABLED_CATEGORIES:
			case DISABLE_NOTIFICATIONS: {
				updateNotifications();
				break;
			}

			case USER_ID: {
				onUserIdChanged();
				break;
			}

			case SIMULATE_DNS_BLOCKING: {
				applySimulateDnsBlocking();
				break;
			}

			// Recognized keys without a case reach this branch; only a trace line is written.
			default:
				logger.trace("Ignored preference changed: {}", type);
				// ignore other events
				break;
			}
		}
	}

	public void applyChromeDcpCaching() {
		// The user setting wins when it is present; otherwise the global config value is used as
		// the default.
		cacheSettings.setChromeCachingEnabled(settings.getBoolean(MelvinorUserSettingsAPI.ENABLE_CHROME_DCP_CACHING, MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching()));
	}

	public void applyDebugMode() {
		// The stored string is parsed to an int and mapped to a cache mode: 1 gives
		// PASSTHROUGH_ONLY, 2 gives WRITE_TO_CACHE, 3 gives READ_FROM_CACHE, and 0 or any other
		// number gives NORMAL. A non-numeric string throws NumberFormatException instead.
		int debugModeInt = Integer.parseInt(configStore.getString(PrefKey.DEBUG_MODE));
		switch (debugModeInt) {
		case 0:
			RequestManager.debugMode = CacheMode2.NORMAL;
			break;
		case 1:
			RequestManager.debugMode = CacheMode2.PASSTHROUGH_ONLY;
			break;
		case 2:
			RequestManager.debugMode = CacheMode2.WRITE_TO_CACHE;
			break;
		case 3:
			RequestManager.debugMode = CacheMode2.READ_FROM_CACHE;
			break;

		default:
			RequestManager.debugMode = CacheMode2.NORMAL;
			break;
		}
	}

	public void applyDuplicateResponseDetection() {
		// This follows the same pattern as applyChromeDcpCaching: the user setting is read with
		// the global config value as its default, then passed to setSecureMode.
		cacheSettings.setSecureMode(settings.getBoolean(MelvinorUserSettingsAPI.DUPLICATE_RESPONSE, MoboConfigInstance.get().getGlobal().isDuplicateResponseDetection()));
	}

	public final void applyBlockOverrideAllowedList(PrefKey type) {
		// The same string set goes to both the client controller and the DNS block notifier.
		// clientController must already be set.
		Set<String> list = configStore.getStringSet(type);
		clientController.setBlockOverrideAllowedList(list);
		DnsBlockNotifier.updateBlockOverrideDomains(list);
	}

	public void applyLogLevel() {
		InputFormatter.updateLogLevel(configStore);
	}

	public abstract void onDeveloperModeChanged();
    public void onCrashDebugChanged() {
        // No-op by default; subclasses may override.
    }

	public void onChromeDcpCachingChanged() {
		applyChromeDcpCaching();
	}

	public void clearAuthState() {
		logger.warn("onClearAuthState");
		// Acts only while the flag is true, read through settings with false as the default.
		if (settings.getBoolean(PrefKey.CLEAR_AUTH_STATE.getKey(), false)) {
			try {
				if (clientController != null) {
					if (clientController.clearAuthState()) {
						logger.info("onClearAuthState, Cleared auth state");
					} else {
						logger.error("onClearAuthState, Failed to clear auth state");
					}
				} else {
					Preconditions2.check(false, "onClearAuthState, skipping clientController=null");
				}
			} finally {
                // Runs in finally, so the flag is cleared even if clearAuthState throws, except on
                // J2Objc builds where it is left set.
                if (!Platform.isJ2Objc()) {
                    settings.putBoolean(PrefKey.CLEAR_AUTH_STATE.getKey(), false);
                }
			}
		}
	}

	public void clearCacheIfRequested() {
		// Runs all four clearing steps in this order. The texts returned by clearCache and
		// resetStatistics are dropped here, and only the backup result is logged.
		if (settings.getBoolean(PrefKey.CACHE_CLEAR_FLAG.getKey(), false)) {
			clearCache();
			resetStatistics();
			String result = clearBackups();
			logger.debug("Clear ODB backups result: {}", result);
			clearLogs();
		}

		// The flag is written back to false whether or not it was set, so one request triggers at
		// most one clearing pass.
		settings.putBoolean(PrefKey.CACHE_CLEAR_FLAG.getKey(), false);
	}

	public void clearMaxKbps() {
		// Removing the override key, rather than writing a value, lets THROTTLING_MAX_KBPS apply
		// again. As with the cache flag, the request flag is reset afterwards in every case.
		if (settings.getBoolean(PrefKey.CLEAR_MAX_KBPS.getKey(), false)) {
			settings.remove(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey());
		}

		settings.putBoolean(PrefKey.CLEAR_MAX_KBPS.getKey(), false);
	}

	public void applyWifiRssiAutoswitch() {
		networkController.setDebug(
				configStore.getBoolean(PrefKey.WIFI_RSSI_AUTOSWITCH));
	}

	public void applyWifiLoadBalEnabled() {
		networkController.setProtectionEnabled(vpnManager.isBondOn());
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String clearBackups() {
		// When no object-store manager has been set, a fixed message is returned instead of a
		// result from clearBackups.
		return objectStoreManager != null ? objectStoreManager.clearBackups() : "ObjectStoreManager not set.";
	}

	public void applyLoadBalPercent() {
		String newValue = configStore.getString(PrefKey.WIFI_LOADBAL_PERCENT);
		// The percent preference is passed on as the raw string, without parsing.
		networkController.setSsid(newValue);
	}

	public String clearLogs() {
		return deleteRecursively(new File(MoboPaths.getLogsPath()));
	}

	public void applyWifiBondingPolicy() {
		vpnManager.applyBondingPolicy();
	}


	/**
	 * Returns an empty string when everything was deleted, and one line per failure otherwise.
	 * Paths ending in mobo.log are kept and never deleted.
	 */
	public String deleteRecursively(File dir) {
		StringBuilder sb = new StringBuilder();

		// listFiles gives null when the path is not a readable directory, which is reported as a
		// read error for that folder.
		File[] files = dir.listFiles();

		if (files != null) {
			for (File file : files) {
				if (!file.toString().endsWith("mobo.log")) {
					// Children are deleted before the directory itself, because File.delete fails
					// on a directory that is not empty. A directory that still holds a kept
					// mobo.log therefore fails and adds an error line.
					if (file.isDirectory()) {
						sb.append(deleteRecursively(file));
					}

					if (!file.delete()) {
						String error = "Error deleting: " + file.toString();
						logger.error(error);
						sb.append(error);
						sb.append('\n');
					}
				}
			}
		} else {
			sb.append("Error reading folder ");
			sb.append(dir.toString());
			sb.append('\n');
			logger.error(sb.toString());
		}

		return sb.toString();
	}

	public void applyLoadBalThreshold() {
		// Unlike the percent preference, this value is read directly as an int from the store.
		int newVal = configStore.getInt(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD);
		networkController.setCheckInterval(newVal);
	}

	public final boolean isSensitivePreference(PrefKey key){
		boolean sensitive = false;
		switch (key) {
			default:
				break;
		}
		return sensitive;
	}
}
