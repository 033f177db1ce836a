/*
 * Posts a heads-up notification asking the user to add security to the current Wi-Fi network, and
 * takes it down once the device leaves Wi-Fi. showAddSecurityPrompt builds three inner broadcast
 * intents (add security, skip, swipe-dismiss), each carrying an action list, the SSID and the
 * connection subtype. It wraps each one in an activity intent from createPromptIntent, posts the
 * notification, and registers the given receiver for connectivity changes. On CONNECTIVITY_CHANGE
 * to anything but Wi-Fi, onReceive calls dismissPrompt. The static lastSsid and lastSecured are
 * shared across all calls and suppress repeat prompts.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;

import app.activation.AppNotifications;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import broadcast.BroadcastHelper;

import app.cache3.CacheSettings;

import client.ClientContext;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.core.ConnectionInfo;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.SecureWifiAction;
import app.core.SecuritySubType;

import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

import permissions.PermissionUtils;

import controller.ConnectivityMonitor;
import app.problemreport.PlatformRestrictions;

import app.resources3.DrawableIds;

import app.subscription.SubscriptionListener;

public class SecureWifiHeadsUpNotificationBroadcastReceiver extends BaseSecureWifiHeadsUpNotificationBroadcastReceiver {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SecureWifiHeadsUpNotificationBroadcastReceiver.class.getSimpleName());
    /**
     * Process-wide record of the last prompted network's security state and display SSID, read and
     * written only by showAddSecurityPrompt's repeat check.
     */
    public static boolean lastSecured = false;
    public static String lastSsid = "";
    /**
     * These are filled by the inject call at the start of each onReceive; onReceive itself reads
     * database, settings, connectivity and wifiInfo.
     */
    @Inject
    public ClientContext notifier;
    @Inject
    public DcpCacheState settings;
    @Inject
    public PreferenceApi preferences;
    @Inject
    public SubscriptionListener analytics;
    @Inject
    public ConnectivityMonitor connectivity;
    @Inject
    public NetworkStateTracker database;
    @Inject
    public CacheService2 sessionTracker;
    @Inject
    public CacheSettings wifiInfo;

    /**
     * Hands the receiver to BroadcastHelper.unregisterReceiver first, so further connectivity
     * broadcasts are no longer wanted. It then cancels the notification by the ADD_SECURITY id and
     * starts the session listener. Only when secured is true is the current value removed from
     * wifiInfo; the Wi-Fi-loss path in onReceive passes false.
     */
    public static void dismissPrompt(Context context, boolean secured, CacheSettings wifiInfo, BroadcastReceiver receiver) {
        BroadcastHelper.unregisterReceiver(context, receiver);
        ((NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(UiHelper.NotificationType.ADD_SECURITY.getNotificationId());
        if (secured) {
            wifiInfo.removeKey(wifiInfo.getValue());
        }
        startSessionListener(context);
    }

    public static void showAddSecurityPrompt(Context context, ArrayList<SecureWifiAction> addSecurityActions, ArrayList<SecureWifiAction> skipActions, CacheSettings wifiInfo, PreferenceApi preferences, String connectionSubType, SecuritySubType securityType, boolean secured, SubscriptionListener analytics, BroadcastReceiver receiver, PlatformRestrictions platformRestrictions, ClientContext notifier, UiHelper uiHelper, Intent unsecuredClickIntent) {
        NotificationManagerCompat notificationManagerCompat;
        UiHelper.NotificationType addSecurity = UiHelper.NotificationType.ADD_SECURITY;
        // Returning here leaves lastSsid and lastSecured unchanged, so a disabled type never
        // counts as prompted.
        if (!UiHelper.isNotificationEnabled(addSecurity)) {
            return;
        }
        String currentSsid = wifiInfo.getValue();
        // The localized unknown-network label stands in for an empty SSID in the repeat check, the
        // extras and the text alike.
        if (currentSsid.isEmpty()) {
            currentSsid = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unknownWifi.name());
        }
        // Prompt again only when the network or its security changed, or the previous prompt is gone
        if (!lastSsid.equals(currentSsid) || lastSecured != secured || !AppNotifications.isNotificationActive(context, addSecurity.getNotificationId())) {
            // State is recorded before posting. For example, a second call for "Cafe", unsecured,
            // while the first notification is still showing only logs "already prompted". If the
            // user has swiped it away, isNotificationActive is false and the prompt is posted
            // again.
            lastSsid = currentSsid;
            lastSecured = secured;
            logger.warn("Add security prompt: Current ssid {}", currentSsid);
            wifiInfo.setWarningChoice(currentSsid, connectionSubType, 1);
            Intent newAddSecurityIntent = new Intent();
            newAddSecurityIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
            // This appends to the caller's list, so the caller's add-security actions gain a
            // trailing TRACK_ADD_SECURITY (and skipActions a TRACK_PROCEED_WITHOUT below).
            addSecurityActions.add(SecureWifiAction.TRACK_ADD_SECURITY);
            newAddSecurityIntent.putExtra("heads_up_notification_intent_extra_action", addSecurityActions);
            newAddSecurityIntent.putExtra("heads_up_notification_intent_extra_ssid", currentSsid);
            newAddSecurityIntent.putExtra("heads_up_notification_intent_extra_connection_subtype", connectionSubType);
            // setPackage limits delivery of each inner intent to this app's own package.
            newAddSecurityIntent.setPackage(context.getPackageName());
            Intent newSkipIntent = new Intent();
            newSkipIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
            skipActions.add(SecureWifiAction.TRACK_PROCEED_WITHOUT);
            newSkipIntent.putExtra("heads_up_notification_intent_extra_action", skipActions);
            newSkipIntent.putExtra("heads_up_notification_intent_extra_ssid", currentSsid);
            newSkipIntent.putExtra("heads_up_notification_intent_extra_connection_subtype", connectionSubType);
            newSkipIntent.setPackage(context.getPackageName());
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            Intent newDismissIntent = new Intent();
            newDismissIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
            // Unlike add and skip, the dismiss list is built here and holds only TRACK_IGNORE.
            ArrayList<SecureWifiAction> dismissActions = new ArrayList<>();
            dismissActions.add(SecureWifiAction.TRACK_IGNORE);
            newDismissIntent.putExtra("heads_up_notification_intent_extra_action", dismissActions);
            newDismissIntent.putExtra("heads_up_notification_intent_extra_ssid", currentSsid);
            newDismissIntent.putExtra("heads_up_notification_intent_extra_connection_subtype", connectionSubType);
            newDismissIntent.setPackage(context.getPackageName());
            int iconId = DrawableIds.ic_notification_swf;
            GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
            // Every inner intent rides as an extra inside an activity intent. Note the crossed
            // names: dismissIntent carries the TRACK_IGNORE intent and becomes the delete (swipe)
            // intent, while deleteIntent carries the skip intent behind the Skip button.
            Intent addSecurityIntent = createPromptIntent(context);
            addSecurityIntent.putExtra("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION", newAddSecurityIntent);
            Intent dismissIntent = createPromptIntent(context);
            dismissIntent.putExtra("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION", newDismissIntent);
            Intent deleteIntent = createPromptIntent(context);
            deleteIntent.putExtra("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION", newSkipIntent);
            globalConfig.getFeatureUI().getSecureWifiFeatureUI();
            NotificationCompat.Builder builder = AppNotifications.newNotificationBuilder(context).setContentTitle(uiHelper.getNotificationTitle());
            // The localized tapToProtectWifi pattern is a format string filled with the SSID. The
            // same text is formatted again for the expanded BigTextStyle.
            String contentText = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tapToProtectWifi.name()), new Object[]{currentSsid});
            // Each PendingIntent uses its own request code (5 content, 2 delete, 3 skip) so the
            // system keeps them apart; the add-security action reuses the content intent under
            // code 1. FLAG_UPDATE_CURRENT lets a newer prompt overwrite the extras of an older
            // one.
            NotificationCompat.Builder notificationBuilder = builder.setContentText(contentText).setContentIntent(BroadcastHelper.createPendingIntent(context, 5, addSecurityIntent, PendingIntent.FLAG_UPDATE_CURRENT)).setDeleteIntent(BroadcastHelper.createPendingIntent(context, 2, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT)).setSmallIcon(iconId).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX).setVibrate(new long[0]).setDefaults(NotificationCompat.DEFAULT_SOUND).addAction(DrawableIds.ic_action_clear, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.skip.name()), BroadcastHelper.createPendingIntent(context, 3, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT)).addAction(DrawableIds.ic_action_vpn_key, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.addSecurity.name()), BroadcastHelper.createPendingIntent(context, 1, addSecurityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tapToProtectWifi.name()), new Object[]{currentSsid})));
            // Apply the brand color only outside night mode
            if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                notificationBuilder.setColor(Color.parseColor(globalConfig.getBrandingConfig().getNotificationIconColorHex()));
            }
            // A full-screen intent and the unsecuredWifi title are used only when the caller
            // supplies unsecuredClickIntent and the app holds USE_FULL_SCREEN_INTENT. Otherwise
            // the heads-up keeps the uiHelper title. Every branch posts through the same manager.
            if (unsecuredClickIntent == null) {
                notificationManagerCompat = notificationManager;
            } else if (!PermissionUtils.hasPermission(context, "android.permission.USE_FULL_SCREEN_INTENT")) {
                notificationManagerCompat = notificationManager;
            } else {
                notificationBuilder.setContentTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unsecuredWifi.name()));
                notificationManagerCompat = notificationManager;
                // Code 1 is also used by the add-security action, but the wrapped intents differ,
                // so the system matches them as separate PendingIntents.
                notificationBuilder.setFullScreenIntent(BroadcastHelper.createPendingIntent(context, 1, unsecuredClickIntent, PendingIntent.FLAG_CANCEL_CURRENT), true);
            }
            // The security type is reported before the canShowNotification gate, so it is recorded
            // even when the notification is not posted.
            analytics.onDeviceState(securityType);
            logger.warn("Launching heads up: ssid={}", currentSsid);
            if (UiHelper.canShowNotification(addSecurity, preferences)) {
                notificationManagerCompat.notify(addSecurity.getNotificationId(), notificationBuilder.build());
            }
            // Registration happens whether or not the notification was posted, so a later loss of
            // Wi-Fi still reaches dismissPrompt.
            if (CacheInitializer.registerConnectivityReceiver(context, receiver)) {
                logger.warn("Registered SecureWifiHeadsUpNotificationBroadcastReceiver");
            } else {
                logger.error("Failed to register SecureWifiHeadsUpNotificationBroadcastReceiver");
            }
        } else {
            logger.warn("Add security already prompted: ssid {}", currentSsid);
        }
    }

    /**
     * NEW_TASK allows the activity to start from outside an activity context, such as a
     * notification tap. SINGLE_TOP reuses an instance already on top instead of stacking another.
     * Each call returns a fresh intent, so the three wrappers carry separate extras.
     */
    public static Intent createPromptIntent(Context context) {
        Intent cIntent = new Intent(context, NotificationHandlerActivity.class);
        cIntent.putExtra("analytics_flow_tag", "secured_headsup");
        cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return cIntent;
    }

    public static void startSessionListener(Context context) {
        WifiSessionListenerIntentService.start(context);
    }

    /**
     * Injection runs at the start of every delivery, so the injected fields are set before either
     * branch reads them.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((AppComponent) ComponentProvider.INSTANCE.get(context.getApplicationContext()).getComponent()).inject(this);
        String action = intent.getAction();
        logger.warn("onReceive: {}", action);
        if (action.equalsIgnoreCase("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION")) {
            // This action is meant for NotificationHandlerActivity, which receives it wrapped in
            // the prompt intents; arriving here trips the check.
            Preconditions2.check(false, "Invalid action (must forward to NotificationHandlerActivity)");
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            // The tracker is refreshed first, and only then is the current slot read and logged.
            this.database.refreshConnection(false);
            ConnectionInfo currentStates = this.settings.getCurrentSlot();
            logger.warn("onReceive: connectionType={} isSecured={}", currentStates.getConnectionType(), Boolean.valueOf(currentStates.isSecured()));
            // Any non-Wi-Fi type dismisses the prompt, with secured false so the wifiInfo key is
            // kept. The receiver unregistered is the one connectivity returns, not necessarily
            // this instance.
            if (currentStates.getConnectionType() != ConnectionType.WIFI) {
                logger.warn("wifi disconnected cancelheadsupnotification");
                dismissPrompt(context, false, this.wifiInfo, this.connectivity.getReceiver());
            }
        } else {
            // Actions other than the two above are only logged.
            logger.error("received unknown action: {}", action);
        }
    }
}
