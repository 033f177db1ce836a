/*
 * Runs as a bound, sticky Android service that keeps a proxy configured and checks that it
 * answers. onCreate injects dependencies, registers a receiver for connectivity, supplicant and
 * heartbeat broadcasts, builds the ProxyController and schedules a repeating keep-alive alarm, and
 * onStartCommand starts a background heartbeat thread. Each heartbeat records its time in the
 * "ProxyManagerSvc" preferences, may lift a pause once the pausing app leaves the foreground, and
 * launches a ProxyTestTask. That task fetches a test URL, re-applies the proxy when it recovers
 * and disables it after repeated failures. StateListener turns numbered commands into controller
 * calls and preference edits that the heartbeat and test task later read.
 */
package com.velledex.cacheengine.manager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.CacheService;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import proxy.ProxyController;
import controller.ProxyControllerImpl;
import org.slf4j.Logger;

import app.activation.AppNotifications;
import com.velledex.cacheengine.IpHandler;
import app.activation.NetworkUtils2;

import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;

import broadcast.BroadcastHelper;

import device.ForegroundApps;

public class ProxyManager extends Service {
    public Logger logger = null;

    /**
     * Filled by injectProxyManager inside initConnJob; the first instance's value is also copied
     * into sharedConnJob.
     */
    public PreferenceApi connJob;

    /**
     * Static and set only once, so every instance and test task shares the first injected value;
     * its isReady() decides whether failure toasts are shown.
     */
    public static PreferenceApi sharedConnJob;
    /**
     * Guards heartbeatRunning and heartbeatThread inside startHeartbeat and stopHeartbeat.
     */
    public final Object lock = new Object();
    public Thread heartbeatThread;
    /**
     * The heartbeat loop checks this flag on each pass, so setting it false ends the thread after
     * the current iteration.
     */
    public boolean heartbeatRunning = false;
    /**
     * The Handler is created while the service is being constructed and does not override
     * handleMessage, so messages sent through the returned binder get no handling here.
     */
    public Messenger messenger = new Messenger(new Handler());
    public CacheStateReceiver stateReceiver;
    /**
     * Set by a passing test and cleared after a failure-driven disable, where it picks which
     * restart command is sent.
     */
    public boolean proxyWasAlive = false;
    /**
     * Counts consecutive failed tests; it resets to 0 on a pass or when it reaches maxFails.
     */
    public int failCount = 0;
    public ProxyController controller;
    /**
     * Assigned by startHeartbeat; heartbeat() reads it directly, while runTest falls back to
     * freshly opened preferences when it is still null.
     */
    public SharedPreferences prefs;

    // A negative limit never disables the proxy after failed tests
    public static final int maxFails = Preconditions2.isDebugBuild() ? -1 : 5;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CacheInitializer.initModule(this.getApplication());

        // The logger must exist before initConnJob, which logs on first initialization.
        logger = createLogger();
        logger.warn("onCreate");

        initConnJob(this);

