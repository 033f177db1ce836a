/*
 * Drives the VPN cache service's notifications. handleState chooses between the running
 * notification and the "disabled, re-enable" notification based on the service state.
 * doDcpAccessibleNotification and doOnWifiPrivacychanged show, update or cancel a separate Wifi
 * privacy notification, but only while forwarding over SSL is configured and traffic redirection
 * has started. A preference listener reacts to the notification-icon setting: it either shows both
 * notifications or clears them and takes the service out of the foreground. Dependencies are
 * injected in onCreateImpl after the base setup, and the service hands itself back as its own
 * MoboConfig callback.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.ConnectionModeHelper;
import com.velledex.cacheengine.VpnDetector;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiDownNotificationActivity;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.CacheService2.ServiceState2;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.manager.UiHelper.NotificationType;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.utilities.Constants.VpnEvent;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;

import app.bandwidth.SocketManager;
import broadcast.BroadcastHelper;
import app.core.PrefKey;
import app.resources.StringResources;
import app.resources2.Drawables;

public class VpnCacheService extends BaseVpnCacheService implements SocketManager,
		CommandListener, SimpleCallbackAPI<MoboConfig>, SharedPreferences.OnSharedPreferenceChangeListener
	{

	// ----- Notifications 

	private int getNotificationIcon()
		{

		// Shared by the running and the stopped cache-service notifications.
		return Drawables.ic_notify_silhouette;

		}

	private int getNotificationIconWiFiPrivacy()
		{

		// Used only for the Wifi privacy notification, so it is visually distinct from the
		// cache-service icon.
		return Drawables.icon_wifi_privacy_silhouette;
		}

	private Intent getTargetIntent()
		{

		// NEW_TASK is required because the activity is launched from a service context. SINGLE_TOP
		// with CLEAR_TOP brings an existing main activity forward instead of stacking a new copy.
		Intent targetIntent = new Intent(getApplicationContext(), clientContext.getMainActivityClass())
				.addFlags(BroadcastHelper.getExtraFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return targetIntent;
		}

	private void showServiceStoppedNotification()
		{
		// The notification is ongoing and carries an intent with the
		// START_DISABLED_MELVINOR_NOTIFICATION action. VpnServiceManager.onReceive matches that
		// action, turns ENABLED back on and opens the main activity.
		ServiceManager.showNotification(getApplicationContext(), UiHelper.NotificationType.CACHE_SERVICE,
		/* String title */LocalizedTextConfig.get(
				LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name()),
		/* String message */LocalizedTextConfig.get(
				LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name()),
		/* int iconId */getNotificationIcon(),
		/* Intent intent */new Intent("com.velledex.cacheengine.START_DISABLED_MELVINOR_NOTIFICATION"),
		/* boolean launchIntent */false,
		/* SettingsReader prefs */moboSharedPrefs,
		/* boolean onGoing */true);
		}

	/**
	 * All three conditions must hold. For example, forwarding on with SSL off gives false, and
	 * both callers then cancel the privacy notification.
	 */
	private boolean showWifiPrivacyNotification(DataCompressionProxyForwardingConfig dcpConfig)
		{
		return dcpConfig.isEnableForwarding()
				&& dcpConfig.isUseSSL()
				&& (serviceManagerState.getNetworkTrafficRedirectingState() == NetworkTrafficRedirectingState.STARTED);
		}

	/**
	 * Checks the DCP state and either cancels the Wifi privacy notification or shows it; when DCP is not
	 * accessible the Secure Wifi down screen is shown once.
	 */
	@Override
	public void doDcpAccessibleNotification(boolean isDcpAccessible)
		{
		// The config is looked up on every call for the current slot and effective optimization
		// level, so it reflects any slot change since the previous call.
		DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig(
				cacheEngineContext.getCurrentSlot(), moboSharedPrefs,
				effectiveOptimizationLevel);

		if (!showWifiPrivacyNotification(dcpConfig))
			{
			// Cancelled whenever the forwarding, SSL or redirect conditions fail, whatever
			// isDcpAccessible says.
			ServiceManager.cancelNotification(getApplicationContext(),
					NotificationType.WIFI_PRIVACY);
			}
		else
			{
			if (isDcpAccessible)
				{
				// reset the flag so that the down screen can be shown again if DCP becomes inaccessible
				moboSharedPrefs.setBoolean(PrefKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, false);
				// The accessible text is built from the SSID template and ssidPrefs, with the
				// plain accessible text passed as the alternative.
				ServiceManager.showNotificationDirect(getApplicationContext(),
						NotificationType.WIFI_PRIVACY, getString(StringResources.wifi_privacy_notification_header),
						ConnectionModeHelper.formatWithSsid(
								getString(StringResources.wifi_privacy_notification_content_with_ssid),
								ssidPrefs, getString(StringResources.wifi_privacy_notification_content_dcp_accessible)),
						getNotificationIconWiFiPrivacy(), getTargetIntent(), false, moboSharedPrefs,
						true);
				}
			else
				{
				// The not-accessible text has no SSID in it. The notification stays ongoing so the
				// user keeps seeing that DCP is down.
				ServiceManager.showNotificationDirect(getApplicationContext(),
						NotificationType.WIFI_PRIVACY, getString(StringResources.wifi_privacy_notification_header),
						getString(StringResources.wifi_privacy_notification_content_dcp_not_accessible),
						getNotificationIconWiFiPrivacy(), getTargetIntent(), false, moboSharedPrefs,
						true);

				// Show the Secure Wifi down screen to inform the user that traffic cannot be redirected via DCP
				if (dcpConfig.isUseSSL() && dcpConfig.isEnableForwarding()
						&& !moboSharedPrefs.getBoolean(PrefKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN))
					{
					// CLEAR_TASK together with NEW_TASK starts the down screen in a fresh task,
					// discarding whatever that task held before.
					startActivity(new Intent(getApplicationContext(),
							SecureWifiDownNotificationActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TASK));

					// Set this preference so that it is not shown again
					moboSharedPrefs.setBoolean(PrefKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, true);
					}
				}
			}
		}

	/**
	 * Shows or clears the Wifi privacy notification depending on the given flag, the DCP configuration
	 * and the service state.
	 */
	@Override
	public void doOnWifiPrivacychanged(boolean isWifiConnected)
		{
		// Same per-call config lookup as in doDcpAccessibleNotification, so the two methods judge
		// the same conditions.
		DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig(
				cacheEngineContext.getCurrentSlot(), moboSharedPrefs,
				effectiveOptimizationLevel);

		// If Wi-Fi is not connected or the privacy conditions fail, the else branch cancels the
		// notification.
		if (isWifiConnected && showWifiPrivacyNotification(dcpConfig))
			{

			// STARTING is accepted only once VpnDetector reports the VPN as active. In any other
			// state nothing is shown and an existing notification is left as it is.
			ServiceState2 mCurrentState = serviceManagerState.getState();
			if (mCurrentState == ServiceState2.STARTED
					|| (mCurrentState == ServiceState2.STARTING && VpnDetector.isVpnActive(
							getApplicationContext(), moboSharedPrefs)))
				{
				ServiceManager.showNotificationDirect(getApplicationContext(),
						NotificationType.WIFI_PRIVACY, getString(StringResources.wifi_privacy_notification_header),
						ConnectionModeHelper.formatWithSsid(
								getString(StringResources.wifi_privacy_notification_content_with_ssid),
								ssidPrefs, getString(StringResources.wifi_privacy_notification_content_dcp_accessible)),
						getNotificationIconWiFiPrivacy(), getTargetIntent(), false, moboSharedPrefs,
						true);
				}
			}
		else
			{
			LOGGER.warn("doOnWifiPrivacyChanged, clear notification");
			ServiceManager.cancelNotification(getApplicationContext(),
					NotificationType.WIFI_PRIVACY);
			}
		}

	@Override
	public void handleState()
		{
		// Built up front but used only by the running notification in the default branch.
		Intent targetIntent = getTargetIntent();

		CacheService2.ServiceState2 state = serviceManagerState.getState();

		// Only STOPPED is singled out; every other state takes the default branch.
		switch (state)
			{
			case STOPPED:
				// The privacy notification is shown only while redirection has started, so it is
				// removed together with the service notification.
				showServiceStoppedNotification();
				ServiceManager.cancelNotification(getApplicationContext(),
						NotificationType.WIFI_PRIVACY);
				break;
			default:

				// The running notification needs SERVICE_STATE_UPDATE to be inactive and a VPN to
				// be detected. For example, a STARTING state with no active VPN still gets the
				// stopped notification.
				if (!(serviceManagerState
						.isFeatureActive(VpnEvent.SERVICE_STATE_UPDATE))
						&& VpnDetector.isVpnActive(getApplicationContext(), moboSharedPrefs))
					{

					ServiceManager.showNotificationDirect(getApplicationContext(),
							NotificationType.CACHE_SERVICE,
							getString(StringResources.notification_cache_header),
							getString(StringResources.notification_cache_content), getNotificationIcon(), targetIntent,
							false, moboSharedPrefs, true);
					}
				else
					showServiceStoppedNotification();
				break;
			}
		}
	
	
	@Override
	public void onCreateImpl()
		{
		// The base setup runs before injection fills in the dependencies that the notification
		// methods read later.
		super.onCreateImpl();

		ComponentProvider
			.INSTANCE
			.getComponent(getApplicationContext())
			.inject(this);
		
		}

	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
		// The base listener runs for every key; only the notification-icon key is handled further
		// here.
		super.onSharedPreferenceChanged(prefs, key);

		PrefKey guiIconKey = PrefKey.GUI_NOTIFICATION_ICON_SHOW;
		// The key comparison ignores case.
		if (key.equalsIgnoreCase(guiIconKey.getKey()))
			{
			if (moboSharedPrefs.getBoolean(guiIconKey))
				{
				String title = getString(StringResources.notification_cache_header);
				String text = getString(StringResources.notification_cache_content);
				// In the STOPPED state the disabled texts are used instead. Unlike
				// showServiceStoppedNotification, the re-enable text here is passed through
				// uiHelper.formatMessage.
				if (serviceManagerState.getState() == ServiceState2.STOPPED)
					{
					title = LocalizedTextConfig.get(
							LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name());
					text = uiHelper.formatMessage(LocalizedTextConfig.get(
							LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name()));
					}

				// The re-enable broadcast intent is attached in every state, including while
				// running.
				ServiceManager.showNotificationDirect(getApplicationContext(),
						NotificationType.CACHE_SERVICE, title, text,
						getNotificationIcon(),
						new Intent("com.velledex.cacheengine.START_DISABLED_MELVINOR_NOTIFICATION"),
						false, moboSharedPrefs, true);
				// Re-evaluates the privacy notification against the current Wi-Fi state so it
				// reappears together with the service notification.
				doOnWifiPrivacychanged(featureManager.isWifiConnected());
				}
			else
				{
				// Turning the icon off removes both notifications. stopForeground(true) also drops
				// the foreground notification.
				ServiceManager.cancelNotification(getApplicationContext(),
						NotificationType.WIFI_PRIVACY);
				uiHelper.clearNotification(NotificationType.CACHE_SERVICE);
				LOGGER.debug("SVC: stopForeground");
				stopForeground(true);
				}
			}

		}
	
	
	@Override
	public SimpleCallbackAPI<MoboConfig> getSimpleCallbackAPI()
		{
		// The service is its own MoboConfig callback, so config results are delivered to this
		// instance.
		return this;
		}
	}
