package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import app.activation.AppNotifications;
import app.activation.NetworkUtils2;
import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Version;
import platform.AppVersion;

/**
 * The software-update check that SoftwareUpdateManager starts: it asks the management console for the
 * lowest version of this app it still accepts (the client message "minimumRequiredVersion", answered in
 * the header of that name). A running version below it has to be upgraded (PrefKey.UPGRADE_REQUIRED)
 * and, where an update is allowed now, the update notification is posted. The time of the check is
 * kept in PrefKey.SOFTWAREUPDATECHECK_TIME.
 */
public class SoftwareUpdateCheckIntentService extends IntentService {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SoftwareUpdateCheckIntentService.class.getSimpleName());

    public PreferenceApi preferences;

    public SoftwareUpdateCheckIntentService() {
        super(SoftwareUpdateCheckIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = ((CacheComponent) ComponentProvider.INSTANCE.from(getApplicationContext()).getComponent()).getPreferences();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        preferences.putLong(PrefKey.SOFTWAREUPDATECHECK_TIME, System.currentTimeMillis());
        try {
            String minimum = requestMinimumVersion();
            if (StringUtils.isEmpty(minimum)) {
                logger.info("The console names no minimum version");
                preferences.putBoolean(PrefKey.UPGRADE_REQUIRED, false);
                return;
            }
            boolean required = new Version(minimum, false).isNewerThan(new Version(AppVersion.current().toString(), false));
            logger.warn("Software update check: running={} minimum={} upgrade required={}", AppVersion.current(), minimum, required);
            preferences.putBoolean(PrefKey.UPGRADE_REQUIRED, required);
            if (required) {
                notifyIfUpdateAvailable();
            }
        } catch (IOException | MessageException | TimeoutException | ParseException e) {
            logger.warn("Software update check failed: {}", e.toString());
        }
    }

    /** The console's minimumRequiredVersion for this app, or null when it names none. */
    public String requestMinimumVersion() throws IOException, MessageException, TimeoutException {
        Map headers = new HashMap();
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), StringUtils.defaultIfEmpty(preferences.getString(PrefKey.MMC_AGENT_GUID), "0"));
        headers.put(AgentRequestHeader.OWNER_GUID.getToken(), StringUtils.defaultIfEmpty(preferences.getString(PrefKey.MMC_OWNER_GUID), "0"));
        headers.put(AgentRequestHeader.AGENT_VERSION.getToken(),
                String.valueOf(MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion()));
        headers.put(AgentRequestHeader.PACKAGE_NAME.getToken(), getPackageName());
        ClientControlMessage answer = (ClientControlMessage) ControlMessageFactory.createMessage(
                ClientControlMessage.METHOD_MINIMUM_REQUIRED_VERSION, preferences.getString(PrefKey.MMC_ADDRESS), headers,
                null, true, new ClientControlMessage(), preferences);
        return answer.getMinimumRequiredVersion();
    }

    /** Not when updates are kept to Wi-Fi (softwareUpdateWifiOnly) and the device is off it. */
    public boolean isUpdateAllowed() {
        return !MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly() || NetworkUtils2.isWifiConnected(this);
    }

    public void notifyIfUpdateAvailable() {
        if (!isUpdateAllowed()) {
            return;
        }
        showNotification(UiHelper.NotificationType.UPGRADE_AVAILABLE, createNotification());
    }

    /** Tapping it opens the app's store page. */
    public Notification createNotification() {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        PendingIntent open = PendingIntent.getActivity(this, 500, store, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = AppNotifications.newNotificationBuilder(this)
                .setContentTitle("Update is available for " + getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("Press here to apply it.")
                .setContentIntent(open)
                .build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    public void showNotification(UiHelper.NotificationType type, Notification notification) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(type.getId(), notification);
    }
}
