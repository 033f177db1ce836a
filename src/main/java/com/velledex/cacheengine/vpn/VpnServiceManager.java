/*
 * Adds VPN behaviour to ServiceManager's broadcast handling. onReceive injects dependencies on
 * every broadcast, then routes the re-enable notification action and several ACTION_COMMAND codes
 * to its own handlers, passing everything else to the base class. Boot and package replacement
 * decide whether to start the VPN through startVpnServiceOrActivity, which records in HASVPN
 * whether the VPN could start without a consent intent. A failed service start on Wi-Fi may
 * schedule an add-security prompt, rate-limited by a stored timestamp. Upgrades also migrate
 * license dates, launch wizards and apply version features.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.VpnDetector;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants.VpnEvent;
import com.velledex.utilities.PrefValue;
import com.velledex.utilities.SettingsDefaults;
import com.velledex.utilities.exceptions.OtherVpnRunningException;

import java.text.ParseException;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.activation.AppNotifications;
import com.velledex.cacheengine.manager.UiHelper;
import app.activation.NetworkUtils2;
import billing.AbstractProductManagerFactory;
import app.cache3.CacheSettings;
import app.cache3.ProblemReportService;
import client.ClientContext;
import app.core.BillingCategory;
import app.core.LicensePromptHelper;
import app.core.NewFeatureController;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.SecureWifiAction;
import app.core.SecuritySubType;
import app.core.TaskScheduler;
import app.core.TextUtils2;
import app.core.TrialUtils;
import app.otp.VersionFeatureHelper;
import app.problemreport.ConnectionInfo;
import app.problemreport.NetworkConfig;
import app.problemreport.PlatformRestrictions;
import startup.VpnStateHolder;
import setupwizard.AbstractSetupWizard;
import app.subscription.SubscriptionListener;

public class VpnServiceManager extends ServiceManager
	{

	@Inject public CacheSettings licenseChecker;

	
	
	/**
	 * These static accessors let the anonymous Runnable in showAddSecurityNotification reach
	 * fields through VpnServiceManager.this. getNetworkStateHelper returns serviceStarter and
	 * getClientContext returns jobQueue.
	 */
	public static CacheSettings getLicenseChecker(VpnServiceManager manager)
		{

		return manager.licenseChecker;
		}
	
	
	public static PreferenceApi getMoboSharedPrefs(VpnServiceManager manager)
		{

		return manager.preferences;
		}
	
	public static PlatformRestrictions getNetworkStateHelper(VpnServiceManager manager)
	{
		return manager.serviceStarter;
	}
	

	public static ClientContext getClientContext(VpnServiceManager manager)
		{
		return manager.jobQueue;
		}
	
	@Inject public ConnectionInfo connectionInfo2;

	
	
	
	@Inject public SubscriptionListener secureWifiNotifier;
	

	
	@Inject public AbstractProductManagerFactory notificationScheduler;
	

	@Inject public ProblemReportService wizardState;
	

	@Inject public NewFeatureController featureIntroducer;
	

	@Inject public TrialUtils upgradeHandler;
	

	public VpnStateHolder vpnStateCache;
	
	public NetworkConfig networkConfig;
	
	@Inject public UiHelper wizardLauncher;
	
	
	
	public boolean isSecureWifiPurchasingEnabled()
		{
		// Gates checkDcpConfiguration at the bottom of this class.
		return preferences.getBoolean(PrefKey.ACTIVATE_SECURE_WIFI_PURCHASING);
		}
	
	public void showOptInWizardIfNeeded(Context context)
		{

		// The wizard launches only when the user has not opted in and the global setup-wizard
		// config also requires opt-in.
		if (!preferences.getBoolean(PrefKey.OPTIMIZE_OPTED_IN))
			{
			if (MoboConfigInstance
							.get()
							.getGlobal()
							.getSetupWizardConfig()
							.isOptInRequired())
				{
				logger.warn("Launching wizard to opt-in");

				launchWizard(context);
				}
			}
		}
		
	
	public void showWizardIfNeeded(Context context)
	{		
		/*
		 * launch the wizard when it is enabled or when there are still pending issues
		 */
		if (wizardState.isEnabled() || !wizardState
				.getIssues()
				.isEmpty())
		{
		  launchWizard(context);
		}
	}

	public final void showAddSecurityNotification(final Context context, ConnectionType connectionType,
			final String bssid, final SecuritySubType securitySubType)
		{

		// Single-element action lists, declared final so the Runnable below can capture them.
		final ArrayList<SecureWifiAction> launchActions = new ArrayList<SecureWifiAction>(Arrays
				.<SecureWifiAction> asList(SecureWifiAction.LAUNCH_SECURE_WIFI_ACTIVITY));
		final ArrayList<SecureWifiAction> doNotWarnActions = new ArrayList<SecureWifiAction>(Arrays
				.<SecureWifiAction> asList(SecureWifiAction.ADD_DO_NOT_WARN));

		logger.warn("VpnServiceManager showAddSecurityNotification, securitySubType: {}",
				securitySubType);

		// The prompt runs as a scheduled task rather than directly on the caller's path.
		TaskScheduler.INSTANCE.scheduleNow(new Runnable()
			{

				@Override
				public void run()
					{
					// Switches to the application context, which outlives a receiver or activity
					// context passed in.
					Context applicationContext = context.getApplicationContext();
					
					SecureWifiHeadsUpNotificationBroadcastReceiver.showAddSecurityPrompt(
																				applicationContext, 
																				launchActions, 
																				doNotWarnActions, 
																				getLicenseChecker(VpnServiceManager.this), 
																				getMoboSharedPrefs(VpnServiceManager.this), 
																				bssid, 
																				securitySubType, 
																				securitySubType.isSecure(), 
																				secureWifiNotifier, 
																				connectionInfo2.getCurrent(), 
																				getNetworkStateHelper(VpnServiceManager.this), 
																				getClientContext(VpnServiceManager.this), 
																				wizardLauncher,
																				null);
					}

			});

		}
	
	

	public void launchWizard(Context context)
		{

		Intent intent = AppNotifications.getWizardIntent(context);
		// getWizardIntent may return null, and then nothing is launched.
		if (intent != null)
			{
			context.startActivity(intent);
			}

		}
	
	
	
	public final void enableVpnFromNotification(Intent intent, Context context)
		{

		// ENABLED is written only when it is currently false.
		if (!preferences.getBoolean(PrefKey.ENABLED))
			{
			preferences.setBoolean(PrefKey.ENABLED, true);
			}

		// CLEAR_TASK with NEW_TASK replaces any existing task of the main activity with a fresh
		// one.
		Intent activityIntent = new Intent(context, jobQueue.getMainActivityClass())
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		context.startActivity(activityIntent);

		}
	
	
	public void startVpnServiceOrActivity(final Context context, PreferenceApi preferences,
			boolean fromStartup)
		{

		// Stays null only if prepareVpn returns null. If it throws, the catch returns before the
		// null check.
		Intent intent = null;
		try 
			{
			intent = VpnDetector.prepareVpn(context,
			/* PreferenceApi preferences */preferences,
			/* boolean fromStartup */fromStartup);
			} 
		catch (OtherVpnRunningException e) 
			{
			// When another VPN is running, HASVPN is cleared and the method returns without
			// sending any command.
			logger.error(
			  /* String message */"startVpnServiceOrActivity() error called BaseVpnCacheService.prepareVpn()",
			  /* Throwable error */e
			);

			this.preferences.setBoolean(PrefKey.HASVPN, false);
			return;
			}

		// A null intent means no user consent is needed, so HASVPN is set and command 111 is
		// sent; otherwise HASVPN is cleared and nothing starts.
		if (intent == null)
			{
			logger.debug("startVpnServiceOrActivity() HASVPN true");

			this.preferences.setBoolean(PrefKey.HASVPN, true);

			ServiceManager
				.sendCommand(context,
							 111);
			}
		else
			{
			logger.warn("startVpnServiceOrActivity() Setting HASVPN to false");

			this.preferences.setBoolean(PrefKey.HASVPN, false);
			}

		}
	
	
	
	
	

	@Override
	public void onServiceStartFailed(Context context)
		{
		Boolean licenseActive = preferences.getBoolean(PrefKey.LICENSE_ACTIVE);
		
		String ssid = NetworkUtils2.getSsid(context);
		
				
		// True when the SSID is empty or licenseChecker.isSecured(ssid) holds. An empty SSID
		// short-circuits, so isSecured is not called.
		Boolean shouldWarnSSID = (TextUtils2.isEmpty2(ssid) 
										|| licenseChecker.isSecured(ssid)) ? true : false;

		
		
		// One-element holder passed to getBssid. Its first element is read back afterwards as the
		// subtype handed to the prompt, and it starts as null.
		SecuritySubType[] securitySubTypeContainer = new SecuritySubType[] {null};
		// This local shares the type's name. The later WIFI comparison reads the constant through
		// the variable, which Java resolves to the static enum constant.
		ConnectionType ConnectionType = NetworkUtils2.getConnectionType(context);
		
		String
			bssid = 
				NetworkUtils2
					.getBssid(
							context,
							ConnectionType,
							securitySubTypeContainer,
							false);
		
		Boolean isWifiConnected = (ConnectionType == ConnectionType.WIFI) ? true : false;
		
		// Billing counts as enabled when the configured billing partner string is non-empty.
		Boolean isBillingEnabled = !TextUtils2.isEmpty2(MoboConfigInstance.get()
									.getGlobal()
									.getBillingConfig()
									.getBillingPartner());
		
		// Compared against LAST_UNLICENSED_PROMPT_MILLS, which is restamped below whenever the
		// prompt is scheduled.
		Boolean shouldPromptForInterval = LicensePromptHelper.shouldPrompt(preferences,
				PrefKey.LAST_UNLICENSED_PROMPT_MILLS);
		
		Boolean isMainUI = serviceController.isConnected();
		
		if (Preconditions2.isLoggingEnabled())
			logger.warn("checkForAddSecurityNotification, isBillingEnabled: {} isWifiConnected: {} shouldPromptForInterval: {} isMainUI: {} isLicenseActive: {} ssid: {} shouldWarnSSID: {}", isBillingEnabled, isWifiConnected, shouldPromptForInterval, isMainUI, licenseActive, ssid, shouldWarnSSID);
		
		
		// All six conditions must hold. For example, an active license yields no prompt and leaves
		// the timestamp unchanged.
		if (	isBillingEnabled
				&& isWifiConnected 
				&& shouldPromptForInterval
				&& !isMainUI
				&& !licenseActive
				&& shouldWarnSSID)
			{
			
			
			showAddSecurityNotification(context, ConnectionType, bssid, securitySubTypeContainer[0]);
			// Stamped after scheduling so shouldPrompt throttles the next attempt.
			preferences.setLong(PrefKey.LAST_UNLICENSED_PROMPT_MILLS, System.currentTimeMillis());
			}
		}

	@Override
	public void checkMultiUser(Context context)
		{
		reenable(context);
		}

	
	@Override
	public void onDeviceBoot(Context context)
		{
		super.onDeviceBoot(context);
		// Both flags are reset in one setValues call at boot. HASVPN stays false until
		// startVpnServiceOrActivity sets it.
		Map<PrefKey, PrefValue> map = new HashMap<PrefKey, PrefValue>();
		map.put(PrefKey.WHITELIST_SHOWN, new PrefValue(false));
		map.put(PrefKey.HASVPN, new PrefValue(false));

		preferences.setValues(map);

		// Restarts only when both ENABLE_ON_REBOOT and ENABLED are true, passing fromStartup as
		// true.
		if (preferences.getBoolean(PrefKey.ENABLE_ON_REBOOT) && preferences.getBoolean(PrefKey.ENABLED))
			{
			startVpnServiceOrActivity(context, preferences, true);
			}

		}

	@Override
	public void onReceive(Context context, Intent intent)
		{

		// Injection runs before any injected field is used by the branches below.
		ComponentProvider
			.INSTANCE
			.getComponent(context.getApplicationContext())
			.inject(this);
		
		// 500 is the value used when the extra is absent. It matches none of the codes below, so
		// such intents fall through to super.
		int command = intent.getIntExtra("com.velledex.cacheengine.command", 500);

		// The re-enable notification action is handled without looking at the command value.
		if (intent
			.getAction()
			.equals(
					"com.velledex.cacheengine.START_DISABLED_MELVINOR_NOTIFICATION"))
			{
			enableVpnFromNotification(intent, context);
			}
		else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND")
				&& command == 118)
			{
			// Commands 118 and 119 are first handled by super, then followed by a
			// serviceController call with CAPTIVE_PORTAL_CAPTIVE or CAPTIVE_PORTAL_LOGGED_IN
			// respectively.
			super.onReceive(context, intent);

			serviceController.isFeatureEnabled(VpnEvent.CAPTIVE_PORTAL_CAPTIVE);
			}
		else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND")
				&& command == 119)
			{
			super.onReceive(context, intent);

			serviceController.isFeatureEnabled(VpnEvent.CAPTIVE_PORTAL_LOGGED_IN);
			}
		else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND")
				&& command == 120)
			{
			// handled here without passing the command on to super
			serviceController.onSetupResult(true);
			}
		else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND")
				&& command == 127)
			{
			// handled here without passing the command on to super
			serviceController.reconnect(true, true);
			}
		else if (intent.getAction().equals("com.velledex.cacheengine.ACTION_COMMAND")
				&& command == 121)
			{
			// Like 120 it skips super, but it reports false.
			serviceController.onSetupResult(false);
			}
		else
			{
			// Any other action, or ACTION_COMMAND with an unmatched code, goes to the base class.
			super.onReceive(context, intent);
			}

		}

	
	
	
	
	
	@Override
	public void onPackageReplaced(Context context)
		{

		ServiceManager.logger.warn("onUpgrade");
		
		// Base upgrade handling runs before the VPN-specific steps.
		super.onPackageReplaced(context);
		// mark the EULA as navigated after an upgrade
		preferences.setBoolean(PrefKey.EULA_NAVIGATED, true);

		// carry a later service plan verify date over to the last license check time and reset it
		if(preferences.getLong(PrefKey.SERVICE_PLAN_VERIFY_DATE) 
				> preferences.getLong(PrefKey.LAST_LICENSE_CHECK_TIME))
			{
			// For example, a verify date of 2000 against a last check of 1000 moves 2000 into
			// LAST_LICENSE_CHECK_TIME and resets the verify date to DEFAULT_DATE.
			preferences
					.setLong(PrefKey.LAST_LICENSE_CHECK_TIME,
								preferences.getLong(PrefKey.SERVICE_PLAN_VERIFY_DATE));
			
			preferences
					.setLong(PrefKey.SERVICE_PLAN_VERIFY_DATE,
							SettingsDefaults.DEFAULT_DATE.getMillis());
			
			}
		
		if (preferences.getBoolean(PrefKey.ENABLED))
			{
			// Passes fromStartup as false, unlike the boot path.
			startVpnServiceOrActivity(
					/* Context context */context,
					/* PreferenceApi preferences */preferences,
					/* boolean fromStartup )*/false);
			}

		// Set to true on every package replacement.
		preferences
				.setBoolean(PrefKey.UPGRADE_TO_BLACKLIST,
			         true);

		AbstractSetupWizard
				.onUpgrade(preferences);

		// The wizard checks follow AbstractSetupWizard.onUpgrade, so they see the preferences it
		// updated.
		showWizardIfNeeded(context);

		showOptInWizardIfNeeded(context);
		
		upgradeHandler.handleUpgrade();
		
		VersionFeatureHelper.applyVersionFeatures(preferences, notificationSettings);
		
		// A ParseException from either call is only logged. If introduceVersionFeatures throws,
		// introduceFeatures is skipped.
		try 
			{
			VersionFeatureHelper.introduceVersionFeatures(preferences);
			featureIntroducer.introduceFeatures();
			}
		catch (ParseException e) 
			{
			logger.error("Unable to parse version to introduce features");
			}

		// refresh the Secure Wifi product state
		notificationScheduler
				.getProductManager(
							BillingCategory.SECURE_WIFI,
							true)
				.onUpgrade();
		
		}
	
	
	@Override
	public void checkDcpConfiguration(Context context)
		{
		// The base DCP check runs only when Secure Wifi purchasing is enabled.
		if (isSecureWifiPurchasingEnabled())
			{
			super.checkDcpConfiguration(context);
			}
		}
	
	
	
	
	
	
	}
