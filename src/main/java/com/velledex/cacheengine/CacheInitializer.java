/*
 * Starts the app in two phases under initLock, then wires a CacheComponent. initApplicationStart
 * sets up Firebase, the module context, StrictMode, preferences, the MoboPaths directories and a
 * first log level. initApplicationEnd must follow, because it needs that preferences factory and
 * those paths to copy YML, certificate and database assets, track install and upgrade versions,
 * reload logging from the loaded config and create cacheModule; once cacheModule exists, both
 * phases skip their setup. Static fields hold this process-wide state, and a single-thread
 * backgroundExecutor does preference and path work while the caller blocks. Helpers cover asset
 * copying, path migration, power commands, receivers and diagnostics.
 */
package com.velledex.cacheengine;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.strictmode.NonSdkApiUsedViolation;
import android.os.strictmode.Violation;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.ManagedConfigBroadcastReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.logger.LogLevel;
import com.velledex.logger.MelvinorLogger;
import com.velledex.proxyserver.CaptivePortalHandler;
import com.velledex.util.ConnectivityPoller;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.AppPaths;
import com.velledex.utilities.paths.MoboPaths;

import app.activation.AppNotifications;
import app.activation.Foregrounder;
import app.activation.NetworkUtils2;
import app.activation.ServiceLauncher;
import app.bandwidth.SocketProtectorHolder;
import broadcast.BroadcastHelper;
import app.cache.CacheDirectory;
import client.ClientContext;
import androidx.core.content.ContextCompat;
import app.core.GlobalPrefs;
import app.core.OtherVpnActiveEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.TextUtils2;
import app.core.ValueGetter;
import app.core.Version;
import datasource.DomainStatisticDataSource;
import app.cache2.ConnectionMonitor;
import app.cache3.CacheSettings;
import app.cache3.FeatureListener;
import firebase.FirebaseStarter;
import app.identity.DeviceGuid;
import logging.LogFileSettings;
import app.model.Preferences;
import objectstore.ObjectStoreException;
import objectstore.ObjectStoreManager2;
import app.proxy.ProxyMethod;
import proxy.WifiStatusReader;
import app.cache.engine.RequestRouter;
import setupwizard.ConnectivityState;
import app.problemreport.PlatformRestrictions;
import startup.StartupSettings;
import app.accounts.VpnManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.Security;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import com.velledex.apache.commons.StringUtils;
import org.slf4j.Logger;

/**
 * Every field and method is static, so all state here is shared across the whole process.
 */
public abstract class CacheInitializer {
    // Db files copied from the assets into the database directory on init.
    public static final String[] databaseAssetNames = {
            "cacheusage.db",
            "datausage.db",
            "domainblacklist.db",
            "melvinorDb.db",
    };
    // When set, the YML files are copied again on the next init
    public static final AtomicBoolean ymlCopyPending = new AtomicBoolean(false);

    /**
     * Log tag returned by getTag for the android.util.Log calls, which run before the
     * MelvinorLogger is available.
     */
    public static final String tag = "u0";
    /**
     * One worker thread, so tasks run one at a time in submission order. getSharedPreferences,
     * setupMoboPaths and readSaveToSdCard hand work to it and block until it finishes. None of
     * them may therefore be called from this thread itself: the waiter would hold the only thread
     * that can do the work. The StrictMode violation listener, when installed, also runs here.
     */
    public static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Assigned only in initApplicationEnd and null until then, which is why the StrictMode
     * listener falls back to android.util.Log. handleDozeMode, handlePowerSaveMode and other
     * helpers log through it, so they need initApplicationEnd to have run.
     */
    public static MelvinorLogger logger;
    /**
     * Held for the whole of each init phase, so concurrent callers run the phases one after
     * another and only the first creates cacheModule.
     */
    public static final Object initLock = new Object();
    /**
     * Guards the handoff in setupMoboPaths; the waiting caller and setupMoboPathsAsync both
     * synchronize on it.
     */
    public static final Object pathsLock = new Object();
    /**
     * Guards sharedPreferences while notifyPrefsReady creates it and getSharedPreferences waits
     * for it.
     */
    public static final Object prefsLock = new Object();
    /**
     * Null until initApplicationEnd finishes its setup; once set, both phases skip their setup
     * blocks and initApplicationEnd just returns it.
     */
    public static CacheModule cacheModule;
    /**
     * Filled on the background thread by notifyPrefsReady, then returned directly by later
     * getSharedPreferences calls.
     */
    public static SharedPreferences sharedPreferences;
    /**
     * Base name that Constants.getSharedPrefsFilename turns into the preferences file name
     * actually used.
     */
    public static String prefsFileName = "mobo_prefs";
    /**
     * Maps event name to milliseconds elapsed since the phase's start time. LinkedHashMap keeps
     * first-insertion order, so logInitEvents prints events in the order they were recorded;
     * recording a name again replaces its value but keeps its original place. It is cleared only
     * at the start of initApplicationStart, so initApplicationEnd's entries follow Start's.
     */
    public static final Map<String, Long> initTimings = new LinkedHashMap<>();
    /**
     * True only when initApplicationStart was asked to create the module context and was given an
     * AppModuleContext.
     */
    public static boolean isModuleContext;
    /**
     * Returned by getPermissionRequestActivityClass.
     */
    public static Class permissionRequestActivityClass = PermissionRequestActivity.class; // default
    /**
     * Created lazily by getSharedPreferences with the resolved file name. initApplicationEnd
     * checks that it is set and passes it to CacheModule, and notifyPrefsReady builds
     * sharedPreferences from it.
     */
    public static VpnComponent sharedPrefsFactory;
    /**
     * Stays null until setOptimizeWhitelistActivityClass is called.
     */
    public static Class optimizeWhitelistActivityClass;
    /**
     * Set by initApplicationEnd to the mobo_config.yml path in BIN_DIR. If this file is absent on
     * a first run, EULA_NAVIGATED is stored as false.
     */
    public static String configPath;

    /**
     * Walks the timings in recording order and logs each one at warn level when Preconditions2
     * debug is on, and at debug level otherwise. It logs through logger, so it must run after
     * initApplicationEnd has set that field.
     */
    public static void logInitEvents() {
        for (Iterator<String> it = CacheInitializer.initTimings.keySet()
                .iterator(); it.hasNext(); ) {
            String event = it.next();
            if (Preconditions2.isDebug()) {
                logger.warn("initApp event={}, timestamp={}", event,
                        CacheInitializer.initTimings.get(event));
            } else {
                logger.debug("initApp event={}, timestamp={}", event,
                        CacheInitializer.initTimings.get(event));
            }
        }
    }

    /**
     * Elapsed time is measured from the given phase start, not from the previous event. Example: a
     * startTime of 1000 and a current time of 1250 store 250 under the event name and log
     * elapsedTime=250ms. It writes through android.util.Log because it runs before logger exists.
     */
    public static void recordTiming(String event, long startTime) {
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        String msg = event + " timestamp=" + endTime + ", elapsedTime=" + elapsedTime + "ms";
        if (Preconditions2.isDebug()) {
            Log.w(getTag(), msg);
        } else {
            Log.d(getTag(), msg);
        }
        CacheInitializer.initTimings.put(event, elapsedTime);
    }

    /**
     * Runs both phases in their required order and returns the module produced by the second.
     */
    public static CacheModule initModule(Context app) {
        CacheInitializer.initApplication(app);
        return getModule(app);
    }

    /**
     * This is the initializer for application logic using framework components
     */
    public static void initApplication(Context app) {
        // Passing true allows an AppModuleContext argument to become the module context.
        CacheInitializer.initApplicationStart(app, true, null);
    }

