package com.velledex.cacheengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.DcpWifiPrivacyManager;
import com.velledex.cacheengine.manager.SimRestrictionReceiver;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.CacheStatistics;
import com.velledex.common.config.ConfigHelper;
import com.velledex.common.config.ConfigHelperApi;
import com.velledex.common.config.ConfigUpdateNotifier;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.common.crypto.CryptoHelperOpenSsl;
import com.velledex.common.database.datasources.impl.CacheUsageDatabaseDefinition;
import com.velledex.common.database.datasources.impl.DataUsageDatabaseDefinition;
import com.velledex.common.database.datasources.impl.DomainBlacklistDatabase;
import com.velledex.common.database.datasources.impl.PrefsLastUpdateStore;
import com.velledex.common.objectstore.AccountManagerDatabaseDefinition;
import com.velledex.common.objectstore.AccountManagerSql;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.common.objectstore.PreferencesStore;
import com.velledex.common.posture.PostureChecker;
import com.velledex.common.posture.PostureDetector;
import com.velledex.common.posture.PostureSource;
import com.velledex.common.status.StatusHelperApi;
import com.velledex.common.status.StatusHelperImpl;
import com.velledex.manager.EventBus;
import com.velledex.utilities.SettingsDefaults;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SocketBinderProvider;

import java.io.File;

import accountdata.Account;
import accounts.AccountProvider;
import analytics.AndroidProxyBase;
import app.problemreport.AutoSecureController;
import blacklist.DomainBlacklistSyncer;
import blacklist.DomainStatsSyncer;
import blocked.BlockedTrafficNotificationFilter;
import blocked.BlockedTrafficNotificationFilterImpl;
import blocked.BlockedTrafficNotificationTracker;
import blocked.BlockedTrafficNotificationTrackerImpl;
import blocked.BlockedTrafficNotifier;
import fenranix.FenraNixTester;
import fenranix.FenraNixTesterImpl;
import app.dns.Dns64ManagerProvider;
import cache.StatsProcessor;
import cache.TcpHandler;
import clientsession.ClientSessionImpl;
import app.headers.DefaultHttpEngine;
import clock.DeviceClockSource;
import app.headers.HttpEngine;
import connectivity.ConnectionClassManagerImpl;
import controller.ActivationHandler;
import controller.ActivationHandlerImpl;
import controller.CacheSettingsObserver;
import controller.ClientController;
import controller.ConfigChangeListener;
import controller.ConnectionDetailsImpl;
import app.problemreport.ConnectionState;
import controller.ConnectivityMonitor;
import controller.ControllerState;
import controller.ControllerStateImpl;
import controller.DevicePlatform;
import controller.DevicePlatformProvider;
import controller.EventNotificationRegistry;
import controller.EventNotificationRegistryImpl;
import app.problemreport.Lifecycle;
import controller.NetworkStateMonitor;
import controller.NetworkStateTrackerHolder;
import controller.PackageChangeListener;
import controller.PeriodicCheckManager;
import controller.PeriodicCheckManagerImpl;
import controller.PermissionNeededNotifier;
import controller.PermissionNeededNotifierImpl;
import controller.PrefKeyListener;
import controller.PrefsStoreListener;
import app.problemreport.ProxyController;
import controller.ProxyControllerImpl;
import controller.ResponseEventHandlerFactory;
import controller.SimRestrictionNotifier;
import controller.SsidProvider;
import datasource.AccountStats;
import datasource.CacheUsageDataSourceFactory;
import datasource.CacheUsageFactory;
import datasource.DataSourceFactory;
import datasource.DataUsageSource;
import datasource.DatabaseHelper;
import datasource.DomainBlacklistSource;
import datasource.UsageStore;
import domains.DomainBlacklistStore;
import domains.DomainBlacklistUpdater;
import com.velledex.common.database.datasources.impl.CacheUsageDatabase;
import engine.ConnectionDetails;
import engine.ConnectionInfo;
import events.EventLogApi;
import factories.CacheStatisticsFactory;
import factories.CredentialStoreFactory;
import factories.DefaultServiceConfig;
import factories.GatewayConfigFactory;
import factories.NetworkGatewayFactory;
import factories.NetworkStateTrackerHolderImpl;
import factories.PostureDetectorFactory;
import factories.ReportingSettingsFactory;
import factories.StatisticsReporterFactory;
import factories.StatsCollectorFactory;
import factories.StatusManagerFactory;
import factories.UsageStatisticsFactory;
import factories.VpnManagerFactory;
import app.files.io.CsvFileManager;
import app.files.io.CsvFileManagerApi;
import app.files.io.DirectoryReaderFactory;
import app.files.io.NamedTimestamp;
import app.files.io.TimestampProvider;
import gateway.GatewayConfig;
import gateway.NetworkGateway;
import handlers.PrefKeyedSource;
import app.json.JsonParser;
import json.KeySource;
import keys.CredentialStore;
import keystore.EmptyCredentialStore;
import managers.AccountSync;
import managers.AccountSyncImpl;
import app.cache3.ActivityMonitor;
import managers.ActivityTracker;
import app.cache3.BitrateManager;
import managers.CacheDirectoryMonitor;
import managers.CacheDirectoryMonitorImpl;
import app.cache3.CacheSettings;
import managers.CacheStatisticsApi;
import managers.ConnectionClassManager;
import app.cache3.DeviceInfo;
import managers.ObjectStoreHolder;
import app.cache3.ServerQuotaManager;
import managers.ServerQuotaManagerImpl;
import app.cache3.ThreadedEventBus;
import app.stats3.MmcContext;
import app.stats3.MmcIoIntervals;
import mmc.MmcIoIntervalsImpl;
import mmc.MmcIoScheduler;
import mmc.MmcState;
import negotiation.GatewayNegotiator;
import network.NetworkResolver;
import notifications.BlockedTrafficNotifierImpl;
import objects.ObjectStore;
import packages.PackageChangeListenerSet;
import parsing.DefaultJsonParser;
import platform.AndroidEventLog;
import platform.CacheController;
import platform.DataPolicyImpl;
import platform.NetworkPolicy;
import app.cache2.NetworkStateTracker;
import platform.NetworkStatsCollector;
import platform.SystemDeviceClock;
import app.core.TrialSurveyScheduler;
import policy.FeaturePolicy;
import prefs.Clock;
import app.core.ConfigHolder;
import app.core.ConnectionManager;
import prefs.ConnectionManagerBase;
import prefs.DataPolicy;
import app.core.GlobalPrefs;
import prefs.GpsLocation;
import app.core.IpCaptureRuleRegistry;
import prefs.PackageChangedEvent;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PrefStore;
import app.core.PreferenceApi;
import prefs.PreferenceValidator;
import prefs.PreferenceValidatorImpl;
import prefs.PrefsFormatter;
import prefs.PrefsWrapper;
import prefs.SharedPrefsApiImpl;
import app.core.SurveyManager;
import prefs.SurveyManagerApi;
import prefs.TimeProvider;
import prefs.TrialSurveySchedulerApi;
import prefs.TypeMarker;
import prefs.UserSettings;
import prefs.WallClock;
import app.dcp.DcpAccessibilityTest;
import app.dcp.DcpTestTask;
import app.dcp.ProxyListener;
import proxy.ProxyPlatformApi;
import app.dcp.ProxyTestState;
import app.dcp.ProxyTracker;
import proxy.UdpRelay;
import reporters.ReportingSettings;
import reporters.StatisticsReporterApi;
import reporting.CertPinStatus;
import reporting.DcpStatus;
import reporting.OptimizationStatus;
import reporting.VpnStatus;
import restrict.BitrateManagerImpl;
import app.cache.engine.NetworkRestrictionFilter;
import app.dcp.UidResolverApi;
import app.problemreport.CacheFrontState;
import scheduling.CacheFrontStateImpl;
import service.ServiceConfig;
import app.accounts.VpnManager;
import session.ClientContext;
import session.ClientSession;
import sockets.SocketBinders;
import sockets.SocketFactoryProvider;
import state.SettingsState;
import statistics.StatisticsReporterHelperApi;
import statistics.StatisticsReporterHelperApiImpl;
import stats.StatsCollector;
import stats.UsageStatistics;
import app.notification.StatusManager;
import app.stats.ComponentSupplier;
import telemetry.ConfigurableProxyBase;
import telemetry.ProxyBase;
import aggregation.DataUsageAggregator;
import activity.UserActivityManager;

