/*
 * Stops, re-enables and configures the cache engine's client on Android, filling in the
 * platform-bound steps that ClientManager calls for. Disabling shuts down either the VPN, through
 * command 112, or the connection mode's service class. It can also store the ENABLED preference as
 * false, and then passes false to setTetheringRestriction. A preference change on a disabling flag
 * leads to refreshIfEnabled, which disables the client without persisting it. During
 * initialization it fixes up storage paths, copies the embedded YAML config, starts the management
 * console when MMC is enabled, and installs a listener that stamps the connection type onto the
 * shared cache state before each stats aggregation.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.ConnectionModeHelper;
import com.velledex.cacheengine.DirectoryReaderFactoryImpl;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.EventBus;
import com.velledex.utilities.MelvinorUserSettingsAPI;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.paths.MoboPaths;

import app.stats3.ManagementConsoleManager;
import app.stats3.MmcContext;
import app.stats3.MmcIoIntervals;
import app.stats3.MmcSession;
import app.stats3.Scheduler;
import app.stats3.SerializerProvider;

import java.util.Map;
import java.util.Random;

import app.problemreport.CacheFrontState;
import problemreport.ConfigChangeNotifier;
import app.problemreport.ProblemReporterSubmitter;
import problemreport.SystemInfoCollector;
import problemreport.TetheringHelper;

import app.dcp.ProxyListener;

import app.core.ControlMessageFactory;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.SecuritySubType;
import app.core.SystemClock2;
import app.core.ConnectionManager;

import app.cache3.CacheUsage;
import app.cache3.DeviceInfo;
import app.cache3.ProblemReportService;
import app.cache3.ServerQuotaManager;

import app.cache2.CacheEntryFactory;
import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;

import app.identity.BatchProcessor;
import app.identity.BlacklistStore;

import app.json.JsonParser;

import app.stats2.StatsRegistry;

import app.billing.BillingMethodProvider;

import app.settings3.AccountRepository;

import vpn.auth.EventBus2;

import aggregation.AggregationListener;
import aggregation.IntermediateAggregator;

import activation.AutoActivationHelper;
import client.ClientContext;
import client.ConnectionMode;

import objectstore.ObjectStoreManager2;

import app.reporting.AnalyticsTracker;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import datasource.DataSourceProvider;

import managers.PreferencesManager;

import app.files.io.DirectoryReaderFactory;

import session.SessionTracker;

import eventbus.Subscribe;

public class CacheEngineManager extends ClientManager {
   /**
    * Used for stopping services, default shared preferences, resources, Wi-Fi and tethering calls,
    * and security sub type lookups.
    */
   public final Context context;

   /**
    * Every argument except context goes to ClientManager, so the other fields used below come from
    * the superclass.
    */
   public CacheEngineManager(Context context, DcpCacheState cacheState, MmcContext mmcContext, ClientContext networkSettings, PreferenceApi settings, SystemInfoCollector logCollector, ObjectStoreManager2 dbAccess, DeviceInfo deviceHandler, DataSourceFactory appInfo, DataSourceProvider packageInfo, ProxyListener processInfo, NetworkStateTracker connectivity, BlacklistStore listManager, AccountStats usageHandler, Random random, EventBus event, CacheEntryFactory objectDatabase, CacheFrontState unexpectedShutdownReporter, BatchProcessor handler, JsonParser appContext, ConnectionManager connectionHandler, ServerQuotaManager networkInfo, ControlMessageFactory sessionFactory, Scheduler scheduler, MmcIoIntervals mmcIoIntervals, UiHelper uiHelper, SessionTracker sessionTracker, CacheUsage cacheUsage, SerializerProvider serializerProvider, ProblemReportService problemReportService, EventBus2 eventBus, FeatureManager featureManager, CacheService2 cacheService, ConfigChangeNotifier configChangeNotifier, AnalyticsTracker analyticsTracker, MmcSession mmcSession, BillingMethodProvider billingMethodProvider, ProblemReporterSubmitter problemReporterSubmitter, AutoActivationHelper autoActivationHelper) {
      super(cacheState, mmcContext, networkSettings, settings, connectionHandler, logCollector, dbAccess, deviceHandler, appInfo, packageInfo, processInfo, connectivity, random, event, objectDatabase, unexpectedShutdownReporter, handler, appContext, networkInfo, sessionFactory, scheduler, mmcIoIntervals, listManager, usageHandler, uiHelper, sessionTracker, cacheUsage, serializerProvider, problemReportService, eventBus, featureManager, cacheService, configChangeNotifier, analyticsTracker, mmcSession, billingMethodProvider, problemReporterSubmitter, autoActivationHelper);
      this.context = context;
   }

   /**
    * The returned listener keeps no state of its own beyond the captured arguments, and it ignores
    * both the counters map and the stats registry.
    */
   public static AggregationListener createConnectivityListener(final Context context, final NetworkStateTracker connStateTracker, final DcpCacheState connectionState, final PreferenceApi settings, final ConnectionManager connectionManager) {
      return new AggregationListener() {
         @Override
         public void onBeforeAggregate(Map counters) {
            // A RuntimeException is logged and not rethrown, so a failed connectivity lookup does
            // not propagate out of onBeforeAggregate into the aggregation.
            try {
               ConnectionType connType = connStateTracker.getConnectionType();
               String connStr = this.getConnectionSubTypeIfNecessary(connStateTracker);
               // Passes false as the last argument here, while createConnectionHandler passes true
               // for the same helper.
               connectionState.setConnectionTypeInfo(connType, connStr, ConnectionModeHelper.getSecuritySubType(context, connType, false), settings, connectionManager);
            } catch (RuntimeException e) {
               ClientManager.LOG.error("Error getting connectivity type", e);
            }

         }

         @Override
         public void onAfterAggregate(StatsRegistry stats) {
         }

         // An "UNKNOWN" sub type is reported as null
         private String getConnectionSubTypeIfNecessary(NetworkStateTracker connectionStateTracker) {
            String connStr = connectionStateTracker.getCurrentConnectionName();
            // Null and empty names are only logged and returned as they are, so callers may get
            // null or "". For example, "UNKNOWN" becomes null, "" stays "", and any other name
            // such as "LTE" is returned unchanged.
            if (connStr != null && !connStr.isEmpty()) {
               if (connStr.equals("UNKNOWN")) {
                  ClientManager.LOG.warn("Connection Sub Type returned as UNKOWN...");
                  connStr = null;
               }
            } else {
               ClientManager.LOG.warn("Connection Sub Type is null or empty...");
            }

            return connStr;
         }
      };
   }

   public String getRemoteHost() {
      // Delegates to the connection mode object, so the host changes with the active mode.
      return this.networkType.getRemoteHost();
   }

   /**
    * Checks only whether the global config has a disabling flag. If it does, the client is
    * disabled without persisting; otherwise nothing happens.
    */
   public void refreshIfEnabled() {
      if (MmcContext.hasDisablingFlag(this.globalConfig)) {
         this.disableClient(false);
      }

   }

   @Override
   public void disable(String logMessage, boolean persistDisablement) {
      LOG.error(logMessage);
      // In VPN mode the engine is stopped by sending command 112 through ServiceManager. In every
      // other mode the mode's service class is stopped directly.
      if (this.networkType.getConnectionMode() == ConnectionMode.VPN) {
         ServiceManager.sendCommand(this.context, 112);
      } else {
         Intent intent = new Intent(this.context, this.networkType.getServiceClass());
         this.context.stopService(intent);
      }

      if (persistDisablement) {
         // commit() writes the ENABLED flag synchronously, and this happens only when the caller
         // asks for the disablement to persist.
         PreferenceManager.getDefaultSharedPreferences(this.context).edit().putBoolean(MelvinorUserSettingsAPI.ENABLED, false).commit();
      }

      // Runs on every disable, persisted or not, so tethering handling always follows a shutdown.
      this.setTetheringRestriction(false);
   }

   @Override
   public DirectoryReaderFactory createBackgroundTask() {
      return new DirectoryReaderFactoryImpl();
   }

   @Override
   public SecuritySubType createConnectionHandler(ConnectionType connType) {
      // Here the last argument is true, unlike the aggregation listener's lookup.
      return ConnectionModeHelper.getSecuritySubType(this.context, connType, true);
   }

   @Subscribe
   public void onEvent(PrefChangedEvent event) {
      String key = event.getKey();
      if (MmcContext.isDisablingFlag(PrefKey.fromKey(key))) {
         LOG.info("Preference change detected: {}", key);
         this.refreshIfEnabled();
      }

   }

   @Override
   public void initMmc(PreferencesManager manager) {
      // The request handler is rebuilt from the given manager on each call. When MMC is disabled,
      // only a warning is logged and no console, callback or thread is created.
      this.connectionHandler = this.createRequestHandler(manager);
      if (!this.connectionHandler.isMmcEnabled()) {
         LOG.warn("MmcTasks - MMC DISABLED");
      } else {
         final ManagementConsoleManager consoleManager = new ManagementConsoleManager(new SystemClock2(), this.appContext, this.listManager, this.objectDatabase, this.accountManager, manager, this.globalConfig, this.connectionHandler, this.getRemoteHost(), this.networkInfo, this.handler, this.connectivity, this.sessionFactory, this.usageHandler, this.scheduler);
         consoleManager.startThread();
         // The console thread is started before its schedule is updated. The connection callback
         // below relies on that thread existing so it can interrupt it.
         consoleManager.updateSchedule();
         // Wake the console thread to register once a connection is available
         this.dbAccess.registerConnectionCallback(new SimpleCallbackAPI() {
            public void onConnected(ConnectionType connType) {
               // Registration is checked on every connection, so once the handler reports being
               // registered, later connections no longer interrupt the console thread.
               if (!CacheEngineManager.this.connectionHandler.isRegistered()) {
                  ClientManager.LOG.warn("MMC connected, attempting registration");
                  consoleManager.interrupt();
               }

            }

            @Override
            public void callback(Object result) {
               // The generic result is cast to ConnectionType, so any other result type throws
               // ClassCastException.
               this.onConnected((ConnectionType)result);
            }
         });
         // The console is stored on the preferences object only in the enabled branch.
         this.preferences.setConsoleManager(consoleManager);
      }
   }

   @Override
   public void initCaches() {
      // A null BIN_DIR, or one whose path string is shorter than five characters, counts as unset.
      // For example, "/a" has length 2 and triggers a fresh setup that uses the SAVE_TO_SDCARD
      // preference.
      if (MoboPaths.BIN_DIR == null || MoboPaths.BIN_DIR.toString().length() < 5) {
         boolean saveToSdCard = this.globalConfig.getBoolean(PrefKey.SAVE_TO_SDCARD);
         LOG.debug("MoboPaths.BIN_DIR is null, reseting values. saveToSdCard: {}", saveToSdCard);
         CacheInitializer.setupMoboPaths(this.context, saveToSdCard);
      }

   }

   @Override
   public void initDataUsage(AccountRepository repo) {
      super.initDataUsage(repo);
      // Installed after super.initDataUsage, on the single shared IntermediateAggregator instance.
      IntermediateAggregator.INSTANCE.setListener(createConnectivityListener(this.context, this.dbAccess, this.preferences, this.globalConfig, this.cacheSettings));
   }

   @Override
   public void initDatabase() {
      Resources resources = this.context.getResources();
      // The embedded YAML named by EMBEDDED_YML_FILENAME is first copied to configPath with the
      // flag false.
      CacheInitializer.copyAsset(resources, this.globalConfig.getString(PrefKey.EMBEDDED_YML_FILENAME), CacheInitializer.configPath, false);

      try {
         // Called only to test whether the configuration loads; the returned value is discarded.
         MoboConfigInstance.get().getGlobal();
      } catch (IllegalStateException e) {
         // The configuration could not be loaded; copy the embedded file again with the flag set
         CacheInitializer.copyAsset(resources, this.globalConfig.getString(PrefKey.EMBEDDED_YML_FILENAME), CacheInitializer.configPath, true);
      }

   }

   @Override
   public void initServices() {
      // Reports the current connection type to the log collector once, at service initialization.
      this.logCollector.onConnectionChanged(this.dbAccess.getConnectionType());
   }

   @Override
   public void reportInitFailure(String message) {
      LOG.error("Report Failure: {}", message);
      // Shows an UNEXPECTED_INITIALIZATION notification titled "Error" with the failure message as
      // its body, after logging it.
      this.unexpectedShutdownReporter.showNotification(UiHelper.NotificationType.UNEXPECTED_INITIALIZATION, "Error", message, true, true);
   }

   @Override
   public void setTetheringRestriction(boolean restrictTethering) {
      // When the global config allows tethering, nothing changes and a restriction request is only
      // logged at debug level. Otherwise, if the OS already restricts tethering and
      // TETHERING_DISALLOWED is false, the restriction was not set here and is left alone. For
      // example, disable() passing false in that case is skipped. In all other cases the
      // restriction is applied and recorded in TETHERING_DISALLOWED.
      if (!MoboConfigInstance.get().getGlobal().isAllowTethering()) {
         if (TetheringHelper.isTetheringRestricted(this.context) && !this.globalConfig.getBoolean(PrefKey.TETHERING_DISALLOWED)) {
            LOG.warn("Tethering already restricted by OS, skipping");
         } else {
            TetheringHelper.setTetheringRestricted(this.context, restrictTethering);
            this.globalConfig.putBoolean(PrefKey.TETHERING_DISALLOWED, restrictTethering);
         }
      } else if (restrictTethering) {
         LOG.debug("Tethering always allowed");
      }

   }
}