    /**
     * Initialize from a Context associated with the app.
     */
    public static void initApplicationStart(Context app, boolean isCreatingModuleContext, String embeddedYmlFilename) {
        Log.d("MelvinorBaseModule", "initApplication with app");
        synchronized (initLock) {
            boolean isModuleContextSet = false;
            // Each call starts a fresh timing record, so timings from an earlier run are
            // discarded.
            CacheInitializer.initTimings.clear();
            long startTime = System.currentTimeMillis();
            recordTiming("initApplicationStart_Started", startTime);
            Log.d(getTag(), "initApplication elapsedTime started");
            Log.d(getTag(), "initApplication: initializing FirebaseApp");
            // Firebase is initialized on every call, before the cacheModule check, so it runs even
            // when the module already exists.
            FirebaseStarter.initialize(app);
            CacheInitializer.isModuleContext =
                    isCreatingModuleContext && app instanceof AppModuleContext;
            // With a module context, the result of setContext is only logged later. Otherwise
            // ComponentProvider must already hold a context, and the check fails with the
            // attachBaseContext hint if it does not.
            if (CacheInitializer.isModuleContext) {
                isModuleContextSet =
                        ComponentProvider.INSTANCE.setContext((AppModuleContext) app);
            } else {
                Preconditions2.checkStateMessage(ComponentProvider.INSTANCE.getContext() != null,
                        "MelvinorContext not initialized, ensure it is set in your Application.attachBaseContext() method");
            }
            if (CacheInitializer.cacheModule == null) {
                // Debug is forced off here, before StrictMode is configured; initComponent can
                // turn it back on from preferences.
                Preconditions2.setDebug(false);

                Log.d(getTag(), "app.getApplicationContext()");
                Context applicationContext = app.getApplicationContext();

                setProcessInfo(applicationContext);
                detectPlatform(applicationContext);
                configureStrictMode();

                Constants.setAppId(applicationContext.getPackageName());
                System.setProperty("model_name", Build.MODEL);

                // Global preferences must be set before setupMoboPaths, because configureMoboPaths
                // reads the device GUID from GlobalPrefs.INSTANCE.
                GlobalPrefs.INSTANCE.setPrefs(new IpHandler(applicationContext, "mobo_global_prefs"));

                // Creates sharedPrefsFactory on first use, which initApplicationEnd later
                // requires, and blocks until the background thread has built the preferences.
                SharedPreferences prefs = getSharedPreferences(applicationContext);
                recordTiming("initializedSharedPrefs", startTime);

                // Read before the paths are set up, because it decides whether the cache directory
                // goes on external storage.
                boolean saveToSdCard = readSaveToSdCard(prefs);
                recordTiming("getIsSaveToSdCard", startTime);

                Log.d(getTag(), "setMoboPaths");
                // Blocks until configureMoboPaths has run on the background thread. Everything
                // after this depends on these paths, including logging and initApplicationEnd's
                // file copies.
                setupMoboPaths(app, saveToSdCard);
                recordTiming("setMoboPathsEnd", startTime);

                // The YML config is not loaded yet, so this first pass takes the level from
                // default GlobalConfig values or a stored LOG_LEVEL; initApplicationEnd repeats it
                // with the loaded config.
                LogLevel level = initLogging(app, false);
                Logger appLogger = MoboLogger.INSTANCE
                        .getLogger(app.getClass().getSimpleName());
                appLogger.info("Logging level set to: " + level);
                recordTiming("initLogging", startTime);

                appLogger.warn("initApplication: MelvinorContext set? {}, elapsedTime(ms)={}",
                        isModuleContextSet, (System.currentTimeMillis() - startTime));
            } else {
                Log.d(getTag(), "initApplication: MelvinorBaseModule already set");
            }
            recordTiming("initApplicationStart_Finished", startTime);
        }
    }

    /**
     * Same as initApplicationEnd with no embedded YML name, so the stored name or the default is
     * used.
     */
    public static CacheModule getModule(Context app) {
        return initApplicationEnd(app, null);
    }

    public static CacheModule initApplicationEnd(Context app, String ymlFileName) {
        synchronized (initLock) {
            // Each call fetches the logger first, so the rest of this method and the helpers it
            // calls can log.
            logger = MoboLogger.INSTANCE.getLogger(CacheInitializer.class.getSimpleName());
            long startTime = System.currentTimeMillis();
            recordTiming("initApplicationEnd_Started", startTime);

            if (CacheInitializer.cacheModule == null) {
                // Fails unless sharedPrefsFactory exists. getSharedPreferences in
                // initApplicationStart creates it, so this check enforces the phase order.
                Preconditions2.checkState(sharedPrefsFactory != null);

                Context applicationContext = app.getApplicationContext();

                SharedPreferences prefs = getSharedPreferences(applicationContext);


                // A given name is saved, so later inits that pass null keep using it.
                if (ymlFileName != null) {
                    prefs.edit().putString(PrefKey.EMBEDDED_YML_FILENAME.getKey(),
                            ymlFileName).apply();
                }

                //If run fist-time, set EULA_NAVIGATED to false
                String configFilename = prefs.getString(PrefKey.EMBEDDED_YML_FILENAME.getKey(),
                        "mobo_config.yml");
                // configPath always names mobo_config.yml in BIN_DIR, because copyYmlFiles writes
                // the embedded file under that name whatever its asset name is.
                configPath = MoboPaths.BIN_DIR + File.separator + "mobo_config.yml";
                // EULA_NAVIGATED is written only when neither the preference nor the copied config
                // exists; this line never overwrites an existing value.
                if (!prefs.contains(PrefKey.EULA_NAVIGATED.getKey()) && !new File(configPath).exists()) {
                    prefs.edit().putBoolean(PrefKey.EULA_NAVIGATED.getKey(), false).apply();
                }

                // Forces the AAID to be initialized
                try {
                    // The advertising id is only logged; a NotFoundException is logged and init
                    // carries on.
                    String aaid = AppTracker.getAdvertisingId(applicationContext,
                            getSharedPreferences(applicationContext), false);
                    logger.warn("AAID init: {}", aaid);
                } catch (NotFoundException e) {
                    logger.warn("AAID initializing");
                }

                // On new install or upgrade, copy the YML files
                // Checking for MoboConfig is intended to detect whether
                // YML files exist
                boolean isNewInstall = false;
                // A pending copy request is cleared atomically, so only one init performs it. If
                // reading the global config throws IllegalStateException, no usable YML is taken
                // to exist yet: the files are copied and the run is treated as a new install.
                try {
                    if (CacheInitializer.ymlCopyPending.getAndSet(false)) {
                        copyYmlFiles(applicationContext, configFilename);
                    }
                    MoboConfigInstance
                            .setConfigParserFactory(new MoboConfigParserFactoryImpl());
                    MoboConfigInstance.get().getGlobal();
                    recordTiming("firstMoboConfigInstanceGet", startTime);
                } catch (final IllegalStateException e) {
                    recordTiming("isNewInstall", startTime);
                    copyYmlFiles(applicationContext, configFilename);
                    recordTiming("copyCertsToAssets", startTime);
                    isNewInstall = true;
                }
                // The certificate and keystore asset trees are copied into BIN_DIR each time this
                // block runs, overwriting existing files.
                copyAssetTree(applicationContext, "certs", MoboPaths.BIN_DIR.getValue());
                copyAssetTree(applicationContext, "keystore", MoboPaths.BIN_DIR.getValue());
                recordTiming("copyCertsToAssets", startTime);

                // USER_DIR follows the loaded config when the config names one; on
                // NotFoundException the value from configureMoboPaths stays.
                try {
                    String userDir = MoboConfigInstance
                            .get()
                            .getGlobal()
                            .getUserDir();
                    MoboPaths.USER_DIR.setValue(userDir);
                } catch (final NotFoundException e) {
                }

                // A new install records the current time as the last shutdown time.
                if (isNewInstall) {
                    prefs.edit().putLong(PrefKey.LAST_SHUTDOWN_TIMESTAMP.getKey(),
                            System.currentTimeMillis()).apply();
                }

                Logger appLogger = MoboLogger.INSTANCE
                        .getLogger(app.getClass()
                                .getSimpleName());

                if (appLogger.isDebugEnabled()) {
                    appLogger.debug("mobo_cache_dir: "
                            + System.getProperty("mobo_cache_dir"));
                    appLogger.debug("mobo_db_dir: "
                            + System.getProperty("mobo_db_dir"));
                    appLogger.debug("mobo_user_dir: "
                            + System.getProperty("mobo_user_dir"));
                    appLogger.debug("mobo_runtime_dir: "
                            + System.getProperty("mobo_runtime_dir"));
                }

                // getAppVersion prefers the moboSdkVerName metadata over the package version name.
                // A version that Version cannot parse is logged, and Platform keeps its previous
                // version.
                String version = getAppVersion(applicationContext, appLogger);
                try {
                    appLogger.debug("Setting version: "
                            + new Version(version).toString());
                    Platform.setCurrentVersion(version);
                } catch (final ParseException e) {
                    appLogger.error("Invalid version, ignoring: " + version);
                }

                MoboConfig.setSelfPackageName(applicationContext.getPackageName());

                try {
                    String packageId = applicationContext.getPackageName();
                    PackageManager pm = applicationContext.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(packageId, 0);
                    String curVersion = pi.versionName;
                    String prevVersion = prefs.getString(PrefKey.APP_VERSION.getKey(), null);

                    // Example: a stored "2.1" and an installed "2.2" save "2.1" as
                    // PREVIOUS_APP_VERSION and "2.2" as APP_VERSION. With no stored value the run
                    // is a new install and only APP_VERSION is saved. In both cases the YML files
                    // are copied over the old ones and the config is reloaded.
                    if (prevVersion == null || !prevVersion.equals(curVersion)) {
                        if (prevVersion != null) { // upgrade
                            appLogger.warn("Upgrade detected from: " + prevVersion);
                            prefs.edit().putString(
                                    PrefKey.PREVIOUS_APP_VERSION.getKey(),
                                    prevVersion).apply();
                        }
                        prefs.edit().putString(PrefKey.APP_VERSION.getKey(), curVersion).apply();
                        appLogger
                                .warn("New install or upgrade: " + curVersion);

                        copyYmlFiles(applicationContext, configFilename);

                        recordTiming("newInstallOrUpgradeCopyYmls", startTime);

                        MoboConfigInstance.reload();
                        recordTiming("newInstallMoboConfigInstanceReload", startTime);

                        // Storing the new config's whitelist hash here means
                        // checkDataWhitelistConfigChange sees no change for the config that came
                        // with this install or upgrade, so no update dialog is shown for it.
                        prefs.edit()
                                .putInt(PrefKey.DATA_WHITELIST_CONFIG_HASH.getKey(),
                                        MoboConfigInstance
                                                .get()
                                                .getGlobal()
                                                .getDataWhitelistConfigHashCode())
                                .apply();
                    } else {
                        appLogger.debug("Version unchanged");
                    }
                } catch (NameNotFoundException e) {
                    appLogger
                            .error("Unable to read version for pkg: " +
                                    applicationContext.getPackageName());
                }

                // Second logging pass: applies the loaded config's log file limits, resets the
                // handler, and applies the level again with the YML value as the default.
                initLogging(app, true);
                recordTiming("reinitLoggingAfterYmlLoad", startTime);

                // From here on cacheModule is non-null, so later calls skip this whole block.
                CacheInitializer.cacheModule = new CacheModule(applicationContext, sharedPrefsFactory);

                // Database assets are copied with overwrite set to true, so these files in the
                // app's databases directory are replaced each time this block runs.
                String dbDirAbsolutePath = app.getApplicationInfo().dataDir + "/databases/";

                for (String databaseAssetName : databaseAssetNames) {
                    copyAsset(applicationContext.getResources(), databaseAssetName,
                            dbDirAbsolutePath + databaseAssetName, true);
                }
                recordTiming("moveDBAssetsToDir", startTime);

                setOcspRevocationCheck(true);
                scheduleSoftwareUpdateCheck(applicationContext);

                // Passing false keeps an icon file that already exists.
                copyWifiSecurityIcon(applicationContext, false);
                recordTiming("setWifiPrivacyInterstitialPageIcon", startTime);
            }

            recordTiming("initApplicationEnd_Finished", startTime);
            logInitEvents();
            return CacheInitializer.cacheModule;
        }
    }