        // Stores every received intent on the listener so a later PROXY_ENABLE command can pass
        // the latest broadcast to enableProxy; connectivity changes are handled here and all other
        // actions go to CacheStateReceiver's own handling.
        stateReceiver = new CacheStateReceiver(new StateListener()) {
            @Override
            public void onReceive(Context context, Intent intent) {
                ((StateListener) listener).setLastIntent(intent);

                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    applyProxyForNetwork(context);
                } else {
                    super.onReceive(context, intent);
                }
            }
        };
        stateReceiver.filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        stateReceiver.filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        stateReceiver.filter.addAction("com.velledex.cacheengine.HEARTBEAT");

        BroadcastHelper.registerReceiver(getApplicationContext(), stateReceiver, stateReceiver.filter);

        // The controller is attached after the receiver is registered; until then
        // StateListener.onCommand logs and drops commands because its controller is null.
        controller = createController();
        ((StateListener) stateReceiver.listener).setController(controller);

        // scheduleAlarm logs controller.getInterval(), so it has to run after createController.
        scheduleAlarm(this);
    }

    public final Logger createLogger() {
        return MoboLogger.INSTANCE.getLogger(ProxyManager.class.getSimpleName());
    }

    /**
     * Synchronized so two services cannot both see sharedConnJob as null; later instances still
     * get injected but keep the first shared value.
     */
    public final synchronized void initConnJob(Context ctx) {
        ((CacheComponent) ComponentProvider.INSTANCE.get(ctx.getApplicationContext()).getComponent())
                .injectProxyManager(this);

        if (sharedConnJob == null) {
            logger.warn("ConnJob: initializing...");
            sharedConnJob = connJob;
        }
    }

    @Override
    public void onDestroy() {
        logger.warn("onDestroy");
        super.onDestroy();

        // Unregistering first stops new commands from restarting the heartbeat while the service
        // is being torn down.
        BroadcastHelper.unregisterReceiver(this, stateReceiver);

        stopHeartbeat();

        cancelAlarm(this);

        // The disable result is ignored because the service is already going away.
        controller.disableProxy(this, new SimpleCallbackAPI<Boolean>() {
            @Override
            public void callback(Boolean result) {
            }
        });
    }

    @Override
    public void onLowMemory() {
        logger.warn("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // startHeartbeat skips the call while heartbeatRunning is true, so repeated start requests
        // do not create extra threads.
        startHeartbeat();
        return START_STICKY;
    }

    public ProxyController createController() {
        return new ProxyControllerImpl("ProxyManagerSvc");
    }

    /**
     * Acts only in APN mode: "useGlobal" defaults to true and is set false only by command 4. Only
     * a connected or connecting Wi-Fi network is handled; when the proxy is already enabled it is
     * re-tested, otherwise it is applied on the stored port. Other network types do nothing.
     */
    public final void applyProxyForNetwork(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ProxyManagerSvc",
                MODE_PRIVATE);

        if (prefs.getBoolean("useGlobal", true)) {
            return;
        }

        NetworkInfo active = NetworkUtils2.getActiveNetworkInfo(context);
        logger.info("Active network: " + active);
        if (active == null) {
            return;
        }

        int port = controller.getPort(prefs);
        boolean proxyEnabled = prefs.getBoolean("proxyEnabled", false);
        boolean isConnected = active.isConnectedOrConnecting();
        if (active.getType() == ConnectivityManager.TYPE_WIFI && isConnected) {
            logger.info("CF running: {}", proxyEnabled);
            if (proxyEnabled) {
                new ProxyTestTask().execute(context);
            } else {
                controller.applyProxy(context, port);
            }
        }
    }

    /**
     * Clears the flag and interrupts the thread so a pending sleep ends; the loop catches the
     * interrupt, sees the flag is false and exits. join waits at most one interval, and the
     * reference is cleared even if the thread is still alive, so the next startHeartbeat always
     * builds a new thread.
     */
    public final void stopHeartbeat() {
        logger.warn("stopping heartbeat thread");
        cancelAlarm(getApplicationContext());
        synchronized (lock) {
            heartbeatRunning = false;
            if (heartbeatThread != null) {
                heartbeatThread.interrupt();
                try {
                    heartbeatThread.join(controller.getInterval());
                    if (heartbeatThread.isAlive()) {
                        logger.error("heartbeatThread still alive");
                    }
                } catch (InterruptedException e) {
                    logger.warn("InterruptedException ", e);
                } finally {
                    heartbeatThread = null;
                }
            }
        }
    }

    /**
     * Resets "heartbeatDisableCount" to 1 each time a heartbeat starts; the disable callback in
     * runTest decrements it and stops the heartbeat only at 0 or below. It also assigns prefs
     * before the thread starts, which heartbeat() depends on.
     */
    public final void startHeartbeat() {
        synchronized (lock) {
            if (!heartbeatRunning) {
                logger.warn("startHeartbeat");
                prefs = getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
                prefs.edit().putInt("heartbeatDisableCount", 1).apply();

                if (heartbeatThread != null) {
                    logger.warn("heartbeat thread current state: {}", heartbeatThread.getState());
                } else {
                    logger.warn("starting heartbeat thread");
                }

                heartbeatRunning = true;
                heartbeatThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (heartbeatRunning) {
                                try {
                                    logger.debug("onHeartbeat");

                                    // The interval is read on every pass, so a changed controller
                                    // interval takes effect on the next sleep.
                                    long hbInterval = controller.getInterval();
                                    ProxyManager.this.heartbeat(getApplicationContext());
                                    Thread.sleep(hbInterval);
                                } catch (InterruptedException e) {
                                    logger.warn("heartbeat thread interrupted.");
                                } catch (Exception e) {
                                    logger.error("Unexpected error", e);
                                }
                            }
                        } finally {
                            logger.warn("Exiting: run={}", heartbeatRunning);
                        }
                    }
                });
                heartbeatThread.setName("MarcoPolo");
                heartbeatThread.start();
            } else {
                logger.warn("startHeartbeat: already running, skipping");
            }
        }
    }

    /**
     * The current time is stored before comparing, so the next call measures from this one.
     * Example: with a 60000 ms interval, a stored time of 1000 and now at 31000, elapsed is 30000
     * and the call counts as a double heartbeat; this skips only the pause check, not the test
     * below. The first call reads 0, so elapsed is large.
     */
    public final void heartbeat(Context ctx) {
        long now = System.currentTimeMillis();
        long lastHeartbeat = prefs.getLong("lastHeartbeat", 0);

        prefs.edit().putLong("lastHeartbeat", now).apply();

        String pauseApp = prefs.getString(PrefKey.PAUSE_APP.getKey(), null);
        boolean hasApps = prefs.getBoolean("incompatible_app_installed", false);

        boolean resume = false;
        long elapsed = now - lastHeartbeat;
        if (elapsed < controller.getInterval()) {
            if (logger.isDebugEnabled()) {
                logger.warn("Double heartbeat, ignoring: {}", elapsed);
            }
        } else if (pauseApp != null) {
            try {
                String fganame = getForegroundApp(ctx);
                logger.info("Paused for {}, foreground: {}", pauseApp, fganame);
                // The pause is lifted only when another app is in the foreground. A
                // NotFoundException keeps the pause in place, so no test runs either.
                if (!pauseApp.equals(fganame)) {
                    logger.warn("Pausing app no longer foreground: " + pauseApp);
                    prefs.edit().remove(PrefKey.PAUSE_APP.getKey()).apply();
                    pauseApp = null;
                    resume = true;
                }
            } catch (NotFoundException e) {
                logger.error("Unable to resume after pausing app: " + e.getMessage());
            }
        }
        if (resume) {
            controller.resumeProxy(ctx);
        }

        // Only test if not paused and no incompatible app is installed
        if (pauseApp == null && !hasApps) {
            new ProxyTestTask().execute(ctx);
        }
    }

    /**
     * Throws when ForegroundApps.canQuery refuses; otherwise returns the package of the base
     * activity of the first task that getRunningTasks(1) reports.
     */
    public static String getForegroundApp(Context ctx) throws NotFoundException {
        String fganame = null;

        if (!ForegroundApps.canQuery(ctx)) {
            throw new NotFoundException("Unable to see f/g app");
        }

        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

        ComponentName componentInfo = tasks.get(0).baseActivity;
        fganame = componentInfo.getPackageName();

        return fganame;
    }

    /**
     * The first trigger is one configured interval from now and then repeats at that interval on
     * the RTC clock, which does not wake a sleeping device. FLAG_CANCEL_CURRENT replaces any
     * earlier pending intent with the same request code. The logged value is the controller's
     * interval, not the alarm's.
     */
    public final void scheduleAlarm(Context ctx) {
        long interval = MoboConfigInstance.get().getGlobal().getProxyManagerAlarmInterval();

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(ctx, getClass());
        i.putExtra("com.velledex.cacheengine.command",
                "com.velledex.cacheengine.cache_service_keep_alive");

        PendingIntent pi = BroadcastHelper.getPendingIntent(ctx, 9376, i,
                PendingIntent.FLAG_CANCEL_CURRENT);

        long startTime = System.currentTimeMillis() + interval;

        am.setRepeating(AlarmManager.RTC, startTime, interval, pi);
        logger.warn("Started cache service alarm, interval: " + controller.getInterval());
    }

    /**
     * Rebuilds an intent with the same target class and request code as scheduleAlarm; extras are
     * not part of PendingIntent matching, so the missing command extra does not matter.
     */
    public final void cancelAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(ctx, getClass());
        PendingIntent pi = BroadcastHelper.getPendingIntent(ctx, 9376, i, 0);

        am.cancel(pi);
        logger.warn("Stopped cache service alarm ");
    }

    /**
     * Scans all installed packages and stops at the first one CacheService reports as
     * incompatible.
     */
    public static boolean hasIncompatibleAppInstalled(Context ctx, Logger logger) {
        boolean hasAppInstalled = false;
        PackageManager pm = ctx.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);

        for (PackageInfo pi : packages) {
            if (CacheService.matchesIncompatibleInstalledApp(pi.packageName)) {
                logger.warn("Incompatible app still installed: " + pi.packageName);
                hasAppInstalled = true;
                break;
            }
        }

        return hasAppInstalled;
    }

    /**
     * lastIntent comes from the receiver's onReceive and controller from onCreate.
     */
    public class StateListener implements CommandListener {
        public Intent lastIntent;
        public ProxyController controller;

        public void setLastIntent(Intent intent) {
            lastIntent = intent;
        }

        public void setController(ProxyController controller) {
            this.controller = controller;
        }

        @Override
        public void onCommand(Context ctx, int command, final int port, final String arg) {
            logger.warn("onCommand: command={}", command);

            if (controller == null) {
                logger.error("ProxyController not configured! ProxyManager.StateListener ignoring command="
                        + command);
                return;
            }

            final SharedPreferences prefs = ctx.getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();

            switch (command) {
                case 3: // pause proxy
                    logger.warn("PROXY_PAUSE");
                    // The pausing app is stored only when the proxy was actually unset; heartbeat
                    // then skips tests until that app leaves the foreground.
                    controller.unsetProxy(ctx, controller.getPort(prefs), new SimpleCallbackAPI<Boolean>() {
                        @Override
                        public void callback(Boolean result) {
                            if (result) {
                                prefs.edit().putString(PrefKey.PAUSE_APP.getKey(), arg).apply();
                            } else {
                                logger.error("Can't unset proxy");
                            }
                        }
                    });
                    return;

                case 119: // captive portal logged in
                    logger.warn("CAPTIVE_PORTAL_LOGGED_IN");
                    editor.remove(PrefKey.PAUSE_APP.getKey());
                    break;

                case 116: // foreground app
                    logger.warn("f/g app: app=" + arg);
                    // Records the pausing app without unsetting the proxy, unlike command 3.
                    editor.putString(PrefKey.PAUSE_APP.getKey(), arg);
                    break;

                case 504: // enable proxy
                    logger.warn("PROXY_ENABLE");
                    editor.putInt("port", port);
                    editor.putString("exclusions", arg);

                    controller.enableProxy(ctx, lastIntent);

                    // A test runs straight away only when no pausing app is stored; startHeartbeat
                    // is skipped if the thread is already running.
                    if (!prefs.contains(PrefKey.PAUSE_APP.getKey())) {
                        new ProxyTestTask().execute(ctx);
                    }

                    startHeartbeat();
                    break;

                case 2: // disable proxy
                    logger.debug("PROXY_DISABLE");
                    // The heartbeat stops only when the controller reports that the disable
                    // succeeded.
                    controller.disableProxy(ctx, new SimpleCallbackAPI<Boolean>() {
                        @Override
                        public void callback(Boolean result) {
                            if (result) {
                                stopHeartbeat();
                            }
                        }
                    });
                    return;

                case 40: // incompatible app installed
                    logger.warn("Pausing proxy, incompatible app installed: " + arg);
                    // Sets the flag that makes heartbeat() skip tests, but only after the proxy
                    // was unset.
                    controller.unsetProxy(ctx, controller.getPort(prefs), new SimpleCallbackAPI<Boolean>() {
                        @Override
                        public void callback(Boolean result) {
                            if (result) {
                                prefs.edit().putBoolean("incompatible_app_installed", true)
                                        .apply();
                            } else {
                                logger.error("Can't unset proxy");
                            }
                        }
                    });
                    return;

                case 41: // incompatible app uninstalled
                    logger.warn("Incompatible app uninstalled: " + arg);
                    // The flag is cleared only if a fresh scan finds no incompatible app left;
                    // otherwise the method returns without writing.
                    if (!hasIncompatibleAppInstalled(ctx, logger)) {
                        logger.warn("No more incompatible apps installed");
                        editor.remove("incompatible_app_installed");
                        break;
                    }
                    return;

                case 42: // incompatible apps cleared
                    logger.warn("Clearing incompatible apps installed");
                    editor.remove("incompatible_app_installed");
                    break;

                case 30: // screen on
                    // The controller is updated only on a real change, so repeated screen-on
                    // commands are ignored.
                    if (!controller.isScreenOn()) {
                        controller.setScreenOn(true);
                        controller.setScreenState(ProxyController.SCREEN_ON_STATE);
                        logger.info("The screen is ON ");
                    }
                    return;
                case 31: // screen off
                    if (controller.isScreenOn()) {
                        controller.setScreenOn(false);
                        controller.setScreenState(ProxyController.SCREEN_OFF_STATE);
                        logger.info("The screen is OFF ");
                    }
                    return;
                case 4: // use APN proxy
                    logger.warn("Using apn proxy");
                    // Commands 4 and 5 toggle the "useGlobal" flag that applyProxyForNetwork
                    // checks on connectivity changes.
                    editor.putBoolean("useGlobal", false);
                    break;

                case 5: // use global proxy
                    logger.warn("Using global proxy");
                    editor.putBoolean("useGlobal", true);
                    break;

                default:
                    return;
            }

            editor.apply();
        }

        @Override
        public void onStateChanged(Context context, ServiceStatus.ServiceState2 state) {

        }
    }

    /**
     * doInBackground catches every Throwable, so a failed test is only logged and never ends the
     * task with an exception.
     */
    public class ProxyTestTask extends AsyncTask<Context, Void, Void> {
        @Override
        public Void doInBackground(Context... params) {
            try {
                runTest(params[0]);
            } catch (Throwable e) {
                logger.warn("Unexpected error, ignoring", e);
            }
            return null;
        }

        public final void runTest(final Context context) {
            final SharedPreferences prefs = ProxyManager.this.prefs != null ? ProxyManager.this.prefs
                    : context.getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
            String url = controller.getTestUrl(prefs);

            boolean alive = prefs.getBoolean("proxyAlive", false);
            boolean result = false;
            String msg = null;
            HttpURLConnection conn = null;
            try {
                // Connect and read timeouts both use the heartbeat interval cast to int; for
                // example, an interval of 30000 ms gives 30-second timeouts.
                conn = IpHandler.openConnection(new URL(url), (int) controller.getInterval(),
                        (int) controller.getInterval());

                if (logger.isDebugEnabled()) {
                    logger.debug("TestProxy URL: " + url);
                }

                // Request the test URL to check that the proxy responds
                conn.getInputStream();
                int responseCode = conn.getResponseCode();
                msg = conn.getResponseMessage();

                // A pass needs both HTTP 200 and IpHandler.checkResponse accepting the connection.
                if (responseCode == HttpURLConnection.HTTP_OK && IpHandler.checkResponse(conn)) {
                    result = true;
                }
            } catch (IOException e) {
                logger.warn("ERROR {}: {}", url, e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            if (result) {
                proxyWasAlive = true;
                failCount = 0;
                logger.debug("MarcoPolo passed: alive={} result={} url={}", alive, result, url);
            } else {
                failCount++;
                logger.error("MarcoPolo failed {}: alive={} url={} response={}", failCount, alive,
                        url, msg);
                if (sharedConnJob.isReady()) {
                    AppNotifications.showToast(context, "MarcoPolo failed", 0);
                }
            }

            // Act on failures and on state changes
            if (!result || alive != result) {
                // Persist new state
                prefs.edit().putBoolean("proxyAlive", result).apply();

                if (result) {
                    logger.warn("PROXY is alive, Reenabling proxy...");
                    controller.setProxy(context, controller.getPort(prefs),
                            prefs.getString("exclusions", null), new SimpleCallbackAPI<Boolean>() {
                                @Override
                                public void callback(Boolean result) {
                                    if (result) {
                                        // A successful re-enable restarts the heartbeat if it was
                                        // stopped by an earlier disable.
                                        startHeartbeat();
                                    }
                                }
                            });
                } else if (maxFails > 0 && failCount >= maxFails) {
                    failCount = 0;
                    logger.error(controller.getFailureReport(context));

                    controller.disableProxy(context, new SimpleCallbackAPI<Boolean>() {
                        @Override
                        public void callback(Boolean result) {
                            // Example: startHeartbeat wrote 1, so the first successful disable
                            // here leaves 0 and stops the heartbeat; a later disable goes to -1
                            // without a new start.
                            int disableCount = prefs.getInt("heartbeatDisableCount", 0);
                            disableCount--;
                            prefs.edit().putInt("heartbeatDisableCount", disableCount).apply();

                            logger.warn("Disabled proxy: wasAlive={} fails={} disableCount={}",
                                    proxyWasAlive, failCount, disableCount);

                            if (result && disableCount <= 0) {
                                stopHeartbeat();
                            }

                            String restartMsg;
                            int restartCmd;
                            // The command differs depending on whether the proxy passed a test
                            // since the last failure-driven disable; the flag is cleared so the
                            // next disable sends the other command unless a test passes again.
                            if (proxyWasAlive) {
                                proxyWasAlive = false;
                                restartMsg = "VPN unresponsive, restarting it";
                                restartCmd = 115;
                            } else {
                                restartMsg = "VPN unresponsive, starting it";
                                restartCmd = 502;
                            }

                            ServiceManager.sendCommandWithString(context, restartCmd,
                                    "com.velledex.cacheengine.string", restartMsg);

                            if (sharedConnJob.isReady()) {
                                AppNotifications.showToast(context, restartMsg, 1);
                            }
                        }
                    });
                }
            }
        }
    }
}
