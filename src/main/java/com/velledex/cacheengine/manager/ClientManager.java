/*
 * Manages the client's lifecycle. initialize builds the object store, preferences cache, account
 * lookups, statistics, data-usage aggregation and cache allocator in a fixed order under one lock.
 * initCacheEngine then lazily builds a single CacheEngine from those parts, and shutdown tears
 * them down step by step. The initialized and shutdown flags, both guarded by lock, gate
 * getPreferencesManager, updateStatHandler, initCacheEngine and shutdown, and once shutdown runs
 * the manager cannot be initialized again. Platform-specific steps are abstract hooks that
 * subclasses fill in and that initialize calls at set points: database, caches, services, MMC
 * setup, tethering, disabling and failure reporting.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.logger.LogLevel;
import com.velledex.manager.EventBus;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.cache2.CacheKeySet;
import app.cache2.CacheEntryFactory;
import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;

import app.cache.CacheDirectory;
import app.cache.CacheHandle;
import app.cache.CacheHolder;

import app.cache.engine.CacheEngine;
import app.cache.engine.CacheEngineImpl;

import app.accounts.AccountLookup;
import app.accounts.AccountManagerLookup;
import app.accounts.IdSetApi;
import app.accounts.IdSetCache;
import app.accounts.RegistryMap;

import aggregation.DataUsageAggregator;
import aggregation.IntermediateAggregator;

import app.stats2.StatsRegistry;
import collector.StatsCollector;

import mmc.ConnectionHandler;
import app.stats3.MmcContext;
import app.stats3.MmcIoIntervals;
import app.stats3.MmcSession;
import app.stats3.Scheduler;
import app.stats3.SerializerProvider;
import app.stats3.StatisticsResults;
import mmc.StatsStore;

import datasource.DatabaseDefinition;
import datasource.DataSourceFactory;
import datasource.DataStorage;
import datasource.AccountStats;

import objectstore.ObjectStoreManager2;
import objectstore.ObjectManagerListener;

import managers.AccountManager;
import managers.PreferencesManager;

import app.model.Preferences;

import app.core.ConfigHolder;
import app.core.ConnectionManager;
import app.core.ControlMessageFactory;
import app.core.CacheMode2;
import app.core.PreferenceApi;
import app.core.PrefKey;
import app.stats3.RemReportContext;
import app.core.SecuritySubType;
import app.core.SystemClock2;
import app.core.TaskScheduler;

import app.dcp.ProxyListener;
import app.dcp.RequestManager;

import app.problemreport.CacheFrontState;
import client.ClientInitException;
import client.ClientInitState;
import com.velledex.cacheengine.manager.ClientManagerApi;
import client.ConfigChangeListener;
import app.problemreport.ConnectionState;
import app.problemreport.ProblemReporterSubmitter;
import client.UnexpectedInitChecker;
import client.UsageCounter;

import app.cache3.CacheUsage;
import app.cache2.CacheUtils;
import app.cache3.DeviceInfo;
import app.cache3.DynamicCacheAllocator;
import app.cache3.ProblemReportService;
import app.cache3.ServerQuotaManager;

import app.settings3.AccountRepository;
import sync.AccountSyncer;

import app.identity.BatchProcessor;
import app.identity.BlacklistStore;

import app.files.io.DirectoryReaderFactory;
import app.files.io.TimestampProvider;

import app.json.JsonParser;

import app.billing.BillingMethodProvider;

import app.engine.ServiceFactory;

import app.reporting.AnalyticsTracker;
import session.SessionTracker;

import activation.AutoActivationHelper;
import client.ClientContext;
import client.ConnectionMode;

import vpn.auth.EventBus2;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;

public abstract class ClientManager implements ClientManagerApi {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ClientManagerApi.class.getSimpleName());
    
    /**
     * Guards initialized, shutdown, statHandler and cacheEngine. initialize, shutdown,
     * updateStatHandler, getPreferencesManager and initCacheEngine all hold it while they check
     * and change that state, so they never interleave.
     */
    public final Object lock = new Object();
    /**
     * Set by initialize before any hook runs and nulled by shutdown after it is stopped.
     * updateStatHandler requires this same reference to be passed again.
     */
    public ConnectionState statHandler;
    public final EventBus eventBus;
    public final CacheFrontState unusedSync;
    public final UiHelper unexpectedShutdownReporter;
    public final ServerQuotaManager stateStore;
    public final ControlMessageFactory prefsStore;
    public final ProblemReportService usageHandler;
    
    public final FeatureManager usageStats;
    public final DcpCacheState preferences;
    public final ProblemReporterSubmitter dcpStore;
    public final CacheEntryFactory dbService;
    public final PreferenceApi globalConfig;
    
    public final AnalyticsTracker timer;
    public final MmcSession debugHelper;
    public final ConnectionManager cacheSettings;
    public final DeviceInfo connectivity2;
    public final NetworkStateTracker dbAccess;
    public final ObjectStoreManager2 objectDatabase;
    public final BatchProcessor hashStore;
    public final DataStorage storage;
    public final AccountStats reporter;
    public final BlacklistStore configOwner;
    public final MmcContext appContext;
    public final ClientInitState dataPolicy;
    public final CacheUsage cacheUsageThread;
    public final ClientContext networkType;
    public final UsageCounter proxySettings;
    public EventBus2 vpnEventBus;
    
    public final CacheService2 logCollector;
    
    public final DataSourceFactory engineFactory;
    public final MmcIoIntervals handler;
    public SessionTracker autoStart;

    public final BillingMethodProvider adCache;
    
    public SimpleCallbackAPI moboConfigChangeCallback;
    public SimpleCallbackAPI unexpectedInitCallback;
    public StatisticsResults listManager;
    /**
     * Set true only as the last step of a successful initialize and never reset, so an initialize
     * that throws leaves it false and the gated methods keep refusing.
     */
    public boolean initialized;
    /**
     * Set at the very start of shutdown and never cleared. initialize returns at once while it is
     * true, so a manager that has been shut down stays down.
     */
    public boolean shutdown;
    /**
     * Defaults to true and is read back through isAllowTethering2 for the
     * unexpected-initialization check. Changing it does not by itself apply or lift a tethering
     * restriction.
     */
    public boolean allowTethering = true;
    public CacheHandle preferencesHelper;
    public DatabaseDefinition dataHelper;
    public IdSetApi settingsHolder;
    public AccountManager accountManager;
    public AccountLookup accountProvider;
    public DynamicCacheAllocator cacheManager;
    public ConnectionHandler connectionHandler;
    public CacheEngine cacheEngine;
    public final Random random;
    public final Scheduler networkInfo;
    public final ProxyListener platformInfo;
    public final AutoActivationHelper autoActivation;
    
    public ClientManager(   
            DcpCacheState preferences, 
            MmcContext appContext,
            ClientContext networkType,
            PreferenceApi globalConfig,
            ConnectionManager cacheSettings,
            ClientInitState dataPolicy,
            ObjectStoreManager2 objectDatabase,
            DeviceInfo connectivity,
            DataSourceFactory engineFactory,
            DataStorage storage,
            ProxyListener platformInfo,
            NetworkStateTracker dbAccess,
            Random random,
            EventBus eventBus,
            CacheEntryFactory dbService, 
            CacheFrontState unusedSync,
            BatchProcessor hashStore,
            JsonParser reportStore,
            ServerQuotaManager stateStore,
            ControlMessageFactory prefsStore,
            Scheduler networkInfo,
            MmcIoIntervals handler,
            BlacklistStore configOwner,
            AccountStats reporter, 
            UiHelper unexpectedShutdownReporter,
            SessionTracker autoStart,
            CacheUsage cacheUsageThread,
            SerializerProvider sessionFactory,
            ProblemReportService usageHandler,
            EventBus2 vpnEventBus,
            FeatureManager usageStats,
            CacheService2 logCollector,
            UsageCounter proxySettings,
            AnalyticsTracker timer,
            MmcSession debugHelper,
            BillingMethodProvider adCache,
            ProblemReporterSubmitter dcpStore,
            AutoActivationHelper autoActivation) {

        this.preferences = preferences;
        this.appContext = appContext;
        this.networkType = networkType;
        this.globalConfig = globalConfig;
        this.dataPolicy = dataPolicy;
        this.objectDatabase = objectDatabase;
        this.connectivity2 = connectivity;
        this.engineFactory = engineFactory;
        this.storage = storage;
        this.platformInfo = platformInfo;
        this.dbAccess = dbAccess;
        this.random = random;
        this.eventBus = eventBus;
        this.dbService = dbService;
        this.unusedSync = unusedSync;
        this.hashStore = hashStore;
        this.reportStore = reportStore;
        this.cacheSettings = cacheSettings;
        this.stateStore = stateStore;
        this.prefsStore = prefsStore;
        this.networkInfo = networkInfo;
        this.handler = handler;
        this.reporter = reporter;
        this.configOwner = configOwner;
        this.unexpectedShutdownReporter = unexpectedShutdownReporter;
        this.autoStart = autoStart;
        this.cacheUsageThread = cacheUsageThread;
        this.sessionFactory = sessionFactory;
        this.usageHandler = usageHandler;
        this.vpnEventBus = vpnEventBus;
        this.usageStats = usageStats;
        this.logCollector = logCollector;
        this.proxySettings = proxySettings;
        this.timer = timer;
        this.debugHelper = debugHelper;
        this.adCache = adCache;
        this.dcpStore = dcpStore;
        this.autoActivation = autoActivation;

        // Maps each config change to the abstract restriction hook: allowTethering true lifts the
        // restriction, false applies it. initialize registers this listener on the event bus and
        // shutdown unregisters it.
        tetheringListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(ConfigHolder holder) {
                if (holder.getConfig().getGlobal().isAllowTethering()) {
                    setTetheringRestriction(false);
                } else {
                    setTetheringRestriction(true);
                }
            }
        };
    }


    /**
     * Returns a listener that acts only on removed Preferences objects, reloading the cache
     * handle. Added and updated events do nothing, and every event object is cast to Preferences,
     * so another type throws ClassCastException.
     */
    public static ObjectManagerListener createPreferencesListener(final CacheHandle cacheHandle, final Logger logger) {
        return new ObjectManagerListener() {
            @Override
            public void onAdded(Object obj) { handleAdded((Preferences) obj); }
            @Override
            public void onUpdated(Object obj) { handleUpdated((Preferences) obj); }
            @Override
            public void onRemoved(Object obj) { handleRemoved((Preferences) obj); }
            
            public void handleAdded(Preferences updatedObj) {}
            public void handleUpdated(Preferences updatedObj) {}

            public void handleRemoved(Preferences updatedObj) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cacheHandle.reload();
                        } catch (Exception e) {
                            logger.error("Error updating preferences",e);
                        }
                    }
                };

                // When the handle loads from a backing store, the reload is handed to the task
                // scheduler instead of running on the caller's thread; otherwise it runs inline.
                // Either way a failing reload is logged and swallowed, so the removal event never
                // propagates the error.
                if (cacheHandle.loadsFromBackingStore()) {
                    TaskScheduler.INSTANCE.scheduleNow(task);

                } else {
                    task.run();
                }
                
            }
        };
    }
    
    
    /**
     * Returns a listener that casts each event object to Preferences and then ignores it for all
     * three event kinds.
     */
    public static ObjectManagerListener createNoOpPreferencesListener(final PreferenceApi prefs) {
        return new ObjectManagerListener() {
            @Override
            public void onAdded(Object obj) { handleAdded((Preferences) obj); }
            @Override
            public void onUpdated(Object obj) { handleUpdated((Preferences) obj); }
            @Override
            public void onRemoved(Object obj) { handleRemoved((Preferences) obj); }
            
            public void handleAdded(Preferences updatedObj) {}
            public void handleUpdated(Preferences updatedObj) {}
            public void handleRemoved(Preferences updatedObj) {}

        };
    }
    
    
    /**
     * Runs flush, maintenance stop and entry-store close in that order, each in its own try so a
     * failure in one still lets the next run. All RuntimeException messages are collected and
     * rethrown as one RuntimeException joined by newlines; for example, failures in flush and
     * close give a two-line message.
     */
    public final void uninitCacheEngine(final CacheEngine cacheEngine, final int timeoutMillis) {
        List<String> exceptions = new ArrayList<String>();
        
        try { cacheEngine.flush(true); } catch (RuntimeException e) { exceptions.add(e.getMessage()); }
        try { cacheEngine.getCacheMaintenance().stop(); } catch (RuntimeException e) { exceptions.add(e.getMessage()); }
        try { cacheEngine.getEntryStore().close(); } catch (RuntimeException e) { exceptions.add(e.getMessage()); }
        
        if (!exceptions.isEmpty()) {
            throw new RuntimeException(StringUtils.join(exceptions, "\n"));
        }
    }
    
    /**
     * Replaces the stored callback only when a different reference is passed, so passing null does
     * clear a stored callback. It then fetches the config through MoboConfigInstance.get with
     * whichever callback is now stored.
     */
    public final MoboConfig updateMoboConfigCallback(SimpleCallbackAPI _moboConfigChangeCallback) {
        if (_moboConfigChangeCallback != moboConfigChangeCallback) {
            LOG.debug("Updating moboConfigChangeCallback was "+moboConfigChangeCallback+" now "+_moboConfigChangeCallback);
            moboConfigChangeCallback = _moboConfigChangeCallback;
        }
        
        return MoboConfigInstance.get(moboConfigChangeCallback);
    }
    

    /////////////////////////////////////////////////////////////////////////////
    // ClientManagerApi interface
    /////////////////////////////////////////////////////////////////////////////
    

    @Override 
    public DynamicCacheAllocator getPreferencesManager() {
        // Returns the allocator built during initialize, or null with a warning before initialize
        // has completed or after shutdown, so callers must handle null.
        synchronized(lock) {
            if (!initialized) {
                LOG.warn("Manager not initialized.");
                return null;
            }
            if (shutdown) {
                LOG.warn("Manager already shut down.");
                return null;
            }
            return cacheManager;
        }
    }
    
    @Override
    public void updateStatHandler(
            ConnectionState _statHandler,
            SimpleCallbackAPI _moboConfigChangeCallback,
            SimpleCallbackAPI _unexpectedInitializationNotificationCallback, 
            Class prefsHelperClass) {
        
        // Throws unless initialize has completed and the very same ConnectionState reference is
        // passed; the config-change callback is the only thing this updates.
        synchronized(lock) {
            if (!initialized) {
                throw new IllegalStateException("Attempting to update uninitialized ClientManager!");
            }
            
            if (statHandler != _statHandler) throw new IllegalStateException("Unexpected update of statHandler!");

            updateMoboConfigCallback(_moboConfigChangeCallback);
        }
        
    }

    @Override
    public void shutdown() {
        // Does nothing beyond a warning unless initialize has succeeded and shutdown has not
        // already run.
        synchronized(lock) {
            if (!initialized) {
                LOG.warn("Manager not initialized.");
                return;
            }
            if (shutdown) {
                LOG.warn("Manager already shut down.");
                return;
            }

            // The flag is set before any teardown, so a second shutdown or a later initialize
            // returns at once. Every step below is wrapped so a failure is logged and the
            // remaining steps still run. Fields that hold stopped components are nulled in finally
            // blocks even when stopping throws.
            shutdown = true;
            
            // Unregistering first means config changes no longer reach setTetheringRestriction
            // once teardown has begun.
            eventBus.unregister(tetheringListener);
            
            try {
                setTetheringRestriction(false);
            } catch (RuntimeException e) {
                LOG.warn("Error resetting tethering restriction.");
            }
            
            
            if (statHandler != null) {
                try {
                    statHandler.stop(10000);
                } catch (RuntimeException e) {
                    LOG.warn("Error shutting down MMC thread.");
                } finally {
                    statHandler = null;
                }
            }
            
            try {
                // Intermediate aggregation is stopped first, then a last aggregation pass is
                // triggered on the main aggregator.
                IntermediateAggregator.INSTANCE.stopAggregation(10000);
            } catch (RuntimeException e) {
                LOG.warn("Error shutting down Data Usage Aggregator Intermediate.");
            }

            try {
                DataUsageAggregator.INSTANCE.triggerAggregation(10000);
            } catch (RuntimeException e) {
                LOG.warn("Error shutting down Data Usage Aggregator.");
            }
            
            if (preferences.getCacheInfo() != null) {
                try {
                    preferences.getCacheInfo().stop(10000);
                } catch (RuntimeException e) {
                    LOG.warn("Error shutting down MMC thread.");
                } finally {
                    preferences.setCacheInfo(null);
                }
            } 
            

            // cacheEngine is nulled even if uninit throws. initCacheEngine will not rebuild it,
            // because shutdown stays set.
            if (cacheEngine != null) {
                try {
                    uninitCacheEngine(cacheEngine, 10000);
                } catch (RuntimeException e) {
                    LOG.warn("Error uninitializing CacheEngine");
                } finally {
                    cacheEngine = null;
                }
            } 

            try {
                // The usage thread and object database are stopped last, after the statistics
                // handler, aggregators and cache engine that were given them.
                cacheUsageThread.stop(10000);
            } catch (RuntimeException e) {
                LOG.warn("Error stopping BaseCacheUsage thread.");
            }
            
            try{
                objectDatabase.deinitialize();
            } catch (RuntimeException e) {
                LOG.warn("Error stopping ODB thread.");
            }
        }
    }
    
    
    
    @Override
    public void initialize(
            final ConnectionState _statHandler, 
            SimpleCallbackAPI _moboConfigChangeCallback,
            SimpleCallbackAPI _unexpectedInitializationNotificationCallback, 
            Class statHandlerClass,
            boolean skipUnexpectedInitializationCheck) {
        
        // Records whether cacheUsageThread.start ran, so the failure handlers stop the thread only
        // when this call started it.
        boolean usageThreadStarted = false;
        try {
            synchronized(lock) {
                // A repeat call after success, or any call after shutdown, returns silently
                // without touching statHandler or the callbacks.
                if (initialized) return;
                if (shutdown) return;

                LOG.warn(CacheUtils.describeMemory());

                // Stored before any step that may throw, so it stays set even if initialization
                // fails. initDataUsage later registers the usage task with it.
                statHandler = _statHandler;

                // When the MMC flag is set, the client is disabled without notifying the MMC. The
                // thrown ClientInitException is reported by the handlers below and still reaches
                // the caller.
                if (MmcContext.hasDisablingFlag(globalConfig)) {
                    disableClient(false);
                    throw new ClientInitException("initCacheEngine... Client disabled by the MMC");
                }

                // The pref string is parsed as an index into CacheMode2's constants; for example,
                // "2" selects the third constant. A non-numeric or out-of-range value throws and
                // aborts initialization through the handlers below.
                int debugMode = Integer.parseInt(globalConfig.getStringPref(PrefKey.DEBUG_MODE));
                RequestManager.debugMode = CacheMode2.values()[debugMode];


                // initDatabase runs first, and the tethering listener is registered before
                // initCaches. Config changes during the rest of initialization therefore already
                // reach setTetheringRestriction.
                initDatabase();

                eventBus.register(tetheringListener);
                
                initCaches();

                LogLevel logLevel = MoboLogger.INSTANCE.getLogLevel();

                platformInfo.onPause();

                // With the check enabled, too many unexpected initializations make this call throw
                // before the object database or accounts are set up.
                if (!skipUnexpectedInitializationCheck)
                    updateUnexpectedInitCallback(_unexpectedInitializationNotificationCallback);

                globalConfig.setLongPref(PrefKey.LAST_SHUTDOWN_TIMESTAMP, -1);
                LOG.debug("Cleared lastShutdownTime");

                String unexpectedShutdownReason = globalConfig.getStringPref(PrefKey.UNEXPECTED_SHUTDOWN_REASON);

                // A non-empty reason left by a previous run is shown as a sticky, repeating alert.
                // It is then overwritten with an empty string, so the next start does not report
                // it again.
                if ( ! unexpectedShutdownReason.isEmpty()) {
                    unexpectedShutdownReporter.reportStatus(UiHelper.NotificationType.UNEXPECTED_SHUTDOWN, "Unexpected shutdown detected", unexpectedShutdownReason, true, true);

                    globalConfig.putString(PrefKey.UNEXPECTED_SHUTDOWN_REASON, "");
                }



                initFirstRunDate();


                boolean forwardingEnabled = MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();
                boolean duplicateTCP = globalConfig.getBoolPref(PrefKey.DUPLICATE_RESPONSE);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("MoboPaths.BIN_DIR: " + MoboPaths.BIN_DIR
                            + " DEBUG_MODE: " + RequestManager.debugMode.name()
                            + " LOGGING LEVEL: " + logLevel 
                            + " PREF_DUPLICATE_RESPONSE: " + duplicateTCP
                            + " DCP Forwarding: " + forwardingEnabled
                            );
                }
                


                // Registers the config-change callback and returns the config used below for the
                // object store and for the final tethering setting.
                MoboConfig moboConfig = updateMoboConfigCallback(_moboConfigChangeCallback);

                objectDatabase.initialize(true, true, moboConfig.getGlobal());

                PreferencesManager preferencesManager = objectDatabase.getPreferencesManager();

                // The preferences cache is loaded once here and afterwards reloaded by the
                // listener whenever a Preferences object is removed.
                preferencesHelper = new CacheHolder(preferencesManager);
                preferencesHelper.reload();
                preferencesManager.addObjectManagerListener(createPreferencesListener(preferencesHelper,LOG));
                preferencesManager.addObjectManagerListener(createNoOpPreferencesListener(globalConfig));
                dataHelper = engineFactory.createDatabase();

                settingsHolder = new IdSetCache();
                accountManager = objectDatabase.getAccountManager();
                RegistryMap accountFactory = new RegistryMap();
                accountProvider = new AccountManagerLookup(accountManager, accountFactory);

                StatsStore statsState = new StatsStore();

                List<String> statisticsExclusionList = new LinkedList<String>();
                // listManager starts with an empty exclusion list and must exist before
                // createRequestHandler, which passes it to each ConnectionHandler.
                listManager = new StatisticsResults(accountManager, statsState, statisticsExclusionList);

                initServices();   

                // The same syncer is given to the data-usage aggregator as its listener and to the
                // cache allocator built below.
                AccountSyncer accountObserver = new AccountSyncer(accountManager, accountProvider, createBackgroundTask(), cacheUsageThread);
                
                initDataUsage(accountObserver);
                    
                // The usage thread starts only after data usage is wired; from here on, a failure
                // also stops it again.
                cacheUsageThread.start();
                usageThreadStarted = true;
                
                CacheUtils.removeAllAccounts(accountManager, cacheUsageThread);

                // The allocator's share comes from the CACHE_PERCENT pref, and it gets fresh daily
                // and domain sources from the factory.
                cacheManager = new DynamicCacheAllocator(true, accountManager, accountObserver, engineFactory.createDailySource(), engineFactory.createDomainSource(), MoboConfigInstance.get().getGlobal(), globalConfig.getIntPref(PrefKey.CACHE_PERCENT), cacheSettings, cacheUsageThread);

                appContext.setState(dbAccess.getCurrentConnection());

                ConnectionType connType = dbAccess.getConnectionType();

                // The connection type, its name and a subclass-built handler for that type go into
                // the cache state. The auto-start wifi flag is derived from the same tracker.
                preferences.setConnectionTypeInfo(connType, dbAccess.getCurrentConnectionName(), createConnectionHandler(connType), globalConfig, cacheSettings);
                
                autoStart.setOnWifi(dbAccess.getConnectionType().equals(ConnectionType.WIFI));


                preferences.setSecureMode(duplicateTCP);

                // The data policy receives the object store, account manager, preferences and
                // allocator before initMmc and autoActivate run.
                dataPolicy.setObjectStore(objectDatabase);
                dataPolicy.setAccountManager(accountManager);
                dataPolicy.setPreferences(preferencesManager);
                dataPolicy.setCacheAllocator(cacheManager);

                LOG.debug("initializeMmc...");
                initMmc(preferencesManager);

                autoActivate();
                
                // Chrome DCP caching is set from its pref only in VPN mode; other modes leave that
                // setting of the cache state untouched.
                if (networkType.getConnectionMode() == ConnectionMode.VPN) {
                    LOG.debug("enableChromeDCPCaching...");
                    preferences.setChromeCachingEnabled(globalConfig.getBoolPref(PrefKey.CHROME_DCP_CACHING_ENABLE));
                }


                LOG.debug("setTetheringRestriction...");
                // The restriction is applied at the end, after everything else is built, following
                // the global allowTethering config. shutdown() turns it off again.
                setTetheringRestriction(!moboConfig.getGlobal().isAllowTethering());
                
                // Removing this pref and setting initialized are the last steps, so both happen
                // only when every step above has succeeded.
                globalConfig.removePref(PrefKey.NOT_RUNNING_SINCE_TIMESTAMP);
                
                this.initialized = true;
                LOG.warn("ClientManager initialized");
                
                
            } 
        } catch (RuntimeException e) {
            // Even if reporting succeeds, the exception is still thrown
            stopUsageThreadIfStarted(usageThreadStarted);
            reportInitFailure("initializeDatabase FAILED! (Exception) "+e.getMessage());
            throw e;
            
        } catch (Throwable e) {
            // Any other Throwable, Errors included, gets the same cleanup and report but is
            // wrapped in ClientInitException before being thrown.
            stopUsageThreadIfStarted(usageThreadStarted);
            reportInitFailure("initializeDatabase FAILED! (Exception) "+e.getMessage());
            throw new ClientInitException(e);
            
        }
    }
    
    

    @Override
    public void setAllowTethering(boolean allowTethering) {
        // Only stores the flag; setTetheringRestriction is driven by the global config, not by
        // this value.
        this.allowTethering = allowTethering;
    }

    /**
     * Stops the usage thread after a failed initialize. A stop failure is logged and swallowed, so
     * the original exception is the one that propagates.
     */
    private void stopUsageThreadIfStarted(boolean started) {
        if (!started) return;
        try {
            cacheUsageThread.stop(10000);
        } catch (RuntimeException e) {
            LOG.warn("Error stopping BaseCacheUsage thread.");
        }
    }
    

    /**
     * Stores the callback if a different reference is passed, then asks UnexpectedInitChecker,
     * given the current allowTethering flag, whether this start is one too many. On a first run
     * the result is ignored.
     */
    public final void updateUnexpectedInitCallback(SimpleCallbackAPI _unexpectedInitializationCallback) {
        if (unexpectedInitCallback != _unexpectedInitializationCallback) {
            LOG.debug("Updating unexpectedInitializationNotificationCallback was "+unexpectedInitCallback+" now "+_unexpectedInitializationCallback);
            unexpectedInitCallback = _unexpectedInitializationCallback;
        }
        
        boolean isFirstRun = dataPolicy.isFirstRun();
        
        if (new UnexpectedInitChecker(globalConfig, MoboConfigInstance.get().getGlobal(), isAllowTethering2(), timer).check(unexpectedInitCallback) && !isFirstRun) { 
            // Disabling happens when the simulate pref is set, or when neither
            // isSimulatingTooManyInits nor the prevent pref is true. For example, with the prevent
            // pref true and the simulate pref false nothing happens; with the simulate pref true
            // it disables whatever the other two say.
            if ((!isSimulatingTooManyInits() && !globalConfig.getBoolPref(PrefKey.PREVENT_DISABLE_ON_TOO_MANY_UNEXPECTEDINITS)) ||
                    globalConfig.getBoolPref(PrefKey.SIMULATE_TOO_MANY_UNEXPECTEDINITS)) {
                // The flag is stored before disabling. The ClientInitException then aborts
                // initialize, which reports the failure and rethrows.
                globalConfig.setBoolPref(PrefKey.DISABLED_EXCESSIVE_RESTARTS, true);

                unusedSync.disable();
                disable("Too many unexpected initializations, disabling!", true);
                throw new ClientInitException("Too many unexpected initializations, disabling!");
            }
        }
    }
    
    
    /**
     * Routes an MMC disable instruction to the subclass's disable hook with a fixed message.
     */
    public void disableClient(boolean notifyMMC) {
        disable("Client disabled due to instructions from the MMC", notifyMMC);
    }
    
    
    public final SerializerProvider sessionFactory;
    public final JsonParser reportStore;
    public final ConfigChangeListener tetheringListener;
    
    
    /**
     * Returns a callback that runs autoActivate on every call. Its argument is cast to String, so
     * a non-String argument throws ClassCastException.
     */
    public SimpleCallbackAPI createCallback() {
        return new SimpleCallbackAPI() {
            public void onCallbackString(String message) {
                autoActivate();
            }

            @Override
            public void callback(Object argument) {
                onCallbackString((String) argument);
            }
        };
    }
    
    

    public boolean isAllowTethering2() {
        return allowTethering;
    }

    /**
     * Activates only when the helper reports auto activation enabled; otherwise it only logs at
     * debug level. Called at the end of initialize and from each request handler's callback.
     */
    public void autoActivate() {
        if (autoActivation.isEnabled()) {
            autoActivation.activate();
        } else {
            LOG.debug("AutoActivation not enabled");
        }
    }
    
    
    /**
     * Picks the first-run time in order: the iOS pref when running under J2Objc, then
     * FIRST_RUN_DATE, then the current time, with zero or negative treated as unset. For example,
     * an iOS value of 0 and a FIRST_RUN_DATE of 5000 keeps 5000. The result is always written to
     * FIRST_RUN_DATE, and under J2Objc the iOS pref is reset afterwards.
     */
    public final void initFirstRunDate() {
        long firstRunTimestamp = -1;
        boolean isIOS = false;
        
        if (Platform.isJ2Objc()) {
            firstRunTimestamp = globalConfig.getLongPref(PrefKey.IOS_FIRST_RUN_DATE);
            isIOS = true;
        }
        
        if (firstRunTimestamp <= 0)
            firstRunTimestamp = globalConfig.getLongPref(PrefKey.FIRST_RUN_DATE);

        if (firstRunTimestamp <= 0)
            firstRunTimestamp = System.currentTimeMillis();

        globalConfig.setLongPref(PrefKey.FIRST_RUN_DATE, firstRunTimestamp);
        
        if (isIOS) globalConfig.resetPref(PrefKey.IOS_FIRST_RUN_DATE);
    }


    /**
     * Wires the process-wide DataUsageAggregator singleton to fresh factory sources and to this
     * manager's stores, and links it both ways with the IntermediateAggregator singleton. It then
     * registers a StatsCollector with statHandler, which must already be set.
     */
    public void initDataUsage(AccountRepository accountObserver) {
        StatsCollector usageTask = new StatsCollector();
        usageTask.setConnectionState(statHandler);
        usageTask.setAnalytics(timer);

        DataUsageAggregator mobileUsage = DataUsageAggregator.INSTANCE;

        // MobileUsage initialization
        mobileUsage.setDailyDomainCachedBytesSource(engineFactory.createDailySource());
        mobileUsage.setDomainStatisticSource(engineFactory.createDomainSource());
        mobileUsage.setResourceStatisticSource(engineFactory.createResourceSource());
        mobileUsage.setUserStatisticSource(engineFactory.createUserSource());
        mobileUsage.setMonthlyStatisticSource(engineFactory.createMonthlySource());
        mobileUsage.setDnsStatisticStore(engineFactory.createDnsStore());
        mobileUsage.setIntermediateStorage(StatsRegistry.INSTANCE);
        mobileUsage.setGlobalConfig(MoboConfigInstance.get().getGlobal());
        mobileUsage.setDataUsageListener(accountObserver);
        mobileUsage.setDomainBlacklist(configOwner);
        mobileUsage.setServerQuotaManager(stateStore);
        mobileUsage.setMobileUsageSource(reporter.getMobileUsageSource());
        mobileUsage.setDataUsageCounter(proxySettings);
        mobileUsage.setDnsTracker(debugHelper);
        mobileUsage.setRequestStatisticSource(engineFactory.createRequestSource());
        
        IntermediateAggregator intermediateAggregator = IntermediateAggregator.INSTANCE;
        
        intermediateAggregator.setStorage(StatsRegistry.INSTANCE);
        intermediateAggregator.setDataSource(mobileUsage);
        mobileUsage.setIntermediateAggregator(intermediateAggregator);

        statHandler.register(usageTask);
    }
    
    
    /**
     * True whenever RemReportContext.isRemReport() is, which switches off the default disabling
     * path in updateUnexpectedInitCallback.
     */
    public boolean isSimulatingTooManyInits() {
        return RemReportContext.isRemReport();
    }
    
    /**
     * Builds a ConnectionHandler from parts created in initialize, such as listManager,
     * cacheManager, accountManager and accountProvider, so call it only after initialize has built
     * them. Each call creates new factory sources and a new background task, and attaches a
     * callback that runs autoActivate.
     */
    public ConnectionHandler createRequestHandler(PreferencesManager _preferencesManager) {
        ConnectionHandler connectionHandler = new ConnectionHandler(
            new SystemClock2(),
            appContext, 
            _preferencesManager,
            listManager, 
            connectivity2, 
            globalConfig, 
            cacheManager, 
            prefsStore, 
            objectDatabase, 
            configOwner, 
            engineFactory.createDomainSource(), 
            hashStore, 
            accountManager, 
            accountProvider, 
            createBackgroundTask(), 
            reportStore, 
            networkInfo, 
            handler,
            eventBus,
            engineFactory.createBlacklistSource(),
            engineFactory.createStatsSource(),
            cacheUsageThread,
            sessionFactory,
            usageHandler, 
            vpnEventBus,
            usageStats,
            adCache,
            dcpStore, engineFactory.createRequestSource());
        
        connectionHandler.setCallback(createCallback());
        
        return connectionHandler;
    }

    /////////////////////////////////////////////////////////////////////////////
    //  Implemented by subclass
    /////////////////////////////////////////////////////////////////////////////
    
    public abstract void setTetheringRestriction(boolean enable);

    /**
     * Called by disableClient and by the too-many-initializations path, each with its own message
     * and MMC notification flag.
     */
    public abstract void disable(String string, boolean notifyMmc);

    /**
     * Called once during initialize for the account syncer and again on every createRequestHandler
     * call.
     */
    public abstract DirectoryReaderFactory createBackgroundTask();
    
    /**
     * Receives the connection type read from dbAccess during initialize; the result is stored in
     * the cache state.
     */
    public abstract SecuritySubType createConnectionHandler(ConnectionType connType);

    /**
     * Called near the end of initialize, after the data policy has been given the object store,
     * accounts, preferences and allocator.
     */
    public abstract void initMmc(PreferencesManager preferencesManager);

    /**
     * Called from both failure handlers of initialize, before the exception is rethrown or
     * wrapped.
     */
    public abstract void reportInitFailure(String string);

    /**
     * Runs after the tethering listener is registered and before the object database is
     * initialized.
     */
    public abstract void initCaches();

    /**
     * Runs after listManager is built and before data usage is wired and the usage thread starts.
     */
    public abstract void initServices();

    /**
     * The first subclass hook that initialize calls, right after the debug mode is set.
     */
    public abstract void initDatabase();
    

    @Override
    public CacheEngine initCacheEngine(Integer pidPrefix,
            int requestIndex2, 
            boolean legacyFlag, 
            boolean ready,
            String pendingKey, 
            String protocol, 
            TimestampProvider timestampProvider,
            ServiceFactory serviceFactory) throws FileNotFoundException {
        // Throws FileNotFoundException before initialize completes or after shutdown. The engine
        // is built only on the first call; later calls return that same instance and do not apply
        // their arguments.
        synchronized(lock) {
            if (!initialized) throw new FileNotFoundException("Manager not initialized.");
            if (shutdown) throw new FileNotFoundException("Manager shut down");
            
            if (cacheEngine == null) {
                preferences.setRequestIndex(requestIndex2);
                preferences.setLegacyFlag(legacyFlag);
                preferences.setReady(ready);
                preferences.setPendingKey(pendingKey);
                preferences.setConnectionSubType(protocol);
                
                // The log suffix is set only when pidPrefix is null. With a REM report it includes
                // the request index just stored, so index 3 gives cache_pid3; otherwise it is
                // plain cache.
                if(pidPrefix == null)
                    if (RemReportContext.isRemReport())
                        MoboLogger.INSTANCE.setSuffix("cache_pid" + Integer.toString(preferences.getRequestIndex()));
                    else
                        MoboLogger.INSTANCE.setSuffix("cache");
                
                LOG.debug("initialize entered");
                LOG.debug("mobo_runtime_dir="+MoboPaths.BIN_DIR);
                CacheDirectory.ensureCacheDir();
                LOG.warn("CacheDir = "+CacheDirectory.getCacheRoot());
                
                try {
                    // A failure to get the non-mobolized account is logged, and engine creation
                    // continues without it.
                    preferences.setAccount(accountManager.getNonMobolizedAccount());
                } catch (Exception e) {
                    LOG.error("Error creating Non-mobolized account, ignoring: "+e.getMessage());
                }
                

                MoboConfigInstance.get(settingsHolder);
                
                
                // Built from the shared cache state and the managers created in initialize.
                // cleanup runs once right after construction, before the engine is handed out.
                cacheEngine = new CacheEngineImpl(preferences, accountManager, accountProvider, preferencesHelper, dataHelper, cacheManager, dbService, settingsHolder, new CacheKeySet(), listManager, 
                        random, globalConfig, networkType, timestampProvider, networkInfo, serviceFactory, cacheUsageThread);
                
                cacheEngine.cleanup();
            } 
            
            return cacheEngine;
        }
    }


}