    public static String getAppVersion(Context app, Logger appLogger) {
        PackageManager pm = app.getPackageManager();
        ApplicationInfo info = null;
        String version = "0.0.0.0";
        try {
            info = pm.getApplicationInfo(
                    app.getPackageName(),
                    PackageManager.GET_META_DATA);
            version = info.metaData == null ? null : (String) info.metaData.get(
                    "moboSdkVerName");
            if (version == null) {
                version = getVersionNameFromPackage(pm, app, appLogger);
            }
        } catch (Exception e) {
            appLogger.error("Unable to get version from package: "
                    + e.getMessage());
        }
        return version;
    }

    /**
     * Logs and returns null when the package cannot be found.
     */
    public static String getVersionNameFromPackage(PackageManager pm, Context app,
                                                   Logger logger) {
        String versionName = null;
        try {
            PackageInfo pInfo = pm.getPackageInfo(
                    app.getPackageName(),
                    0);
            versionName = pInfo.versionName;
        } catch (NameNotFoundException e) {
            logger.error("Getting the CacheFront version", e);
        }
        return versionName;
    }

    /**
     * Acts only when the feature is enabled and on API 26 or later. The start state is marked as
     * starting before the running check, including when the method then returns early because the
     * service is already in the foreground.
     */
    public static void handleBackgroundExecutionLimits(PlatformRestrictions startState, Context context,
                                                       ClientContext clientContext, PreferenceApi preferences) {
        if (!FeatureManager.isBackgroundRestartEnabled(preferences)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startState.setStarting(true);
            if (isCoreServiceRunning(context, clientContext, true)) {
                logger.debug("handleBackgroundExecutionLimits: service is running foreground, no need to restart service");
                return;
            }
            logger.warn("handleBackgroundExecutionLimits: starting service");
            ServiceLauncher.start(context, new Intent(context, clientContext.getServiceClass()), startState,
                    clientContext, preferences);
        }
    }