import org.slf4j.Logger;
import org.xbill.DNS.SocketBinder;

/**
 * Provider methods that build the cache engine's object graph. Fields set in the constructor
 * (context, clock, HTTP engine, settings state) are created once per module and handed out by
 * several providers, so every caller of those providers shares the same instance.
 */
public class CacheEngineModule {
	public static final Logger log = MoboLogger.INSTANCE.getLogger(CacheEngineModule.class.getName());
	public final Context context;
	public final VpnComponent sharedConfig;
	public final DeviceClockSource clock;
	public final HttpEngine timeSource;
	public final SettingsState settingsState;

	public CacheEngineModule(Context appContext, VpnComponent sharedConfig) {
		log.debug("AcmeBaseModule constructor");
		this.context = appContext;
		// The same SettingsState object is returned both as ConnectionState and as MmcState, so
		// both views share one instance and its boot time and usage store.
		this.settingsState = new SettingsState();
		this.sharedConfig = sharedConfig;
		this.clock = new SystemDeviceClock();
		this.timeSource = new DefaultHttpEngine();
	}

	public CsvFileManagerApi provideFileSystemStats() {
		return new CsvFileManager();
	}

	public UdpRelay provideProcReaderAPI(EventBus eventBus, PreferenceApi prefs, UdpRelayProvider readerProvider) {

		final UdpRelay udpRelay = readerProvider.get();

		final PrefKey prefKey = PrefKey.STATS_BY_APP;

		// The listener keeps the relay and the static DataUsageAggregator.useBrowserDomainNames
		// flag in step with the STATS_BY_APP preference. The static flag is process-wide, so it
		// follows whichever relay's listener ran last.
		final PrefKeyListener prefKeyListener = new PrefKeyListener(prefKey.getKey()) {
			@Override
			public void onPrefChanged(PrefChangedEvent event) {
				final boolean statsByAppEnabled = prefs.isPrefEnabled(prefKey);
				Log.w("SharedPreferences", "ProcReader: " + statsByAppEnabled);
				udpRelay.setStatsByAppEnabled(statsByAppEnabled);
				DataUsageAggregator.useBrowserDomainNames = statsByAppEnabled;
			}
		};

		// Force initial callback
		prefKeyListener.onPrefChanged(new PrefChangedEvent(null, prefKey.getKey(), null));

		eventBus.register(prefKeyListener);

		log.debug("provideProcReaderAPI: {}", udpRelay);

		return udpRelay;
	}

	public DcpAccessibilityTest provideProxyPlatform(
		CacheUsageDatabase cacheUsageDatabase,
		PreferenceApi prefs, ProxyTestState state, DcpWifiPrivacyManager dcpWifiPrivacyManager,
		DataCompressionProxyManager manager, ConnectionManager connectionManager, CacheSettings cacheSettings,
		ProxyBase proxyBase, VpnManager vpnManager) {

		// The literal false is passed positionally; the meaning of that flag lives in
		// DcpAccessibilityTest.
		return new DcpAccessibilityTest(cacheUsageDatabase, prefs, state, dcpWifiPrivacyManager,
			manager, connectionManager, false,
			cacheSettings.getProxySettings(), vpnManager);
	}

	public ProxyPlatformApi provideProxyPlatformAPI(Context context, ClientController clientController, CacheUsageDatabase cacheUsageDatabase,
													DataCompressionProxyManager manager, ConnectionDetails connectionDetails,
													BitrateManager bitrateManager, ConnectionClassManager connectionClassManager,
													UdpRelay udpRelay, ProxyController serviceManager,
													CacheService2 cacheService2, PreferenceApi prefs,
													DataSourceFactory dataSourceFactory,
													DcpAccessibilityTest proxyTester, Lifecycle applicationStateManager,
													ProxyTestState state, ProxyListener proxyListener,
													DeviceInfo deviceInfo, ConnectionManager connectionManager,
													NetworkRestrictionFilter restrictNetworkManager,
													ServerQuotaManager serverQuotaManager, TimestampProvider fileSpaceChecker,
													CacheSettings cacheSettings, VpnManager vpnManager,
													EventBus eventBus, UiHelper cacheController, FeatureManager cacheEngine,
													PostureChecker postureChecker) {

		// A fresh ConnectivityMonitor is built here for each call rather than injected, so it is
		// not shared with other consumers.
		ProxyTrackerAccess proxyTrackerAPI = new ProxyTrackerAccess(context, clientController, cacheUsageDatabase,
			manager, connectionDetails, bitrateManager, connectionClassManager,
			udpRelay, serviceManager, cacheService2, prefs,
			dataSourceFactory.getDnsStatistics(), proxyTester, applicationStateManager,
			state, proxyListener, deviceInfo,
			connectionManager, restrictNetworkManager, new ConnectivityMonitor(context), serverQuotaManager,
			fileSpaceChecker, cacheSettings, vpnManager, eventBus,
			cacheController, cacheEngine, postureChecker);

		log.debug("provideProxyPlatformAPI: {}", proxyTrackerAPI);

		return proxyTrackerAPI;
	}

	public ProxyTestState provideDataCompressionProxyAccessibilityTestResults() {

		ProxyTestState results = new ProxyTestState();

		log.debug("provideDataCompressionProxyAccessibilityTestResults: {}", results);

		return results;
	}

