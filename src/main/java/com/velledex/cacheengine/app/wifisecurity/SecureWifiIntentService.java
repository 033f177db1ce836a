/*
 * Decides, for each event that starts the service, whether the current Wi-Fi connection should get
 * a prompt: to turn protection on, to buy it, to add the network to auto-secure, or to grant a
 * phone permission. onHandleIntent(ProductHolder, Intent) reads the triggering event, refreshes
 * licenses and stores the active sub types in pendingAlertTypes. It then calls
 * checkWifiAndLicenseState, which syncs the LICENSE_ACTIVE preference, may enable the service, and
 * branches on whether the network counts as unsecured. Shared preferences hold the prompt
 * timestamps and the one-shot flags that limit how often each prompt appears.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.ConnectionModeHelper;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxyserver.CaptivePortalHandler;
import com.velledex.utilities.Constants;
import com.velledex.utilities.logging.MoboLogger;

import app.activation.AppNotifications;
import app.activation.Foregrounder;

import billing.AbstractProductManagerFactory;
import billing.LicenseRefreshManager;
import billing.ProductManager;

import app.cache3.CacheSettings;
import app.cache3.DeviceInfo;

import app.core.BillingCategory;
import app.core.FeatureType;
import app.core.LicensePromptHelper;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.SecureWifiAction;
import app.core.SecuritySubType;
import app.core.TextUtils2;

import datasource.DataSourceFactory;
import broadcast.BroadcastHelper;
import app.notifications.ProductLicense;

import app.otp.LicenseHelper;

import billing.mmc.MmcCommunications;

import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;

import permissions.PermissionUtils;

import app.problemreport.ConnectionInfo;
import app.problemreport.PlatformRestrictions;

import licensing.DevOptions;
import licensing.ProductHolder;

import app.dcp.AddressResolver;
import app.dcp.ProxyTracker;

import app.resources3.DrawableIds;

import restart.RestartLimiter;

import app.subscription.SubscriptionListener;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class SecureWifiIntentService extends BaseProductIntentService {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SecureWifiIntentService.class.getSimpleName());

    @Inject
    public SubscriptionListener analytics;
    @Inject
    public AbstractProductManagerFactory productManagerFactory;
    @Inject
    public CacheService2 licenseManager;
    @Inject
    public FeatureManager settingsStore;
    @Inject
    public NetworkStateTracker connectionState;
    @Inject
    public DataSourceFactory ssidManager;
    @Inject
    public CacheSettings wifiInfo;
    @Inject
    public PlatformRestrictions platformRestrictions;
    @Inject
    public UiHelper wifiAlertScheduler;
    @Inject
    public DeviceInfo captivePortalProxy;
    @Inject
    public ProxyTracker proxyTracker;
    @Inject
    public DcpCacheState networkMonitor;
    @Inject
    public ConnectionInfo securityStatus;
    @Inject
    public AddressResolver addressResolver;
    /**
     * Created and started in initialize. Every start intent is forwarded to it, and
     * checkWifiAndLicenseState asks it whether the app is in the foreground.
     */
    public Foregrounder redirectHandler;
    /**
     * Raw set of the active sub types from the last onHandleIntent call; showUnsecuredWifiAlert
     * copies it into the PRODUCTS_TABLE extra when it is non-null.
     */
    public Set pendingAlertTypes;
    /**
     * Set in initialize; while it is null, getApplicationContext falls back to the platform's
     * application context.
     */
    public Context appContext;

    public SecureWifiIntentService() {
        super("SecureWifiIntentService");
    }

    @Override
    public void onCreate() {
        // Routes creation through initialize, which calls the base onCreate only after injection,
        // so the base class starts with the injected fields already set.
        initialize(this.getApplicationContext());
    }

    /**
     * Returns true when Secure Wi-Fi purchasing is enabled and the license manager is not
     * connected, or when the telephony debug option is on and the phone permission is missing. For
     * example, with purchasing enabled but the manager connected, the result is true only if the
     * debug option is on and the permission is missing.
     */
    @Override
    public boolean canHandleIntent(Constants.VpnEvent triggeringEvent) {
        final boolean secureWifiPurchasingEnabled = this.isSecureWifiPurchasingEnabled();
        boolean needsMsisdnPermission;
        // From API 30 (R) on, the phone-number permission is checked; older releases check
        // READ_PHONE_STATE. A nonzero result means the permission is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            needsMsisdnPermission = ContextCompat.checkSelfPermission(this.appContext, "android.permission.READ_PHONE_NUMBERS") != 0;
        } else {
            needsMsisdnPermission = ContextCompat.checkSelfPermission(this.appContext, "android.permission.READ_PHONE_STATE") != 0;
        }
        final boolean telephonyAdaptersDebugEnabled = DevOptions.isTelephonyAdaptersDebugEnabled();
        final boolean isConnectedToLicenseServer = this.licenseManager.isConnected();
        final boolean retval = (secureWifiPurchasingEnabled && !isConnectedToLicenseServer) || (telephonyAdaptersDebugEnabled && needsMsisdnPermission);
        SecureWifiIntentService.LOG.warn("Secure: canHandleIntent() secureWifiPurchasingEnabled={}, needsMsisdnPermission={} retval={}", secureWifiPurchasingEnabled, needsMsisdnPermission, retval);
        return retval;
    }

    /**
     * The order matters: appContext is stored first so getApplicationContext returns it, the
     * Foregrounder is started, fields are injected, and the base onCreate runs last.
     */
    public void initialize(final Context context) {
        this.appContext = context;
        this.redirectHandler = new Foregrounder(this);
        this.redirectHandler.start();
        ((AppComponent) ComponentProvider.INSTANCE.from(context).getComponent()).inject(this);
        super.onCreate();
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // Passes the start command and the current traffic-redirecting state to the Foregrounder
        // before the base class handles the intent.
        this.redirectHandler.handleStartCommand(intent, this.licenseManager.getNetworkTrafficRedirectingState());
        super.onHandleIntent(intent);
    }

    @Override
    public void onHandleIntent(final ProductHolder productHolder, final Intent intent) {
        // A missing "extraInfo" extra defaults to UNKNOWN's ordinal, so fromIndex gives UNKNOWN
        // rather than failing.
        final Constants.VpnEvent triggeringEvent = Constants.VpnEvent.fromIndex(intent.getIntExtra("extraInfo", Constants.VpnEvent.UNKNOWN.ordinal()));
        SecureWifiIntentService.LOG.warn("SWFIntentSvc: onHandleIntent(): called due to {}", triggeringEvent);
        final Set activeSubTypes = productHolder.getActiveSubTypes();
        final List activeLicenses = productHolder.getActiveLicenses();
        final boolean licensed = !productHolder.isUnlicensed();
        // Refreshes licenses using the productManager field as it stands, not getProductManager(),
        // so no lazy creation happens here.
        new LicenseRefreshManager(this.productManager, this.moboSharedPrefs, this.ssidManager).onLicenseRefresh(productHolder, null);
        // Stored before the Wi-Fi check so that any unsecured alert it raises can carry these sub
        // types.
        this.pendingAlertTypes = activeSubTypes;
        this.checkWifiAndLicenseState(activeLicenses, licensed, triggeringEvent);
    }

    /**
     * Posts the phone-state permission notification only if all of these hold: the configured
     * interval is positive, the permission is missing, at least one license has an expiration, no
     * license is cancelled, and enough whole hours have passed since the last prompt.
     */
    public final void checkReadPhoneState(final Context context, final List list) {
        final int numHoursBetweenPermissionPromptsInt = MoboConfigInstance.get().getGlobal().getSwfUiConfig().getPromptReadPhoneStateIntervalHours();
        // A configured interval of zero or less turns this prompt off entirely.
        if (numHoursBetweenPermissionPromptsInt <= 0) {
            SecureWifiIntentService.LOG.debug("Secure: checkReadPhoneState() YML not configured to show");
            return;
        }
        if (list == null || list.isEmpty()) {
            // An empty or null list fails the state check; if that check does not throw, the
            // method still returns without prompting.
            Preconditions2.checkState(false, "Should only be called with non-empty list of licenses");
            return;
        }
        final boolean needsReadPhoneStatePermission = !PermissionUtils.hasPermissions(context, PermissionUtils.PHONE_STATE_PERMISSIONS);
        SecureWifiIntentService.LOG.warn("Secure: checkReadPhoneState() needsReadPhoneStatePermission={}", needsReadPhoneStatePermission);
        if (!needsReadPhoneStatePermission) {
            return;
        }
        boolean hasCancelled = false;
        boolean hasLicenseExpiration = false;
        for (final ProductLicense license : (List<ProductLicense>) list) {
            if (license.hasExpiration()) {
                hasLicenseExpiration = true;
            }
            if (license.isCancelled()) {
                hasCancelled = true;
            }
        }
        SecureWifiIntentService.LOG.warn("Secure: checkReadPhoneState() hasCancelled={}, hasLicenseExpiration={}", hasCancelled, hasLicenseExpiration);
        // A single cancelled license blocks the prompt even when other licenses have an
        // expiration.
        if (!hasLicenseExpiration || hasCancelled) {
            return;
        }
        final long lastNotificationTimeMillis = this.moboSharedPrefs.getLong(PrefKey.READ_PHONE_STATE_LAST_PROMPT_AT_MILLIS);
        // Integer division rounds down to whole hours. Example: last prompt 5.9 hours ago with an
        // interval of 6 gives 5, which is less than 6, so there is no prompt.
        final long hoursSinceLastNotification = (System.currentTimeMillis() - lastNotificationTimeMillis) / 3600000L;
        final boolean canPrompt = hoursSinceLastNotification >= numHoursBetweenPermissionPromptsInt;
        SecureWifiIntentService.LOG.warn("Secure: checkReadPhoneState() hoursSinceLastPrompt={}, promptReadPhoneStateIntervalHours={}, canPrompt={}", hoursSinceLastNotification, numHoursBetweenPermissionPromptsInt, canPrompt);
        if (canPrompt) {
            // The timestamp is written before the notification is built, so the interval restarts
            // even when isNotificationAllowed then stops it from being posted.
            this.moboSharedPrefs.putLong(PrefKey.READ_PHONE_STATE_LAST_PROMPT_AT_MILLIS, System.currentTimeMillis());
            this.showReadPhoneStateNotification();
        }
    }

    /**
     * Does nothing when the flag is false. When it is true, it activates the client context and
     * enables the service, unless the restart limiter reports too many recent restarts.
     */
    public void enableServiceIfLicensed(final boolean b) {
        if (b) {
            if (RestartLimiter.exceedsMaxRestartFrequency(this.moboSharedPrefs, MoboConfigInstance.get().getGlobal())) {
                SecureWifiIntentService.LOG.warn("SWIS exceedMaxRestartFrequency !start");
                return;
            }
            SecureWifiIntentService.LOG.warn("License active, enabling secure wi-fi");
            this.clientContext.activate();
            ServiceManager.enableAndNotify(this.moboSharedPrefs, this.getApplicationContext(), this.licenseManager);
        }
    }

    /**
     * Runs only when at least one local license exists. It first syncs the license state and, on
     * Wi-Fi, decides between starting protection, a purchase alert and an auto-secure prompt.
     * Several early returns rate-limit or suppress these prompts.
     */
    public void checkWifiAndLicenseState(final List list, final boolean b, Constants.VpnEvent eventTrigger) {
        SecureWifiIntentService.LOG.debug("checkWifiAndLicenseState()");
        // Records whether the license server was last reachable; this decides whether the caller's
        // licensed flag or the locally stored ENCRYPT feature is trusted.
        final boolean serverReachable = this.moboSharedPrefs.getBoolean(PrefKey.LICENSES_SERVER_REACHABLE);
        if (list != null && !list.isEmpty()) {
            boolean shouldShowPurchaseAlert = false;
            // Stops at the first license that allows a purchase alert; one is enough to allow
            // purchase prompts below.
            for (final ProductLicense license : (List<ProductLicense>) list) {
                if (license.canShowPurchaseAlert()) {
                    shouldShowPurchaseAlert = true;
                    break;
                }
            }
            // When the server was unreachable, the caller's flag is ignored and entitlement comes
            // from the locally stored ENCRYPT feature.
            final boolean licensed = (serverReachable ? b : LicenseHelper.isFeatureAvailable(this.moboSharedPrefs, FeatureType.ENCRYPT));
            // LICENSE_ACTIVE is rewritten, and LICENSES_CHANGE sent, only when the value actually
            // changes, so repeated events with the same state send no extra notifications.
            if (licensed != this.moboSharedPrefs.getBoolean(PrefKey.LICENSE_ACTIVE)) {
                this.moboSharedPrefs.putBoolean(PrefKey.LICENSE_ACTIVE, licensed);
                this.licenseManager.notifyEvent(Constants.VpnEvent.LICENSES_CHANGE);
            }
            // Called on every pass, not only when the state changes, so a licensed user gets an
            // enable attempt (subject to the restart limiter) each time.
            this.enableServiceIfLicensed(licensed);
            if (this.connectionState.getConnectionType().equals(ConnectionType.WIFI)) {
                // The permission prompt is considered only on connection changes, not on other
                // triggers.
                if (eventTrigger.equals(Constants.VpnEvent.CONNECTION_CHANGE)) {
                    checkReadPhoneState(this.appContext, list);
                }
                boolean isWifiUnsecured = !this.networkMonitor.getCurrentState().isSecure();
                // Where the connection mode is not supported, "unsecured" means only that the
                // network was captive, not the reported security state.
                if (!ConnectionModeHelper.isSupported(this.getApplicationContext(), this.moboSharedPrefs)) {
                    isWifiUnsecured = this.connectionState.wasCaptive();
                    SecureWifiIntentService.LOG.warn("isWifiUnsecured set from wasCaptive(): {}", isWifiUnsecured);
                }
                final String normalizeWifiSsid = TextUtils2.normalize(this.wifiInfo.getCurrentSsid());
                // A known SSID is gated by its own do-not-warn setting. An empty SSID is gated
                // instead by the time interval for unlicensed prompts.
                if (!normalizeWifiSsid.isEmpty()) {
                    if (!this.wifiInfo.shouldWarn(normalizeWifiSsid)) {
                        SecureWifiIntentService.LOG.warn("should not warn {}", normalizeWifiSsid);
                        return;
                    }
                }
                else if (!LicensePromptHelper.shouldPrompt(this.moboSharedPrefs, PrefKey.LAST_UNLICENSED_PROMPT_MILLS)) {
                    SecureWifiIntentService.LOG.warn("Skipping unsecured wifi prompt for interval");
                    return;
                }
                // Being in the background only logs and continues. The captive-portal check runs,
                // and can stop the method, only while the app is in the foreground.
                if (!this.redirectHandler.isForeground()) {
                    SecureWifiIntentService.LOG.warn("Skipping CP, not foreground");
                }
                else if (CaptivePortalHandler.isCaptivePortal()) {
                    SecureWifiIntentService.LOG.warn("WiFi still captive, not warning: {}", normalizeWifiSsid);
                    return;
                }
                final String subtype = this.networkMonitor.getCurrentState().getSubtype();
                final SecuritySubType secType = this.networkMonitor.getCurrentState().getSecuritySubType();
                final ArrayList actions = new ArrayList();
                final ArrayList options = new ArrayList();
                // On an unsecured network, a licensed user whose protection is off gets command
                // 301 sent to this package. An unlicensed user gets a purchase alert, but only if
                // some license allows one.
                if (isWifiUnsecured) {
                    if (licensed) {
                        if (!this.settingsStore.isSecureOn()) {
                            // The broadcast is limited to this app's own package by setPackage
                            // below.
                            final Intent vpnActionIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command", 301);
                            vpnActionIntent.setPackage(this.getPackageName());
                            this.sendBroadcast(vpnActionIntent);
                        }
                    }
                    else if (shouldShowPurchaseAlert) {
                        // The last argument is !isWifiUnsecured, which is false inside this
                        // branch, so the onboarding check in showUnsecuredWifiAlert never blocks
                        // here. The prompt time is stored only when the alert was actually shown.
                        if (showUnsecuredWifiAlert(eventTrigger, list, normalizeWifiSsid, actions, options, subtype, secType, !isWifiUnsecured)) {
                            this.moboSharedPrefs.putLong(PrefKey.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
                        }
                    }
                }
                else if (this.moboSharedPrefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS)) {
                    final boolean alreadySecured = this.wifiInfo.isAutoSecured(normalizeWifiSsid, this.networkMonitor.getCurrentState().getSubtype());
                    // These options are added before the early returns below, but they are used
                    // only if the method reaches the prompt.
                    options.add(SecureWifiAction.ADD_DO_NOT_WARN);
                    options.add(SecureWifiAction.REMOVE_FROM_AUTO_SECURE);
                    // A licensed user on a network already in auto-secure needs no prompt.
                    if (licensed && alreadySecured) {
                        return;
                    }
                    if (!this.shouldNotifyForTrigger(eventTrigger)) {
                        return;
                    }
                    // No prompt while the license manager reports a connection.
                    if (this.licenseManager.isConnected()) {
                        return;
                    }
                    if (licensed) {
                        actions.add(SecureWifiAction.ADD_TO_AUTO_SECURE);
                        actions.add(SecureWifiAction.LAUNCH_VPN);
                    }
                    else {
                        if (!shouldShowPurchaseAlert) {
                            return;
                        }
                        actions.add(SecureWifiAction.LAUNCH_SECURE_WIFI_ACTIVITY);
                        // Here the unlicensed prompt time is recorded before the prompt is shown,
                        // unlike the unsecured branch, which records it only after success.
                        this.moboSharedPrefs.putLong(PrefKey.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
                    }
                    SecureWifiIntentService.LOG.warn("Notify for secure");
                    // Shown with the onboarding flag true and no activity intent. The actions list
                    // differs for licensed and unlicensed users.
                    SecureWifiHeadsUpNotificationBroadcastReceiver.showAddSecurityPrompt(this.getApplicationContext(), actions, options, this.wifiInfo, this.moboSharedPrefs, subtype, secType, true, this.analytics, this.securityStatus.getCurrent(), this.platformRestrictions, this.clientContext, this.wifiAlertScheduler, null);
                }
                return;
            }
            SecureWifiIntentService.LOG.info("Not wifi, skipping");
            return;
        }
        SecureWifiIntentService.LOG.info("Do not proceed with wifi checking due to lack of any local licenses.");
    }

    /**
     * Activity launched for the unsecured alert; showUnsecuredWifiAlert gets it through this
     * method, so a subclass can return a different one.
     */
    public Class getUnsecuredActivityClass() {
        return UnsecuredWifiNetworkActivity.class;
    }

    /**
     * True only when the config flag is on and the trigger is CONNECTION_CHANGE or
     * CAPTIVE_PORTAL_LOGGED_IN. For example, LICENSES_CHANGE with the flag on gives false.
     */
    public boolean shouldNotifyForTrigger(final Constants.VpnEvent eventTrigger) {
        final boolean isShouldNotifyPurchaseOnConnectionChange = MoboConfigInstance.get().getGlobal().getSsidSettingsConfig().isShouldNotifyPurchaseOnConnectionChange();
        SecureWifiIntentService.LOG.debug("shouldNotifyForTrigger trigger={}, isShouldNotifyPurchaseOnConnectionChange={}", eventTrigger, isShouldNotifyPurchaseOnConnectionChange);
        return isShouldNotifyPurchaseOnConnectionChange && (eventTrigger == Constants.VpnEvent.CONNECTION_CHANGE || eventTrigger == Constants.VpnEvent.CAPTIVE_PORTAL_LOGGED_IN);
    }

    public boolean isSecureWifiPurchasingEnabled() {
        return this.moboSharedPrefs.getBoolean(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING);
    }

    @Override
    public Context getApplicationContext() {
        // Prefers the context set by initialize, so calls made after initialize use that context
        // and not the platform default.
        return (this.appContext == null) ? super.getApplicationContext() : this.appContext;
    }

    /**
     * Created lazily for the SECURE_WIFI billing category and cached in the field; later calls
     * return the same instance.
     */
    @Override
    public ProductManager getProductManager() {
        if (this.productManager == null) {
            this.productManager = this.productManagerFactory.getProductManager(BillingCategory.SECURE_WIFI, true);
        }
        return this.productManager;
    }

    /**
     * Returns true only when an alert was actually shown, on an activity or a notification;
     * callers use this to decide whether to record the prompt time. It adds to the caller's
     * actions and options lists.
     */
    public final boolean showUnsecuredWifiAlert(Constants.VpnEvent eventTrigger, List license, String ssid, ArrayList actions, ArrayList options, String subtype, SecuritySubType securitySubType, boolean isOnboarding) {
        if (!this.shouldNotifyForTrigger(eventTrigger)) {
            return false;
        }
        // Once the dialog has been shown, alerts for named networks stop. Networks with an empty
        // SSID can still be alerted, because the flag is set only for non-empty SSIDs.
        if (this.moboSharedPrefs.getBoolean(PrefKey.SECURITY_DIALOG_SHOWN)) {
            if (!ssid.isEmpty()) {
                return false;
            }
        }
        // The WIFI_PRIVACY preference must be on for any unsecured alert.
        if (!this.moboSharedPrefs.getBoolean(PrefKey.WIFI_PRIVACY)) {
            return false;
        }
        if (isOnboarding) {
            return false;
        }
        if (this.licenseManager.isConnected()) {
            return false;
        }
        SecureWifiIntentService.LOG.warn("Show unsecured alert: ssid={} subtype={} trigger={}", ssid, subtype, eventTrigger);
        this.analytics.onTimedEvent("SecureWifiIntentService", "01 - Unsecured WiFi prompt", null, -1L);
        if (!ssid.isEmpty()) {
            this.moboSharedPrefs.putBoolean(PrefKey.SECURITY_DIALOG_SHOWN, true);
        }
        final Intent unsecuredIntent = new Intent(this, getUnsecuredActivityClass());
        // NEW_TASK is required when starting an activity from a service.
        unsecuredIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extras are copied into new ArrayLists before being attached to the intent.
        if (this.pendingAlertTypes != null) {
            unsecuredIntent.putExtra(MmcCommunications.PRODUCTS_TABLE, new ArrayList(this.pendingAlertTypes));
        }
        if (license != null) {
            unsecuredIntent.putExtra(MmcCommunications.LICENSES_TABLE, new ArrayList(license));
        }
        unsecuredIntent.putExtra(MmcCommunications.SSID_KEY, ssid);
        // Up to API 28 (P) the activity is started directly. Later releases show a heads-up prompt
        // that carries the activity intent instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            SecureWifiIntentService.LOG.warn("Starting activity for unsecured wifi");
            this.startActivity(unsecuredIntent);
        }
        else {
            // Newer platforms get a heads-up notification instead of a direct activity start
            actions.add(SecureWifiAction.LAUNCH_SECURE_WIFI_ACTIVITY);
            // Where the connection mode is not supported, the prompt offers no options at all,
            // which removes any the caller had added; otherwise do-not-warn is added.
            if (!ConnectionModeHelper.isSupported(this.getApplicationContext(), this.moboSharedPrefs)) {
                options.clear();
            }
            else {
                options.add(SecureWifiAction.ADD_DO_NOT_WARN);
            }
            SecureWifiHeadsUpNotificationBroadcastReceiver.showAddSecurityPrompt(this.getApplicationContext(), actions, options, this.wifiInfo, this.moboSharedPrefs, subtype, securitySubType, isOnboarding, this.analytics, this.securityStatus.getCurrent(), this.platformRestrictions, this.clientContext, this.wifiAlertScheduler, unsecuredIntent);
        }
        SecureWifiIntentService.LOG.warn("Show unsecured alert: didAlert");
        return true;
    }

    /**
     * Builds a notification that, when tapped, opens NotificationHandlerActivity. That activity
     * receives a heads-up broadcast intent asking to launch the Secure Wi-Fi activity for the
     * phone-state permission. The notification is posted only if this notification type is
     * allowed.
     */
    public final void showReadPhoneStateNotification() {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.appContext);
        final int activeNotificationIcon = DrawableIds.ic_notification_swf;
        final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        final Intent headsUpIntent = new Intent();
        // The broadcast intent is limited to this app's package and is carried as an extra, not
        // sent here.
        headsUpIntent.setAction("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION");
        final ArrayList actions = new ArrayList();
        actions.add(SecureWifiAction.LAUNCH_SECURE_WIFI_ACTIVITY_FOR_READ_PHONE_STATE);
        headsUpIntent.putExtra("heads_up_notification_intent_extra_action", actions);
        headsUpIntent.setPackage(this.appContext.getPackageName());
        final Intent i = new Intent(this.appContext, NotificationHandlerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION", headsUpIntent);
        // FLAG_UPDATE_CURRENT: repeat prompts with request code 5 replace the extras of the
        // earlier pending intent.
        final PendingIntent headsUpPendingIntent = BroadcastHelper.createActivityPendingIntent(this.appContext, 5, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // Maximum priority, an empty vibration pattern and the default sound; the notification
        // clears itself when tapped.
        final NotificationCompat.Builder notificationBuilder = AppNotifications.newBuilder(this.appContext).setContentTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.permissionReadPhoneNotifTitle.name())).setContentText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.permissionReadPhoneNotifBody.name())).setContentIntent(headsUpPendingIntent).setSmallIcon(activeNotificationIcon).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX).setVibrate(new long[0]).setDefaults(NotificationCompat.DEFAULT_SOUND);
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // Big-text style repeats the body so long localized text is not cut off when the
        // notification is expanded.
        bigTextStyle.bigText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.permissionReadPhoneNotifBody.name()));
        notificationBuilder.setStyle(bigTextStyle);
        // The brand color is applied only outside night mode.
        final int nightModeFlags = this.appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES) {
            notificationBuilder.setColor(Color.parseColor(globalConfig.getBrandingConfig().getNotificationIconColorHex()));
        }
        SecureWifiIntentService.LOG.warn("Secure: Launching read phone state permission heads up");
        if (UiHelper.isNotificationAllowed(UiHelper.NotificationType.PERMISSION_READ_PHONE_STATE, this.moboSharedPrefs)) {
            // Uses the fixed id of the notification type, so a repeat prompt replaces the earlier
            // notification instead of stacking.
            notificationManager.notify(UiHelper.NotificationType.PERMISSION_READ_PHONE_STATE.getId(), notificationBuilder.build());
        }
    }
}