    /**
     * Example: a stored hash of 17 and a config hash of 42 launch updateActivityClass when the
     * update config is enabled, then store 42 either way, so each change prompts at most once.
     * Nothing happens without an activity class or a configured whitelist.
     */
    public static void checkDataWhitelistConfigChange(MoboConfig config, PreferenceApi preferences,
                                                      Context context, Class updateActivityClass,
                                                      Logger appLogger) {
        if (updateActivityClass != null && config.getGlobal().isOptimizeWhitelistConfigured()) {
            int dataWhitelistConfigHashCode = config.getGlobal().getDataWhitelistConfigHashCode();
            PrefKey hashKey = PrefKey.DATA_WHITELIST_CONFIG_HASH;
            if (dataWhitelistConfigHashCode != preferences.getInt(hashKey)) {
                if (config.getGlobal().getOptimizeWhitelistUpdateConfig() != null
                        && config.getGlobal().getOptimizeWhitelistUpdateConfig().getEnabled()) {
                    appLogger.warn("DataWhitelistConfig has changed, showing update dialog");
                    // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
                    context.startActivity(new Intent(context, updateActivityClass)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                } else {
                    appLogger.warn("DataWhitelistConfig has changed, but notification is turned off");
                }
                preferences.putInt(hashKey, config.getGlobal().getDataWhitelistConfigHashCode());
            }
        }
    }

    /**
     * setPackage limits delivery of this action to the app's own receivers.
     */
    public static void scheduleSoftwareUpdateCheck(Context app) {
        Intent intent = new Intent("com.velledex.cacheengine.SOFTWAREUPDATECHECK");
        intent.setPackage(app.getPackageName());
        BroadcastHelper.sendBroadcast(app, intent);
    }

    /**
     * Creates the factory lazily. If no preferences exist yet, it queues notifyPrefsReady on
     * backgroundExecutor and waits on prefsLock until the field is filled. The while loop rechecks
     * the field, so a spurious wakeup keeps waiting and a value set before the wait skips it. An
     * interrupt is reported through Preconditions2.checkStateMessage.
     */
    public static SharedPreferences getSharedPreferences(Context app) {
        final String resolvedPrefsName = Constants.getSharedPrefsFilename(CacheInitializer.prefsFileName);
        if (CacheInitializer.sharedPrefsFactory == null) {
            sharedPrefsFactory = new VpnComponent(app,
                    resolvedPrefsName, Platform.isSdk());
        }

        if (CacheInitializer.sharedPreferences == null) {
            backgroundExecutor.execute(new Runnable() {
                public void run() {
                    CacheInitializer.notifyPrefsReady();
                }
            });
            synchronized (prefsLock) {
                while (CacheInitializer.sharedPreferences == null) {
                    try {
                        prefsLock.wait();
                    } catch (InterruptedException e) {
                        Preconditions2.checkStateMessage(false,
                                "Exception waiting for shared prefs factory to initialize, e="
                                        + e.getMessage());
                    }
                }
            }

        }
        return CacheInitializer.sharedPreferences;
    }

    /**
     * Builds the preferences and wakes every waiter while holding prefsLock, so each waiter sees
     * the field set when it wakes.
     */
    public static void notifyPrefsReady() {
        synchronized (prefsLock) {
            CacheInitializer.sharedPreferences = CacheInitializer.sharedPrefsFactory
                    .createSharedPreferences();
            prefsLock.notifyAll();
        }
    }

    /**
     * The one-element array is a result slot the runnable can write, with null meaning not done.
     * It follows the same queue-and-wait pattern as getSharedPreferences, using pathsLock.
     */
    public static void setupMoboPaths(Context app, boolean saveToSdCard) {
        final Boolean[] isDone = new Boolean[1];
        isDone[0] = null;

        backgroundExecutor.execute(new Runnable() {
            public void run() {
                CacheInitializer.setupMoboPathsAsync(app, saveToSdCard, isDone);
            }
        });
        synchronized (pathsLock) {
            while (isDone[0] == null) {
                try {
                    pathsLock.wait();
                } catch (InterruptedException e) {
                    Preconditions2.checkStateMessage(false,
                            "Exception while waiting for mobo paths to be setup, e="
                                    + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs on backgroundExecutor. It sets the flag and notifies under pathsLock, so the waiting
     * caller cannot miss the signal.
     */
    public static void setupMoboPathsAsync(Context app, boolean saveToSdCard, Boolean[] isDone) {
        synchronized (pathsLock) {
            configureMoboPaths(app, saveToSdCard);
            isDone[0] = true;
            pathsLock.notifyAll();
        }
    }

    /**
     * Copies each YML asset, in merge order, into BIN_DIR with overwrite. mobo_config.yml takes
     * its source from the embedded name, so an embedded "custom.yml" becomes BIN_DIR's
     * mobo_config.yml. An optional file that fails to copy is skipped, but a failed required file
     * trips checkStateFormat.
     */
    public static void copyYmlFiles(Context app, String embeddedYmlFile) {
        for (String ymlFile : Constants.getYmlsFileNamesInMergeOrder(false)) {
            if ("mobo_config.yml".equals(ymlFile)) {
                File ymlFileInAssets = new File(MoboPaths.BIN_DIR + "mobo_config.yml");
                copyAsset(app.getResources(), embeddedYmlFile, ymlFileInAssets.getAbsolutePath(),
                        true);
            } else {
                File ymlFileInAssets = new File(MoboPaths.BIN_DIR + ymlFile);
                boolean copied = copyAsset(app.getResources(), ymlFile,
                        ymlFileInAssets.getAbsolutePath(), true);
                if (!copied) {
                    // Arrays.binarySearch gives a meaningful answer only if getRequiredYmls is
                    // sorted; a negative result means the name is not required.
                    Preconditions2.checkStateFormat(Arrays.binarySearch(Constants.getRequiredYmls(),
                            ymlFile) < 0, "Required YML file not copied: {}", ymlFile);
                }
            }
        }
    }

    public static String getTag() {
        return CacheInitializer.tag;
    }

    /**
     * Starts the launcher activity as the root of a fresh task, then ends the process with status
     * 0 so the app starts again from scratch. The package must have a launch intent.
     */
    public static void restartApp(Context activityContext) {
        PackageManager pm = activityContext.getPackageManager();
        Intent startActivity = pm
                .getLaunchIntentForPackage(activityContext.getPackageName());

        ComponentName componentName = startActivity.getComponent();
        Intent tonext = Intent.makeRestartActivityTask(componentName);

        activityContext.startActivity(tonext);
        Runtime.getRuntime().exit(0);
    }

    public static String getFilesDirPath(Context context) {
        return getFilesDirectory(context).getPath();
    }

    public static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    public static long getFirstInstallTime(Context context) throws NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
    }

    /**
     * Device idle changes go to handleDozeMode. Power save and whitelist changes both go to
     * handlePowerSaveMode, because exemption from battery optimizations is part of that decision.
     */
    public static BroadcastReceiver createPowerStateReceiver(final Logger appLogger) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                    handleDozeMode(context);
                } else if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                    appLogger.warn("Power save mode changed");
                    handlePowerSaveMode(context);
                } else if (intent.getAction().equals(
                        "android.os.action.POWER_SAVE_WHITELIST_CHANGED")) {
                    appLogger.warn("Power save whitelist changed");
                    handlePowerSaveMode(context);
                }
            }
        };
    }

    /**
     * Reads the current idle state instead of relying on the broadcast. It sends command 122 when
     * idle and 123 otherwise, and returns true only when idle.
     */
    public static boolean handleDozeMode(Context context) {
        boolean retVal = false;
        PowerManager power = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
        if (power.isDeviceIdleMode()) {
            logger.warn("Entering Doze mode");
            retVal = true;
            ServiceManager.sendCommand(context, 122);
        } else {
            logger.warn("Leaving Doze mode");
            ServiceManager.sendCommand(context, 123);
        }
        return retVal;
    }

    public static void setOptimizeWhitelistActivityClass(Class clazz) {
        optimizeWhitelistActivityClass = clazz;
    }

    public static Class getOptimizeWhitelistActivityClass() {
        return optimizeWhitelistActivityClass;
    }

    /** Whether the device is in Doze now (the state handleDozeMode reports, without sending a command). */
    public static boolean isDeviceIdle(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isDeviceIdleMode();
    }