	public ProxyController provideProxyServiceManager(ProxyControllerImpl serviceManager) {
		log.debug("provideProxyServiceManager: {}", serviceManager);
		return serviceManager;
	}

	public DataCompressionProxyManager provideDataCompressionProxyManager() {
		DataCompressionProxyManager manager = new DataCompressionProxyManager();
		log.debug("provideDataCompressionProxymanager: {}", manager);
		return manager;
	}

	public PrefStore provideRawSharedPreferencesStore(SettingsDefaults settingsDefaults,
													  EventBus eventBus) {

		// The raw store is backed by the shared VpnComponent passed to the constructor, not by the
		// context.
		BasePreferences rawStore = new BasePreferences(sharedConfig);
		// initialize must run before the store is returned so callers see defaults applied and
		// change events routed to the bus.
		rawStore.initialize(settingsDefaults, eventBus);

		log.debug("provideRawSharedPreferencesStore: {}", rawStore.getStoreName());

		return rawStore;
	}

	public ProxyListener provideDataCompressionProxyNotificationState(DcpWifiPrivacyManager dcpWifiPrivacyManager) {

		log.debug("provideDataCompressionProxyNotificationState: {}", dcpWifiPrivacyManager);

		return dcpWifiPrivacyManager;
	}

	public PackageChangeListenerSet provideAppUsageTracker(ActivityMonitor experiments,
														   EventBus eventBus) {

		return new PackageChangeListenerSet(experiments, eventBus);
	}

	public DataSourceFactory provideDataUsageDataSourceFactory(Context context, Clock wallClock,
															   PreferenceApi prefs,
															   ClientContext clientSource) {

		// Each DatabaseHelper built in this module gets its own database definition, so data
		// usage, domain blacklist, cache usage and account tables are opened through separate
		// helpers.
		DatabaseHelper sourceFactory = new DatabaseHelper(context, new DataUsageDatabaseDefinition(), clientSource);
		PrefsLastUpdateStore store = new PrefsLastUpdateStore(prefs);
		// The returned DataUsageSource is the DataSourceFactory; its last-update bookkeeping is
		// kept in preferences through PrefsLastUpdateStore.
		DataUsageSource source = new DataUsageSource(wallClock, sourceFactory, store, prefs);

		log.debug("provideDataUsageDataSourceFactory: {}", source);

		return source;
	}

	public HttpEngine provideTimeSourceHolder() {
		return timeSource;
	}

	public Lifecycle provideDataCompressionProxyService(CacheUsageDatabase database,
														PreferenceApi prefs,
														DataCompressionProxyManager dataCompressionProxyManager,
														ConnectionManager optimizationLevelManager,
														CacheSettings settings,
														ProxyTestState proxyTestState,
														ProxyListener proxyListener,
														ProxyBase proxyBase,
														VpnManager vpnManager) {

		return new DcpTestTask(database, prefs, dataCompressionProxyManager, optimizationLevelManager, settings,
			proxyTestState, proxyListener, proxyBase, vpnManager);
	}

	public StatsProcessor provideStatsProcessor() {
		return new TcpHandler();
	}

	public DevicePlatform provideDevicePlatform(DevicePlatformProvider provider) {
		log.debug("provideDevicePlatform: {}", provider);
		return provider;
	}

	public ResponseEventHandlerFactory provideResponseEventHandlerFactory(EventNotificationRegistry eventNotificationRegistry,
																		  BlockedTrafficNotificationTracker fenraNixTracker,
																		  BlockedTrafficNotifier fenraNixNotifier,
																		  FenraNixTester fenraNixTester,
																		  BlockedTrafficNotificationFilter notificationFilter,
																		  ClientController clientController,
																		  ClientContext clientSource,
																		  EventLogApi eventLogApi) {

		ResponseEventHandlerFactory factory = new ResponseEventHandlerFactory(eventNotificationRegistry,
			fenraNixTracker,
			fenraNixNotifier,
			fenraNixTester,
			notificationFilter,
			clientController,
			clientSource,
			eventLogApi);

		log.debug("provideResponseEventHandlerFactory: {}", factory);

		return factory;
	}

	public PostureChecker provideAndroidDevicePosture(PostureSource source, PreferenceApi prefs) {
		return new AndroidDevicePosture(source, prefs);
	}

	public NetworkRestrictionFilter provideRestrictNetworkManager(Context context,
																  PreferenceApi prefs,
																  UidResolverApi uidResolver,
																  EventBus eventBus) {
		// The package name comes from the application context, so it is the same whichever Context
		// is injected.
		String packageName = context.getApplicationContext().getPackageName();
		// The filter is seeded with the configuration current at construction; later configuration
		// and package changes reach it only through the two listeners registered below.
		NetworkRestrictionFilter manager = new NetworkRestrictionFilter(MoboConfigInstance.get(), uidResolver, packageName, prefs);

		log.debug("provideRestrictNetworkManager: {}", manager);

		eventBus.register(new ConfigChangeListener() {
			@Override
			public void onConfigChanged(ConfigHolder oldConfig) {
				// The parameter is named oldConfig, but its global section is what gets applied to
				// the filter.
				manager.updateGlobalConfig(oldConfig.getConfig().getGlobal());
			}
		});

		eventBus.register(new PackageChangeListener() {
			@Override
			public void onPackageChanged(PackageChangedEvent event) {
				// Package events re-read the current configuration instead of caching one, so they
				// see any update that arrived after construction.
				MoboConfig config = MoboConfigInstance.get();

				manager.onPackageChanged(config, event.getPackageName(), event.isInstalled(), event.getUid());
			}
		});

		return manager;
	}

	public PostureDetector provideDevicePostureDetector(ClientContext clientSource, PostureSource networkPostureSource,
														DeviceInfo deviceInfo) {
		return PostureDetectorFactory.create(clientSource, networkPostureSource, deviceInfo);
	}

	public IpCaptureRuleRegistry provideLicenseChecker() {
		return new IpCaptureRuleRegistry();
	}

	public PostureSource provideNetworkPosture(PreferenceApi prefs) {
		return new DevicePostureSource(context, prefs);
	}

	public CacheSettings provideSSIDPreferences(Context context,
												SsidProvider ssidProvider,
												PreferenceApi prefs) {
		// The scoped preference store is created from the injected context and is private to this
		// SsidPreferences instance.
		ScopedPrefs scopedPrefStore = new ScopedPrefs(context);
		SsidPreferences ssidPrefs = new SsidPreferences(context, ssidProvider, prefs, scopedPrefStore);

		log.debug("provideSSIDPreferences: {}", ssidPrefs);

		return ssidPrefs;
	}

