package com.velledex.cacheengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.IoUtils;
import com.velledex.cache.InternalUrl;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.cacheengine.permissions.PermissionRequestIdGenerator;
import com.velledex.cacheengine.permissions.RequestPermissionResultHandlerFactoryInstance;
import com.velledex.cacheengine.permissions.RequestPermissionResultHandlerRegistry;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.logger.LogLevel;
import com.velledex.util.ConnectivityPoller;
import com.velledex.utilities.DottedVersion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import e.i.e.a;

import base.engine.core.BackgroundLimitHelper;
import base.engine.core.CoreHolder;
import base.engine.core.ModuleFactory;
import base.engine.core.NetworkUtils;
import base.engine.util.ConnectionCallback;
import base.engine.util.DebugAssertions;
import base.engine.util.PermissionSource;
import base.engine.util.PreferenceStore;
import base.engine.info.CellularInfoProvider;
import base.engine.info.WifiInfoProvider;
import base.engine.network.state.NetworkState;
import base.engine.module.ApnUtils;
import base.engine.module.DexExtractor;
import base.engine.module.EngineApplication;
import base.engine.module.EngineComponent;
import base.engine.module.EngineEnvironment;
import base.engine.module.EngineModule;
import base.engine.module.ServiceSettings;
import base.engine.module.service.BackgroundHandler;
import base.engine.module.service.UsageTracker;
import base.engine.module.permission.PermissionChecker;
import base.engine.module.permission.PermissionRequestHandler;
import base.engine.module.permission.PermissionResultCallback;
import base.engine.provider.DefaultProvider;
import base.engine.config.app.AppConfig;
import base.engine.connectivity.BasePermissionSource;
import base.engine.connectivity.ConnectivityHandler;
import base.engine.connectivity.OptionalPermissionSource;
import base.engine.env.DependencyHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheUtilities {

    public static final int TRAFFIC_TAG = 0;

    public static String overridePhoneNumber = null;
    private static final boolean CONNJOB_SCHEDULER_ENABLED = false;

    public static String MELVINOR_SHAREDPREFS_FILENAME = "mobo_prefs";

    public static String g_yamlPath;

    private static final Object syncInit = new Object();

    private static Logger logger;

    private static EngineModule module;

    private static Class<?> permissionRequestActivityClass = PermissionRequestActivity.class;
    private static Class<?> domainBlacklistDialogActivityClass;

    private static String SECURE_WIFI_ICON_URL = null;

    private static final String GUAVA_DEXJAR_NAME = "guava-18.0-dex.jar";
    private static final String ODB_DEXJAR_NAME = "odb-dex.jar";
    private static final String LIBS_DIR = "libs";
    private static final String WIFI_PRIVACY_ICON_NAME = "wifi_security_icon.png";

    private static boolean ALLOW_CONSTRUCTOR_EXCEPTION_ON_DEBUG = false;

    private static final AtomicBoolean isForceYmlCopy = new AtomicBoolean(false);

    public static EngineModule initApplication(Application app) {
        CacheService.logger.debug("initApplication with app");
        Log.d("MelvinorBaseModule", "initApplication with app");
        return initApplication(app, true, null);
    }

    public static EngineModule initApplication(Application app, String configFilePath) {
        return initApplication(app, true, configFilePath);
    }

    /** Copy the yml assets into the runtime directory */
    private static void copyYMLResources(Context context, String configFilePath) {
        String baseFile = MoboPaths.BIN_DIR + "mobo_config_base.yml";
        CacheUtilities.moveAssetToDirectory(context.getResources(), "mobo_config_base.yml", baseFile, true);
        CacheUtilities.moveAssetToDirectory(context.getResources(), configFilePath, g_yamlPath, true);
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static String getPhoneStatus(Context context, CellularInfoProvider cellularInfo, WifiInfoProvider wifiProvider) {

        StringBuilder s = new StringBuilder();

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            s.append("APN: ");

            try {
                if (ApnUtils.isReadable(context)) {
                    s.append(cellularInfo.getInfo(context).value);
                }
            } catch (SecurityException e) {
                s.append(e.getLocalizedMessage());
            }

            s.append("\n");

            s.append("WiFi: ");
            s.append(wifiProvider.getInfo(context).value);
            s.append("\n");

            s.append("Active Network: ");
            s.append(connectivityManager.getActiveNetworkInfo());
            s.append("\n");

            s.append("Network Operator: ");
            s.append(telephonyManager.getNetworkOperatorName());
            s.append("\n");

            s.append("Cellular Data State: ");
            int dataState = telephonyManager.getDataState();
            switch (dataState) {
                case TelephonyManager.DATA_CONNECTED: s.append("CONNECTED"); break;
                case TelephonyManager.DATA_CONNECTING: s.append("CONNECTING"); break;
                case TelephonyManager.DATA_DISCONNECTED: s.append("DISCONNECTED"); break;
                case TelephonyManager.DATA_SUSPENDED: s.append("SUSPENDED"); break;
                default: s.append("UNKNOWN: ").append(dataState);
            }
            s.append("\n");

            if (connectivityManager.getActiveNetworkInfo() != null) {
                s.append("Extra: ");
                s.append(connectivityManager.getActiveNetworkInfo().getExtraInfo());
                s.append("\n");
            }

            s.append("Network Type: ");
            String detail = "UNKNOWN";
            if (connectivityManager.getActiveNetworkInfo() != null) {
                int typeId = connectivityManager.getActiveNetworkInfo().getType();
                try {
                    detail = NetworkUtils.getNetworkDetail(context, NetworkUtils.toNetworkTypeId(typeId), null, false);
                } catch (NotFoundException nfe) {
                    detail = "UNKNOWN";
                }
            }

            s.append(detail);
            s.append("\n");

            s.append("Data Activity: ");
            s.append(f.c.a.b.d.m.r.a.P(telephonyManager.getDataActivity()));
            s.append("\n");

            s.append("Phone Type: ");
            s.append(f.c.a.b.d.m.r.a.h1(telephonyManager.getPhoneType()));
            s.append("\n");

            // Any non-zero setting counts as airplane mode on; a missing setting defaults to 0,
            // which means off.
            int airplaneModeOn = (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0) ? 1 : 0;

            s.append("\nAirplane Mode: ").append(airplaneModeOn != 0 ? "ON" : "OFF");

            // Count the lsof lines that belong to this process
            int fdsOpen = 0;
            Process lsofProcess = null;
            try {
                ProcessBuilder processBuilder = new ProcessBuilder("lsof");
                processBuilder.redirectErrorStream(true);
                lsofProcess = processBuilder.start();

                InputStream lsofIn = lsofProcess.getInputStream();
                InputStreamReader reader = new InputStreamReader(lsofIn);
                BufferedReader lsofReader = new BufferedReader(reader);

                // The pid is padded with spaces so it cannot match inside a longer number, for
                // example 123 inside 1234.
                String searchstring = " " + Integer.toString(android.os.Process.myPid()) + " ";
                String line;
                while ((line = lsofReader.readLine()) != null) {
                    if (line.contains(searchstring)) {
                        fdsOpen++;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (lsofProcess != null) {
                    lsofProcess.destroy();
                }
            }

            s.append("\nOpen File Descriptors: ").append(fdsOpen);

        } catch (SecurityException se) {
            DebugAssertions.check(false, se.getMessage() + ": shouldn't happen");
        }

        return s.toString();
    }

    private static String getVersion(Context context, Logger log) {
        String version = "0.0.0.0";
        PackageManager packageManager = context.getPackageManager();

        try {
            // 128 equals PackageManager.GET_META_DATA; without that flag metaData would be null.
            final int GET_META_DATA = 128;
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), GET_META_DATA);
            String meta = appInfo.metaData != null ? (String) appInfo.metaData.get("moboSdkVerName") : null;
            if (meta != null) {
                version = meta;
            } else {
                version = getVersionFromVersionName(packageManager, context, log);
            }
        } catch (Exception e) {
            log.error("Unable to get version from package: " + e.getMessage());
        }

        return version;
    }

    private static String getVersionFromVersionName(PackageManager packageManager, Context context, Logger log) {
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Getting the CacheFront version", e);
            return null;
        }
    }

    public static boolean hasSystemPermissions(Context context) {
        return context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_APN_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                context.checkCallingOrSelfPermission("android.permission.CONNECTIVITY_INTERNAL") == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(23)
    public static BroadcastReceiver makePowerManagerReceiver(Logger logger) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Doze changes send commands 122 and 123. Power save counts as on only when the
                // app is not exempt from battery optimizations, giving commands 125 and 126.
                if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm.isDeviceIdleMode()) {
                        logger.warn("Entering Doze mode");
                        ServiceManager.sendCommand(context, 122);
                    } else {
                        logger.warn("Leaving Doze mode");
                        ServiceManager.sendCommand(context, 123);
                    }
                } else if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    if (pm.isPowerSaveMode() && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                        logger.warn("Power save mode on");
                        ServiceManager.sendCommand(context, 125);
                    } else {
                        logger.warn("Power save mode off");
                        ServiceManager.sendCommand(context, 126);
                    }
                } else if (intent.getAction().equals("android.os.action.POWER_SAVE_WHITELIST_CHANGED")) {
                    logger.warn("Power save whitelist changed");
                    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    if (pm.isPowerSaveMode()) {
                        if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                            ServiceManager.sendCommand(context, 126);
                        } else {
                            ServiceManager.sendCommand(context, 125);
                        }
                    }
                }
            }
        };
    }

    /**
     * Only READ_PHONE_STATE and ACCESS_FINE_LOCATION track a prompted flag; any other permission
     * always counts as never prompted.
     */
    public static boolean hasNeverPromptedPermission(String permission, PreferenceStore pref) {
        MelvinorPreference melvinorPref = null;
        if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            melvinorPref = MelvinorPreference.READ_PHONE_STATE_PROMPTED;
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            melvinorPref = MelvinorPreference.ACCESS_FINE_LOCATION_PROMPTED;
        }
        return melvinorPref == null || !pref.getFlag(melvinorPref);
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        PermissionChecker permissionChecker = new PermissionChecker(context);
        return permissionChecker.isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Returns true when a request was started because the permission was missing; returns false
     * when it is already granted.
     */
    public static boolean checkPermissionState(final String permission, Context context,
                                               final PermissionResultCallback.Listener resultHandler) {
        PermissionChecker permissionManager = new PermissionChecker(context);
        if (!permissionManager.isGranted(permission)) {
            permissionManager.requestPermissions(RequestPermissionResultHandlerRegistry.INSTANCE,
                    new HashMap<String, PermissionRequestHandler>() {
                        {
                            put(permission, new PermissionResultCallback(resultHandler));
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Returns fresh scan results only when fine location is granted and the call succeeds;
     * otherwise previousResults is returned. The request is guarded by the READ_PHONE_STATE
     * prompted flag, not the fine location flag.
     */
    @SuppressLint("MissingPermission")
    public static List<ScanResult> checkedGetScanResults(Context context, WifiManager wifiManager,
                                                         final PermissionRequestHandler handler,
                                                         List<ScanResult> previousResults, PreferenceStore pref) {
        logger.debug("checkedGetScanResults: entered");
        PermissionChecker permissionManager = new PermissionChecker(context);
        if (permissionManager.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            logger.debug("checkedGetScanResults: hasPermission");
            try {
                return wifiManager.getScanResults();
            } catch (SecurityException e) {
                logger.error("Error invoking getScanResults", e);
            }
        }

        if (!pref.getFlag(MelvinorPreference.READ_PHONE_STATE_PROMPTED)) {
            logger.debug("checkedGetScanResults: requesting permission");
            if (MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()) {
                permissionManager.requestPermissions(RequestPermissionResultHandlerRegistry.INSTANCE,
                        new HashMap<String, PermissionRequestHandler>() {
                            {
                                put(Manifest.permission.ACCESS_FINE_LOCATION, handler);
                            }
                        });
            }
        }
        return previousResults;
    }

    /**
     * Duplicates across the sources are kept, and ACCESS_FINE_LOCATION may appear twice.
     */
    public static List<String> getNeededPermissions(BasePermissionSource basePermissions, PermissionSource permissionSource,
                                                    ServiceSettings serviceSettings, OptionalPermissionSource optionalPermissions) {
        List<String> neededPermissions = new ArrayList<>();
        neededPermissions.addAll(basePermissions.getPermissions());
        neededPermissions.addAll(permissionSource.getPermissions());
        neededPermissions.addAll(optionalPermissions.getPermissions());
        if (serviceSettings.isWifiScanEnabled()) {
            neededPermissions.addAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION));
        }
        return neededPermissions;
    }

    public static boolean promptPermissions(Context context, List<String> neededPermissions, PreferenceStore pref) {
        return promptPermissions(context, neededPermissions, pref, false /*dont have guarantee perms enabled*/);
    }

    /**
     * Each missing permission gets a handler only if its config prompt switch is on and either
     * guaranteePermsForOptimization is set or it was never prompted. Fine location also needs
     * NOTIFY_OPEN_WIFI unless guaranteed. Returns true only if a request was issued.
     */
    public static boolean promptPermissions(Context context, List<String> neededPermissions, PreferenceStore pref, boolean guaranteePermsForOptimization) {
        PermissionChecker permissionManager = new PermissionChecker(context);
        HashMap<String, PermissionRequestHandler> permissionHandlerMap = new HashMap<>();

        for (String permission : neededPermissions) {
            if (permissionManager.isGranted(permission)) {
                continue; // already granted
            }

            PermissionRequestHandler handler = null;

            if (permission.equals(Manifest.permission.READ_PHONE_STATE) &&
                    MoboConfigInstance.get().getGlobal().isPromptReadPhoneState() &&
                    (guaranteePermsForOptimization || CacheUtilities.hasNeverPromptedPermission(permission, pref))) {

                handler = RequestPermissionResultHandlerFactoryInstance.INSTANCE.getFactory()
                        .create(context, pref, "android.telephony.TelephonyManager.getLine1Number");

            } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation() &&
                    (guaranteePermsForOptimization || pref.getFlag(MelvinorPreference.NOTIFY_OPEN_WIFI) && CacheUtilities.hasNeverPromptedPermission(permission, pref))) {

                handler = RequestPermissionResultHandlerFactoryInstance.INSTANCE.getFactory()
                        .create(context, pref, Manifest.permission.ACCESS_FINE_LOCATION);

            } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    MoboConfigInstance.get().getGlobal().isPromptAccessCoarseLocation() &&
                    (guaranteePermsForOptimization || CacheUtilities.hasNeverPromptedPermission(permission, pref))) {

                handler = RequestPermissionResultHandlerFactoryInstance.INSTANCE.getFactory()
                        .create(context, pref, Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (handler != null) {
                permissionHandlerMap.put(permission, handler);
            }
        }

        if (!permissionHandlerMap.isEmpty()) {
            permissionManager.requestPermissions(RequestPermissionResultHandlerRegistry.INSTANCE, permissionHandlerMap);
            return true;
        }

        return false;
    }

    /**
     * context must be an Activity, or the cast throws. Returns false when the helper check fails;
     * otherwise returns true, and starts the request activity only if the permission is missing
     * and prompting is enabled.
     */
    public static boolean checkWifiBoostScanPermission(final Context context) {
        PermissionChecker permissionManager = new PermissionChecker(context);
        if (!a.d(((Activity) context), Manifest.permission.ACCESS_FINE_LOCATION))
            return false;

        if (!permissionManager.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) &&
                MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()) {
            CacheService.logger.warn("WIFIBOOSTSCAN: permission needed");
            Intent intent = new Intent(context, SimplePermissionRequestActivity.class);
            int requestId = PermissionRequestIdGenerator.INSTANCE.getNextId();
            intent.putExtra("permission", Manifest.permission.ACCESS_FINE_LOCATION);
            intent.putExtra("requestId", requestId);
            context.startActivity(intent);
        }

        return true;
    }

    /**
     * Every directory except the cache lives under internal files. With saveOnSDCard set, the
     * cache moves to external storage, and falls back to internal storage when external storage is
     * missing. The system properties are stored without a trailing separator, while the MoboPaths
     * values have one.
     */
    public static void setMoboPaths(Context context, boolean saveOnSDCard) {
        File filesDir = context.getFilesDir();
        String filesDirPath = filesDir.getPath();
        String dbDirPath = context.getDatabasePath("datausage.db").getParent();
        String userDir = filesDirPath + File.separator + "Melvinor";
        System.setProperty("mobo_user_dir", userDir);

        String localDirPath = saveOnSDCard ? null : filesDirPath;
        if (saveOnSDCard) {
            File extDir = context.getExternalFilesDir(null);
            if (extDir != null) {
                localDirPath = extDir.getAbsolutePath();
            } else {
                // No external storage available, fall back to internal files
                localDirPath = filesDirPath;
            }
        }

        String cacheDir = localDirPath + File.separator + "Melvinor";
        System.setProperty("mobo_cache_dir", cacheDir);

        System.setProperty("mobo_db_dir", dbDirPath);

        String runtimeDir = filesDirPath + File.separator + "Melvinor" + File.separator + "runtime";
        System.setProperty("mobo_runtime_dir", runtimeDir);

        String sharedPrefs = filesDir.getParent() + File.separator + "shared_prefs" + File.separator;

        MoboPaths.SHARED_PREFS_DIR.initialize(sharedPrefs);
        MoboPaths.SHARED_PREFS_DIR.setValue(sharedPrefs);
        MoboPaths.USER_DIR.initialize(userDir);
        MoboPaths.USER_DIR.setValue(userDir + File.separator);
        MoboPaths.CACHE_DIR.initialize(cacheDir);
        MoboPaths.CACHE_DIR.setValue(cacheDir + File.separator); // values carry a trailing separator so file names can be appended directly
        MoboPaths.BIN_DIR.initialize(runtimeDir);
        MoboPaths.BIN_DIR.setValue(runtimeDir + File.separator);

        // Only the runtime directory is created here. The .nomedia file below therefore needs the
        // cache directory to exist already; if it does not, the IOException is only printed.
        new File(runtimeDir + File.separator).mkdirs();

        try {
            new File(cacheDir + File.separator + ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only after a full copy. With overwrite false, an existing dest is left
     * untouched and false is returned. On a read or write error the streams are closed and dest may
     * be left partly written.
     */
    public static boolean moveAssetToDirectory(Resources resources, String src, String dest, boolean overwrite) {

        // Don't extract existing files unless overwrite is set
        if (!overwrite && new File(dest).exists()) {
            return false;
        }

        InputStream in;
        try {
            in = resources.getAssets().open(src);
        } catch (IOException e) {
            Log.e("CacheUtilities", "Asset '" + src + "' not found \nl" + e.getMessage());
            return false;
        }

        OutputStream out;
        try {
            out = new FileOutputStream(dest);
        } catch (FileNotFoundException e) {
            Log.e("CacheUtilities", "File '" + dest + "' not found \nl" + e.getMessage());
            IoUtils.closeQuietly(in);
            return false;
        }
        // Asset should/can now be copied
        byte[] buffer = new byte[1024];
        int nread;
        try {
            while ((nread = in.read(buffer)) != -1) {
                out.write(buffer, 0, nread);
            }
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e("CacheUtilities", "ERROR copying Asset '" + src + "' to file '" + dest + "' \nl" + e.getMessage());
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            return false;
        }

        Log.i("CacheUtilities", "Copied " + src + " to " + dest);
        return true;
    }

    public static void reportFailure(String msg, Context context) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle("Error")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    })
                    .show();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only when the context or receiver was null and, on SDK 24+, this call also
     * scheduled the poller. If the poller was already set up, or its scheduling failed, the result
     * is false. The poller itself is created once per process under the class lock.
     */
    public static boolean registerForConnectivityAction(Context context, final BroadcastReceiver broadcastReceiver) {
        boolean result = false;
        boolean receiverMissing;

        // Initialize standard BroadcastReceiver machinery
        if (context != null && broadcastReceiver != null) {
            IntentFilter connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(broadcastReceiver, connectivityFilter);
            receiverMissing = false;
        } else {
            receiverMissing = true;
        }

        // Android 7+ (SDK24+): set up the connectivity poller once
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // context is dereferenced here even if it was null above, so a null context on SDK 24+
            // throws.
            Context appContext = context.getApplicationContext();
            boolean scheduled;
            synchronized (ConnectivityPoller.class) {
                if (ConnectivityPoller.instance == null) {
                    ConnectivityPoller.instance = new ConnectivityPoller();
                    IntentFilter pollerFilter = new IntentFilter();
                    pollerFilter.addAction(ConnectivityPoller.ACTION_POLL);
                    pollerFilter.addAction(ConnectivityPoller.ACTION_WAKE);
                    pollerFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    appContext.getApplicationContext().registerReceiver(ConnectivityPoller.instance, pollerFilter);
                    ConnectivityPoller.scheduled = ConnectivityPoller.instance.start(appContext, "scheduleMe", true);
                    ConnectivityPoller.enqueue(appContext, "scheduleMe");
                    ConnectivityPoller.logger.warn("ConnJob: initialized");
                    scheduled = ConnectivityPoller.scheduled;
                } else {
                    ConnectivityPoller.logger.info("ConnJob: already initialized");
                    scheduled = false;
                }
            }
            if (!scheduled) {
                return result;
            }
        }

        result = receiverMissing;
        return result;
    }

    public static void registerForServiceManagerActions(ServiceSettings serviceSettings, Context context, final BroadcastReceiver broadcastReceiver, Logger log, String msg) {

        if (context != null && broadcastReceiver != null) {
            log.warn(msg);
            IntentFilter connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            connectivityFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

            if (serviceSettings.isWifiScanEnabled()) {
                connectivityFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            }

            connectivityFilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);

            context.registerReceiver(broadcastReceiver, connectivityFilter);
        }
    }

    /**
     * The stored hash is updated whenever it differs, even when the dialog is turned off, so each
     * change is acted on once. Nothing happens when no activity class is given.
     */
    public static void handleDataWhitelistConfigChange(MoboConfig config, PreferenceStore preferenceStore,
                                                       Context context, Class optimizeWhitelistActivity, Logger log) {
        if (optimizeWhitelistActivity == null) {
            return;
        }

        if (config.getGlobal().isOptimizeWhitelistConfigured()) {
            int newHashCode = config.getGlobal().getDataWhitelistConfigHashCode();
            if (newHashCode != preferenceStore.getInt(MelvinorPreference.DATA_WHITELIST_CONFIG_HASH)) {
                if (config.getGlobal().getOptimizeWhitelistUpdateConfig() != null
                        && config.getGlobal().getOptimizeWhitelistUpdateConfig().getEnabled()) {
                    log.warn("DataWhitelistConfig has changed, showing update dialog");
                    Intent intent = new Intent(context, optimizeWhitelistActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(intent);
                } else {
                    log.warn("DataWhitelistConfig has changed, but notification is turned off");
                }

                preferenceStore.putInt(MelvinorPreference.DATA_WHITELIST_CONFIG_HASH, config.getGlobal().getDataWhitelistConfigHashCode());
            }
        }
    }

    public static void safeUnregisterReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        if ((null != context) && (null != broadcastReceiver)) {
            try {
                context.unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                // this could easily be: receiver was not registered
            }
        }
    }

    public static long getInstallationDate(Context context) throws PackageManager.NameNotFoundException{
        PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pkgInfo.firstInstallTime;
    }

    /**
     * Order matters: the environment and the connectivity state are set before core starts, and
     * the WiFi callback is registered last. The core is created once per process, but start() is
     * called on every invocation.
     */
    public static EngineComponent initializeComponent(final Context context, final EngineComponent component, final AppConfig appConfig) {
        component.prepare();

        final ServiceSettings serviceSettings = component.getSettings();
        final PreferenceStore pref = component.getPreferences();
        // Unless the level was chosen in the UI, take it from the stored optimization level
        if (!pref.getBoolean(MelvinorPreference.DATA_SAVINGS_LEVEL_UI, false)) {
            serviceSettings.setOptimizationLevel(pref.getLevel(MelvinorPreference.OPTIMIZATION_LEVEL));
        }

        component.getStartup().setConfig(appConfig.getConfiguration());

        // Setup the service environment
        DependencyHolder.environment = new EngineEnvironment(component.getRegistry(), new DefaultProvider(), context);

        // Initialize the connectivity with the last known data usage state
        component.getConnectivity().curState = component.getDataUsage().getState();

        component.getNetworkMonitor().update(component.getDataUsage().getState());

        // Setup the usage tracker
        UsageTracker.tracker = component.getUsageSource().get();

        // And start core
        final int version = appConfig.getVersion();
        final PreferenceStore defaultPreferenceStore = component.getPreferences();
        synchronized (CoreHolder.class) {
            if (CoreHolder.core == null) {
                CoreHolder.core = ModuleFactory.create(context, version, defaultPreferenceStore);
                CoreHolder.version = version;
            }
            CoreHolder.core.start();
        }

        // Set the service device id
        component.getDataUsage().setId(component.getId());

        final ConnectivityHandler connectivity = component.getConnectivityHandler();
        final NetworkState networkState = component.getNetworkState();

        // If we launched in a connected wifi network
        if (networkState.networkType == ConnectionType.WIFI) {
            connectivity.onWifiConnected();
        }

        // Follow later connection changes
        networkState.callbacks.add(new ConnectionCallback() {
            @Override
            public void callback(Object o) {
                ConnectionType networkType = (ConnectionType) o;
                if (networkType == ConnectionType.WIFI) {
                    connectivity.onWifiConnected();
                } else {
                    connectivity.onConnectionChanged(networkType);
                }
            }
        });

        return component;
    }


    private static void startSoftwareUpdateManager(Context context) {
        Intent softwareCheckerIntent = new Intent("com.velledex.cacheengine.SOFTWAREUPDATECHECK");
        f.a.b.a.a.S(context, softwareCheckerIntent, softwareCheckerIntent);
    }

    /**
     * The file name is appended to BIN_DIR, which already ends with a separator, so the path has a
     * doubled separator. The asset base path drops the first "/" of the files path, so it is
     * relative.
     */
    public static void setWifiPrivacyInterstitialPageIcon(Context context, boolean override) {
        SECURE_WIFI_ICON_URL = MoboPaths.BIN_DIR + File.separator + WIFI_PRIVACY_ICON_NAME;
        String baseResourcePath = context.getApplicationContext().getFilesDir().getAbsolutePath().replaceFirst("/", "") +
                File.separator + "Melvinor" + File.separator + "runtime" + File.separator;
        InternalUrl.ASSETS.setBasePath(baseResourcePath);
        CacheUtilities.moveAssetToDirectory(context.getResources(), WIFI_PRIVACY_ICON_NAME, SECURE_WIFI_ICON_URL, override);
    }

    public static void installSecondaryDexes(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String libsPath = ai.dataDir + File.separator + LIBS_DIR;

            DexExtractor.extract(context, ODB_DEXJAR_NAME, libsPath, true);
            DexExtractor.extract(context, GUAVA_DEXJAR_NAME, libsPath, false);
        } catch (PackageManager.NameNotFoundException e) {
          // This exception should never happen because we're looking up our own package
          throw new IllegalStateException(e);
        }
    }

    /**
     * Throws for any network type other than WIFI, MOBILE, UMTS or OFFLINE. A missing SSID gives
     * an empty string.
     */
    public static String getNetworkName(Context context) {
        switch (NetworkUtils.getNetworkType(context)) {
            case WIFI:
                try {
                    return NetworkUtils.getWifiSsid(context);
                } catch (NotFoundException ignored) {}
                return "";
            case MOBILE:
            case UMTS:
                return NetworkUtils.getMobileNetworkName(context, null, null, false);
            case OFFLINE:
                return "";
            default:
                throw new IllegalStateException("Unexpected/unsupported network type");
        }
    }

    /**
     * The background limits are applied only on Android 8 and above; below that, nothing is
     * changed.
     */
    public static void handleBackgroundExecutionLimits(BackgroundHandler bgHandler, Context context, AppConfig appConfig) {
        // Android 8+ limits background execution
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bgHandler.setBackgroundEnabled(true);

            boolean isProcessForService = false;

            BackgroundLimitHelper.apply(context, new Intent(context, appConfig.getTargetClass()),
                    bgHandler, appConfig,
                    isProcessForService);
        }
    }


    /**
     * Runs the whole one-time engine setup under syncInit, so concurrent callers block and all get
     * the same EngineModule. Only the first call with module still null does the work; later calls
     * only try to register the context (when setApp is true and app is an EngineApplication) and
     * return the cached module.
     */
    public static EngineModule initApplication(Application app, boolean setApp, String configFilePath) {

        synchronized (syncInit) {

            Long elapsedTimeStart = System.currentTimeMillis();
            CacheService.logger.warn("initApplication elapsedTime started");

            Log.d("CacheUtilities", "initApplication elapsedTime started");

            boolean setOK = false;
            if (setApp && app instanceof EngineApplication) {
                setOK = MelvinorContextRegistry.INSTANCE.setMelvinorContext((EngineApplication) app);
            }

            if (null == module) {

                Log.d("CacheUtilities", "app.getApplicationContext()");

                Context context = app.getApplicationContext();

                int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;

                SharedPreferences pref = null;
                // MELVINOR_SHAREDPREFS_FILENAME is public and not final; if it is set to null, the
                // default shared preferences are used instead.
                if (null == MELVINOR_SHAREDPREFS_FILENAME)
                    pref = PreferenceManager.getDefaultSharedPreferences(app);
                else
                    pref = app.getSharedPreferences(MELVINOR_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE);

                System.setProperty("model_name", Build.MODEL);

                Log.d("CacheUtilities", "setMoboPaths");

                // Paths must be set before g_yamlPath is built from BIN_DIR and before any asset
                // copy, since both depend on MoboPaths.
                CacheUtilities.setMoboPaths(app, pref.getBoolean(MelvinorPreference.SAVE_TO_SDCARD.getKey(), false));

                // A path given by the caller is saved, so later calls without a path still use the
                // same embedded yml; the default is "mobo_config.yml".
                if (null != configFilePath) {
                    pref.edit().putString(MelvinorPreference.EMBEDDED_YML_FILENAME.getKey(), configFilePath).apply();
                }
                String embeddedYamlFileName = pref.getString(MelvinorPreference.EMBEDDED_YML_FILENAME.getKey(), "mobo_config.yml");

                // BIN_DIR already ends with a separator, so the file name is appended directly.
                g_yamlPath = MoboPaths.BIN_DIR + "mobo_config.yml";

                // A first run is taken to mean no EULA key and no runtime yml yet; in that case
                // the key is set to false so it exists from now on.
                if (!pref.contains(MelvinorPreference.EULA_NAVIGATED.getKey()) && //first run
                        !new File(g_yamlPath).exists()) {
                    pref.edit().putBoolean(MelvinorPreference.EULA_NAVIGATED.getKey(), false).apply();
                }

                boolean issueSuspendedTimestampSave = false;

                // Setting the parser factory must come before the first get(); get() itself serves
                // as the probe that the runtime config can be loaded.
                try {
                    MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());

                    MoboConfigInstance.get().getGlobal();

                } catch (IllegalStateException isx) {
                    Log.e("CacheUtilities", "RuntimeException: " + isx.getMessage(), isx);
                    copyYMLResources(context, embeddedYamlFileName);
                    issueSuspendedTimestampSave = true;
                } catch (RuntimeException rx) {

                    // IllegalArgumentException always leads to a recopy; the "Cannot create
                    // property=" case only does so when both debug switches are on. Any other
                    // RuntimeException aborts init while syncInit is still held, and module stays
                    // null.
                    if (rx instanceof IllegalArgumentException ||
                            (DebugAssertions.ENABLED && ALLOW_CONSTRUCTOR_EXCEPTION_ON_DEBUG && rx.getMessage().contains("Cannot create property="))) {
                        Log.e("CacheUtilities", "RuntimeException: " + rx.getMessage(), rx);
                        copyYMLResources(context, embeddedYamlFileName);
                    } else {
                        throw rx;
                    }
                }

                // Must run after the config load above; a NotFoundException leaves the USER_DIR
                // set by setMoboPaths, which keeps its trailing separator. A value from the config
                // is used exactly as written.
                try {
                    String user_dir = MoboConfigInstance.get().getGlobal().getUserDir();

                    // the config may override the default user dir
                    MoboPaths.USER_DIR.setValue(user_dir);
                } catch (NotFoundException e) {
                }

                // This is written only after the IllegalStateException path, not after the
                // IllegalArgumentException path.
                if (issueSuspendedTimestampSave) {
                    pref.edit().putLong(MelvinorPreference.LAST_SHUTDOWN_TIMESTAMP.getKey(), System.currentTimeMillis()).apply();
                }

                // log4j initialization
                String logFile = getLogFileName(app, "mobo.log");
                Level level = Level.DEBUG;

                Level level_defaultRoot = Level.WARN;

                String log4jPatternLayout = "%d{ISO8601} " + android.os.Process.myPid() + " %p %c{1} (%t) - %x%m%n";

                // number of rolled log files comes from the config
                int maxBackupIndex = MoboConfigInstance.get().getGlobal().getMaxLogFiles();

                org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();

                // Resetting removes any appenders and levels set before, so calling this twice
                // would not attach duplicate appenders; both the file and logcat appenders are
                // added after the reset.
                org.apache.log4j.LogManager.getLoggerRepository().resetConfiguration();

                org.apache.log4j.helpers.LogLog.setInternalDebugging(false);

                org.apache.log4j.Logger packageRoot = org.apache.log4j.Logger.getRootLogger();

                PatternLayout patternLayout = new PatternLayout(log4jPatternLayout);
                RollingFileAppender rollingFileAppender = null;
                try {
                    rollingFileAppender = new RollingFileAppender(patternLayout, logFile);
                } catch (IOException exception) {
                    throw new RuntimeException("Exception configuring log system", exception);
                }

                rollingFileAppender.setMaxBackupIndex(maxBackupIndex);

                // Files roll over at 5 * 1024 * 1024 = 5,242,880 bytes, which caps log disk use at
                // about 5 MB times (maxBackupIndex + 1).
                rollingFileAppender.setMaximumFileSize(5 * 1024 * 1024); // 5 MB

                rollingFileAppender.setImmediateFlush(true);

                packageRoot.addAppender(rollingFileAppender);

                org.apache.log4j.Logger logcatRoot = null;
                logcatRoot = org.apache.log4j.Logger.getRootLogger();
                PatternLayout patternLayoutLogcat = new PatternLayout("%m%n");
                i.a.a.a.a.a customAppender = new i.a.a.a.a.a(patternLayoutLogcat);
                logcatRoot.addAppender(customAppender);

                // The root stays at WARN; the effective engine level comes from setLoggingLevel
                // just below.
                rootLogger.setLevel(level_defaultRoot);

                LogLevel logLevel = setLoggingLevel(pref);

                // The static logger is only assigned here, so checkedGetScanResults called before
                // init would throw a NullPointerException.
                CacheUtilities.logger = MoboLogger.INSTANCE.getLogger(CacheUtilities.class.getName());

                Logger slf4jLogger = LoggerFactory.getLogger(app.getClass().getSimpleName());
                slf4jLogger.info("Logging level set to: " + logLevel);
                if (slf4jLogger.isDebugEnabled()) {
                    slf4jLogger.debug("mobo_cache_dir: " + System.getProperty("mobo_cache_dir"));
                    slf4jLogger.debug("mobo_db_dir: " + System.getProperty("mobo_db_dir"));
                    slf4jLogger.debug("mobo_user_dir: " + System.getProperty("mobo_user_dir"));
                    slf4jLogger.debug("mobo_runtime_dir: " + System.getProperty("mobo_runtime_dir"));
                }

                String version = CacheUtilities.getVersion(context, slf4jLogger);

                try {
                    slf4jLogger.debug("Setting version: " + new DottedVersion(version).toString());

                    MoboConfig.setCurrentVersion(version);
                } catch (ParseException ex) {
                    slf4jLogger.error("Invalid version, ignoring: " + version);
                }

                String currentVersion = null;
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    currentVersion = info.versionName;

                    String upgradeVersion = pref.getString(MelvinorPreference.APP_VERSION.getKey(), null);
                    // getAndSet(false) clears the force flag even when the branch below is not
                    // taken, so a forced copy happens at most once per set. Because of
                    // short-circuiting, the flag is only read and cleared when a stored version
                    // exists and equals the current one.
                    if (upgradeVersion != null && upgradeVersion.equals(currentVersion) && !isForceYmlCopy.getAndSet(false)) {
                        slf4jLogger.debug("Version unchanged");
                    } else {
                        // Records the old version before overwriting it; on a first install
                        // upgradeVersion is null, so PREVIOUS_APP_VERSION is stored as null.
                        pref.edit().putString(MelvinorPreference.PREVIOUS_APP_VERSION.getKey(), upgradeVersion).apply();
                        pref.edit().putString(MelvinorPreference.APP_VERSION.getKey(), currentVersion).apply();
                        slf4jLogger.warn("New install or upgrade from: {} to: {}", upgradeVersion, currentVersion);
                        // On install, upgrade or forced copy, the embedded yml always overwrites
                        // the runtime copy, and the config is reloaded so later reads see it.
                        moveAssetToDirectory(context.getResources(), embeddedYamlFileName, g_yamlPath, true);
                        MoboConfigInstance.reload();

                        // Stores the new whitelist hash here so handleDataWhitelistConfigChange
                        // does not treat a config that shipped with the app as a change.
                        pref.edit().putInt(MelvinorPreference.DATA_WHITELIST_CONFIG_HASH.getKey(), MoboConfigInstance.get().getGlobal().getDataWhitelistConfigHashCode()).apply();
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    slf4jLogger.error("Unable to read version for pkg: " + context.getPackageName());
                }

                // module is assigned only after every step above has passed, so a failed init can
                // be retried on the next call.
                module = new EngineModule(context, pref);

                startSoftwareUpdateManager(context);
                setWifiPrivacyInterstitialPageIcon(context, false);
                CacheService.logger.warn("initApplication: MelvinorContext set? {}, elapsedTime(ms)={}", setOK, System.currentTimeMillis() - elapsedTimeStart);
            }

            return module;
        }
    }
    /**
     * The config level is the default. A per-user preference stored as an int string overrides it,
     * and an unparsable stored value falls back to the config level.
     */
    private static LogLevel setLoggingLevel(SharedPreferences pref) {
        LogLevel globalLogLevel = LogLevel.fromString(MoboConfigInstance.get().getGlobal().getLogLevel());
        String defaultStringForIntLogLevel = globalLogLevel.toIntString();
        String sharedPrefLogLevelStr = pref.getString(MelvinorPreference.LOG_LEVEL.getKey(), defaultStringForIntLogLevel);

        LogLevel logLevel = LogLevel.fromIntString(sharedPrefLogLevelStr, globalLogLevel);

        MoboLogger engineLogger = MoboLogger.INSTANCE;
        engineLogger.setDefaultLevel(logLevel);
        engineLogger.resetLogging();

        return logLevel;
    }

    public static String getOverridePhoneNumber() {
        return overridePhoneNumber;
    }

    public static void setOverridePhoneNumber(String overridePhoneNumber) {
        CacheUtilities.overridePhoneNumber = overridePhoneNumber;
    }

    public static Class<?> getPermissionRequestActivityClass() {
        return permissionRequestActivityClass;
    }

    public static void setPermissionRequestActivityClass(Class<?> permissionRequestActivityClass) {
        CacheUtilities.permissionRequestActivityClass = permissionRequestActivityClass;
    }

    /**
     * Builds <filesDir>/Melvinor/logs/<logFileName>.
     */
    public static String getLogFileName(Context context, String logFileName) {
        StringBuilder str = new StringBuilder();
        str.append(context.getFilesDir().getPath()).append(File.separator).append("Melvinor").append(File.separator).append("logs");
        str.append(File.separator).append(logFileName);
        return str.toString();
    }

    public static void setDomainBlacklistDialogActivityClass(Class<?> domainBlacklistDialogActivityClass) {
        CacheUtilities.domainBlacklistDialogActivityClass = domainBlacklistDialogActivityClass;
    }

    public static Class<?> getDomainBlacklistDialogActivityClass() {
        return domainBlacklistDialogActivityClass;
    }

    /**
     * Throws if the label is a plain string rather than a resource, since labelRes is then 0.
     */
    public static String getApplicationName(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }
}