    /**
     * Whether power save counts now (the state handlePowerSaveMode reports, without sending a
     * command): on, and the app not exempt from battery optimizations.
     */
    public static boolean isPowerSaveMode(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isPowerSaveMode() && !power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Power save counts only when it is on and the app is not exempt from battery optimizations.
     * In that case command 125 is sent and true returned; otherwise command 126 is sent and false
     * returned.
     */
    public static boolean handlePowerSaveMode(Context context) {
        boolean retVal = false;
        PowerManager power = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
        if (power.isPowerSaveMode() && !power.isIgnoringBatteryOptimizations(context.getPackageName())) {
            logger.warn("Power save mode on");
            ServiceManager.sendCommand(context, 125);
            retVal = true;
        } else {
            logger.warn("Power save mode off");
            ServiceManager.sendCommand(context, 126);
        }
        return retVal;
    }

    /**
     * The legacy layout is detected by a Melvinor folder inside the files directory.
     */
    public static boolean hasOldMoboPaths(Context app) {
        return getLegacyDataDir(app).exists();
    }

    public static File getLegacyDataDir(Context context) {
        return new File(getFilesDirectory(context), "Melvinor");
    }

    /**
     * The runtime folder sits inside the legacy root, so it moves to BIN_DIR first; otherwise
     * moving the root to USER_DIR would carry the runtime files with it. The database directory
     * then moves to DATABASE_DIR. This needs MoboPaths configured and logger set.
     */
    public static void migrateMoboPaths(Context app) {
        if (CacheInitializer.hasOldMoboPaths(app)) {
            logger.warn("migrateMoboPaths: old MoboPaths detected");
            File oldRuntimeDir = new File(getLegacyDataDir(app), "runtime");
            File newBinDir = new File(MoboPaths.BIN_DIR.getValue());
            migratePathDir(
                    MoboPaths.BIN_DIR.name(),
                    oldRuntimeDir,
                    newBinDir);

            File oldUserDir = getLegacyDataDir(app);
            File newUserDir = new File(MoboPaths.USER_DIR.getValue());
            migratePathDir(MoboPaths.USER_DIR.name(), oldUserDir, newUserDir);

            File oldDbDir = getDatabaseDir(app);
            File newDbDir = new File(MoboPaths.DATABASE_DIR.getValue());
            migratePathDir(MoboPaths.DATABASE_DIR.name(), oldDbDir, newDbDir);
        }
    }

    public static File getDatabaseDir(Context context) {
        // getDatabasePath only builds a path, so the placeholder name yields the databases
        // directory without creating a file.
        return context.getDatabasePath("placeholder").getParentFile();
    }

    /**
     * An existing target is merged by copying the old tree into it and then deleting the old tree;
     * otherwise the old tree is moved. An IOException is logged, and the caller goes on with the
     * next directory.
     */
    public static void migratePathDir(String dirName, File oldDir, File newDir) {
        logger.warn("migrateMoboPaths: {}: {} -> {}",
                dirName,
                oldDir,
                newDir);
        try {
            if (newDir.exists()) {
                FileUtils.copyDirectory(oldDir, newDir);
                FileUtils.deleteDirectory(oldDir);
            } else {
                FileUtils.moveDirectory(oldDir, newDir);
            }
        } catch (IOException e) {
            logger.error("migrateMoboPaths: {} failed", dirName, e);
        }
    }

    /**
     * Walks the asset tree: list returns a directory's entries and none for a file. Each entry is
     * first recursed into, which creates it as a subdirectory when it has entries, and then passed
     * to copyAsset. For a file this copies it; for a directory, opening fails and only logs.
     * Example: certs holding a.pem and sub/b.pem copies dest/a.pem, creates dest/sub and copies
     * dest/sub/b.pem.
     */
    public static boolean copyAssetDir(Resources resources,
                                       String assetPath, String destPath, boolean overwrite, boolean isWindows) {

        File f = new File(destPath);
        // Only the top-level call checks creation of the destination dir here; nested directories
        // are created below once their listing shows entries.
        if (isWindows) {
            if (!f.exists()) {
                boolean dirCreated = f.mkdir();
                Preconditions2.checkStateFormat(
                        dirCreated,
                        "Unable to create the destination dir for assets={}",
                        destPath);
            }
        }
        try {
            AssetManager assetManager = resources.getAssets();

            String[] assets = assetManager.list(assetPath);
            if (assets.length > 0) {
                if (!f.exists()) {
                    f.mkdir();
                }
                for (int i = 0; i < assets.length; i++) {
                    if (!copyAssetDir(resources, assetPath + "/"
                            + assets[i], destPath + "/" + assets[i], overwrite, false)) {
                        return false;
                    }
                    copyAsset(resources, assetPath + "/" + assets[i], destPath
                            + "/" + assets[i], overwrite);
                }
            }
        } catch (IOException e) {
            // A listing failure is logged, trips the state check and returns false, which also
            // stops any enclosing recursion.
            logger.error("Copying asset sub dir error", e);
            Preconditions2.checkStateMessage(false, e.getMessage());
            return false;
        }
        return true;
    }

    // Copy one file from the assets to a destination directory.
    public static boolean copyAsset(Resources resources, String assetPath, String destPath,
                                    boolean overwrite) {

        // Returns true only after the whole file is written. With overwrite false, an existing
        // file is left alone and false is returned. A missing asset or a destination that cannot
        // be opened also returns false, after closing whatever was opened.
        InputStream in = null;

        File file = new File(destPath);
        if (!overwrite) {
            if (file.exists()) {
                return false;
            }
        }


        AssetManager assetManager = resources.getAssets();
        try {
            in = assetManager.open(assetPath);
        } catch (IOException e1) {
            android.util.Log.e("CacheUtilities",
                    "Asset '" + assetPath + "' not found \nl" + e1.getMessage());
            return false;
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(destPath);
        } catch (FileNotFoundException e1) {
            android.util.Log.e("CacheUtilities",
                    "File '" + destPath + "' not found \nl" + e1.getMessage());
            try {
                in.close();
            } catch (IOException e) {
                android.util.Log.e("CacheUtilities", "Close(in) failed", e);
            }
            return false;
        }
        try {
            // Copies in 1 KB chunks: a 2500-byte asset takes reads of 1024, 1024 and 452 bytes
            // before read returns -1. Each write uses the count just read, so the short last chunk
            // is not padded.
            byte temp[] = new byte[1024];
            int readBytes = 0;
            while ((readBytes = in.read(temp)) != -1) {
                out.write(temp, 0, readBytes);
            }

            out.flush();

        } catch (IOException e) {
            android.util.Log.e("CacheUtilities",
                    "ERROR copying Asset '" + assetPath + "' to file '" + destPath
                            + "' \nl" + e.getMessage());
            return false;
        } finally {
            // Both streams are closed whether or not the copy succeeded.
            try {
                in.close();
            } catch (IOException e) {
                android.util.Log.e("CacheUtilities", "Close(in) failed", e);
            }
            try {
                out.close();
            } catch (IOException e) {
                android.util.Log.e("CacheUtilities", "Close(out) failed", e);
            }
        }
        android.util.Log.i("CacheUtilities", "Copied " + assetPath + " to "
                + destPath);
        return true;
    }

    public static void registerCleanupJob() {
        CacheDirectory.purgeAllDirs(new ProxyConfigSource());
    }

    /**
     * Registers for connectivity changes only when both arguments are present;
     * ConnectivityPoller.initialize is still called when the receiver is null. The result is true
     * only if the registration happened and initialize reported true.
     */
    public static boolean registerConnectivityReceiver(Context context,
                                                       BroadcastReceiver onNetworkStateChanged) {

        boolean isRegistered = false;
        if (context != null && onNetworkStateChanged != null) {
            isRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            BroadcastHelper
                    .registerReceiver(context, onNetworkStateChanged,
                            filter, true);
        }

        return ConnectivityPoller.initialize(context.getApplicationContext()) && isRegistered;
    }

    /**
     * Besides connectivity, the filter covers hotspot state, location provider and background-data
     * restriction changes. Wi-Fi scan results are added only when the feature manager enables
     * scanning. Nothing is registered if context or the receiver is null.
     */
    public static void registerNetworkReceiver(FeatureManager featureManager,
                                               Context context, BroadcastReceiver networkStateChangeReceiver, Logger appLogger,
                                               String msg) {
        if (context != null && networkStateChangeReceiver != null) {
            appLogger.warn(msg);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            if (featureManager.isWifiScanEnabled()) {
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            }

            filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);

            BroadcastHelper.registerReceiver(context,
                    networkStateChangeReceiver, filter, true);
        }
    }

    public static Class getPermissionRequestActivityClass() {
        return permissionRequestActivityClass;
    }