	public DirectoryReaderFactory provideDirectoryReaderFactory(ProxyConfigSource proxyConfigSource) {
		log.debug("provideDirectoryReaderFactory: {}", proxyConfigSource);
		return proxyConfigSource;
	}

	public SsidProvider provideNetworkInfoProvider(DataSourceFactory factory) {
		return new SsidProvider(factory.getNetworkInfoSource());
	}

	public Dns64ManagerProvider provideCacheManagerAdapter(CommandListener commandListener) {
		return commandListener;
	}

	public PrefsWrapper provideSharedPreferencesWrapper(SettingsDefaults defaults,
														EventBus eventBus) {
		PrefsHandler prefsWrapper = new PrefsHandler(context);
		prefsWrapper.initialize(defaults, eventBus);
		return prefsWrapper;
	}

	public DomainBlacklistStore provideDomainBlacklist(AccountStats sourceFactory,
													   PreferenceApi prefs) {
		DomainStatsSyncer store = new DomainStatsSyncer(sourceFactory.getBlacklistSource(), prefs);

		log.debug("provideDomainBlacklist: {}", store);

		return store;
	}

	public ServerQuotaManager provideServerQuotaManager(
		DataSourceFactory dataSourceFactory, PreferenceApi prefs) {

		ServerQuotaManagerImpl quotaManager = new ServerQuotaManagerImpl(dataSourceFactory.getServerQuotaSource(), prefs);

		log.debug("provideServerQuotaManager: {}", quotaManager);

		return quotaManager;
	}

	public AccountStats provideDomainBlacklistDataSourceFactory(Context context, ClientContext clientSource) {
		DatabaseHelper factory = new DatabaseHelper(context, new DomainBlacklistDatabase(), clientSource);
		AccountStats domainBlacklistDataSourceFactory = new DomainBlacklistSource(factory);

		log.debug("provideDomainBlacklistDataSourceFactory: {}", domainBlacklistDataSourceFactory);

		return domainBlacklistDataSourceFactory;
	}

	public SharedPreferences provideSharedPreferences(UserSettings repository) {
		SharedPreferencesAdapter sharedPrefs = new SharedPreferencesAdapter(repository);

		log.debug("provideSharedPreferences: {}", sharedPrefs);

		return sharedPrefs;
	}

	public DomainBlacklistUpdater provideDomainBlacklistUpdater(DomainBlacklistSyncer blacklistStore) {

		log.debug("provideDomainBlacklistUpdater: {}", blacklistStore);

		return blacklistStore;
	}

	public PrefStore provideSharedPreferenceStore(UserSettings cachedPrefStore) {

		log.debug("provideSharedPreferenceStore: {}", cachedPrefStore);

		return cachedPrefStore;
	}

	public ConnectionManager provideEffectiveOptimizationLevelAPI(EventBus eventBus,
																  AutoSecureController autoSecureController,
																  DataCompressionProxyManager dataCompressionProxyManager,
																  CacheUsageDatabase cacheUsageDatabase,
																  PreferenceApi prefs) {
		// On a configuration change the global section is applied first, then the data compression
		// proxy configuration is recomputed. updateDcpConfig receives the controller, so it runs
		// after the new global settings are in place.
		ConfigChangeListener autoSecureConfigUpdate = new ConfigChangeListener() {
			@Override
			public void onConfigChanged(ConfigHolder oldConfig) {
				GlobalConfig newConfig = oldConfig.getConfig().getGlobal();

				autoSecureController.applyGlobalConfig(newConfig);

				dataCompressionProxyManager.updateDcpConfig(cacheUsageDatabase.getDcpState(), prefs, autoSecureController);
			}
		};

		// Force initial callback
		ConfigHolder configHolder = new ConfigHolder(MoboConfigInstance.get());
		autoSecureConfigUpdate.onConfigChanged(configHolder);

		eventBus.register(autoSecureConfigUpdate);

		PackageChangeListener packageChangeUpdate = new PackageChangeListener() {
			@Override
			public void onPackageChanged(PackageChangedEvent event) {
				autoSecureController.refreshApps();
				dataCompressionProxyManager.updateDcpConfig(cacheUsageDatabase.getDcpState(), prefs, autoSecureController);
			}
		};

		// Force initial callback
		packageChangeUpdate.onPackageChanged(new PackageChangedEvent());

		eventBus.register(packageChangeUpdate);

		log.debug("provideEffectiveOptimizationLevelAPI: {}", autoSecureController);

		return autoSecureController;
	}

	public SimRestrictionNotifier provideSimRestrictionNotifier(Context context, PreferenceApi prefs,
																EventNotificationRegistry eventNotificationRegistry,
																UiHelper cacheController) {

		SimRestrictionReceiver receiver = new SimRestrictionReceiver(context, prefs, eventNotificationRegistry, cacheController);

		log.debug("provideSimRestrictionNotifier: {}", receiver);

		return receiver;
	}

	public DcpStatus provideDcpStatus(FeatureManager cacheEngine, VpnManager vpnManager,
									  ConnectionDetails connectionDetails, PreferenceApi prefs,
									  DataCompressionProxyManager manager, ConnectionManager connectionManager,
									  UiHelper cacheController, ProxyListener proxyListener) {
		DcpStatusImpl dcpStatus = new DcpStatusImpl(cacheEngine, vpnManager, prefs, connectionDetails, manager,
			connectionManager, cacheController);
		// Registering with the proxy listener lets the status object be notified of proxy state
		// changes; without it the status would not follow them.
		proxyListener.register(dcpStatus);
		return dcpStatus;
	}

	public NetworkStatsCollector provideNetworkStatsCollector() {
		return new NetworkStatsCollector();
	}

	public EventBus provideEventBus() {
		EventBus eventBus = new ThreadedEventBus();

		log.debug("provideEventBus: {}", eventBus);

		return eventBus;
	}

	public ConnectionState provideSettingsState() {
		return settingsState;
	}

	public EventNotificationRegistry provideEventNotificationRegistry(PreferenceApi prefs) {

		EventNotificationRegistryImpl state = new EventNotificationRegistryImpl(prefs);

		log.debug("provideEventNotificationRegistry: {}", state);

		return state;
	}

	public StatisticsReporterHelperApi provideStatisticsReporterHelperApi(
		DataSourceFactory dataSourceFactory, PreferenceApi prefs, ComponentSupplier cacheDB, CertPinStatus timeSourceHolder) {

		StatisticsReporterHelperApiImpl api = new StatisticsReporterHelperApiImpl(dataSourceFactory,
			prefs, cacheDB.get(), timeSourceHolder) {};

		log.debug("provideStatisticsReporterHelperApi: {}", api);

		return api;
	}

	public StatisticsReporterApi provideDataUsageReporter(StatsCollector statsCollector, PreferenceApi prefs) {
		return StatisticsReporterFactory.create(statsCollector, prefs);
	}

