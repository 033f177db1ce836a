/*
 * Dagger module that builds the cache engine's object graph: preferences, the event bus, data
 * sources over database helpers, the data compression proxy and its tests, VPN and status
 * components, billing, the HTTP cache and the management console. The raw preference store
 * (BasePreferences) feeds a CachedPrefStore. That store, a separate default-file PrefsHandler, the
 * SettingsDefaults and GlobalPrefs together make up the AppPreferences that most providers receive
 * as PreferenceApi. Several providers have side effects when Dagger first resolves them: they
 * register config-change, package-change or preference listeners on the single ThreadedEventBus,
 * and some schedule work such as HTTP cache maintenance and the problem-report task. The module's
 * own fields (context, the DnsStatsCollector, the CertPinVerifier and the DefaultHttpEngine) are
 * shared across the graph even through unscoped providers.
 */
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
import com.velledex.cacheengine.vpn.DnsOverHttpsClient;
import com.velledex.common.BaseStatusApi;
import com.velledex.common.VpnStatusApi;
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
import com.velledex.common.database.datasources.impl.CacheUsageDatabase;
import app.cache2.DcpCacheState;
import com.velledex.common.database.datasources.impl.DataUsageDatabaseDefinition;
import com.velledex.common.database.datasources.impl.DomainBlacklistDatabase;
import com.velledex.common.database.datasources.impl.PrefsLastUpdateStore;
import com.velledex.common.objectstore.AccountManagerDatabaseDefinition;
import com.velledex.common.objectstore.AccountManagerSql;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.common.objectstore.PreferencesStore;
import com.velledex.common.posture.PostureChecker;
import com.velledex.common.posture.PostureCheck;
import com.velledex.common.posture.PostureProvider;
import com.velledex.common.status.StatusHelperApi;
import com.velledex.common.status.StatusHelperImpl;
import com.velledex.manager.EventBus;
import com.velledex.utilities.SettingsDefaults;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SocketBinderProvider;

import java.io.File;
import java.net.MalformedURLException;

import app.deeplink.DeeplinkHandler;
import auth.provider.DeeplinkHandlerProvider;
import analytics.AndroidProxyBase;
import app.problemreport.AutoSecureController;
import blacklist.DomainBlacklistSyncer;
import blacklist.DomainStatsSyncer;
import fenranix.UidFilterSpec;
import fenranix.UidFilter;
import fenranix.PendingNotificationStore;
import fenranix.PendingNotifications;
import fenranix.NotificationSender;
import fenranix.FenraNixTester;
import fenranix.FenraNixTesterImpl;
import app.dns.Dns64ManagerProvider;
import app.dns.DnsResolverPool;
import app.dns.MoboResolverFactory;
import activation.TcpHandler;
import clientsession.ClientSessionImpl;
import app.headers.DefaultHttpEngine;
import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;
import net.teldavik.BandwidthMonitor;
import app.problemreport.NetworkConfig;
import controller.ActivationHandlerImpl;
import controller.CacheSettingsObserver;
import app.problemreport.CacheFileManager;
import client.ConfigChangeListener;
import controller.ConnectionDetailsImpl;
import app.problemreport.ConnectionState;
import controller.ConnectivityMonitor;
import controller.ControllerState;
import controller.ControllerStateImpl;
import controller.DevicePlatform;
import controller.DevicePlatformProvider;
import app.problemreport.NotificationChannels;
import controller.EventNotificationRegistryImpl;
import app.problemreport.Lifecycle;
import app.problemreport.ProblemReporterSubmitter;
import app.problemreport.ProblemReporterFactory;
import controller.PackageChangeListener;
import controller.PeriodicCheckManager;
import controller.PeriodicCheckManagerImpl;
import controller.PermissionNeededNotifier;
import controller.PermissionNeededNotifierImpl;
import controller.PrefKeyListener;
import problemreport.SharedPrefsListener;
import app.problemreport.ProxyController;
import controller.ProxyControllerImpl;
import controller.ResponseEventHandlerFactory;
import app.problemreport.FileStore;
import problemreport.SimRestrictionListener;
import controller.SsidProvider;
import datasource.AccountStats;
import datasource.CacheUsageDataSourceFactory;
import datasource.CacheUsageFactory;
import datasource.DataSourceFactory;
import datasource.DataUsageSource;
import datasource.DatabaseHelper;
import datasource.DomainBlacklistSource;
import datasource.DnsStatisticStore;
import app.identity.BlacklistStore;
import domains.DomainBlacklistUpdater;
import app.cache2.ConnectionMonitor;
import app.events.EventLog;
import policy.FeaturePolicy;
import app.engine.AuthProviderSelector;
import factories.CredentialStoreFactory;
import app.engine.AuthProviderFactory;
import app.engine.ParserFactory;
import app.engine.CacheFactory;
import app.engine.ProblemReporterFactoryImpl;
import app.engine.PostureFactory;
import app.engine.ReportSourceFactory;
import app.engine.ReporterFactory;
import app.engine.ServiceFactory;
import app.engine.PipelineFactory;
import app.engine.StoreFactory;
import app.engine.EngineFactory;
import app.files.io.CsvFileManager;
import app.files.io.CsvFileManagerApi;
import app.files.io.DirectoryReaderFactory;
import app.files.io.NamedTimestamp;
import app.files.io.TimestampProvider;
import app.data.DataSourceApi;
import app.data.DnsReader;
import app.dns2.SharedStateApi;
import app.json.JsonParser;
import json.KeySource;
import app.parser.ParserApi;
import keystore.EmptyCredentialStore;
import managers.AccountSync;
import managers.AccountSyncImpl;
import app.cache3.ActivityMonitor;
import managers.AccountManager;
import managers.ActivityTracker;
import managers.ManagedConfigActivator;
import app.cache3.ManagedConfigActivationHelper;
import managers.PreferencesManager;
import app.account.Account2;
import app.cache.CacheDirectory;
import app.cache.engine.HttpCacheHandler;
import managers.NetworkStateProvider;
import app.cache3.BitrateManager;
import app.cache3.CacheUsage;
import managers.CacheDirectoryMonitorImpl;
import app.cache3.CacheSettings;
import app.cache3.ReportStateListener;
import app.cache3.TimeoutConfig;
import app.cache3.DeviceInfo;
import app.cache3.ManagedConfiguration;
import app.cache3.ServerQuotaManager;
import managers.ServerQuotaManagerImpl;
import app.cache3.ThreadedEventBus;
import app.stats3.MmcContext;
import app.stats3.MmcIoIntervals;
import app.stats3.IntervalPolicy;
import mmc.MmcIoScheduler;
import app.stats3.MmcSession;
import app.stats3.AccountUsageCollector;
import app.stats3.LazySerializerProvider;
import app.stats3.MmcTasks;
import app.stats3.Scheduler;
import app.stats3.SerializerProvider;
import session.SessionTracker;
import startup.MitmSessionTracker;
import app.engine.DefaultPartnerFactory;
import app.vpn.VpnSocketFactory;
import objectstore.ObjectStoreManager2;
import packages.PackageChangeListenerSet;
import parsing.DefaultJsonParser;
import platform.AndroidDeviceInfo;
import platform.AndroidEventLog;
import platform.CacheController;
import platform.DataPolicyImpl;
import platform.NetworkPolicy;
import app.cache2.NetworkStateTracker;
import platform.NetworkStatsCollector;
import app.activation.CertPinVerifier;
import app.core.TrialSurveyScheduler;
import app.notifications.SurveyReminderScheduler;
import app.notifications.GenericReminderScheduler;
import app.notifications.UpgradeReminderScheduler;
import app.core.NewFeatureController;
import app.core.ServiceController;
import app.core.TimeSource;
import app.core.ConfigHolder;
import app.core.ConnectionManager;
import prefs.ConnectionManagerBase;
import prefs.DataPolicy;
import app.core.GlobalPrefs;
import app.core.VpnController;
import app.core.IpCaptureRuleRegistry;
import prefs.PackageChangedEvent;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import activation.AutoActivationHelper;
import androidlicense.AndroidBillingProviderFactory;
import app.accounts.factory.AccountLookupFactory;
import app.billing.AndroidBillingFactory;
import app.cache3.ProblemReportService;
import app.cache3.ProblemReports;
import app.core.BillingCategory;
import app.core.TrialManager;
import app.core.TrialUtils;
import app.subscription.SubscriptionEventLog;
import app.subscription.SubscriptionListener;
import billing.AbstractProductManagerFactory;
import billing.mmc.CommunicationsFactory;
import billing2.LicenseManagerFactory;
import managers.AutoActivationMonitor;
import managers.ProblemReportHelper;
import app.core.PrefStore;
import app.core.PreferenceApi;
import app.core.ScopedPrefs;
import app.core.AppPreferences;
import app.core.SurveyManager;
import app.core.ControlMessageFactory;
import app.core.ConfigSource;
import app.core.CachedPrefStore;
import app.core.SystemClock2;
import app.dcp.DcpAccessibilityTest;
import app.dcp.DcpTestTask;
import app.dcp.ProxyListener;
import app.dcp.AddressResolver;
import app.dcp.ProxyTestState;
import app.dcp.ProxyTracker;
import app.reporting.AnalyticsTracker;
import app.reporting.ReporterProvider;
import setupwizard.ZtnaStatusSource;
import setupwizard.EncryptStatusSource;
import setupwizard.UiStatusSource;
import setupwizard.BondStatusSource;
import restrict.BitrateManagerImpl;
import app.cache.engine.NetworkRestrictionFilter;
import app.dcp.UidResolverApi;
import app.problemreport.CacheFrontState;
import scheduling.CacheFrontStateImpl;
import app.accounts.VpnSessionFactory;
import app.accounts.VpnManager;
import client.ClientContext;
import session.ClientSession;
import app.bandwidth.BinderFactory;
import sockets.SocketFactoryProvider;
import app.stats5.DnsStatsCollector;
import app.feature2.ChartFactory;
import app.feature2.ChartProvider;
import app.agent.AsdkAgentKt;
import app.agent.GetDatTask;
import app.notification.StatusManager;
import app.stats.ComponentSupplier;
import telemetry.ConfigurableProxyBase;
import vpn.auth.EventBus2;
import aggregation.DataUsageAggregator;
import activity.UserActivityManager;