    public static CacheComponent initComponent(final Context masterContext,
                                               CacheComponent component, ClientContext masterClientConfig) {

        // Wires the component's parts to each other and to the shared singletons, then returns the
        // same component.
        Log.d(getTag(), "Init component started");

        AppTracker appTracker = (AppTracker) component.getAppTracker();
        appTracker.configure(component.getTrackingOptions());
        ConnectivityState.INSTANCE.init(component.getNetworkMonitor(), component.getVpnStatus(),
                component.getWifiMonitor(), component.getCellularMonitor(), component.getLocationMonitor());
        ConnectionMonitor connectionMonitor = component.getConnectionMonitor();
        CacheService2 service = component.getCacheService();
        final FeatureManager featureManager = component.getFeatureManager();

        AppNotifications.setClientConfig(masterClientConfig.getClientConfig());
        AppNotifications.setFeatureManager(featureManager);

        PreferenceApi preferences = component.getPreferences();

        // This can turn debug back on after initApplicationStart forced it off.
        if (preferences.isDebugMode()) {
            Preconditions2.setDebug(
                    true);
        }

        VpnManager vpnManager = component.getVpnManager();
        // VpnStateHolder gets the manager before the status listener is registered on it.
        component.getVpnStateHolder().attachVpnManager(vpnManager);
        vpnManager.registerStatusChangeListener(createVpnStatusListener(masterContext));
        component.getTrafficMonitor().start();
        CaptivePortalHandler.init(
                new GetDasNetworkAuth(component.getNetworkClient(), SocketProtectorHolder.INSTANCE,
                        component.getDnsResolver(), masterContext));
        component.getUsageTracker().startOn(service.getHandler());
        component.warmUp();
        // Evaluated by watchRestart on the service handler. compute asks the feature manager
        // whether the current connection type needs a VPN restart, and func adapts the untyped
        // interface to compute.
        ValueGetter vpnNeedsRestart =
                new ValueGetter() {
                    public Boolean compute(Void param) {
                        return featureManager.shouldRestartVpn(connectionMonitor.getConnectionType());
                    }

                    @Override
                    public Object func(Object param) {
                        return compute((Void) param);
                    }
                };
        preferences.watchRestart(service.getHandler(),
                vpnNeedsRestart);
        // The virtual preferences read the service's redirecting state and the current connection's Wi-Fi privacy
        preferences.setVirtualGetters(unused -> service.getNetworkTrafficRedirectingState().name(),
                unused -> connectionMonitor.getCurrentConnection() != null
                        && featureManager.isWifiPrivacyActive(connectionMonitor.getCurrentConnection()));
        component.getSessionTracker().bindHandler(service.getHandler());
        StartupSettings.apply(component
                .getProxyServer().getPort());
        service.setRequestHandler(component.getRequestHandler());
        CacheSettings cs = component.getCacheSettings();
        ConnectionMonitor typeMonitor = component.getConnectionMonitor();
        typeMonitor.addListener(new SimpleCallbackAPI() {
            public void handleConnectionType(ConnectionType t) {
                // CacheSettings is told of every connection type change, Wi-Fi or not, through
                // its callback (SsidPreferences keeps the type; its SSID counts only on Wi-Fi).
                cs.getCallback().callback(t);
            }

            @Override
            public void callback(Object o) {
                handleConnectionType((ConnectionType) o);
            }
        });
        component.getNotifications().setConnectionMonitor(typeMonitor);
        VpnStatusApi vpnState = component.getVpnStatus();
        component.getVpnStatusBridge().connect(component.getVpnManager(), vpnState);

        Foregrounder.init(masterContext, masterClientConfig.getClientConfig(), component.getPreferences(),
                component.getNotifications(), component.getForegroundMonitor());
        // Other-VPN events from VpnDetector go to the component's event bus through
        // postVpnChanged.
        VpnDetector.setOtherVpnCallback(new SimpleCallbackAPI<OtherVpnActiveEvent>
                () {
            @Override
            public void callback(OtherVpnActiveEvent event) {
                postVpnChanged(component, event);
            }
        });
        Log.d(getTag(), "Init component finished");
        // registerConnectivityLogger goes through registerConnectivityReceiver, which initializes
        // ConnectivityPoller. Running it before the check below lets the poller exist when its
        // ssidSource is set.
        if (ComponentProvider.INSTANCE.getContext() != null) {
            registerConnectivityLogger(masterContext);
        }
        if (ConnectivityPoller.instance != null) {
            ConnectivityPoller.instance.ssidSource = cs;
        }
        // Creation is marked only after all wiring is done.
        Constants.setCreated();
        ManagedConfigBroadcastReceiver.startSchedule2(
                masterContext, preferences, component.getVpnManager(),
                component.getManagedConfigHandler());
        return component;
    }

    public static void postVpnChanged(CacheComponent component, OtherVpnActiveEvent event) {
        component.getVpnEventBus().postIfChanged(event);
    }