	public TrialSurveySchedulerApi provideNetworkRules(ClientContext clientSource, PreferenceApi prefs) {
		return new TrialSurveyScheduler(context, clientSource, prefs);
	}

	public ReportingSettings provideReportingSettings(StatisticsReporterApi statisticsReporterApi) {
		// Reporting settings are taken from the configuration current when this provider runs and
		// are not updated by later configuration changes.
		return ReportingSettingsFactory.create(statisticsReporterApi, MoboConfigInstance.get().getGlobal().getReporting());
	}

	public SurveyManagerApi provideRateLimiter(PreferenceApi prefs, TrialSurveySchedulerApi trialPhase,
											   ObjectStore objectStore, ActivityTracker activityTracker) {
		return new SurveyManager(prefs, trialPhase, objectStore, activityTracker);
	}

	public FeatureManager provideCacheEngine(Context context, PreferenceApi prefs, EventBus eventBus,
											 PrefStore prefStore, SettingsDefaults settingsDefaults,
											 ReportingSettings reportingSettings,
											 ConnectionManager optimizationLevelManager,
											 DataCompressionProxyManager dataCompressionProxyManager,
											 CacheSettings cacheSettings,
											 CacheSettingsObserver cacheSettingsObserver) {
		final FeatureManager featureManager = new CacheEngine(context, prefs, eventBus, prefStore, settingsDefaults, reportingSettings,
			optimizationLevelManager, dataCompressionProxyManager, cacheSettings, cacheSettingsObserver);

		// Any configuration change drops cached IPv6 and UDP domain decisions and server quota
		// state and reminders, so they are worked out again under the new configuration.
		eventBus.register(new ConfigChangeListener() {
			@Override
			public void onConfigChanged(ConfigHolder oldConfig) {
				featureManager.clearIpv6DomainCache();
				featureManager.clearUdpDomainCache();
				featureManager.clearServerQuotaState();
				featureManager.clearServerQuotaReminders();
			}
		});

		return featureManager;
	}

	public UiHelper provideCacheController(CacheController cacheController) {
		return cacheController;
	}

	public TimestampProvider provideFileSpaceChecker() {
		return new TimestampProvider() {
			@Override
			public NamedTimestamp forPath(File path) throws NotFoundException {
				// A null path is reported as NotFoundException instead of failing later on
				// path.getPath().
				if (path == null) {
					throw new NotFoundException("No path given");
				}

				String pathString = path.getPath();
				// File.getFreeSpace returns 0 when the path does not exist, so a missing directory
				// reads as zero free bytes rather than throwing.
				long availableBytes = path.getFreeSpace();

				return new NamedTimestamp(pathString, availableBytes);
			}
		};
	}

	public StatusManager provideConfigSyncManager(PreferenceApi prefs, FeatureManager cacheEngine,
												  UiHelper cacheController, VpnManager cacheManagerApi,
												  ComponentSupplier cacheService2, ConfigUpdateNotifierAPI configUpdateNotifier,
												  IpCaptureRuleRegistry ipCaptureRuleRegistry,
												  ClientContext clientSource,
												  CredentialStore credentialStore,
												  MmcState mmcState,
												  ObjectStoreHolder objectStoreHolder,
												  CacheStatistics cacheStatistics,
												  CertPinStatus certPinStatus,
												  DcpStatus dcpStatus,
												  VpnStatus vpnStatus,
												  OptimizationStatus optimizationStatus) {
		// The argument order differs from this method's parameter order (cacheController comes
		// after objectStoreHolder); keep it aligned with StatusManagerFactory.create when editing.
		return StatusManagerFactory.create(prefs, cacheEngine, cacheManagerApi, cacheService2, configUpdateNotifier,
			ipCaptureRuleRegistry, clientSource, credentialStore, mmcState, objectStoreHolder,
			cacheController, certPinStatus, cacheStatistics, dcpStatus,
			vpnStatus, optimizationStatus);
	}

	public ConnectionManagerBase provideNetworkPolicy(ClientContext clientSource, PreferenceApi prefs) {
		return new NetworkPolicy(context, clientSource, prefs);
	}

	public DataPolicy provideDataPolicy(ClientContext clientSource, PreferenceApi prefs) {
		return new DataPolicyImpl(context, clientSource, prefs);
	}

	public GpsLocation provideGpsLocation(Context context, PreferenceApi prefs, DataSourceFactory dataSourceFactory) {
		GpsLocationProvider proxyManagerAPI = new GpsLocationProvider(context, prefs, dataSourceFactory);

		log.debug("provideGpsLocation: {}", proxyManagerAPI);

		return proxyManagerAPI;
	}

	public NetworkGateway provideNetworkGateway(JsonParser jsonParser,
												PreferenceApi prefs) {
		GatewayNegotiator negotiatorAPI = new GatewayNegotiator(jsonParser);
		return NetworkGatewayFactory.create(negotiatorAPI, prefs);
	}

	public CacheStatistics provideCacheStatistics(FeatureManager cacheEngine,
												  NetworkGateway networkGateway,
												  VpnManager vpnManager,
												  ConnectionDetails connectionDetails,
												  ReportingSettings reportingSettings,
												  PreferenceApi prefs,
												  ConfigUpdateNotifierAPI configUpdateNotifier,
												  ClientContext clientSource,
												  CredentialStore credentialStore,
												  MmcState mmcState,
												  ObjectStoreHolder objectStoreHolder,
												  UiHelper cacheController,
												  IpCaptureRuleRegistry ipCaptureRuleRegistry) {
		// Only some parameters are passed on; the rest are accepted but not used when building the
		// statistics.
		return CacheStatisticsFactory.create(cacheEngine, networkGateway, vpnManager, connectionDetails, reportingSettings,
			prefs, cacheController);
	}

	public PrefKeyedSource provideCacheUsageSource(ControllerState controllerState,
												   ClientContext clientSource,
												   UiHelper cacheController,
												   PreferenceApi prefs) {
		return new PrefKeyedSourceImpl(context, controllerState, clientSource, prefs, cacheController);
	}

	public CertPinStatus provideCertPinStatus(FeatureManager cacheEngine, VpnManager vpnManager,
											  ConnectionDetails connectionDetails, PreferenceApi prefs,
											  UiHelper cacheController) {
		return new CertPinStatusImpl(cacheEngine, vpnManager, prefs, connectionDetails, cacheController);
	}

	public CacheStatisticsApi provideCacheStatisticsApi(CacheStatistics cacheStatistics) {
		return cacheStatistics;
	}

	public CacheFrontState provideCacheBackend(Context context, CacheSettings cacheEngineApi) {
		return new CacheFrontStateImpl(context, cacheEngineApi);
	}

	public ClientSession provideClientSession(VpnManager vpnManager, PreferenceApi prefs,
											  AccountProvider accountProvider, CacheStatisticsApi cacheStatisticsApi) {
		return new ClientSessionImpl(vpnManager, prefs, accountProvider, cacheStatisticsApi);
	}

