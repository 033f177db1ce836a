/*
 * Runs software-update checks and drives an InstallerHelper through its listener callbacks.
 * invokeUpdater posts helper creation and binding to the main thread, then blocks on lock for up
 * to the configured wait time. onReady then calls startUpdate, which asks the helper to
 * self-update. onFinished, onNotReady, onDestroy and failed binds call releaseInstallerHelper,
 * which unbinds the helper and notifies lock so the waiting thread returns early. isUpdateAllowed
 * gates notifyIfUpdateAvailable.
 */
package com.melvinor.cachefront.preload;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.velledex.cacheengine.CacheEngineComponentImpl;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.manager.NotificationHelper;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import intents.PendingIntents;

import coreapp.NotificationCompat;

import mode.OperatingMode;

import installer.InstallerHelper;

import org.slf4j.Logger;

import util.AppUtils;

import settings.SettingKey;
import settings.ConnectionChecker;

public class PreloadSoftwareUpdateCheckIntentService extends SoftwareUpdateCheckIntentService implements InstallerHelper.Listener {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PreloadSoftwareUpdateCheckIntentService.class.getSimpleName());
    /**
     * Created lazily inside the main-thread runnable in invokeUpdater and set back to null by
     * releaseInstallerHelper, so null means there is no current binding.
     */
    public InstallerHelper installerHelper;
    public ConnectionChecker connectionChecker;
    /**
     * Bound to the main looper, so helper creation, binding and the final release all run on the
     * main thread, not on the thread waiting in invokeUpdater.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Monitor that invokeUpdater waits on; releaseInstallerHelper notifies it.
     */
    public Object lock = new Object();

    @Override
    public void onNotReady() {
        LOGGER.warn("InstallSSWF: Not Ready");
        // Releasing here also notifies lock, so invokeUpdater stops waiting without running out
        // its timeout.
        releaseInstallerHelper();
    }

    @Override
    public void onUninstallFinished(String packageName, int uninstallFinishStatus, String resultMessage) {
        LOGGER.warn("InstallSSWF: Uninstall Finished");
    }

    @Override
    public void onDownloadFinished(int installStatus) {
        LOGGER.warn("InstallSSWF: Download Finished: {}", installStatus);
    }

    @Override
    public void onReady() {
        LOGGER.warn("InstallSSWF: Ready, ");
        // If the helper was already released before this callback, startUpdate goes back through
        // invokeUpdater and returns false.
        startUpdate();
    }

    @Override
    public void onFinished(String packageName, int finishStatus, String resultMessage) {
        // The release also notifies lock, ending the wait in invokeUpdater once the install
        // reports a result.
        releaseInstallerHelper();
        LOGGER.warn("InstallSSWF: Finished, resultMessage: {}", resultMessage);
    }

    @Override
    public void onDownloadStarted() {
        LOGGER.warn("InstallSSWF: Download Started");
    }

    @Override
    public void onDownloadUpdated(int progress) {
        LOGGER.warn("InstallSSWF: Download Updated: {}", progress);
    }

    @Override
    public void onInstallStarted(String packageName) {
        LOGGER.warn("InstallSSWF: Started");
    }

    @Override
    public void onUninstallStarted(String packageName) {
        LOGGER.warn("InstallSSWF: Unstall Started");
    }

    @Override
    public void onCreate() {
        // Injection runs only after the superclass is created; connectionChecker is never assigned
        // in this class.
        super.onCreate();

        ((CacheEngineComponentImpl) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
    }

    @Override
    public void onDestroy() {
        // Released before the superclass is destroyed, so a bound helper is unbound and any thread
        // waiting on lock is woken.
        releaseInstallerHelper();
        super.onDestroy();
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        LOGGER.warn("PreloadSoftwareUpdateCheckIS onHandleIntent");
        super.onHandleIntent(intent);

    }

    @Override
    public Notification createNotification() {
        Intent updateIntent = new Intent("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE");
        // Setting the package restricts the action to this app's own receivers; request code 500
        // is passed to PendingIntents.create unchanged.
        updateIntent.setPackage(getPackageName());
        PendingIntent updatePendingIntent = PendingIntents.create(this, 500, updateIntent);

        NotificationCompat.Builder notificationBuilder = AppUtils.newNotificationBuilder(this)
                .j("Update is available for " + config.getAppName())
                .i("Press here to apply it.")
                .x(config.getNotificationIcon())
                .h(updatePendingIntent);
        notificationBuilder.l(getLargeIcon());

        notificationBuilder.g(Color.BLACK);
        Notification notification = notificationBuilder.b();
        // Plain assignment replaces any flags the builder set, leaving only FLAG_AUTO_CANCEL.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    @Override
    public boolean invokeUpdater() {
        //Register then bindToInstaller

        LOGGER.warn("InstallSSWF: invokeUpdater with handler in Superclass onHandleIntent");
        // Wait until the installer finishes or the configured wait time elapses. The helper is
        // bound while the lock is held, so a release that comes before the wait still wakes it.
        synchronized (lock) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (installerHelper == null) {
                        // The service serves as both the helper's context and its listener, so the
                        // binding result arrives through onReady or onNotReady.
                        installerHelper = new InstallerHelper(PreloadSoftwareUpdateCheckIntentService.this);
                        installerHelper.setListener(PreloadSoftwareUpdateCheckIntentService.this);
                    }

                    try {
                        boolean didBindSuccessfully = installerHelper.bindToInstaller();
                        LOGGER.warn("InstallSSWF: bindToInstaller: {}", didBindSuccessfully);
                        // A false bind and an InstallerException both release the helper, which
                        // notifies lock and ends the wait early.
                        if (!didBindSuccessfully) {
                            releaseInstallerHelper();
                        }
                    } catch (InstallerHelper.InstallerException iex) {
                        LOGGER.warn("InstallSSWF: installerHelper failed to bind: {}", iex);
                        releaseInstallerHelper();
                    }

                }
            });

            try {
                LOGGER.warn("InstallSSWF: waiting for update: {}", MoboConfigInstance.get().getGlobal().getUpdateWaitTime());
                // Object.wait takes milliseconds, and a wait time of 0 waits until notified with
                // no timeout.
                lock.wait(
                        MoboConfigInstance.get().getGlobal().getUpdateWaitTime());
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; execution continues to the release below.
                e.printStackTrace();
            }
        }

        // Runs after either a notify or a timeout. If the helper is already null, this release
        // only notifies lock again. The method returns true in every case.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                releaseInstallerHelper();
            }
        });

        return true;
    }

    @Override
    public boolean isUpdateAllowed() {
        // Starts from the WIFI_PRIVACY setting. In PROXY mode it is ORed with
        // connectionChecker.check(), so for example privacy off with check() true still gives
        // true, and the superclass check must then also pass.
        boolean retval = preferences.isEnabled(SettingKey.WIFI_PRIVACY);
        LOGGER.debug("wifi privacy on? " + retval);

        if (config.getMode() == OperatingMode.PROXY) {
            retval |= connectionChecker.check();
            LOGGER.warn("retval? " + retval);
        }

        return retval && super.isUpdateAllowed();
    }

    @Override
    public void notifyIfUpdateAvailable() {
        if (!isUpdateAllowed()) {
            return;
        }

        showNotification(NotificationHelper.NotificationType.UPGRADE_AVAILABLE, createNotification());
    }

    public final boolean startUpdate() {
        LOGGER.warn("InstallSSWF: startUpdate");
        /**
         * If we don't have a mHelper, we should create one.
         */
        if(installerHelper == null) {
            invokeUpdater();
            LOGGER.warn("InstallSSWF: unable to startUpdate involkingUpdater to initialize intallerHelper.=");
            return false;
        }

        LOGGER.warn("InstallSSWF: mHelper startUpdate with package: {}, url: {}", this.getPackageName(), MoboConfigInstance.get().getGlobal().getJsonUrl().toString());
        try {
            // A false result is logged and releases the helper, and the method still returns
            // true. Only an InstallerException makes it return false.
            if(!installerHelper.startSelfUpdate(MoboConfigInstance.get().getGlobal().getJsonUrl().toString(), this.getPackageName(), null)) {
                LOGGER.warn("InstallSSWF: Update failed to start");
                releaseInstallerHelper();
            }
        } catch (InstallerHelper.InstallerException iex) {
            LOGGER.warn("InstallSSWF: exception in startSelfUpdate");
            iex.printStackTrace();
            releaseInstallerHelper();
            return false;
        }
        LOGGER.warn("InstallSSWF: startUpdate finished");
        return true;
    }

    public final void releaseInstallerHelper() {
        // release runs before removeListener, and the field is nulled last, so a second call skips
        // this block.
        if(this.installerHelper != null) {
            this.installerHelper.release();
            this.installerHelper.removeListener(this);
            this.installerHelper = null;
            LOGGER.warn("InstallSSWF: cleared mHelper");
        }
        // Runs even when no helper was held, so any call wakes one thread waiting in
        // invokeUpdater.
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

}