    public static void registerConnectivityLogger(Context context) {
        registerConnectivityReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.warn("Received connectivity action={}", intent.getAction());
            }
        });
    }

    public static void migrateOdb(final PreferenceApi prefs,
                                  final ObjectStoreManager2 o, final DomainStatisticDataSource ds) {
        // Runs once. ODB_REMOVED is stored only after the store is initialized, the domain count
        // saved and the cleanup run, so any failure leaves the key unset and the migration is
        // tried again on a later call. Each failure is logged and trips Preconditions2.checkState.
        if (!prefs.hasPref(PrefKey.ODB_REMOVED)) {
            try {
                o.initialize(true, true, null);
                Preferences objectStorePrefs = o.getPreferencesManager().get();
                objectStorePrefs.setDomainStatisticCount(countRowsOrThrow(ds));
                o.getPreferencesManager().savePreferences(objectStorePrefs);
                CacheInitializer.registerCleanupJob();
                prefs.putBoolean(PrefKey.ODB_REMOVED, true);
            } catch (ObjectStoreException e) {
                logger.error("ODB migration failed", e);
                Preconditions2.checkState(false);
            } catch (final NotFoundException e) {
                logger.error("ODB migration failed", e);
                Preconditions2.checkState(false);
            } catch (final SQLException e) {
                logger.error("ODB migration failed", e);
                Preconditions2.checkState(false);
            }
        }
    }

    /**
     * Returns 0 when counting fails; the data source is closed in every case.
     */
    public static long countRows(DomainStatisticDataSource ds) {
        long retval = 0;
        try {
            ds.open();
            retval = ds.countDomains();
        } catch (final SQLException e) {

        } finally {
            ds.close();
        }
        return retval;
    }

    /**
     * Unlike countRows, a SQLException reaches the caller, so migrateOdb never saves a failed
     * count as 0.
     */
    private static long countRowsOrThrow(DomainStatisticDataSource ds) throws SQLException {
        try {
            ds.open();
            return ds.countDomains();
        } finally {
            ds.close();
        }
    }

    public static String getNetworkName(Context context) {
        // Wi-Fi gives the SSID, cellular and roaming give the operator name, and no connection
        // gives an empty string; any other type throws IllegalStateException.
        ConnectionType type = NetworkUtils2.getConnectionType(context);
        switch (type) {
            case WIFI:
                return NetworkUtils2.getWifiSsid(context);
            case CELLULAR:
            case ROAMING:
                return NetworkUtils2.getOperatorName(context);
            case NONE:
                return "";
            default:
                throw new IllegalStateException("Unexpected/unsupported network type");
        }
    }

    public static FeatureListener createVpnStatusListener(
            final Context masterContext) {
        // Only other-VPN changes have an effect; hotspot and tethering handling are declined by
        // returning false.
        return new FeatureListener() {
            // Last seen state, so only transitions are acted on. Example: events active, active,
            // inactive, active log at the first and the fourth.
            public boolean otherVpnActive;

            @Override
            public void onNetworkTrafficRedirectingStateChange(
                    NetworkTrafficRedirectingState state) {
            }

            @Override
            public void onConnectionTypeChanged(ConnectionType ct) {
                // ignored
            }

            @Override
            public void onVpnActiveChanged(boolean active) {
                // ignored
            }

            @Override
            public boolean shouldHandleHotspot(boolean active) {
                return false;
            }

            @Override
            public void onCaptivePortalChanged(boolean active) {
                // ignored
            }

            @Override
            public boolean shouldHandleTethering(boolean active) {
                return false;
            }

            @Override
            public void onOtherVpnActiveChanged(OtherVpnActiveEvent event) {
                if (otherVpnActive != event.getActive()) {
                    otherVpnActive = event.getActive();
                    if (otherVpnActive) {
                        logger.warn("Other VPN detected: {}",
                                event);
                    }
                }
            }

            @Override
            public void onReset() {

            }

            @Override
            public void onSplitCallTrackingChanged(boolean trackSplitCalls) {

            }

            @Override
            public void onProxyActiveChanged(boolean active) {
                // ignored
            }

            @Override
            public void onThreatCached(int threatCached) {
                // ignored
            }
        };
    }

    public static void configureMoboPaths(Context context,
                                          boolean saveToSdCard) {
        // Lays out app storage from the files directory. Databases and user data sit under a
        // per-device GUID, with a placeholder GUID when none is stored. The cache directory is the
        // user data directory, unless saveToSdCard is set and external files storage exists; then
        // it is a GUID folder there.
        String filesDirPath = getFilesDirPath(context);

        String binPath = AppPaths.runtimePath(filesDirPath);

        DeviceGuid deviceGuid = DeviceGuid.loadFromStore(GlobalPrefs.INSTANCE);

        String guid = "00000000-0000-0000-0000-000000000000";
        if (deviceGuid != null) {
            guid = deviceGuid.getGuid();
        }

        String dbPath = AppPaths.databasesPath(filesDirPath, guid);
        String userDataDirPath = AppPaths.joinPath(filesDirPath, guid);

        System.setProperty("mobo_user_dir", userDataDirPath);

        String melvinorCacheParentPath = null;
        if (saveToSdCard) {
            File externalFileDir = context.getExternalFilesDir(null);
            if (externalFileDir != null) {
                melvinorCacheParentPath =
                        externalFileDir.getAbsolutePath();
            }
        }

        String cachePath = userDataDirPath;

        if (melvinorCacheParentPath != null) {
            cachePath = melvinorCacheParentPath + File.separator + guid;
        }
        System.setProperty("mobo_cache_dir", cachePath);


        System.setProperty("mobo_db_dir", dbPath);
        System.setProperty("mobo_runtime_dir", binPath);

        //Set SharedPrefs path
        String prefsPath = getSharedPrefsDir(context);
        // Each MoboPaths entry is initialized with the bare path but given a value ending in the
        // separator, so file names can be appended directly to getValue().
        MoboPaths.SHARED_PREFS_DIR.initialize(prefsPath);
        MoboPaths.SHARED_PREFS_DIR.setValue(prefsPath);

        MoboPaths.USER_DIR.initialize(userDataDirPath);
        MoboPaths.USER_DIR.setValue(userDataDirPath + File.separator);

        MoboPaths.CACHE_DIR.initialize(cachePath);
        MoboPaths.CACHE_DIR.setValue(cachePath + File.separator);

        MoboPaths.BIN_DIR.initialize(binPath);
        MoboPaths.BIN_DIR.setValue(binPath + File.separator);

        MoboPaths.DATABASE_DIR.initialize(dbPath);
        MoboPaths.DATABASE_DIR.setValue(dbPath + File.separator);

        String logsPath = MoboPaths.getLogsPath();

        File logsDir = new File(logsPath);
        // mkdirs also returns false when the directory already exists, so this debug line appears
        // on later runs too.
        if (!logsDir.mkdirs()) {
            Log.d(getTag(), "Failed to create directories: " + logsPath);
        }

        File binFile = new File(binPath + File.separator);
        if (!binFile.mkdirs()) {
            Log.d(getTag(), "Failed to create directories: " + binPath + File.separator);
        }
        try {
            // A .nomedia file keeps media scanners out of the cache directory; createNewFile
            // leaves an existing one in place.
            new File(cachePath + File.separator + ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void setOcspRevocationCheck(boolean enable) {
        // Sets the JSSE revocation-check system property and the ocsp.enable security property to
        // the same value.
        String enableStr = Boolean.toString(enable);
        System.setProperty("com.sun.net.ssl.checkRevocation", enableStr);
        Security.setProperty("ocsp.enable", enableStr);
    }

    public static LogLevel initLogging(Context context, boolean initialize) {
        // With initialize false, only the level is applied. With true, the loaded config's log
        // file limits are applied and the handler reset first; a missing maximum file size keeps
        // the current setting.
        if (initialize) {
            GlobalConfig globalConfig = MoboConfigInstance
                    .get().getGlobal();
            LogFileSettings.setMaxLogFiles(globalConfig.getMaxLogFiles());
            try {
                LogFileSettings.setMaxLogFileSize(globalConfig.getMaxLogFileSize());
            } catch (final NotFoundException e) {
            }

            MoboLogger.INSTANCE.resetHandler();
        }

        SharedPreferences pref = getSharedPreferences(context);
        return initLogLevel(pref, initialize);
    }

    public static LogLevel initLogLevel(SharedPreferences pref, boolean reinit) {
        String ymlLogLevel;
        // A stored LOG_LEVEL preference wins over the YML level. On the first pass the YML level
        // comes from a fresh GlobalConfig, because the config file is not loaded yet. Example: a
        // config level X and no preference give X; a preference naming Y gives Y.
        if (reinit) {
            ymlLogLevel = MoboConfigInstance.get()
                    .getGlobal()
                    .getLogLevel();
        } else {
            ymlLogLevel = new GlobalConfig().getLogLevel();
        }

        final LogLevel ymlLogLevelValue = LogLevel.fromString(ymlLogLevel);
        LogLevel logLevel = LogLevel.fromString(pref.getString(
                PrefKey.LOG_LEVEL.getKey(),
                ymlLogLevelValue.name()));

        MoboLogger.INSTANCE.setLogLevel(logLevel);
        return logLevel;
    }

    public static void detectPlatform(Context context) {
        // A device reporting the org.chromium.arc.device_management feature is treated as
        // ChromeOS; any other is treated as Android.
        if (context.getPackageManager().hasSystemFeature(
                "org.chromium.arc.device_management")) {
            Platform.setOs(Platform.OperatingSystem.CHROMEOS);
        } else {
            Platform.setOs(Platform.OperatingSystem.ANDROID);
        }

        Platform.isJ2Objc();

        Platform.setTargetSdkVersion(context.getApplicationInfo().targetSdkVersion);
    }

    public static void setProcessInfo(Context context) {
        // Finds this process by pid in the running-process list; if it is not listed, neither the
        // name nor the pid is set.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : pids) {
            if (info.pid == pid) {
                Platform.setProcessName(info.processName);
                Platform.setPid(pid);
                break;
            }
        }
    }

    public static String getAppLabel(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    public static boolean isCoreServiceRunning(Context context, ClientContext clientConfig,
                                               boolean isForeground) {
        return isServiceRunning(context, clientConfig.getServiceClass().getName(), isForeground);
    }

    public static boolean isServiceRunning(Context context,
                                           String serviceClassName,
                                           boolean isForeground) {
        // Only the first 10 running services returned are examined, and the first match decides.
        // With isForeground true, a matching service that is not in the foreground counts as not
        // running.
        boolean running = false;
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager
                .getRunningServices(10);
        logger.debug(
                "isServiceRunning fullServiceClassName={}, isAlsoForeground={}, services={}",
                serviceClassName, isForeground, services.size());
        for (ActivityManager.RunningServiceInfo si : services) {
            String serviceName = si.service.getClassName();
            if (serviceName.equals(serviceClassName)) {
                running = true;
                if (isForeground && !si.foreground) {
                    running = false;
                }
                logger.debug(
                        "isServiceRunning found service={}, is service foreground={}, retval={}",
                        serviceClassName, si.foreground, running);
                break;
            }
        }
        return running;
    }

    public static void showErrorDialog(String message, Context context) {
        // Shows a non-cancelable dialog whose OK button only dismisses it. Failures while building
        // or showing it are logged, not thrown.
        try {
            new AlertDialog.Builder(context).setTitle("Error").setMessage(
                    message).setCancelable(false).setPositiveButton(LocalizedTextConfig.get(
                    LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
        } catch (final Exception e) {
            logger.warn("Report Failure Exception: {}", e.getMessage());
        }
    }

    public static String getSharedPrefsDir(Context context) {
        // The preferences path is derived from the parent of the files directory.
        return AppPaths
                .prefsPath(getFilesDirectory(context).getParent());
    }

    public static boolean isSaveToSdCard(Context app) {
        SharedPreferences pref =
                getSharedPreferences(app);
        return readSaveToSdCard(pref);
    }

    public static boolean readSaveToSdCard(final SharedPreferences pref) {
        // Same handoff as setupMoboPaths, but with a lock made per call, so concurrent callers
        // never wake each other. The result is false when the preference is unset.
        final Boolean[] isSaveToSdCard = new Boolean[1];
        isSaveToSdCard[0] = null;
        final Object lock = new Object();
        backgroundExecutor.execute(new Runnable() {
            public void run() {
                readSaveToSdCardInto(lock, isSaveToSdCard, pref);
            }
        });
        synchronized (lock) {
            while (isSaveToSdCard[0] == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Preconditions2.checkStateMessage(false,
                            "Exception getting saveToSdCard from sharedprefs, e="
                                    + e.getMessage());
                }
            }
        }
        return isSaveToSdCard[0];
    }

    public static void readSaveToSdCardInto(Object lock, Boolean[] isSaveToSdCard,
                                            SharedPreferences pref) {
        synchronized (lock) {
            isSaveToSdCard[0] =
                    pref.getBoolean(PrefKey.SAVE_TO_SDCARD.getKey(), false);
            lock.notifyAll();
        }
    }

    public static void copyAssetTree(Context context, String fileOrDirectory, String destPath) {
        // The listing call probes the asset path, and an IOException skips the copy. Example:
        // destPath R with fileOrDirectory certs copies into R/certs. Passing true for isWindows
        // makes copyAssetDir create and check that top directory.
        AssetManager assetManager = context.getAssets();
        try {
            assetManager.list(fileOrDirectory);
            String destPathWithClosingSlash = destPath;
            if (!destPath.endsWith(File.separator)) {
                destPathWithClosingSlash += File.separator;
            }
            File destFolder = new File(destPathWithClosingSlash + fileOrDirectory);
            copyAssetDir(context.getResources(), fileOrDirectory,
                    destFolder.getAbsolutePath(), true, true);
        } catch (IOException e) {
            // Assets that cannot be listed are skipped
        }
    }

    public static void copyWifiSecurityIcon(Context context, boolean overwrite) {
        // Copy icon for wifi privacy interstitial page
        String destinationWifiSecurityIconPath = MoboPaths.BIN_DIR
                + File.separator + "wifi_security_icon.png";
        // Points RequestRouter.ASSETS at BIN_DIR so the icon is served from there, then copies it.
        RequestRouter.ASSETS.setBasePath(MoboPaths.BIN_DIR.getValue());
        copyAsset(context.getResources(), "wifi_security_icon.png",
                destinationWifiSecurityIconPath, overwrite);
    }

    public static void configureStrictMode() {
        // The thread policy detects everything except disk reads and writes and logs violations.
        // The death penalty is added only when debug is on in the SDK build.
        StrictMode.ThreadPolicy.Builder threadBuilder = new StrictMode.ThreadPolicy.Builder();
        threadBuilder.detectAll()
                .permitDiskReads()
                .permitDiskWrites()
                .penaltyLog();


        if (Preconditions2.isDebug() && Platform.isSdk()) {
            threadBuilder.penaltyDeath();
        }


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            threadBuilder.permitUnbufferedIo();
        }
        StrictMode.setThreadPolicy(threadBuilder.build());


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectLeakedSqlLiteObjects()
                .penaltyLog();

        if (Preconditions2.isDebug() && Platform.isSdk()) {
            builder.penaltyDeath();
        }

        builder.detectLeakedRegistrationObjects();
        builder.detectFileUriExposure();

        // Non-SDK API use is permitted from API 28. Above S it is detected again unless debug is
        // on in the SDK build, because the later builder call overrides the earlier one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.permitNonSdkApiUsage();
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            builder
                    .detectContentUriWithoutPermission()
                    .detectCredentialProtectedWhileLocked()
                    .detectImplicitDirectBoot();
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            builder.detectUnsafeIntentLaunch();
            if (!Preconditions2.isDebug() || !Platform.isSdk()) {
                builder.detectNonSdkApiUsage();
            }
        }

        // The listener runs on backgroundExecutor. Non-SDK API violations whose message names one
        // of the listed methods are logged as warnings without a stack trace; all others are
        // logged as severe with the stack trace. Before initApplicationEnd sets logger,
        // android.util.Log is used instead.
        if (Preconditions2.isDebug() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.penaltyListener(backgroundExecutor, new StrictMode.OnVmViolationListener() {
                @Override
                public void onVmViolation(Violation v) {
                    boolean isUntag = false;
                    if (v instanceof NonSdkApiUsedViolation) {
                        isUntag = v.getMessage() != null && (
                                v.getMessage().contains("makeOptionalFitsSystemWindows") ||
                                        v.getMessage().contains("computeFitSystemWindows") ||
                                        v.getMessage()
                                                .contains("StackTraceElement;-><init>()"));
                    }
                    String msg = String.format("StrictMode violation: %s\n%s", v,
                            isUntag ? "" : Preconditions2.getStackTrace());
                    if (logger != null) {
                        logger.log(isUntag ? Level.WARNING : Level.SEVERE, msg);
                    } else {
                        if (isUntag) {
                            Log.w(getTag(), msg);
                        } else {
                            Log.e(getTag(), msg);
                        }
                    }
                }
            });
        }

        StrictMode.setVmPolicy(builder.build());
    }

    /** throws NotFoundException **/
    public static String getDeviceName(Context context) throws NotFoundException {
        // Tries the device_name system setting, then the bluetooth_name secure and system
        // settings, then the Bluetooth adapter name if BLUETOOTH_CONNECT is granted. A
        // SecurityException just moves on to the next source, and NotFoundException is thrown only
        // if every source is empty.
        String name = android.provider.Settings.System.getString(context.getContentResolver(), "device_name");
        if (StringUtils.isEmpty(name)) {
            try {
                name = android.provider.Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            } catch (SecurityException e) {}
        }
        if (StringUtils.isEmpty(name)) {
            try {
                name = android.provider.Settings.System.getString(context.getContentResolver(), "bluetooth_name");
            } catch (SecurityException e) {}
        }
        if (StringUtils.isEmpty(name)) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                name = bluetoothAdapter != null ? bluetoothAdapter.getName() : null;
            }
        }
        if (StringUtils.isEmpty(name)) {
            throw new NotFoundException();
        }
        return name;
    }

    public static String buildNetworkDiagnostics(Context context, ProxyMethod apn,
                                                 WifiStatusReader wifi) {
        // Builds a plain-text report line by line. If reading the APN throws SecurityException,
        // the exception message takes its place. The extra-info and network-type lines appear only
        // when there is an active network.
        StringBuilder sb = new StringBuilder();
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(
                            Context.TELEPHONY_SERVICE);

            try {
                sb.append("APN: ").append(apn.getApnInfo(context).name);
            } catch (SecurityException e) {
                sb.append(e.getLocalizedMessage());
            }
            NetworkInfo aktNetInfo = NetworkUtils2.getActiveNetworkInfo(context);
            sb.append("\n").append("WiFi: ").append(
                    wifi.getWifiInfo(context).name);
            sb.append("\n");
            sb.append("Active Network: ").append(aktNetInfo).append(
                    "\n");
            sb.append("Network Operator: ").append(
                    tm.getNetworkOperatorName()).append(
                    "\n");

            sb.append("Cellular Data State: ").append(
                    VpnDetector.dataStateName(tm.getDataState())).append(
                    "\n");

            if (aktNetInfo != null) {
                sb.append("Extra: ").append(aktNetInfo.getExtraInfo())
                        .append("\n");
                sb.append("Network Type: ").append(
                        NetworkUtils2.getNetworkTypeName(context, aktNetInfo.getType()))
                        .append("\n");
            }

            sb.append("Data Activity: ").append(
                    VpnDetector.dataActivityName(tm.getDataActivity())).append(
                    "\n");
            sb.append("Phone Type: ").append(
                    VpnDetector.phoneTypeName(tm.getPhoneType())).append(
                    "\n");

            // Reads AIRPLANE_MODE_ON with 0 as the default, so an absent value reports OFF.
            int airplaneModeOnVal =
                    Settings.System.getInt(context.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON, 0);
            boolean airplaneModeOn = (airplaneModeOnVal != 0);
            sb.append("\nAirplane Mode: " + (airplaneModeOn ? "ON" : "OFF"));


            BufferedReader br = null;
            Process ps = null;
            try {

                ProcessBuilder b = new ProcessBuilder("lsof");
                b.redirectErrorStream(true);
                ps = b.start();
                br = new BufferedReader(new InputStreamReader(
                        ps.getInputStream(), TextUtils2.UTF8));

                int numOpenFiles = 0;
                // The spaces around the pid match it as a separate column: for pid 4321, a line
                // holding " 4321 " counts but one holding 14321 does not. The count is the number
                // of lsof lines for this process.
                String pid =
                        " " + Integer.toString(android.os.Process.myPid()) + " ";
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line.contains(pid)) {
                        numOpenFiles++;
                    }
                }
                sb.append("\nOpen File Descriptors: ").append(
                        numOpenFiles);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The lsof process is destroyed and the reader closed in every case; an
                // IOException only prints its stack trace and leaves the count out.
                if (ps != null) {
                    ps.destroy();
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (SecurityException e) {
            // Should never happen
            Preconditions2.checkStateMessage(false, e.getMessage() + ": shouldn't happen");
        }
        return sb.toString();
    }
}