	public ActivationHandler provideActivationHandler(ActivationHandlerImpl activationHandler) {
		log.debug("provideActivationHandler={}", activationHandler);
		return activationHandler;
	}

	public ObjectStoreHolder provideObjectStoreHolder() {
		return new ObjectStoreHolderImpl(context);
	}

	public long provideBootTime() {
		// wall-clock time at which the device booted
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}

	public ActivityMonitor provideUserActivityManager(Context context, PreferenceApi prefs, UiHelper cacheController,
													  ConnectionInfo connectionInfo, CsvFileManagerApi csvFileManager,
													  GpsLocation gpsLocation) {
		UserActivityManager activityManager = new UserActivityManager(context, prefs, cacheController, connectionInfo,
			csvFileManager, gpsLocation);

		log.debug("provideUserActivityManager: {}", activityManager);

		return activityManager;
	}

	public CacheSettingsObserver provideCacheSettingsObserver(PreferenceApi prefs, CacheSettings cacheSettings) {
		return new CacheSettingsObserver(prefs, cacheSettings);
	}

	public Clock providesClock() {
		WallClock wallClock = new WallClock();

		log.debug("providesClock: {}", wallClock);

		return wallClock;
	}

	public CommandListener provideCommandListener(Context context, PreferenceApi prefs, UiHelper cacheController,
												  EventBus eventBus, ConnectionDetails connectionDetails,
												  CacheUsageDatabase cacheUsageDatabase, ConnectionManager connectionManager,
												  ClientContext clientSource, CacheSettings cacheSettings,
												  ControllerState controllerState, ConnectionState connectionState,
												  MmcState mmcState, FeatureManager cacheEngine,
												  ActivityMonitor activityMonitor, GpsLocation gpsLocation,
												  StatsProcessor statsProcessor) {
		return new CommandListener(context, prefs, cacheController, eventBus, connectionDetails, cacheUsageDatabase,
			connectionManager, clientSource, cacheSettings, controllerState, connectionState, mmcState,
			cacheEngine, activityMonitor, gpsLocation, statsProcessor);
	}

	public TimeProvider provideTimeProvider(HttpEngine httpEngine, DeviceClockSource clockSource) {
		return new TimeProvider(httpEngine, clockSource);
	}

	public ConfigHelperApi provideConfigHelper(PreferenceApi prefs, FeatureManager cacheEngine, VpnManager vpnManager,
											   JsonParser jsonParser, AccountProvider accountProvider,
											   CacheStatisticsApi cacheStatisticsApi) {
		Account account = null;
		try {
			account = accountProvider.getAccount();
		} catch (NotFoundException e) {
			// without an account the helper is built with null
		}
		return new ConfigHelper(prefs, cacheEngine, vpnManager, account, jsonParser, cacheStatisticsApi);
	}

	public UidResolverApi provideApplicationNameToUidResolver(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageUidResolver resolver = new PackageUidResolver(packageManager);

		log.debug("provideApplicationNameToUidResolver: {}", resolver);

		return resolver;
	}

	public MmcContext provideMmcContext() {
		MmcContext mmcContext = new MmcContext();

		log.debug("provideMmcContext: {}", mmcContext);

		return mmcContext;
	}

	public CryptoHelperAPI provideCryptoHelper() {
		return new CryptoHelperOpenSsl();
	}

	public VpnManager provideVpnManager(PreferenceApi prefs, StatsCollector statsCollector, UsageStatistics usageStatistics,
										EventBus eventBus, UiHelper cacheController, NetworkGateway networkGateway,
										ClientContext clientSource, ReportingSettings reportingSettings,
										DeviceClockSource clockSource, Context context,
										Dns64ManagerProvider dns64ManagerProvider, MmcState mmcState,
										ConnectionDetails connectionDetails, DeviceInfo deviceInfo,
										HttpEngine httpEngine, CredentialStore credentialStore,
										CryptoHelperAPI cryptoHelper, FeaturePolicy featurePolicy,
										ServiceConfig serviceConfig, ConfigUpdateNotifierAPI configUpdateNotifier,
										IpCaptureRuleRegistry ipCaptureRuleRegistry, FeatureManager cacheEngine,
										ObjectStoreHolder objectStoreHolder, PostureSource postureSource,
										PostureChecker postureChecker, PrefKeyedSource prefKeyedSource,
										SocketBinderProvider socketBinderProvider, CsvFileManagerApi csvFileManager) {
		// The resolver passed in is built from the shared SocketFactoryProvider.INSTANCE.
		VpnManager vpnManager = VpnManagerFactory.create(prefs, statsCollector, usageStatistics, cacheController,
			networkGateway, clientSource, reportingSettings, clockSource, dns64ManagerProvider, mmcState,
			connectionDetails, deviceInfo, httpEngine, credentialStore, featurePolicy, cryptoHelper,
			socketBinderProvider, serviceConfig, configUpdateNotifier, ipCaptureRuleRegistry,
			new NetworkResolver(SocketFactoryProvider.INSTANCE), cacheEngine, objectStoreHolder, postureSource,
			postureChecker, prefKeyedSource, csvFileManager);
		// The VPN manager is registered on the bus itself, so it receives events for as long as
		// the bus holds it.
		eventBus.register(vpnManager);
		return vpnManager;
	}

	public MmcIoIntervals provideMmcIoIntervals(PreferenceApi prefs) {
		// The two interval arguments are in milliseconds (30,000 ms = 30 s and 300,000 ms = 5
		// min), assuming MmcIoIntervalsImpl takes milliseconds like the other clock values here.
		MmcIoIntervalsImpl intervals = new MmcIoIntervalsImpl(30000L, prefs, 300000L);

		log.debug("provideMmcIoIntervals: {}", intervals);

		return intervals;
	}

	public MmcState provideMmcState(UsageStore usageStore, long bootTime) {
		// This mutates the module-wide settingsState; repeated calls overwrite the boot time and
		// usage store seen by every holder of that instance.
		settingsState.setBootTime(bootTime);
		settingsState.setUsageStore(usageStore);
		return settingsState;
	}

	public ProxyBase provideProxyBase(Context context, PreferenceApi prefs, JsonParser jsonParser) {
		ConfigurableProxyBase proxyBase = new AndroidProxyBase(context);
		// init must run before the proxy base is handed out, because dependents receive it already
		// configured.
		proxyBase.init(prefs, jsonParser);
		return proxyBase;
	}

	public MmcIoScheduler provideMmcIoScheduler(Clock wallClock, MmcIoIntervals intervals, PreferenceApi prefs) {
		MmcIoScheduler scheduler = new MmcIoScheduler(wallClock, intervals, prefs);

		log.debug("provideMmcIoScheduler: {}", scheduler);

		return scheduler;
	}