import org.slf4j.Logger;
import org.xbill.DNS.SocketBinder;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class CacheEngineModule {
	/** Qualifier of the raw preference store (backed by the shared preferences file); the unqualified PrefStore is the cached store (CachedPrefStore) over it. */
	public static final String RAW_PREF_STORE = "rawPrefStore";
	/**
	 * Qualifier of the resolver from app (package) names to uids; the unqualified UidResolverApi is the
	 * /proc reader that provideProcReaderAPI switches with STATS_BY_APP.
	 */
	public static final String APP_NAME_UID_RESOLVER = "appNameUidResolver";
	/** File of the per-network (SSID) settings store. */
	public static final String SSID_PREFS_FILE = "mobo_ssid_prefs";
	/**
	 * Qualifiers of the status sources ConnectivityState reads (CacheComponent.getNetworkMonitor and
	 * the others): the organisation network is the ZTNA status, Wi-Fi the secure Wi-Fi (Encrypt)
	 * status, cellular the Optimize status, location the Bond status (bonding follows the place).
	 */
	public static final String NETWORK_MONITOR = "networkMonitor";
	public static final String WIFI_MONITOR = "wifiMonitor";
	public static final String CELLULAR_MONITOR = "cellularMonitor";
	public static final String LOCATION_MONITOR = "locationMonitor";
	/** URL of the local account the proxy's plain web traffic is cached under until the store has one. */
	public static final String LOCAL_ACCOUNT_URL = "http://localhost/";
	/** How often the HTTP cache's size is checked against its allocation. */
	public static final long CACHE_MAINTENANCE_PERIOD_MS = 15 * 60 * 1000L;
	/**
	 * Static, so every provider logs through one logger; most providers trace the object they just
	 * built at debug level.
	 */
	public static final Logger log = MoboLogger.INSTANCE.getLogger(CacheEngineModule.class.getName());
	/**
	 * The application context given to the constructor. Besides provideContext, several providers
	 * read this field directly instead of taking an injected Context: the posture source, the
	 * survey and upgrade reminders, the network and data policies, the object store holder, the
	 * default-file PrefsHandler and PrefKeyedSourceImpl. Both paths give the same object.
	 */
	public final Context context;
	/**
	 * Read by provideRawSharedPreferencesStore, the one place in this module that uses it, to
	 * build the BasePreferences at the bottom of the preference stack.
	 */
	public final VpnComponent sharedConfig;
	public final ConnectionVerifier clock;
	/**
	 * Same pattern as clock: the one DefaultHttpEngine behind every HttpEngine injection, used by
	 * ControlMessageFactory, the VPN manager, the problem reporter factory and the gateway stores.
	 */
	public final HttpEngine timeSource;
	/**
	 * Besides its ConnectionState and MmcSession bindings, this field is handed straight to
	 * HttpCacheHandler by provideRequestHandler, so the request handler writes into the same
	 * collector without going through Dagger.
	 */
	public final DnsStatsCollector settingsState;
	/**
	 * Stays null unless provideSharedPrefsApi runs on a multi-user build; it is assigned there
	 * right before being registered with the global SharedPreferences.
	 */
	public GlobalPrefsChangeListener globalPrefsListener;

	/**
	 * Because the module takes constructor arguments, Dagger cannot create it; the component
	 * builder must be handed an instance carrying the application context and the VpnComponent.
	 */
	public CacheEngineModule(Context appContext, VpnComponent sharedConfig) {
		log.debug("AcmeBaseModule constructor");
		this.context = appContext;
		// The same DnsStatsCollector object is returned both as ConnectionState and as MmcSession, so
		// both views share one instance and its boot time and usage store.
		this.settingsState = new DnsStatsCollector();
		this.sharedConfig = sharedConfig;
		// clock and timeSource are built before any provider runs, so the providers that return
		// them never see null.
		this.clock = new CertPinVerifier();
		this.timeSource = new DefaultHttpEngine();
	}

	@Provides
	@Singleton
	public CsvFileManagerApi provideFileSystemStats() {
		return new CsvFileManager();
	}

	@Provides
	@Singleton
	public UidResolverApi provideProcReaderAPI(EventBus eventBus, PreferenceApi prefs, UdpRelayProvider readerProvider) {

		// The UidResolverApi itself comes from UdpRelayProvider. This method only ties the
		// resolver's enabled state, and the static DataUsageAggregator.useBrowserDomainNames flag,
		// to PrefKey.STATS_BY_APP through a listener keyed on that preference.
		final UidResolverApi udpRelay = readerProvider.get();

		final PrefKey prefKey = PrefKey.STATS_BY_APP;

		final PrefKeyListener prefKeyListener = new PrefKeyListener(prefKey.getKey()) {
			@Override
			public void onPrefChanged(PrefChangedEvent event) {
				// The event's values are not read; the listener asks prefs for the current value.
				// That is why the forced call below can pass a synthetic event with null old and
				// new values.
				final boolean statsByAppEnabled = prefs.isPrefEnabled(prefKey);
				Log.w("SharedPreferences", "ProcReader: " + statsByAppEnabled);
				udpRelay.setEnabled(statsByAppEnabled);
				// This is a static field, so the setting applies process-wide rather than to one
				// aggregator instance. With STATS_BY_APP on, both the relay and this flag become
				// true; turning the preference off clears both.
				DataUsageAggregator.useBrowserDomainNames = statsByAppEnabled;
			}
		};

		// Force initial callback
		prefKeyListener.onPrefChanged(new PrefChangedEvent(null, prefKey.getKey(), null));

		// Registered after the manual call, so the first state comes from prefs at build time and
		// later changes arrive through the bus.
		eventBus.register(prefKeyListener);

		log.debug("provideProcReaderAPI: {}", udpRelay);

		return udpRelay;
	}

	@Provides
	@Singleton
	public DcpAccessibilityTest provideProxyPlatform(
		DcpCacheState cacheUsageDatabase,
		PreferenceApi prefs, ProxyTestState state, DcpWifiPrivacyManager dcpWifiPrivacyManager,
		DataCompressionProxyManager manager, ConnectionManager connectionManager, CacheSettings cacheSettings,
		EventBus2 proxyBase, VpnManager vpnManager) {

		// Builds the proxy accessibility test around singletons it shares with DcpTestTask and
		// ProxyTrackerAccess: the cache state, ProxyTestState, the DCP manager, the connection
		// manager and the VPN manager. The CacheSettings contributes its callback rather than the
		// settings object, and the boolean argument is fixed to false.
		return new DcpAccessibilityTest(cacheUsageDatabase, prefs, state, dcpWifiPrivacyManager,
			manager, connectionManager, false,
			cacheSettings.getCallback(), vpnManager);
	}

	/**
	 * Assembles the proxy tracker, bound as AddressResolver, from more than two dozen graph
	 * objects. The DNS statistics come from the DataSourceFactory's getDnsStatistics() rather than
	 * from a binding of their own. The UidResolverApi here is the unqualified /proc reader, not
	 * the package-name resolver.
	 */
	@Provides
	@Singleton
	public AddressResolver provideProxyPlatformAPI(Context context, CacheFileManager clientController, DcpCacheState cacheUsageDatabase,
													DataCompressionProxyManager manager, NetworkStateTracker connectionDetails,
													BitrateManager bitrateManager, TimeoutConfig connectionClassManager,
													UidResolverApi udpRelay, ProxyController serviceManager,
													CacheService2 cacheService2, PreferenceApi prefs,
													DataSourceFactory dataSourceFactory,
													DcpAccessibilityTest proxyTester, Lifecycle applicationStateManager,
													ProxyTestState state, ProxyListener proxyListener,
													DeviceInfo deviceInfo, ConnectionManager connectionManager,
													NetworkRestrictionFilter restrictNetworkManager,
													ServerQuotaManager serverQuotaManager, TimestampProvider fileSpaceChecker,
													CacheSettings cacheSettings, VpnManager vpnManager,
													EventBus eventBus, UiHelper cacheController, FeatureManager cacheEngine,
													PostureChecker postureChecker, app.cache.engine.CacheEngine httpCache) {

		// The ConnectivityMonitor is constructed here rather than injected, so the tracker holds a
		// monitor of its own that no other provider shares.
		ProxyTrackerAccess proxyTrackerAPI = new ProxyTrackerAccess(context, clientController, cacheUsageDatabase,
			manager, connectionDetails, bitrateManager, connectionClassManager,
			udpRelay, serviceManager, cacheService2, prefs,
			dataSourceFactory.getDnsStatistics(), proxyTester, applicationStateManager,
			state, proxyListener, deviceInfo,
			connectionManager, restrictNetworkManager, new ConnectivityMonitor(context), serverQuotaManager,
			fileSpaceChecker, cacheSettings, vpnManager, eventBus,
			cacheController, cacheEngine, postureChecker);

		// the proxy's requests are cached in the graph's HTTP cache, the one the request handler uses
		proxyTrackerAPI.proxyCache = httpCache;
		log.debug("provideProxyPlatformAPI: {}", proxyTrackerAPI);

		return proxyTrackerAPI;
	}

	@Provides
	@Singleton
	public ProxyTestState provideDataCompressionProxyAccessibilityTestResults() {

		// One ProxyTestState for the graph: DcpAccessibilityTest, DcpTestTask, ProxyTrackerAccess
		// and DcpWifiPrivacyManager all receive this instance, so results recorded through one of
		// them are visible to the others.
		ProxyTestState results = new ProxyTestState();

		log.debug("provideDataCompressionProxyAccessibilityTestResults: {}", results);

		return results;
	}

	@Provides
	public ProxyController provideProxyServiceManager(ProxyControllerImpl serviceManager) {
		log.debug("provideProxyServiceManager: {}", serviceManager);
		return serviceManager;
	}

	@Provides
	@Singleton
	public DataCompressionProxyManager provideDataCompressionProxyManager() {
		// A singleton shared by the DCP cache state, the optimization-level listeners, the proxy
		// test and tracker, and the DCP status. The updateDcpConfig calls made by the listeners in
		// provideEffectiveOptimizationLevelAPI go to this same instance.
		DataCompressionProxyManager manager = new DataCompressionProxyManager();
		log.debug("provideDataCompressionProxymanager: {}", manager);
		return manager;
	}

	@Provides
	@Singleton
	@Named(RAW_PREF_STORE)
	public PrefStore provideRawSharedPreferencesStore(SettingsDefaults settingsDefaults,
													  EventBus eventBus) {

		// Bottom of the preference stack. initialize() receives the defaults and the bus before
		// the store leaves this method. The result is injectable only under the RAW_PREF_STORE
		// qualifier, which provideUserSettings wraps in the CachedPrefStore.
		BasePreferences rawStore = new BasePreferences(sharedConfig);
		rawStore.initialize(settingsDefaults, eventBus);

		log.debug("provideRawSharedPreferencesStore: {}", rawStore.getStoreName());

		return rawStore;
	}

	@Provides
	public ProxyListener provideDataCompressionProxyNotificationState(DcpWifiPrivacyManager dcpWifiPrivacyManager) {

		log.debug("provideDataCompressionProxyNotificationState: {}", dcpWifiPrivacyManager);

		// ProxyListener is the DcpWifiPrivacyManager singleton. provideDcpStatus's registerWriter
		// call and the DCP test objects that take a ProxyListener therefore all reach that one
		// object.
		return dcpWifiPrivacyManager;
	}

	@Provides
	@Singleton
	public PackageChangeListenerSet provideAppUsageTracker(ActivityMonitor experiments,
														   EventBus eventBus) {

		// Built from the ActivityMonitor (the UserActivityManager singleton) and the event bus.
		return new PackageChangeListenerSet(experiments, eventBus);
	}

	@Provides
	@Singleton
	public DataSourceFactory provideDataUsageDataSourceFactory(Context context, TimeSource wallClock,
															   PreferenceApi prefs,
															   ClientContext clientSource) {

		// Data-usage source over its own database helper (DataUsageDatabaseDefinition), with a
		// prefs-backed last-update store. Several providers derive narrower sources from it:
		// network info for SsidProvider, the server quota source, the usage store behind
		// MmcSession, and the DNS statistics for the proxy tracker.
		DatabaseHelper sourceFactory = new DatabaseHelper(context, new DataUsageDatabaseDefinition(), clientSource);
		PrefsLastUpdateStore store = new PrefsLastUpdateStore(prefs);
		DataUsageSource source = new DataUsageSource(wallClock, sourceFactory, store, prefs);

		log.debug("provideDataUsageDataSourceFactory: {}", source);

		return source;
	}

	@Provides
	public HttpEngine provideTimeSourceHolder() {
		// Unscoped, but it returns the module field, so HttpEngine is one object across the graph.
		return timeSource;
	}

	@Provides
	@Singleton
	public Lifecycle provideDataCompressionProxyService(DcpCacheState database,
														PreferenceApi prefs,
														DataCompressionProxyManager dataCompressionProxyManager,
														ConnectionManager optimizationLevelManager,
														CacheSettings settings,
														ProxyTestState proxyTestState,
														ProxyListener proxyListener,
														EventBus2 proxyBase,
														VpnManager vpnManager) {

		// The Lifecycle binding is a DcpTestTask. It shares the DCP cache state, ProxyTestState
		// and ProxyListener with the accessibility test, and it also receives the EventBus2 proxy
		// base.
		return new DcpTestTask(database, prefs, dataCompressionProxyManager, optimizationLevelManager, settings,
			proxyTestState, proxyListener, proxyBase, vpnManager);
	}

	@Provides
	@Singleton
	public TcpHandler provideStatsProcessor() {
		return new TcpHandler();
	}

	@Provides
	public DevicePlatform provideDevicePlatform(DevicePlatformProvider provider) {
		log.debug("provideDevicePlatform: {}", provider);
		return provider;
	}

	@Provides
	@Singleton
	public FileStore provideResponseEventHandlerFactory(NotificationChannels eventNotificationRegistry,
																		  PendingNotificationStore fenraNixTracker,
																		  NotificationSender fenraNixNotifier,
																		  FenraNixTester fenraNixTester,
																		  UidFilterSpec notificationFilter,
																		  CacheFileManager clientController,
																		  ClientContext clientSource,
																		  opc.EventLog eventLogApi) {

		// Bound as FileStore: a ResponseEventHandlerFactory fed with the notification registry and
		// with the pending-notification store, notifier, tester and UID filter provided further
		// down. It also gets the client controller, the client context and the opc.EventLog.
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

	@Provides
	@Singleton
	public PostureChecker provideAndroidDevicePosture(PostureProvider source, PreferenceApi prefs) {
		// Device posture over the DevicePostureSource singleton from provideNetworkPosture, plus
		// prefs.
		return new AndroidDevicePosture(source, prefs);
	}

	/**
	 * Gets the package-name resolver, not the /proc reader, and the configuration as it stands at
	 * build time. Unlike the other config listeners in this module, none is invoked by hand here,
	 * because the constructor already received the current config.
	 */
	@Provides
	@Singleton
	public NetworkRestrictionFilter provideRestrictNetworkManager(Context context,
																  PreferenceApi prefs,
																  @Named(APP_NAME_UID_RESOLVER) UidResolverApi uidResolver,
																  EventBus eventBus) {
		String packageName = context.getApplicationContext().getPackageName();
		NetworkRestrictionFilter manager = new NetworkRestrictionFilter(MoboConfigInstance.get(), uidResolver, packageName, prefs);

		log.debug("provideRestrictNetworkManager: {}", manager);

		eventBus.register(new ConfigChangeListener() {
			@Override
			public void onConfigChanged(ConfigHolder oldConfig) {
				// Whatever its parameter name says, the holder delivered with the event carries
				// the configuration to apply. The forced calls elsewhere in this module build that
				// holder from MoboConfigInstance.get(), the current config.
				manager.updateGlobalConfig(oldConfig.getConfig().getGlobal());
			}
		});

		eventBus.register(new PackageChangeListener() {
			@Override
			public void onPackageChanged(PackageChangedEvent event) {
				// The config is read at event time, not captured at build, so a package event
				// after a config update is passed the newer config.
				MoboConfig config = MoboConfigInstance.get();

				manager.onPackageChanged(config, event.getPackageName(), event.isInstalled(), event.getUid());
			}
		});

		return manager;
	}

	@Provides
	@Singleton
	public PostureCheck provideDevicePostureDetector(ClientContext clientSource, PostureProvider networkPostureSource,
														DeviceInfo deviceInfo) {
		// PostureFactory combines the client context, the network posture source and the device
		// info into the PostureCheck.
		return PostureFactory.createPosture(clientSource, networkPostureSource, deviceInfo);
	}

	@Provides
	@Singleton
	public IpCaptureRuleRegistry provideLicenseChecker() {
		// One registry for the graph: the status pipeline, the cache statistics and the VPN
		// manager all receive this same instance.
		return new IpCaptureRuleRegistry();
	}

	@Provides
	@Singleton
	public PostureProvider provideNetworkPosture(PreferenceApi prefs) {
		// Built with the module's context field; prefs is the AppPreferences singleton.
		return new DevicePostureSource(context, prefs);
	}

	@Provides
	@Singleton
	public CacheSettings provideSSIDPreferences(Context context,
												SsidProvider ssidProvider,
												PreferenceApi prefs, EventBus eventBus) {
		// Per-network settings live in their own file (SSID_PREFS_FILE) through a second
		// PrefsHandler, kept apart from the default-file store inside PreferenceApi.
		// SsidPreferences combines both with the SSID provider. A CacheSettingsObserver over it is
		// registered on the bus before it is returned.
		ScopedPrefs scopedPrefStore = new PrefsHandler(context, SSID_PREFS_FILE);
		SsidPreferences ssidPrefs = new SsidPreferences(context, ssidProvider, prefs, scopedPrefStore);

		eventBus.register(new CacheSettingsObserver(prefs, ssidPrefs));
		log.debug("provideSSIDPreferences: {}", ssidPrefs);

		return ssidPrefs;
	}

	@Provides
	public DirectoryReaderFactory provideDirectoryReaderFactory(ProxyConfigSource proxyConfigSource) {
		log.debug("provideDirectoryReaderFactory: {}", proxyConfigSource);
		return proxyConfigSource;
	}

	@Provides
	@Singleton
	public SsidProvider provideNetworkInfoProvider(DataSourceFactory factory) {
		// SsidProvider reads the data source factory's network info source.
		// provideConnectionDetailsManager later wires connection-type changes into its
		// onConnectionChanged.
		return new SsidProvider(factory.getNetworkInfoSource());
	}

	@Provides
	public Dns64ManagerProvider provideCacheManagerAdapter(AndroidConnectionManager commandListener) {
		// AndroidConnectionManager is a singleton bound three ways here: as itself, as
		// Dns64ManagerProvider and as ProxyTracker (provideCacheEventSink). All three are one
		// object.
		return commandListener;
	}

	@Provides
	@Singleton
	public ScopedPrefs provideSharedPreferencesWrapper(SettingsDefaults defaults,
														EventBus eventBus) {
		// The default-file PrefsHandler, initialised with the defaults and the bus before use.
		// AppPreferences gets it as its ScopedPrefs, next to the cached PrefStore.
		PrefsHandler prefsWrapper = new PrefsHandler(context);
		prefsWrapper.initialize(defaults, eventBus);
		return prefsWrapper;
	}

	@Provides
	@Singleton
	public BlacklistStore provideDomainBlacklist(AccountStats sourceFactory,
													   PreferenceApi prefs) {
		// BlacklistStore is a DomainStatsSyncer over the blacklist source of the AccountStats
		// singleton. DomainBlacklistUpdater, further down, is bound to a different class,
		// DomainBlacklistSyncer.
		DomainStatsSyncer store = new DomainStatsSyncer(sourceFactory.getBlacklistSource(), prefs);

		log.debug("provideDomainBlacklist: {}", store);

		return store;
	}

	@Provides
	@Singleton
	public ServerQuotaManager provideServerQuotaManager(
		DataSourceFactory dataSourceFactory, PreferenceApi prefs) {

		// Quota manager over the data source factory's server quota source.
		ServerQuotaManagerImpl quotaManager = new ServerQuotaManagerImpl(dataSourceFactory.getServerQuotaSource(), prefs);

		log.debug("provideServerQuotaManager: {}", quotaManager);

		return quotaManager;
	}

	@Provides
	@Singleton
	public AccountStats provideDomainBlacklistDataSourceFactory(Context context, ClientContext clientSource) {
		// The domain blacklist keeps a database helper of its own (DomainBlacklistDatabase),
		// separate from the data-usage one.
		DatabaseHelper factory = new DatabaseHelper(context, new DomainBlacklistDatabase(), clientSource);
		AccountStats domainBlacklistDataSourceFactory = new DomainBlacklistSource(factory);

		log.debug("provideDomainBlacklistDataSourceFactory: {}", domainBlacklistDataSourceFactory);

		return domainBlacklistDataSourceFactory;
	}

	@Provides
	@Singleton
	public SharedPreferences provideSharedPreferences(CachedPrefStore repository) {
		// Exposes the CachedPrefStore through Android's SharedPreferences interface. Code written
		// against the platform API therefore reads and writes the same cached store that
		// PreferenceApi users go through.
		SharedPreferencesAdapter sharedPrefs = new SharedPreferencesAdapter(repository);

		log.debug("provideSharedPreferences: {}", sharedPrefs);

		return sharedPrefs;
	}

	@Provides
	public DomainBlacklistUpdater provideDomainBlacklistUpdater(DomainBlacklistSyncer blacklistStore) {

		log.debug("provideDomainBlacklistUpdater: {}", blacklistStore);

		return blacklistStore;
	}

	/**
	 * An unscoped alias, but CachedPrefStore is a singleton, so every unqualified PrefStore is
	 * that one cached store.
	 */
	@Provides
	public PrefStore provideSharedPreferenceStore(CachedPrefStore cachedPrefStore) {

		log.debug("provideSharedPreferenceStore: {}", cachedPrefStore);

		return cachedPrefStore;
	}

	/**
	 * The ConnectionManager is the AutoSecureController singleton, kept current by two listeners.
	 * In both, the controller is updated first and updateDcpConfig runs after it. updateDcpConfig
	 * receives the controller, so it sees the controller's new state along with the DCP cache
	 * state's current slot.
	 */
	@Provides
	@Singleton
	public ConnectionManager provideEffectiveOptimizationLevelAPI(EventBus eventBus,
																  AutoSecureController autoSecureController,
																  DataCompressionProxyManager dataCompressionProxyManager,
																  DcpCacheState cacheUsageDatabase,
																  PreferenceApi prefs) {
		ConfigChangeListener autoSecureConfigUpdate = new ConfigChangeListener() {
			@Override
			public void onConfigChanged(ConfigHolder oldConfig) {
				GlobalConfig newConfig = oldConfig.getConfig().getGlobal();

				autoSecureController.applyGlobalConfig(newConfig);

				dataCompressionProxyManager.updateDcpConfig(cacheUsageDatabase.getCurrentSlot(), prefs, autoSecureController);
			}
		};

		// Force initial callback
		ConfigHolder configHolder = new ConfigHolder(MoboConfigInstance.get());
		autoSecureConfigUpdate.onConfigChanged(configHolder);

		eventBus.register(autoSecureConfigUpdate);

		PackageChangeListener packageChangeUpdate = new PackageChangeListener() {
			@Override
			public void onPackageChanged(PackageChangedEvent event) {
				// The listener body does not read its event, so the no-argument
				// PackageChangedEvent that the forced call passes is only a trigger.
				autoSecureController.refreshApps();
				dataCompressionProxyManager.updateDcpConfig(cacheUsageDatabase.getCurrentSlot(), prefs, autoSecureController);
			}
		};

		// Force initial callback
		packageChangeUpdate.onPackageChanged(new PackageChangedEvent());

		eventBus.register(packageChangeUpdate);

		log.debug("provideEffectiveOptimizationLevelAPI: {}", autoSecureController);

		return autoSecureController;
	}

	@Provides
	@Singleton
	public SimRestrictionListener provideSimRestrictionNotifier(Context context, PreferenceApi prefs,
																NotificationChannels eventNotificationRegistry,
																UiHelper cacheController) {

		// SimRestrictionReceiver notifies through the event notification registry and the UI
		// helper.
		SimRestrictionReceiver receiver = new SimRestrictionReceiver(context, prefs, eventNotificationRegistry, cacheController);

		log.debug("provideSimRestrictionNotifier: {}", receiver);

		return receiver;
	}

	@Provides
	@Singleton
	public EncryptStatusSource provideDcpStatus(FeatureManager cacheEngine, VpnManager vpnManager,
									  NetworkStateTracker connectionDetails, PreferenceApi prefs,
									  DataCompressionProxyManager manager, ConnectionManager connectionManager,
									  UiHelper cacheController, ProxyListener proxyListener) {
		// DcpStatusImpl is built from the feature manager, the VPN manager, prefs, the connection
		// details, the DCP manager, the connection manager and the UI helper. The same object is
		// the WIFI_MONITOR status.
		DcpStatusImpl dcpStatus = new DcpStatusImpl(cacheEngine, vpnManager, prefs, connectionDetails, manager,
			connectionManager, cacheController);
		// Registered as a writer on the ProxyListener, which is the DcpWifiPrivacyManager, before
		// the status is returned.
		proxyListener.registerWriter(dcpStatus);
		return dcpStatus;
	}

	@Provides
	@Singleton
	public NetworkStatsCollector provideNetworkStatsCollector() {
		return new NetworkStatsCollector();
	}

	@Provides
	@Singleton
	public EventBus provideEventBus() {
		// The one bus of the graph: every register call in this module goes to this instance, and
		// the raw and default-file preference stores and the CachedPrefStore receive it when they
		// are built.
		EventBus eventBus = new ThreadedEventBus();

		log.debug("provideEventBus: {}", eventBus);

		return eventBus;
	}

	@Provides
	public ConnectionState provideSettingsState() {
		// Unscoped return of the module field. It is the same collector provideMmcState sets up,
		// but its start time and store are set only when MmcSession is first resolved, not by this
		// provider.
		return settingsState;
	}

	@Provides
	@Singleton
	public NotificationChannels provideEventNotificationRegistry(PreferenceApi prefs) {

		// Event notification state backed by prefs; the FileStore factory, the SIM receiver and
		// the permission notifier share it.
		EventNotificationRegistryImpl state = new EventNotificationRegistryImpl(prefs);

		log.debug("provideEventNotificationRegistry: {}", state);

		return state;
	}

	@Provides
	@Singleton
	public ChartFactory provideStatisticsReporterHelperApi(
		DataSourceFactory dataSourceFactory, PreferenceApi prefs, ComponentSupplier cacheDB, ZtnaStatusSource timeSourceHolder) {

		// The trailing braces instantiate an anonymous subclass of ChartProvider. getComponent()
		// is called now, so the ComponentSupplier's component is assembled when this provider
		// first runs; the ZTNA status source is passed in as well.
		ChartProvider api = new ChartProvider(dataSourceFactory,
			prefs, cacheDB.getComponent(), timeSourceHolder) {};

		log.debug("provideStatisticsReporterHelperApi: {}", api);

		return api;
	}

	@Provides
	@Singleton
	public ReporterProvider provideDataUsageReporter(AsdkAgentKt statsCollector, PreferenceApi prefs) {
		// ReporterFactory wraps the stats collector together with prefs.
		return ReporterFactory.createReporterHolder(statsCollector, prefs);
	}

	@Provides
	@Singleton
	public TrialSurveyScheduler provideNetworkRules(ClientContext clientSource, PreferenceApi prefs) {
		// Survey reminders serve as the TrialSurveyScheduler, built with the module's context
		// field.
		return new SurveyReminderScheduler(context, clientSource, prefs);
	}

	@Provides
	@Singleton
	public AnalyticsTracker provideReportingSettings(ReporterProvider statisticsReporterApi) {
		// Reads the reporting section of the configuration once, at build. No listener is
		// registered here, so a later config update does not reach this singleton.
		return ReportSourceFactory.createReportSource(statisticsReporterApi, MoboConfigInstance.get().getGlobal().getReporting());
	}

	@Provides
	@Singleton
	public SurveyManager provideRateLimiter(PreferenceApi prefs, TrialSurveyScheduler trialPhase,
											   ObjectStoreManager2 objectStore, ActivityTracker activityTracker) {
		// SurveyManager combines prefs, the survey scheduler, the object store and the
		// ActivityTracker (NetworkStateProvider).
		return new SurveyManager(prefs, trialPhase, objectStore, activityTracker);
	}

	@Provides
	@Singleton
	public FeatureManager provideCacheEngine(Context context, PreferenceApi prefs, EventBus eventBus,
											 PrefStore prefStore, SettingsDefaults settingsDefaults,
											 AnalyticsTracker reportingSettings,
											 ConnectionManager optimizationLevelManager,
											 DataCompressionProxyManager dataCompressionProxyManager,
											 CacheSettings cacheSettings,
											 AutoSecureController autoSecureController) {
		// FeatureManager is this package's CacheEngine, not the HTTP cache
		// app.cache.engine.CacheEngine built in provideHttpCache. Its config listener is not
		// called at build, since it only empties state and applies nothing.
		final FeatureManager featureManager = new CacheEngine(context, prefs, eventBus, prefStore, settingsDefaults, reportingSettings,
			optimizationLevelManager, dataCompressionProxyManager, cacheSettings, autoSecureController);

		eventBus.register(new ConfigChangeListener() {
			@Override
			public void onConfigChanged(ConfigHolder oldConfig) {
				// On any config change, whatever it alters, all four are emptied: the IPv6 and UDP
				// domain caches, the server quota state and the server quota reminders.
				featureManager.clearIpv6DomainCache();
				featureManager.clearUdpDomainCache();
				featureManager.clearServerQuotaState();
				featureManager.clearServerQuotaReminders();
			}
		});

		return featureManager;
	}

	@Provides
	public UiHelper provideCacheController(CacheController cacheController) {
		return cacheController;
	}

	@Provides
	@Singleton
	public TimestampProvider provideFileSpaceChecker() {
		// Reports free space in a NamedTimestamp: the path string and File.getFreeSpace(), which
		// is 0 when the path names no partition. For a directory with 2,147,483,648 bytes free,
		// the result is (its path, 2147483648). A null path throws NotFoundException before any
		// file call.
		return new TimestampProvider() {
			@Override
			public NamedTimestamp readTimestamp(File path) throws NotFoundException {
				if (path == null) {
					throw new NotFoundException("No path given");
				}

				String pathString = path.getPath();
				long availableBytes = path.getFreeSpace();

				return new NamedTimestamp(pathString, availableBytes);
			}
		};
	}

	@Provides
	@Singleton
	public StatusManager provideConfigSyncManager(PreferenceApi prefs, FeatureManager cacheEngine,
												  UiHelper cacheController, VpnManager cacheManagerApi,
												  ComponentSupplier cacheService2, ConfigUpdateNotifierAPI configUpdateNotifier,
												  IpCaptureRuleRegistry ipCaptureRuleRegistry,
												  ClientContext clientSource,
												  ParserApi credentialStore,
												  MmcSession mmcState,
												  ManagedConfiguration objectStoreHolder,
												  VpnStatusApi cacheStatistics,
												  ZtnaStatusSource certPinStatus,
												  EncryptStatusSource dcpStatus,
												  BondStatusSource vpnStatus,
												  UiStatusSource optimizationStatus) {
		// The StatusManager pipeline gathers the four status sources (ZTNA, Encrypt, Bond, UI)
		// with the cache statistics, the config notifier, the IP capture registry and the session
		// objects. StatusHelperImpl, further down, wraps it.
		return PipelineFactory.createPipeline(prefs, cacheEngine, cacheManagerApi, cacheService2, configUpdateNotifier,
			ipCaptureRuleRegistry, clientSource, credentialStore, mmcState, objectStoreHolder,
			cacheController, certPinStatus, cacheStatistics, dcpStatus,
			vpnStatus, optimizationStatus);
	}

	@Provides
	@Singleton
	public ConnectionManagerBase provideNetworkPolicy(ClientContext clientSource, PreferenceApi prefs) {
		// The network policy, built over the module's context field.
		return new NetworkPolicy(context, clientSource, prefs);
	}

	@Provides
	@Singleton
	public DataPolicy provideDataPolicy(ClientContext clientSource, PreferenceApi prefs) {
		return new DataPolicyImpl(context, clientSource, prefs);
	}

	@Provides
	@Singleton
	public VpnController provideGpsLocation(Context context, PreferenceApi prefs, DataSourceFactory dataSourceFactory) {
		// The VpnController binding is a GpsLocationProvider reading the data source factory.
		// UserActivityManager and AndroidConnectionManager receive it as gpsLocation.
		GpsLocationProvider proxyManagerAPI = new GpsLocationProvider(context, prefs, dataSourceFactory);

		log.debug("provideGpsLocation: {}", proxyManagerAPI);

		return proxyManagerAPI;
	}

	@Provides
	@Singleton
	public DnsReader provideNetworkGateway(JsonParser jsonParser,
												PreferenceApi prefs) {
		ParserApi negotiatorAPI;
		try {
			// The default partner's parser, if one is found, becomes the DnsReader's parser
			// through CacheFactory.createCache together with prefs.
			negotiatorAPI = DefaultPartnerFactory.createDefaultParser(jsonParser);
		} catch (NotFoundException e) {
			// The default partner has no parser of its own: the gateway is built without one
			// (a @Provides method may not throw a checked exception).
			negotiatorAPI = null;
		}
		return CacheFactory.createCache(negotiatorAPI, prefs);
	}

	@Provides
	@Singleton
	public VpnStatusApi provideCacheStatistics(FeatureManager cacheEngine,
												  DnsReader networkGateway,
												  VpnManager vpnManager,
												  NetworkStateTracker connectionDetails,
												  AnalyticsTracker reportingSettings,
												  PreferenceApi prefs,
												  ConfigUpdateNotifierAPI configUpdateNotifier,
												  ClientContext clientSource,
												  ParserApi credentialStore,
												  MmcSession mmcState,
												  ManagedConfiguration objectStoreHolder,
												  UiHelper cacheController,
												  IpCaptureRuleRegistry ipCaptureRuleRegistry) {
		// The VpnStatusApi is whatever AuthProviderSelector.selectAuthProvider returns for the
		// feature manager, DNS reader, VPN manager, connection details, analytics tracker, prefs
		// and UI helper. The same object is the ReportStateListener further down.
		return AuthProviderSelector.selectAuthProvider(cacheEngine, networkGateway, vpnManager, connectionDetails, reportingSettings,
			prefs, cacheController);
	}

	@Provides
	@Singleton
	public SharedStateApi provideCacheUsageSource(ControllerState controllerState,
												   ClientContext clientSource,
												   UiHelper cacheController,
												   PreferenceApi prefs) {
		// PrefKeyedSourceImpl over the controller state and client context, built with the
		// module's context.
		return new PrefKeyedSourceImpl(context, controllerState, clientSource, prefs, cacheController);
	}

	@Provides
	@Singleton
	public ZtnaStatusSource provideCertPinStatus(FeatureManager cacheEngine, VpnManager vpnManager,
											  NetworkStateTracker connectionDetails, PreferenceApi prefs,
											  UiHelper cacheController) {
		// CertPinStatusImpl is the ZTNA status source, served again under NETWORK_MONITOR.
		return new CertPinStatusImpl(cacheEngine, vpnManager, prefs, connectionDetails, cacheController);
	}

	@Provides
	public ReportStateListener provideCacheStatisticsApi(VpnStatusApi cacheStatistics) {
		// The same VpnStatusApi singleton under another type; ClientSession and ConfigHelper
		// receive it through this binding.
		return cacheStatistics;
	}

	@Provides
	@Singleton
	public CacheFrontState provideCacheBackend(Context context, CacheSettings cacheEngineApi) {
		return new CacheFrontStateImpl(context, cacheEngineApi);
	}

	@Provides
	@Singleton
	public ClientSession provideClientSession(VpnManager vpnManager, PreferenceApi prefs,
											  DeeplinkHandlerProvider accountProvider, ReportStateListener cacheStatisticsApi) {
		// ClientSessionImpl gets the DeeplinkHandlerProvider as provideAccountProvider yields it
		// at this moment, through findSession(null), and the VpnStatusApi as its report listener.
		return new ClientSessionImpl(vpnManager, prefs, accountProvider, cacheStatisticsApi);
	}

	@Provides
	public NetworkConfig provideActivationHandler(ActivationHandlerImpl activationHandler) {
		log.debug("provideActivationHandler={}", activationHandler);
		return activationHandler;
	}

	@Provides
	@Singleton
	public ManagedConfiguration provideObjectStoreHolder() {
		return new ObjectStoreHolderImpl(context);
	}

	/**
	 * Unscoped, so each injection recomputes the value. Example: a wall clock of 10,000,000 ms and
	 * 3,600,000 ms since boot give 6,400,000. As an unqualified long binding, any plain long
	 * injected in this component is this value.
	 */
	@Provides
	public long provideBootTime() {
		// wall-clock time at which the device booted
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}

	@Provides
	@Singleton
	public ActivityMonitor provideUserActivityManager(Context context, PreferenceApi prefs, UiHelper cacheController,
													  ConnectionMonitor connectionInfo, CsvFileManagerApi csvFileManager,
													  VpnController gpsLocation) {
		// UserActivityManager, built with the CSV file manager and the GPS location, is the
		// ActivityMonitor given to PackageChangeListenerSet and AndroidConnectionManager.
		UserActivityManager activityManager = new UserActivityManager(context, prefs, cacheController, connectionInfo,
			csvFileManager, gpsLocation);

		log.debug("provideUserActivityManager: {}", activityManager);

		return activityManager;
	}

	@Provides
	@Singleton
	public CacheSettingsObserver provideCacheSettingsObserver(PreferenceApi prefs, CacheSettings cacheSettings) {
		// A new observer over the singleton CacheSettings. provideSSIDPreferences registers a
		// different CacheSettingsObserver on the bus, and this instance is not registered here.
		return new CacheSettingsObserver(prefs, cacheSettings);
	}

	@Provides
	@Singleton
	public TimeSource providesClock() {
		// SystemClock2 is the TimeSource of the data-usage source, the MMC I/O scheduler and the
		// console manager.
		SystemClock2 wallClock = new SystemClock2();

		log.debug("providesClock: {}", wallClock);

		return wallClock;
	}

	@Provides
	@Singleton
	public AndroidConnectionManager provideCommandListener(Context context, PreferenceApi prefs, UiHelper cacheController,
												  EventBus eventBus, NetworkStateTracker connectionDetails,
												  DcpCacheState cacheUsageDatabase, ConnectionManager connectionManager,
												  ClientContext clientSource, CacheSettings cacheSettings,
												  ControllerState controllerState, ConnectionState connectionState,
												  MmcSession mmcState, FeatureManager cacheEngine,
												  ActivityMonitor activityMonitor, VpnController gpsLocation,
												  TcpHandler statsProcessor) {
		// AndroidConnectionManager needs, among others, the NetworkStateTracker, the DCP cache
		// state, the FeatureManager, the ConnectionState (the module's collector), MmcSession and
		// the ActivityMonitor. Resolving it first builds those singletons.
		return new AndroidConnectionManager(context, prefs, cacheController, eventBus, connectionDetails, cacheUsageDatabase,
			connectionManager, clientSource, cacheSettings, controllerState, connectionState, mmcState,
			cacheEngine, activityMonitor, gpsLocation, statsProcessor);
	}

	@Provides
	@Singleton
	public ControlMessageFactory provideTimeProvider(HttpEngine httpEngine, ConnectionVerifier clockSource) {
		// Built from the module's DefaultHttpEngine and CertPinVerifier, the two module fields
		// exposed through unscoped providers.
		return new ControlMessageFactory(httpEngine, clockSource);
	}

	@Provides
	@Singleton
	public ConfigHelperApi provideConfigHelper(PreferenceApi prefs, FeatureManager cacheEngine, VpnManager vpnManager,
											   JsonParser jsonParser, DeeplinkHandlerProvider accountProvider,
											   ReportStateListener cacheStatisticsApi) {
		DeeplinkHandler account = null;
		try {
			// accountProvider comes from findSession(null) at this moment. The handler it yields
			// is fixed into this singleton, so a session that appears later is not seen by the
			// helper.
			account = accountProvider.getHandler();
		} catch (NotFoundException e) {
			// without an account the helper is built with null
		}
		return new ConfigHelper(prefs, cacheEngine, vpnManager, account, jsonParser, cacheStatisticsApi);
	}

	@Provides
	@Singleton
	@Named(APP_NAME_UID_RESOLVER)
	public UidResolverApi provideApplicationNameToUidResolver(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// Resolves package names through the PackageManager; in this module it feeds only
		// NetworkRestrictionFilter.
		PackageUidResolver resolver = new PackageUidResolver(packageManager);

		log.debug("provideApplicationNameToUidResolver: {}", resolver);

		return resolver;
	}

	@Provides
	@Singleton
	public MmcContext provideMmcContext() {
		MmcContext mmcContext = new MmcContext();

		log.debug("provideMmcContext: {}", mmcContext);

		return mmcContext;
	}

	@Provides
	@Singleton
	public CryptoHelperAPI provideCryptoHelper() {
		return new CryptoHelperOpenSsl();
	}

	/**
	 * EngineFactory builds the VPN manager. Its Dns64ManagerProvider resolves to
	 * AndroidConnectionManager and its EventLog to FeaturePolicy, so those singletons exist before
	 * it does.
	 */
	@Provides
	@Singleton
	public VpnManager provideVpnManager(PreferenceApi prefs, AsdkAgentKt statsCollector, GetDatTask usageStatistics,
										EventBus eventBus, UiHelper cacheController, DnsReader networkGateway,
										ClientContext clientSource, AnalyticsTracker reportingSettings,
										ConnectionVerifier clockSource, Context context,
										Dns64ManagerProvider dns64ManagerProvider, MmcSession mmcState,
										NetworkStateTracker connectionDetails, DeviceInfo deviceInfo,
										HttpEngine httpEngine, ParserApi credentialStore,
										CryptoHelperAPI cryptoHelper, EventLog featurePolicy,
										VpnSessionFactory serviceConfig, ConfigUpdateNotifierAPI configUpdateNotifier,
										IpCaptureRuleRegistry ipCaptureRuleRegistry, FeatureManager cacheEngine,
										ManagedConfiguration objectStoreHolder, PostureProvider postureSource,
										PostureChecker postureChecker, SharedStateApi prefKeyedSource,
										SocketBinderProvider socketBinderProvider, CsvFileManagerApi csvFileManager) {
		// The socket connector passed in protects sockets through the shared SocketFactoryProvider.INSTANCE.
		VpnManager vpnManager = EngineFactory.createEngine(prefs, statsCollector, usageStatistics, cacheController,
			networkGateway, clientSource, reportingSettings, clockSource, dns64ManagerProvider, mmcState,
			connectionDetails, deviceInfo, httpEngine, credentialStore, featurePolicy, cryptoHelper,
			socketBinderProvider, serviceConfig, configUpdateNotifier, ipCaptureRuleRegistry,
			new VpnSocketFactory(SocketFactoryProvider.INSTANCE), cacheEngine, objectStoreHolder, postureSource,
			postureChecker, prefKeyedSource, csvFileManager);
		// The manager itself is registered on the bus after construction, so it receives only
		// events posted after this provider has run.
		eventBus.register(vpnManager);
		return vpnManager;
	}

	@Provides
	@Singleton
	public MmcIoIntervals provideMmcIoIntervals(PreferenceApi prefs) {
		// The two interval arguments are in milliseconds (30,000 ms = 30 s and 300,000 ms = 5
		// min), assuming IntervalPolicy takes milliseconds like the other clock values here.
		IntervalPolicy intervals = new IntervalPolicy(30000L, prefs, 300000L);

		log.debug("provideMmcIoIntervals: {}", intervals);

		return intervals;
	}

	@Provides
	@Singleton
	public MmcSession provideMmcState(DnsStatisticStore usageStore, long bootTime) {
		// This mutates the module-wide settingsState, seen by every holder of that instance: only
		// the first start time sticks, and attaching the store loads the persisted counters.
		settingsState.initStartTime(bootTime);
		// usageStore is unscoped: provideUsageStore asks the DataSourceFactory for it on each
		// injection, and the result is attached here.
		settingsState.attachStore(usageStore);
		return settingsState;
	}

	@Provides
	@Singleton
	public EventBus2 provideProxyBase(Context context, PreferenceApi prefs, JsonParser jsonParser) {
		// EventBus2 is an AndroidProxyBase, initialised with prefs and the JSON parser before it
		// is returned. It is a different object from the EventBus singleton.
		ConfigurableProxyBase proxyBase = new AndroidProxyBase(context);
		proxyBase.init(prefs, jsonParser);
		return proxyBase;
	}

	@Provides
	@Singleton
	public MmcIoScheduler provideMmcIoScheduler(TimeSource wallClock, MmcIoIntervals intervals, PreferenceApi prefs) {
		// Also the console's Scheduler, through provideMmcScheduler; its intervals are the
		// IntervalPolicy from provideMmcIoIntervals.
		MmcIoScheduler scheduler = new MmcIoScheduler(wallClock, intervals, prefs);

		log.debug("provideMmcIoScheduler: {}", scheduler);

		return scheduler;
	}

	@Provides
	public DeeplinkHandlerProvider provideAccountProvider(VpnManager vpnManager) {
		// Unscoped: each injection calls findSession(null) again, so ClientSession, ConfigHelper
		// and AccountSync each get what the manager returns when they are built.
		return vpnManager.findSession(null);
	}

	@Provides
	@Singleton
	public VpnSessionFactory provideServiceConfig() {
		// AuthProviderFactory is the VpnSessionFactory that EngineFactory receives as
		// serviceConfig.
		return new AuthProviderFactory();
	}

	@Provides
	@Singleton
	public SharedPrefsListener provideSharedPreferencesStoreListener(EventBus eventBus, PrefsStoreListenerImpl listener) {
		log.debug("provideAcmeSharedPreferencesStoreListener: {}", listener);
		// The listener class is constructor-injected; this singleton provider registers it on the
		// bus once and binds it as SharedPrefsListener.
		eventBus.register(listener);
		return listener;
	}

	@Provides
	@Singleton
	public JsonParser providesJsonParser() {
		// One parser for the graph: the proxy base, config helper, gateway, problem reporter
		// factory, problem-report task and FCM handler share it.
		DefaultJsonParser jsonParser = new DefaultJsonParser();

		log.debug("providesJsonParser: {}", jsonParser);

		return jsonParser;
	}

	@Provides
	@Singleton
	public BitrateManager provideBitrateManager(EventBus eventBus, PreferenceApi prefs, BitrateManagerImpl bitrateManager) {
		// Two listeners keep the bitrate manager on the current global config. The config listener
		// applies each new config and is called once by hand first; the package listener
		// re-applies the current config after any install or removal.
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
				// A package event carries no configuration, so the current global section is
				// re-applied as it stands.
				GlobalConfig global = MoboConfigInstance.get().getGlobal();
				Log.w("PackageManager",
					"App " + (event.isInstalled().booleanValue() ? "installed: " : "removed: ") + event.getPackageName());
				bitrateManager.applyGlobalConfig(global);
			}
		});

		log.debug("provideBitrateManager: {}", bitrateManager);

		return bitrateManager;
	}

	@Provides
	@Singleton
	public PreferenceApi provideSharedPrefsApi(PrefStore prefStore, ScopedPrefs prefsWrapper,
											   SettingsDefaults settingsDefaults, app.core.PrefsHandler validator,
											   EventBus eventBus) {
		GlobalPrefs globalPrefs = GlobalPrefs.INSTANCE;
		// AppPreferences layers the cached PrefStore, the default-file ScopedPrefs, the defaults,
		// the GlobalPrefs singleton and the validator. It is the PreferenceApi that nearly every
		// provider here receives.
		AppPreferences prefsApi = new AppPreferences(prefStore, prefsWrapper, settingsDefaults, globalPrefs, validator);

		log.debug("provideAcmeSharedPrefsApi {}", prefsApi);

		// Multi-user builds also listen to changes of the global preferences
		if (MoboConfigInstance.get().getGlobal().isMultiUser()) {
			// The multi-user flag above is read once, at build. A build that is not multi-user
			// never registers the listener, and globalPrefsListener stays null.
			try {
				// The cast assumes the global store is a BasePreferences (a SharedPreferences file); any other type
				// throws ClassCastException.
				BasePreferences holder = (BasePreferences) globalPrefs.requirePrefs();
				// SharedPreferences holds its listeners weakly: the module keeps this one.
				globalPrefsListener = new GlobalPrefsChangeListener(holder, settingsDefaults, eventBus);
				holder.getSharedPreferences().registerOnSharedPreferenceChangeListener(globalPrefsListener);
			} catch (NotFoundException e) {
				// Turns the checked NotFoundException into an unchecked one, so resolving
				// PreferenceApi fails at injection when the global preferences are missing on a
				// multi-user build.
				throw new IllegalStateException("Global preferences not initialized");
			}
		}

		return prefsApi;
	}

	@Provides
	@Singleton
	public AccountSync provideAccountSync(VpnManager vpnManager, ManagedConfiguration objectStoreHolder, PreferenceApi prefs,
										  UiHelper cacheController, DeeplinkHandlerProvider accountProvider) {
		return new AccountSyncImpl(vpnManager, objectStoreHolder, prefs, cacheController, accountProvider);
	}

	@Provides
	@Singleton
	public UidFilterSpec provideFenraNixNotificationFilterAPI() {
		UidFilter filter = new UidFilter();

		log.debug("provideFenraNixNotificationFilterAPI: {}", filter);

		return filter;
	}

	@Provides
	@Singleton
	public CachedPrefStore provideUserSettings(@Named(RAW_PREF_STORE) PrefStore prefStore, SettingsDefaults settingsDefaults, EventBus eventBus) {
		// The CachedPrefStore wraps the raw store. The callback passed to MoboConfigInstance.get
		// rebuilds its map with initMap(true) whenever that callback is invoked with a config.
		CachedPrefStore userSettings = new CachedPrefStore(prefStore, settingsDefaults, eventBus);

		log.debug("provideAcmeUserSettings: {}", userSettings);

		MoboConfigInstance.get(new SimpleCallbackAPI<MoboConfig>() {
			@Override
			public void callback(MoboConfig config) {
				Log.w("MoboConfig", "reload...");
				userSettings.initMap(true);
			}
		});

		return userSettings;
	}

	@Provides
	@Singleton
	public SettingsDefaults providesPreferenceDefaults() {
		// One SettingsDefaults for the whole stack: the raw, default-file and cached stores, the
		// validator, AppPreferences, the feature manager and the billing factory all get it.
		SettingsDefaults settingsDefaults = new SettingsDefaults();

		log.debug("providesAcmePreferenceDefaults: {}", settingsDefaults);

		return settingsDefaults;
	}

	@Provides
	@Singleton
	public PendingNotificationStore provideFenraNixNotificationTracker(PreferenceApi prefs) {
		// Pending notifications kept through prefs; the FileStore factory receives them as its
		// PendingNotificationStore.
		PendingNotifications tracker = new PendingNotifications(prefs);

		log.debug("provideFenraNixNotificationTracker: {}", tracker);

		return tracker;
	}

	@Provides
	@Singleton
	public SocketBinderProvider provideSocketBinderProvider(Context context) {
		// The provider object is the singleton, but each getBinder() call asks
		// BinderFactory.createSocketBinder() again.
		return new SocketBinderProvider() {
			@Override
			public SocketBinder getBinder() {
				return BinderFactory.createSocketBinder();
			}
		};
	}

	@Provides
	public DnsStatisticStore provideUsageStore(DataSourceFactory dataSourceFactory) {
		// Unscoped: every injection asks the DataSourceFactory for its usage store again.
		return dataSourceFactory.getUsageStore();
	}

	@Provides
	@Singleton
	public NotificationSender provideFenraNixNotifier(Context context) {
		// Fully qualified because the simple name NotificationSender already refers to the
		// imported fenranix type that this method returns.
		app.notify.NotificationSender notifier = new app.notify.NotificationSender(context);

		log.debug("provideFenraNixNotifer: {}", notifier);

		return notifier;
	}

	@Provides
	@Singleton
	public opc.EventLog provideEventLog(Context context, NetworkStateTracker connectionDetails) {
		// This is opc.EventLog, not the imported app.events.EventLog that provideFeaturePolicy
		// returns; the FileStore factory receives this one.
		return new AndroidEventLog(context, connectionDetails);
	}

	@Provides
	@Singleton
	public ProblemReporterFactory provideNetworkStateTrackerHolder(UiHelper cacheController, JsonParser jsonParser,
																	  HttpEngine httpEngine) {
		// The anonymous ConfigSource subclass carries generic type information to the holder.
		return new ProblemReporterFactoryImpl(new ConfigSource() {}, cacheController, jsonParser, httpEngine);
	}

	@Provides
	@Singleton
	public FenraNixTester provideFenraNixTester() {
		FenraNixTesterImpl tester = new FenraNixTesterImpl();

		log.debug("provideFenraNixTester: {}", tester);

		return tester;
	}

	@Provides
	@Singleton
	public ObjectStoreManager2 provideObjectStore(Context context, ClientContext clientSource, PrefStore prefStore) {
		// The object store pairs a PreferencesStore over the cached PrefStore with
		// AccountManagerSql on its own database helper. provideAccountManager and
		// providePreferencesManager unpack it.
		PreferencesStore store = new PreferencesStore(prefStore);
		DatabaseHelper databaseHelper = new DatabaseHelper(context, new AccountManagerDatabaseDefinition(), clientSource);
		AccountManagerSql sql = new AccountManagerSql(databaseHelper);
		return new ObjectStoreManager(store, sql);
	}

	@Provides
	@Singleton
	public StatusHelperApi provideStatusHelper(StatusManager statusManager) {
		return new StatusHelperImpl(statusManager);
	}

	@Provides
	@Singleton
	public BondStatusSource provideVpnStatus(FeatureManager cacheEngine, VpnManager vpnManager,
									  NetworkStateTracker connectionDetails, PreferenceApi prefs,
									  UiHelper cacheController) {
		// VpnStatusImpl is the Bond status, served again under LOCATION_MONITOR.
		return new VpnStatusImpl(cacheEngine, vpnManager, prefs, connectionDetails, cacheController);
	}

	@Provides
	@Singleton
	public GetDatTask provideUsageStatistics(DataSourceApi gatewayConfig, ParserApi credentialStore,
												  DnsReader networkGateway, ConnectionVerifier clockSource,
												  HttpEngine httpEngine) {
		// Takes the same five inputs as provideStatsCollector, but the object is built by
		// StoreFactory.
		return StoreFactory.createStore(gatewayConfig, credentialStore, networkGateway, clockSource, httpEngine);
	}

	@Provides
	@Singleton
	public DataSourceApi provideGatewayConfig(PreferenceApi prefs) {
		// The anonymous ConfigSource subclass carries generic type information to the factory.
		return ParserFactory.createParser(new ConfigSource() {}, prefs);
	}

	@Provides
	@Singleton
	public UiStatusSource provideOptimizationStatus(FeatureManager cacheEngine, VpnManager vpnManager,
														NetworkStateTracker connectionDetails, PreferenceApi prefs,
														ConnectionManager connectionManager, UiHelper cacheController) {
		// OptimizationStatusImpl is the UI status, served again under CELLULAR_MONITOR.
		return new OptimizationStatusImpl(cacheEngine, vpnManager, prefs, connectionDetails, connectionManager, cacheController);
	}

	@Provides
	@Singleton
	public DcpCacheState provideCacheEngineContext(DataCompressionProxyManager manager) {
		// Cache state over the DCP manager. Its getCurrentSlot() feeds the DCP config updates, and
		// the HTTP cache engine is built on it.
		DcpCacheState cacheUsageDatabase = new DcpCacheState(manager);

		log.debug("provideCacheEngineContext: {}", cacheUsageDatabase);

		return cacheUsageDatabase;
	}

	@Provides
	@Singleton
	public EventLog provideFeaturePolicy(PreferenceApi prefs, FeatureManager cacheEngine) {
		// FeaturePolicy is the app.events.EventLog that provideVpnManager receives as
		// featurePolicy.
		return new FeaturePolicy(prefs, cacheEngine);
	}

	@Provides
	@Singleton
	public CacheUsage provideCacheDirectoryMonitor(DirectoryReaderFactory directoryReaderFactory,
															  CacheUsageDataSourceFactory cacheUsageSourceFactory) {
		// Tracks cache usage through the directory reader (ProxyConfigSource) and the cache usage
		// database's source.
		return new CacheDirectoryMonitorImpl(directoryReaderFactory, cacheUsageSourceFactory.getCacheUsageSource());
	}

	@Provides
	@Singleton
	public ParserApi provideCredentialStore() {
		// A NotFoundException from the factory falls back to an EmptyCredentialStore, so missing
		// keys do not fail the injection.
		try {
			return CredentialStoreFactory.create(new KeySource());
		} catch (NotFoundException e) {
			return new EmptyCredentialStore();
		}
	}

	@Provides
	@Singleton
	public CacheUsageDataSourceFactory provideCacheUsageDataSourceFactory(Context context, ClientContext clientSource) {
		DatabaseHelper sourceFactory = new DatabaseHelper(context, new CacheUsageDatabase(), clientSource);
		CacheUsageFactory cacheUsageSource = new CacheUsageFactory(sourceFactory);

		log.debug("provideCacheUsageDataSourceFactory: {}", cacheUsageSource);

		return cacheUsageSource;
	}

	@Provides
	public ProxyTracker provideCacheEventSink(AndroidConnectionManager commandListener) {
		return commandListener;
	}

	@Provides
	@Singleton
	public AsdkAgentKt provideStatsCollector(DataSourceApi gatewayConfig, ParserApi credentialStore,
												DnsReader networkGateway, ConnectionVerifier clockSource,
												HttpEngine httpEngine) {
		return ServiceFactory.create(gatewayConfig, credentialStore, networkGateway, clockSource, httpEngine);
	}

	@Provides
	public PeriodicCheckManager providePeriodicCheckManagerAPI(PeriodicCheckManagerImpl periodicCheckManager) {

		log.debug("providePeriodicCheckManagerAPI: {}", periodicCheckManager);

		return periodicCheckManager;
	}

	@Provides
	public CacheFileManager provideClientController(
		ClientControllerImpl cacheManager) {
		log.debug("provideClientController: {}", cacheManager);

		return cacheManager;
	}

	@Provides
	@Singleton
	public PermissionNeededNotifier providePermissionNeededNotifier(
		Context context,
		NotificationChannels eventNotificationRegistry) {
		PermissionNeededNotifierImpl permissionNotifier = new PermissionNeededNotifierImpl(context, eventNotificationRegistry);

		log.debug("providePermissionNeededNotifier: {}", permissionNotifier);

		return permissionNotifier;
	}

	@Provides
	@Singleton
	public ConfigUpdateNotifierAPI provideConfigUpdateNotifier() {
		return new ConfigUpdateNotifier();
	}

	@Provides
	public ConnectionVerifier provideClockSource() {
		return clock;
	}

	@Provides
	@Singleton
	public TimeoutConfig provideConnectionClassManagerAPI(BitrateManager connectionClassManager) {
		// BandwidthMonitor wraps the BitrateManager, so resolving TimeoutConfig first builds that
		// manager and registers its two listeners.
		BandwidthMonitor classManager = new BandwidthMonitor(connectionClassManager);

		log.debug("provideConnectionClassManagerAPI: {}", classManager);

		return classManager;
	}

	@Provides
	public ControllerState provideCacheWatcher(ControllerStateImpl cacheWatcher) {
		return cacheWatcher;
	}

	@Provides
	@Singleton
	public NetworkStateTracker provideConnectionDetailsManager(final ConnectionDetailsImpl connectionDetailsManager,
															 final SsidProvider ssidProvider,
															 final CacheSettings cacheSettings) {
		log.debug("provideConnectionDetailsManager: {}", connectionDetailsManager);

		// Before the tracker is handed out, its connection-type callback is set to forward each
		// new ConnectionType to ssidProvider.onConnectionChanged together with the CacheSettings
		// singleton.
		connectionDetailsManager.setConnectionTypeCallback(
			new SimpleCallbackAPI<ConnectionType>() {
				@Override
				public void callback(ConnectionType connectionType) {
					ssidProvider.onConnectionChanged(connectionType, cacheSettings);
				}
			});

		return connectionDetailsManager;
	}

	@Provides
	@Singleton
	public app.core.PrefsHandler providePreferenceValidator(SettingsDefaults settingsDefaults) {
		// Fully qualified because the unqualified PrefsHandler in this file is a different class,
		// from this module's own package. This one is the validator that AppPreferences receives.
		app.core.PrefsHandler preferenceValidator = new app.core.PrefsHandler(settingsDefaults);

		log.debug("providePreferenceValidator: {}", preferenceValidator);

		return preferenceValidator;
	}

	@Provides
	public ConnectionMonitor provideConnectionInfo(NetworkStateTracker connectionDetails) {
		return connectionDetails;
	}

	@Provides
	@Singleton
	public ActivityTracker provideNetworkStateProvider(Context context) {
		// NetworkStateProvider is the ActivityTracker that SurveyManager receives.
		return new NetworkStateProvider(context);
	}

	@Provides
	public Context provideContext() {

		log.debug("provideContext: {}", context);

		return this.context;
	}

	@Provides
	public ProblemReporterSubmitter provideNetworkStateMonitor(ProblemReporterFactory holder) {
		// Unscoped: each injection calls newClient() on the singleton factory, so
		// ProblemReportTask, TrialUtils and the FCM handler each hold the submitter made when they
		// were built.
		return holder.newClient();
	}
	/** The MITM state of the Wi-Fi session (BaseVpnCacheService, CacheInitializer, the pause manager). */
	@Provides
	public SessionTracker provideSessionTracker(MitmSessionTracker sessionTracker) {
		return sessionTracker;
	}

	/** The console messages' serializer, built at its first use. */
	@Provides
	@Singleton
	public SerializerProvider provideSerializerProvider() {
		return new LazySerializerProvider();
	}

	/** The scheduler of the console's I/O is the MMC I/O scheduler. */
	@Provides
	public Scheduler provideMmcScheduler(MmcIoScheduler mmcIoScheduler) {
		return mmcIoScheduler;
	}

	@Provides
	@Singleton
	public AccountUsageCollector provideAccountUsageCollector() {
		return new AccountUsageCollector();
	}

	/** The engine's request timings by account: the request handler starts and ends them, the console thread collects them. */
	@Provides
	@Singleton
	public app.stats3.StatisticsResults provideStatisticsResults(AccountManager accountManager) {
		// Built with a new mmc.StatsStore and null as its third argument. HttpCacheHandler and the
		// console manager receive this one instance.
		return new app.stats3.StatisticsResults(accountManager, new mmc.StatsStore(), null);
	}

	/**
	 * The console's problem-report requests: ProblemReportTask (registered as REQUEST_PROBLEM_REPORT when made)
	 * asks the console every checkForProblemReportMinutes, unless that is off.
	 */
	@Provides
	@Singleton
	public app.problemreport.ProblemReportTask provideProblemReportTask(CacheFrontState cacheFront, ObjectStoreManager2 objectStore,
			NetworkStateTracker connection, PreferenceApi prefs, JsonParser jsonParser, SerializerProvider serializerProvider,
			ProblemReportService problemReports, ProblemReporterSubmitter submitter) {
		// getSerializer() runs now, so the lazy serializer exists as soon as this task does.
		app.problemreport.ProblemReportTask prTask = new app.problemreport.ProblemReportTask(cacheFront, objectStore, connection,
				prefs, jsonParser, serializerProvider.getSerializer(), problemReports, null, submitter);
		try {
			// The same millisecond value fills both timing arguments of scheduleRepeating, for
			// example 1,800,000 for 30 minutes. A NotFoundException from the setting is logged at
			// info, and the task is then returned without being scheduled.
			long every = MoboConfigInstance.get().getGlobal().getCheckForProblemReportMillis();
			app.core.TaskScheduler.INSTANCE.scheduleRepeating(prTask, every, every);
		} catch (NotFoundException e) {
			log.info("{}", e.getMessage());
		}
		return prTask;
	}

	/**
	 * The management console's thread: it runs the console tasks each round on the console scheduler; the
	 * console's problem-report task comes up with it.
	 */
	@Provides
	@Singleton
	public app.stats3.ManagementConsoleManager provideManagementConsoleManager(TimeSource clock, MmcContext mmcContext,
			ObjectStoreManager2 objectStore, AccountManager accountManager, PreferencesManager preferencesManager,
			PreferenceApi prefs, MmcTasks mmcTasks, Scheduler scheduler, MmcIoIntervals intervals, DeviceInfo deviceInfo,
			SerializerProvider serializerProvider, ProblemReportService problemReports, EventBus2 statsHelper,
			app.stats3.StatisticsResults stats, app.problemreport.ProblemReportTask problemReportRequests) {
		// The MmcIoScheduler arrives here as the Scheduler, and the statistics results are the
		// ones that HttpCacheHandler fills.
		return new app.stats3.ManagementConsoleManager(clock, mmcContext, stats, objectStore, accountManager,
				preferencesManager, prefs, mmcTasks, null, scheduler, intervals, deviceInfo, serializerProvider,
				problemReports, statsHelper);
	}

	@Provides
	@Singleton
	public MmcTasks provideMmcTasks(AccountUsageCollector usageCollector, ControlMessageFactory controlMessageFactory,
									SerializerProvider serializerProvider, PreferenceApi prefs) {
		// MmcTasks gets the usage collector, the control message factory (built on the module's
		// HTTP engine and clock) and the serializer provider.
		return new MmcTasks(usageCollector, controlMessageFactory, serializerProvider, prefs);
	}
	/** The device and its SIM (Android's telephony services). */
	@Provides
	@Singleton
	public DeviceInfo provideDeviceInfo(Context context, PreferenceApi prefs) {
		return new AndroidDeviceInfo(context, prefs);
	}

	/** The automatic protection of Wi-Fi networks (secure Wi-Fi), shared by the feature manager and the proxy. */
	@Provides
	@Singleton
	public AutoSecureController provideAutoSecureController(PreferenceApi prefs) {
		// The same object is the ConnectionManager returned by
		// provideEffectiveOptimizationLevelAPI, so the two bindings are one instance.
		return new AutoSecureController(prefs);
	}

	/** The Wi-Fi privacy notifications of the data compression proxy (it is also the proxy test's listener). */
	@Provides
	@Singleton
	public DcpWifiPrivacyManager provideDcpWifiPrivacyManager(Context context, ProxyTestState testState,
															  PreferenceApi prefs, DcpCacheState cacheState,
															  DataCompressionProxyManager dcpManager,
															  ConnectionManager connectionManager,
															  AutoSecureController autoSecureController) {
		// connectionManager and autoSecureController are both this one AutoSecureController.
		return new DcpWifiPrivacyManager(context, testState, prefs, cacheState, dcpManager, connectionManager,
			autoSecureController);
	}

	/** The DNS resolvers per connection type. */
	@Provides
	@Singleton
	public DnsResolverPool provideDnsResolverPool() {
		return new MoboResolverFactory();
	}
	/**
	 * The four monitor bindings are unscoped aliases of singleton status sources, so each
	 * qualifier yields the same object as its source type.
	 */
	@Provides
	@Named(NETWORK_MONITOR)
	public BaseStatusApi provideNetworkMonitor(ZtnaStatusSource ztnaStatus) {
		return ztnaStatus;
	}

	@Provides
	@Named(WIFI_MONITOR)
	public BaseStatusApi provideWifiMonitor(EncryptStatusSource encryptStatus) {
		return encryptStatus;
	}

	@Provides
	@Named(CELLULAR_MONITOR)
	public BaseStatusApi provideCellularMonitor(UiStatusSource optimizeStatus) {
		return optimizeStatus;
	}

	@Provides
	@Named(LOCATION_MONITOR)
	public BaseStatusApi provideLocationMonitor(BondStatusSource bondStatus) {
		return bondStatus;
	}
	/** The upgrade reminders (their alarms hand the notification to UpgradeNotificationPublisher). */
	@Provides
	@Singleton
	public NewFeatureController provideUpgradeReminders(ClientContext clientSource, PreferenceApi prefs) {
		return new UpgradeReminderScheduler(context, clientSource, prefs);
	}
	/** The generic reminders (their alarms hand the notification to GenericNotificationPublisher). */
	@Provides
	@Singleton
	public ServiceController provideGenericReminders(Context context, ClientContext clientSource, PreferenceApi prefs) {
		return new GenericReminderScheduler(context, clientSource, prefs);
	}
	/** The accounts of the object store (the cache keeps each account's files apart). */
	@Provides
	public AccountManager provideAccountManager(ObjectStoreManager2 objectStore) {
		// Unscoped: taken from the object store at each injection.
		return objectStore.getAccountManager();
	}

	@Provides
	public PreferencesManager providePreferencesManager(ObjectStoreManager2 objectStore) {
		return objectStore.getPreferencesManager();
	}

	/**
	 * The HTTP cache under the app's cache directory, with the object store's accounts. Its size is
	 * the user's cache percentage (PrefKey.CACHE_PERCENT, by default the configured dynamic cache
	 * percentage) of the space it may use, applied now and every CACHE_MAINTENANCE_PERIOD_MS.
	 */
	@Provides
	@Singleton
	public app.cache.engine.CacheEngine provideHttpCache(DcpCacheState cacheState, AccountManager accounts,
														 final PreferenceApi prefs) {
		app.cache.engine.CacheEngine engine = new app.cache.engine.CacheEngine(cacheState, CacheDirectory.getCacheDir());
		// The accounts and the allocation are both set before start(), so the pass applied at
		// start already has them.
		engine.getAccountLookup().setAccounts(accounts);
		// CACHE_PERCENT is read from prefs at each allocation call, so a changed percentage takes
		// effect at the next pass. With integral values, multiplying first keeps precision: 999 at
		// 25 gives 999*25/100 = 249, where dividing first would give 225.
		engine.getCacheMaintenance().setAllocation(space -> space * prefs.getInt(PrefKey.CACHE_PERCENT) / 100);
		engine.getCacheMaintenance().start(CACHE_MAINTENANCE_PERIOD_MS);
		return engine;
	}

	/**
	 * The request handler of the engine's service: the HTTP cache, with the proxy's plain web traffic
	 * kept under the non-mobolized account (or, before there is one, a local account of uid 0).
	 */
	@Provides
	@Singleton
	public HttpCacheHandler provideRequestHandler(app.cache.engine.CacheEngine engine, PreferencesManager preferences,
												  AccountManager accounts, app.stats3.StatisticsResults timings) {
		// The account is resolved once, at build, so an account created later does not replace it
		// in this singleton.
		Account2 account;
		try {
			account = accounts.getNonMobolizedAccount();
		} catch (NotFoundException e) {
			account = new Account2(0);
			try {
				// LOCAL_ACCOUNT_URL is a well-formed http URL, so the catch below only meets the
				// compiler's checked-exception rule and rethrows unchecked.
				account.setUrl(LOCAL_ACCOUNT_URL);
			} catch (MalformedURLException impossible) {
				throw new IllegalStateException(impossible);
			}
		}
		return new HttpCacheHandler(engine, account, preferences.getActualPreferences(), settingsState, timings);
	}
	/** The activation from the device management's configuration (ManagedConfigBroadcastReceiver / -IntentService). */
	@Provides
	public ManagedConfigActivationHelper provideManagedConfigActivation(ManagedConfigActivator activator) {
		return activator;
	}
	/**
	 * The resolver the captive-portal tester looks hosts up with: the platform's resolver, which
	 * the app's own process uses outside its VPN.
	 */
	@Provides
	@Singleton
	public DnsOverHttpsClient.DnsResolver provideDnsResolver() {
		return new DnsOverHttpsClient.DnsResolver() {
			@Override
			public java.util.List resolve(String hostname) throws java.net.UnknownHostException {
				// Returns every address InetAddress.getAllByName yields, in that order, as a list;
				// an unknown host throws UnknownHostException to the caller.
				return java.util.Arrays.asList(java.net.InetAddress.getAllByName(hostname));
			}
		};
	}
	/** The purchase / subscription flow's steps and results, logged (setup wizard, screens, product managers). */
	@Provides
	@Singleton
	public SubscriptionListener provideSubscriptionListener() {
		return new SubscriptionEventLog();
	}
	/** The licence managers per billing method (Google Play, carrier, console) of the app's product category. */
	@Provides
	@Singleton
	public LicenseManagerFactory provideLicenseManagerFactory(ClientContext clientContext, DataSourceFactory dataSourceFactory,
															  PreferenceApi prefs, CommunicationsFactory communicationsFactory) {
		// The billing category is fixed to SECURE_WIFI.
		return new AndroidBillingProviderFactory(clientContext, dataSourceFactory, prefs, communicationsFactory,
				BillingCategory.SECURE_WIFI);
	}
	/** The product managers the screens and services ask for the licence and subscriptions. */
	@Provides
	@Singleton
	public AbstractProductManagerFactory provideProductManagerFactory(Context context, ClientContext clientContext,
																	  LicenseManagerFactory licenseManagerFactory,
																	  DataSourceFactory dataSourceFactory, PreferenceApi prefs,
																	  DeviceInfo deviceInfo, CommunicationsFactory communicationsFactory,
																	  SettingsDefaults settingsDefaults, UiHelper uiHelper,
																	  SubscriptionListener subscriptionListener) {
		return new AndroidBillingFactory(context, clientContext, licenseManagerFactory, dataSourceFactory, prefs, deviceInfo,
				communicationsFactory, settingsDefaults, uiHelper, subscriptionListener);
	}
	/**
	 * The trial: its phases from the configuration, expiry in force. A trial event the configuration
	 * asks to report goes out as a default problem report with the event as its description.
	 */
	@Provides
	@Singleton
	public TrialUtils provideTrialUtils(final PreferenceApi prefs, final ObjectStoreManager2 objectStore,
										final ProblemReportService problemReportService,
										final ProblemReporterSubmitter problemReporterSubmitter) {
		// The lambda captures the singleton prefs, object store and report service, plus the
		// submitter made when this provider ran. Each reported description goes to
		// sendReportWithDefaults with null in two slots and true as the last argument.
		return new TrialManager(prefs, description -> ProblemReports.sendReportWithDefaults(description, null, prefs,
				objectStore, problemReportService, null, problemReporterSubmitter, true));
	}
	/** The statistics report of the home screen and the status notifications, assembled on first use. */
	@Provides
	@Singleton
	public ComponentSupplier provideComponentSupplier(Context context, PreferenceApi prefs, DataSourceFactory dataSourceFactory,
													  AccountStats accountStats, ObjectStoreManager2 objectStore, CacheUsage cacheUsage) {
		return new AccountLookupFactory(context, prefs, dataSourceFactory, accountStats, objectStore, cacheUsage);
	}
	/** Activation from the managed configuration once a network is there (setup wizard). */
	@Provides
	public AutoActivationHelper provideAutoActivationHelper(AutoActivationMonitor monitor) {
		return monitor;
	}
	/** Problem reports: the error zip, sending, the data-usage permissions (screens, services, the trial). */
	@Provides
	public ProblemReportService provideProblemReportService(ProblemReportHelper helper) {
		return helper;
	}
	/**
	 * Push (FCM) data messages (FcmMessagingService): problem-report tasks sent through the problem
	 * reporter, YAML tasks through the config sync task registered as OVERRIDE_ODB, notifications.
	 */
	@Provides
	@Singleton
	public fcm.push.FcmMessageHandler provideFcmMessageHandler(JsonParser parser, PreferenceApi prefs, ObjectStoreManager2 objectStore,
			ProblemReportService problemReportService, UiHelper uiHelper, ProblemReporterSubmitter problemReporterSubmitter) {
		// Registered under OVERRIDE_ODB before the handler is built, so the config sync task is in
		// the registry before any message reaches the handler; this singleton provider runs once
		// per component.
		app.settings3.TaskRegistry.register("OVERRIDE_ODB", new app.settings3.ConfigSyncTask());
		fcm.push.FcmMessageHandler handler = new fcm.push.FcmMessageHandler(parser, prefs, objectStore, problemReportService, uiHelper);
		// The submitter is set as a field after construction rather than passed to the
		// constructor.
		handler.problemReporterSubmitter = problemReporterSubmitter;
		return handler;
	}
}