	public AccountProvider provideAccountProvider(VpnManager vpnManager) {
		// The account provider is requested with a null argument.
		return vpnManager.getAccountProvider(null);
	}

	public ServiceConfig provideServiceConfig() {
		return new DefaultServiceConfig();
	}

	public PrefsStoreListener provideSharedPreferencesStoreListener(EventBus eventBus, PrefsStoreListenerImpl listener) {
		log.debug("provideAcmeSharedPreferencesStoreListener: {}", listener);
		eventBus.register(listener);
		return listener;
	}

	public JsonParser providesJsonParser() {
		DefaultJsonParser jsonParser = new DefaultJsonParser();

		log.debug("providesJsonParser: {}", jsonParser);

		return jsonParser;
	}

	public BitrateManager provideBitrateManager(EventBus eventBus, PreferenceApi prefs, BitrateManagerImpl bitrateManager) {
		ConfigChangeListener bitrateConfigUpdate = new ConfigChangeListener() {
			@Override
			public void onConfigChanged(ConfigHolder oldConfig) {
				GlobalConfig global = oldConfig.getConfig().getGlobal();
				Log.w("MoboConfig", "Received YML update");
				bitrateManager.applyGlobalConfig(global);
			}
		};

		// Force initial callback
		bitrateConfigUpdate.onConfigChanged(new ConfigHolder(MoboConfigInstance.get()));

		eventBus.register(bitrateConfigUpdate);

		eventBus.register(new PackageChangeListener() {
			@Override
			public void onPackageChanged(PackageChangedEvent event) {
				// Package installs and removals re-apply the current global configuration so that
				// per-app settings are recalculated.
				GlobalConfig global = MoboConfigInstance.get().getGlobal();
				Log.w("PackageManager",
					"App " + (event.isInstalled().booleanValue() ? "installed: " : "removed: ") + event.getPackageName());
				bitrateManager.applyGlobalConfig(global);
			}
		});

		log.debug("provideBitrateManager: {}", bitrateManager);

		return bitrateManager;
	}

	public PreferenceApi provideSharedPrefsApi(PrefStore prefStore, PrefsWrapper prefsWrapper,
											   SettingsDefaults settingsDefaults, PreferenceValidator validator,
											   EventBus eventBus) {
		// This local is not read later in the method.
		Object defaults = SharedPrefsApiImpl.DEFAULTS;
		GlobalPrefs globalPrefs = GlobalPrefs.INSTANCE;
		SharedPrefsApiImpl prefsApi = new SharedPrefsApiImpl(prefStore, prefsWrapper, settingsDefaults, globalPrefs, validator);

		log.debug("provideAcmeSharedPrefsApi {}", PrefsFormatter.format(prefsApi));

		// Multi-user builds also listen to changes of the global preferences
		if (MoboConfigInstance.get().getGlobal().isMultiUser()) {
			try {
				// The cast assumes the global store is a GlobalPreferencesHolder; any other type
				// throws ClassCastException.
				GlobalPreferencesHolder holder = (GlobalPreferencesHolder) globalPrefs.getStore();
				holder.getSharedPreferences().registerOnSharedPreferenceChangeListener(
					new GlobalPrefsChangeListener(holder, settingsDefaults, eventBus));
			} catch (NotFoundException e) {
				// A missing global store is turned into an unchecked exception, which stops
				// construction of the preferences API.
				throw new IllegalStateException("Global preferences not initialized");
			}
		}

		return prefsApi;
	}

	public AccountSync provideAccountSync(VpnManager vpnManager, ObjectStoreHolder objectStoreHolder, PreferenceApi prefs,
										  UiHelper cacheController, AccountProvider accountProvider) {
		return new AccountSyncImpl(vpnManager, objectStoreHolder, prefs, cacheController, accountProvider);
	}

	public BlockedTrafficNotificationFilter provideFenraNixNotificationFilterAPI() {
		BlockedTrafficNotificationFilterImpl filter = new BlockedTrafficNotificationFilterImpl();

		log.debug("provideFenraNixNotificationFilterAPI: {}", filter);

		return filter;
	}

	public UserSettings provideUserSettings(PrefStore prefStore, SettingsDefaults settingsDefaults, EventBus eventBus) {
		UserSettings userSettings = new UserSettings(prefStore, settingsDefaults, eventBus);

		log.debug("provideAcmeUserSettings: {}", userSettings);

		// Each delivered configuration forces a reload of the user settings so that defaults
		// driven by the configuration take effect.
		MoboConfigInstance.get(new SimpleCallbackAPI<MoboConfig>() {
			@Override
			public void callback(MoboConfig config) {
				Log.w("MoboConfig", "reload...");
				userSettings.reload(true);
			}
		});

		return userSettings;
	}

	public SettingsDefaults providesPreferenceDefaults() {
		SettingsDefaults settingsDefaults = new SettingsDefaults();

		log.debug("providesAcmePreferenceDefaults: {}", settingsDefaults);

		return settingsDefaults;
	}

	public BlockedTrafficNotificationTracker provideFenraNixNotificationTracker(PreferenceApi prefs) {
		BlockedTrafficNotificationTrackerImpl tracker = new BlockedTrafficNotificationTrackerImpl(prefs);

		log.debug("provideFenraNixNotificationTracker: {}", tracker);

		return tracker;
	}

	public SocketBinderProvider provideSocketBinderProvider(Context context) {
		return new SocketBinderProvider() {
			@Override
			public SocketBinder getSocketBinder() {
				// A new socket binder is created on every call rather than cached.
				return SocketBinders.create();
			}
		};
	}

	public UsageStore provideUsageStore(DataSourceFactory dataSourceFactory) {
		return dataSourceFactory.getUsageStore();
	}

	public BlockedTrafficNotifier provideFenraNixNotifier(Context context) {
		BlockedTrafficNotifierImpl notifier = new BlockedTrafficNotifierImpl(context);

		log.debug("provideFenraNixNotifer: {}", notifier);

		return notifier;
	}

	public EventLogApi provideEventLog(Context context, ConnectionDetails connectionDetails) {
		return new AndroidEventLog(context, connectionDetails);
	}

	public NetworkStateTrackerHolder provideNetworkStateTrackerHolder(UiHelper cacheController, JsonParser jsonParser,
																	  HttpEngine httpEngine) {
		// The anonymous TypeMarker subclass carries generic type information to the holder.
		return new NetworkStateTrackerHolderImpl(new TypeMarker() {}, cacheController, jsonParser, httpEngine);
	}

	public FenraNixTester provideFenraNixTester() {
		FenraNixTesterImpl tester = new FenraNixTesterImpl();

		log.debug("provideFenraNixTester: {}", tester);

		return tester;
	}

	public ObjectStore provideObjectStore(Context context, ClientContext clientSource, PrefStore prefStore) {
		PreferencesStore store = new PreferencesStore(prefStore);
		DatabaseHelper databaseHelper = new DatabaseHelper(context, new AccountManagerDatabaseDefinition(), clientSource);
		AccountManagerSql sql = new AccountManagerSql(databaseHelper);
		return new ObjectStoreManager(store, sql);
	}

	public StatusHelperApi provideStatusHelper(StatusManager statusManager) {
		return new StatusHelperImpl(statusManager);
	}

	public VpnStatus provideVpnStatus(FeatureManager cacheEngine, VpnManager vpnManager,
									  ConnectionDetails connectionDetails, PreferenceApi prefs,
									  UiHelper cacheController) {
		return new VpnStatusImpl(cacheEngine, vpnManager, prefs, connectionDetails, cacheController);
	}

	public UsageStatistics provideUsageStatistics(GatewayConfig gatewayConfig, CredentialStore credentialStore,
												  NetworkGateway networkGateway, DeviceClockSource clockSource,
												  HttpEngine httpEngine) {
		return UsageStatisticsFactory.create(gatewayConfig, credentialStore, networkGateway, clockSource, httpEngine);
	}

	public GatewayConfig provideGatewayConfig(PreferenceApi prefs) {
		// The anonymous TypeMarker subclass carries generic type information to the factory.
		return GatewayConfigFactory.create(new TypeMarker() {}, prefs);
	}

	public OptimizationStatus provideOptimizationStatus(FeatureManager cacheEngine, VpnManager vpnManager,
														ConnectionDetails connectionDetails, PreferenceApi prefs,
														ConnectionManager connectionManager, UiHelper cacheController) {
		return new OptimizationStatusImpl(cacheEngine, vpnManager, prefs, connectionDetails, connectionManager, cacheController);
	}

	public CacheUsageDatabase provideCacheEngineContext(DataCompressionProxyManager manager) {
		CacheUsageDatabase cacheUsageDatabase = new CacheUsageDatabase(manager);

		log.debug("provideCacheEngineContext: {}", cacheUsageDatabase);

		return cacheUsageDatabase;
	}

	public FeaturePolicy provideFeaturePolicy(PreferenceApi prefs, FeatureManager cacheEngine) {
		return new FeaturePolicy(prefs, cacheEngine);
	}

	public CacheDirectoryMonitor provideCacheDirectoryMonitor(DirectoryReaderFactory directoryReaderFactory,
															  CacheUsageDataSourceFactory cacheUsageSourceFactory) {
		return new CacheDirectoryMonitorImpl(directoryReaderFactory, cacheUsageSourceFactory.getCacheUsageSource());
	}

	public CredentialStore provideCredentialStore() {
		try {
			// If no key can be found, an empty credential store is used instead of failing, so
			// callers always receive a non-null store.
			return CredentialStoreFactory.create(new KeySource());
		} catch (NotFoundException e) {
			return new EmptyCredentialStore();
		}
	}

	public CacheUsageDataSourceFactory provideCacheUsageDataSourceFactory(Context context, ClientContext clientSource) {
		DatabaseHelper sourceFactory = new DatabaseHelper(context, new CacheUsageDatabaseDefinition(), clientSource);
		CacheUsageFactory cacheUsageSource = new CacheUsageFactory(sourceFactory);

		log.debug("provideCacheUsageDataSourceFactory: {}", cacheUsageSource);

		return cacheUsageSource;
	}

	public ProxyTracker provideCacheEventSink(CommandListener commandListener) {
		return commandListener;
	}

	public StatsCollector provideStatsCollector(GatewayConfig gatewayConfig, CredentialStore credentialStore,
												NetworkGateway networkGateway, DeviceClockSource clockSource,
												HttpEngine httpEngine) {
		return StatsCollectorFactory.create(gatewayConfig, credentialStore, networkGateway, clockSource, httpEngine);
	}

	public PeriodicCheckManager providePeriodicCheckManagerAPI(PeriodicCheckManagerImpl periodicCheckManager) {

		log.debug("providePeriodicCheckManagerAPI: {}", periodicCheckManager);

		return periodicCheckManager;
	}

	public ClientController provideClientController(
		ClientControllerImpl cacheManager) {
		log.debug("provideClientController: {}", cacheManager);

		return cacheManager;
	}

	public PermissionNeededNotifier providePermissionNeededNotifier(
		Context context,
		EventNotificationRegistry eventNotificationRegistry) {
		PermissionNeededNotifierImpl permissionNotifier = new PermissionNeededNotifierImpl(context, eventNotificationRegistry);

		log.debug("providePermissionNeededNotifier: {}", permissionNotifier);

		return permissionNotifier;
	}

	public ConfigUpdateNotifierAPI provideConfigUpdateNotifier() {
		return new ConfigUpdateNotifier();
	}

	public DeviceClockSource provideClockSource() {
		return clock;
	}

	public ConnectionClassManager provideConnectionClassManagerAPI(BitrateManager connectionClassManager) {
		ConnectionClassManagerImpl classManager = new ConnectionClassManagerImpl(connectionClassManager);

		log.debug("provideConnectionClassManagerAPI: {}", classManager);

		return classManager;
	}

	public ControllerState provideCacheWatcher(ControllerStateImpl cacheWatcher) {
		return cacheWatcher;
	}

	public ConnectionDetails provideConnectionDetailsManager(final ConnectionDetailsImpl connectionDetailsManager,
															 final SsidProvider ssidProvider,
															 final CacheSettings cacheSettings) {
		log.debug("provideConnectionDetailsManager: {}", connectionDetailsManager);

		// Each connection type change is passed to the SSID provider together with the cache
		// settings, so SSID-based settings follow the current network.
		connectionDetailsManager.setConnectionTypeCallback(
			new SimpleCallbackAPI<ConnectionType>() {
				@Override
				public void callback(ConnectionType connectionType) {
					ssidProvider.onConnectionChanged(connectionType, cacheSettings);
				}
			});

		return connectionDetailsManager;
	}

	public PreferenceValidator providePreferenceValidator(SettingsDefaults settingsDefaults) {
		PreferenceValidatorImpl preferenceValidator = new PreferenceValidatorImpl(settingsDefaults);

		log.debug("providePreferenceValidator: {}", preferenceValidator);

		return preferenceValidator;
	}

	public ConnectionInfo provideConnectionInfo(ConnectionDetails connectionDetails) {
		return connectionDetails;
	}

	public ActivityTracker provideNetworkStateProvider(Context context) {
		return new NetworkStateTracker(context);
	}

	public Context provideContext() {

		log.debug("provideContext: {}", context);

		return this.context;
	}

	public NetworkStateMonitor provideNetworkStateMonitor(NetworkStateTrackerHolder holder) {
		// The monitor is whatever tracker the holder exposes at the moment this provider is
		// called.
		return holder.getTracker();
	}
}
