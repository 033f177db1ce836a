package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.dish.DlpBillingConfig;
import com.velledex.common.config.smf.SSWFWebConfig;
import com.velledex.common.config.smf.SwfUiConfig;
import com.velledex.common.config.tmo.TmoBillingConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.DnsBlockNotifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.core.ConnectionInfo;
import core.FeatureType;
import app.core.NetworkUtils2;
import app.core.Preconditions2;
import app.core.PreferenceApi;

public class GlobalConfig implements MoboConfigBase {

	private Map<String, String> cpCheckHeaders;

	private CaptivePortalCheckConfig[] captivePortalChecks;

	private int EULAMaxTimesShown;

	private long EULAShowDelayMs;

	private String EULAText;

	private String EULATermsAndConditions;

	private String usageStatsText;

	private String jsonUrl;

	private long updateWaitTime;

	@Deprecated
	private boolean wifiPrivacy;

	private boolean placeShifting;

	private boolean activateSecureWifiPurchasing;

	private boolean showNotificationBar;

	private String debugMode;

	private String serverRegion;

	private boolean perSiteShowing;

	private boolean enableOnReboot;

	private boolean saveToSdCard;

	@Deprecated
	private long maxServerQuota;

	@Deprecated
	private int maxServerQuotaRange;

	private boolean wifiVideoThrottling;

	private boolean allowWifiCompression;

	private boolean licenseActive;

	private long productUpdateInterval;

	private long licenseUpdateInterval;

	private long bandwidthInBitsMilliseconds;

	private double bandwidthMultiplier;

	private boolean allowTethering;

	private long minVideoSizeThreshold;

	private long minRestartTimeSpan;

	private boolean autoUpdate;

	private long secondsBeforeNewWifiSession;

	private String[] allowOptimizationByMccMnc;

	private String[] mccmncForSmf;

	private long vpnThreadWaitMS;

	private boolean promptAccessCoarseLocation;

	private boolean promptAccessFineLocation;

	private boolean promptReadPhoneState;

	private int retryPurchaseSyncTimes;

	private long retryPurchaseSyncDelay;

	@Deprecated
	private boolean hideSafeWeb;

	@Deprecated
	private boolean hideDataSaver;

	@Deprecated
	private boolean hideSecureWifi;

	@Deprecated
	private boolean hideWifiBoost;

	private FeatureUIConfig featureUI;

	private UserMessagingConfig userMessagingConfig;

	private FeatureConfig feature;

	@Deprecated
	private boolean useAkamaiWebApi;

	private boolean enableDevOptions;

	private long proxyManagerAlarmInterval;

	private boolean enableProxyManager;

	private long checkLicenseBeforeExpirationTimeInMillis;

	private long licenseCheckIntervalBeforeExpirationInMillis;

	private long iTuneslicenseCheckIntervalBeforeExpirationInMillis;

	private long licenseResubscribeAttemptIntervalInMillis;

	private long communicationErrorRetryIntervalInMillis;

	private long activityDetectionIntervalMillis;

	private boolean enableActivityDetection;

	private boolean sendDcpDisableBroadcast;

	private String[] ipv6BlacklistModels;

	private RestrictNetworkConfig restrictNetworkConfig;

	private DataWhitelistAppConfig[] optimizeAppsWhitelist;

	private DataWhitelistDomainConfig[] optimizeDomainsWhitelist;

	private DataWhitelistUpdateNotificationConfig whitelistUpdateNotificationConfig;

	@Deprecated
	private String billingProvidersSupported[];

	private FenraNixDetectionConfig fenraNixDetectionConfig;

	private SimRestrictionConfig simRestrictionConfig;

	private long delayForShowingVpnPromptMs;

	private int updateNotificationMaxShowTimes;

	private long updateNotificationIntervalTime;

	private int freePeriod;

	private String naiDomain;

	private String partner;

	private AccountInfoConfig accountInfoConfig;

	private String brand;

	private BrandingConfig brandingConfig;

	private Map<String, String> supportedBillingMethods;

	private BillingConfig billingConfig;

	private WifiBondingConfig wifiBonding;

	private boolean takeOverAnotherActiveVpn;

	private boolean protectSecureWifis;

	@Deprecated
	private boolean autoWhitelistSecureWifis;

	private SSIDSettingsConfig ssidSettingsConfig;

	private boolean wifiAllowed;

	private boolean cellularAllowed;

	private String chromeUserAgentRegEx;

	private long mmcRegistrationWaitTimeoutMillis;

	private BlacklistConfig blacklistConfig;

	private int unexpectedInitializationDisableThreshold;

	private int unexpectedInitializationDisablePeriodMillis;

	private int shutdownFrequencyDisableThreshold;

	private int shutdownFrequencyDisablePeriodMillis;

	private int autoReenableDelayMillis;

	private int cacheUsageConsistencyCheckIntervalHours;

	private int cacheUsageMaxLastAccessTimeAgeDays;

	private boolean enabledDefault;

	private long internalDcpPollingDelay;

	private int wifiSessionsReportingPeriodDays;

	private boolean forceVpn;

	private boolean send502Response;

	private boolean send502ResponseForTunnel;

	private long healthCheckDelayMs;

	private int healthCheckTimeoutMs;

	private Integer processWatcherRmiTimeout;

	private int startupDelay;

	// days
	private int blockedDomainsCutoffDays;

	private ByteBufferPoolConfig byteBufferPoolConfig;

	private boolean forwardAllCellularTraffic;

	private String pbk;

	public GlobalConfig() {
		cpCheckHeaders = Collections.singletonMap("User-Agent", "Mozilla/4.0");
		captivePortalChecks = new CaptivePortalCheckConfig[] { new CaptivePortalCheckConfig("http://cdn.example/cpcheck.txt", cpCheckHeaders, 200, "mobo cp success\r\n")};
		EULAMaxTimesShown = 3;
		// 259200000 ms is 3 days.
		EULAShowDelayMs = 259200000L;
		EULAText = "EULA sample";
		EULATermsAndConditions = "EULA Terms and Conditions sample";
		usageStatsText = " Usage stats text";
		jsonUrl = "https://cdn.example/config/updater.json";
		updateWaitTime = 60000L;
		wifiPrivacy = true;
		placeShifting = false;
		activateSecureWifiPurchasing = false;
		showNotificationBar = false;
		debugMode = "0";
		serverRegion = NetworkUtils2.AUTO.toString();
		perSiteShowing = false;
		enableOnReboot = true;
		saveToSdCard = false;
		maxServerQuota = Long.MAX_VALUE;
		maxServerQuotaRange = 30;
		wifiVideoThrottling = false;
		allowWifiCompression = false;
		licenseActive = true;
		// 86400000 ms is 24 hours; the license update interval below uses the same value.
		productUpdateInterval = 86400000L;
		licenseUpdateInterval = 86400000L;
		bandwidthInBitsMilliseconds = 10L;
		bandwidthMultiplier = 1.25;
		allowTethering = true;
		minVideoSizeThreshold = 25000L;
		minRestartTimeSpan = 300000L;
		autoUpdate = true;
		secondsBeforeNewWifiSession = 60L;
		allowOptimizationByMccMnc = new String[] { "310120" };
		mccmncForSmf = new String[] { "310120" };
		vpnThreadWaitMS = 10000L;
		promptAccessCoarseLocation = false;
		promptAccessFineLocation = false;
		promptReadPhoneState = false;
		retryPurchaseSyncTimes = 10;
		retryPurchaseSyncDelay = 300000L;
		hideSafeWeb = false;
		hideDataSaver = false;
		hideSecureWifi = false;
		hideWifiBoost = false;
		featureUI = new FeatureUIConfig();
		userMessagingConfig = new UserMessagingConfig();
		feature = new FeatureConfig();
		useAkamaiWebApi = false;
		enableDevOptions = false;
		proxyManagerAlarmInterval = 60000L;
		enableProxyManager = false;
		// 172800000 ms is 48 hours before expiration; checks in that window run every 21600000 ms,
		// which is 6 hours.
		checkLicenseBeforeExpirationTimeInMillis = 172800000L;
		licenseCheckIntervalBeforeExpirationInMillis = 21600000L;
		iTuneslicenseCheckIntervalBeforeExpirationInMillis = 300000L;
		licenseResubscribeAttemptIntervalInMillis = 86400000L;
		communicationErrorRetryIntervalInMillis = 300000L;
		activityDetectionIntervalMillis = 30000L;
		enableActivityDetection = false;
		sendDcpDisableBroadcast = false;
		ipv6BlacklistModels = new String[] { "(?i)LG-D850" };
		restrictNetworkConfig = new RestrictNetworkConfig();
		optimizeAppsWhitelist = new DataWhitelistAppConfig[0];
		optimizeDomainsWhitelist = new DataWhitelistDomainConfig[0];
		whitelistUpdateNotificationConfig = new DataWhitelistUpdateNotificationConfig();
		billingProvidersSupported = new String[] { ProductBillingMethod.GOOGLE_PLAY_STORE.toString() };
		fenraNixDetectionConfig = new FenraNixDetectionConfig();
		simRestrictionConfig = new SimRestrictionConfig();
		delayForShowingVpnPromptMs = 10000L;
		updateNotificationMaxShowTimes = 2;
		// 604800000 ms is 7 days between update notifications.
		updateNotificationIntervalTime = 604800000L;
		freePeriod = 0;
		naiDomain = null;
		partner = "";
		accountInfoConfig = new AccountInfoConfig();
		brand = "";
		brandingConfig = new BrandingConfig();
		// A LinkedHashMap keeps billing methods in insertion order for anything that iterates
		// them.
		supportedBillingMethods = new LinkedHashMap<String, String>() {
			{
				put("GooglePlayStore", "GOOGLE_PLAY_STORE");
			}
		};
		billingConfig = new BillingConfig();
		wifiBonding = new WifiBondingConfig();
		takeOverAnotherActiveVpn = false;
		protectSecureWifis = true;
		autoWhitelistSecureWifis = false;
		ssidSettingsConfig = new SSIDSettingsConfig();
		wifiAllowed = true;
		cellularAllowed = true;
		chromeUserAgentRegEx = "(?i).*chrome.*";
		mmcRegistrationWaitTimeoutMillis = 300000L;
		blacklistConfig = new BlacklistConfig();
		unexpectedInitializationDisableThreshold = 5;
		unexpectedInitializationDisablePeriodMillis = 300000;
		shutdownFrequencyDisableThreshold = 3;
		shutdownFrequencyDisablePeriodMillis = 1000;
		autoReenableDelayMillis = 3600000;
		cacheUsageConsistencyCheckIntervalHours = 24;
		cacheUsageMaxLastAccessTimeAgeDays = 30;
		enabledDefault = false;
		internalDcpPollingDelay = 5000L;
		wifiSessionsReportingPeriodDays = 30;
		forceVpn = false;
		send502Response = true;
		send502ResponseForTunnel = false;
		healthCheckDelayMs = 1000L;
		healthCheckTimeoutMs = 3000;
		processWatcherRmiTimeout = 60000;
		startupDelay = 0;
		blockedDomainsCutoffDays = 60;
		byteBufferPoolConfig = new ByteBufferPoolConfig();
		forwardAllCellularTraffic = false;
		vpnOperatingMode = true;
		
		pbk = "zp5SqzKztptx7ws9majhS2YARhrrTBc02o3XwbCv";
		
		pb1 = "F18CNCM2fggcP1scdkcECB8KAVkHcG4QFBwiESANCF5oPl8LTlY6OUhbfDYoP302JAY7OVA4JnQYDAAC";
		pb2 = "QhNQMjU+fg0dGCUBdUc7fD8tAjsLeAARMwZZKAN0DwBiF3k0IRYpARUWACkEEz0QLgo7PlQBRHgDEDAw";
		pb3 = "HjRgIjpOPCoCHQFLRDkcDQYPIw8HcCMJHD8YQGEXMAZULQU3FDskEhETDBxJNR0THylCIV4iNldYLAUOGnUwBgIQKAdjCTFBfTdyDDwgCDQsGAIqKTA9KkYTLTBBDx8LAAJeWQ==";
		pb4 = "TBsAZgYrCk8FNjYNARIlVCoZWyQXBjxyYwBKNGAhD2Q=";
		pb5 = "PBZRZgk9KE4HNiM7URtHdg==";
		
		sswfWebConfig = new SSWFWebConfig();
		dlpBilling = new DlpBillingConfig();
		tmoBilling = new TmoBillingConfig();
		vpnResumePermissionPrompt = true;
		dnsTimeoutMs = 2000;
		trackWifiApLocation = false;
		enableGpsPrompt = "GPS is disabled: go to enabled it?";
		locationRequestTimeoutMS = 30000L;
		locationRequestMaxUpdates = 2;
		notifications = new NotificationsConfig();
		setupWizardConfig = new SetupWizardConfig();
		activationEmailConfig = new ActivationEmailConfig();
		externalLinks = new ExternalLinks();
		collectionMode = false;
		openWifiDetectionConfig = new OpenWifiDetectionConfig();
		useHotspotHelper = false;
		excludedHosts = new String[0];
		trial = new TrialConfig();
		menuConfig = new MenuConfig();
		toggleEnabledUIConfig = new ToggleEnabledUIConfig();
		authProviders = new LinkedHashMap<>();
		registrationConfig = new RegistrationConfig();
		channelWorkers = 2;
		connPollerAlarmInterval = 0;
		dataCollectionPromptConfig = new DataCollectionPromptConfig();
		managedConfiguration = new ManagedConfigurationConfig();
		dataUsageAggregatorConfig = new DataUsageAggregatorConfig();
		swfUiConfig = new SwfUiConfig();
		disableNotifications = false;
		devicePosture = new DevicePostureConfig();

		// Test setup runs last so it overrides the defaults assigned above.
		if (Platform.isUnitTest()) {
			doTestSetup();
		}
	}

	private void addProxyHosts(Set<String> hostSet, DataCompressionProxyForwardingConfig config) {
		hostSet.addAll(config.getProxyHostnameMap().values());
		hostSet.addAll(config.getMaxProxyHostnameMap().values());
	}

	@Deprecated
	private boolean isFeatureDisplayed(FeatureType featureType) {
		if (featureUI != null) {
			return featureUI.isFeatureDisplayed(featureType);
		}
		return false;
	}

	/**
	 * Resets the bypass subnets of the given forwarding configs to the server CIDRs
	 * of the DNS block detection config for the connection type, if there are any.
	 */
	private void updateProxyBypass(PreferenceApi preferenceService, DataCompressionProxyForwardingConfig[] proxyForwardingConfigs, ConnectionType connectionType) {
		// Callers must pass a non-empty array; every element is dereferenced below, so a null
		// entry fails on the reset loop.
		Preconditions2.checkState(proxyForwardingConfigs != null && proxyForwardingConfigs.length > 0);
		
		DnsProtocolConfig.BlockDetectionConfig dnsBlockConfig = DnsBlockNotifier.getBlockDetectionConfig(preferenceService, connectionType);
		if (dnsBlockConfig != null) {
			String[] dnsServers = dnsBlockConfig.getServerCidrs();
			if (dnsServers != null) {
				// All configs are reset before any CIDR is added, so bypass subnets from an
				// earlier connection type never carry over. If the block config or its CIDR list
				// is null, the existing subnets are left untouched.
				for (DataCompressionProxyForwardingConfig proxyForwardingConfig : proxyForwardingConfigs) {
					proxyForwardingConfig.initializeProxyBypassSubnets();
				}
				for (String dnsServer : dnsServers) {
					for (DataCompressionProxyForwardingConfig proxyForwardingConfig : proxyForwardingConfigs) {
						try {
							proxyForwardingConfig.addProxyBypassSubnetChecked(dnsServer);
						} catch (InvalidInputException e) {
							// An invalid CIDR here fails the state check rather than being
							// skipped; the loop does not continue past it when checks are enabled.
							Preconditions2.checkStateFormatted(false, "Can't happen if YML validated at startup and new ones as runtime checked before being added: {} {}", dnsServer, e.getMessage());
						}
					}
				}
			}
		}
	}
	
	public void addProxyBypass(String subnet) throws InvalidInputException {
		// Each subnet is added to the two compression configs and the general proxy config, but
		// not to the wifi privacy config; the first invalid subnet throws and leaves the configs
		// already updated with it.
		dcpForwarding.addProxyBypassSubnetChecked(subnet);
		dcpForwardingAlternate.addProxyBypassSubnetChecked(subnet);
		proxyForwardingConfig.addProxyBypassSubnetChecked(subnet);
	}
	
	/*
	 * Picks and sets up the forwarding config for the current connection and enabled features:
	 * privacy-only over SSL, alternate compression, privacy-only without SSL, or else
	 * the default compression config.
	 */
	public DataCompressionProxyForwardingConfig calculateConfig(ConnectionType connectionType,
			boolean isRoaming, String apName, boolean closeWifi, boolean maxCompression,
			boolean encryption, NetworkUtils2 userRegion, boolean allowWifiCompression,
			DataCompressionProxyForwardingConfig proxyForwardingConfig,
			DataCompressionProxyForwardingAlternateConfig proxyForwardingConfig2,
			WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig, String mccmnc,
			boolean wifiOnlyBaseDefault, boolean enableWifiBaseDefaultMatch,
			boolean enableNonAutoProxyForDataMonitoring, PreferenceApi preferenceService, Set<FeatureType> features) {
		// Bypass subnets are refreshed on all three candidate configs before choosing one, so
		// whichever config is returned already excludes the DNS block detection servers.
		updateProxyBypass(preferenceService, new DataCompressionProxyForwardingConfig[]{proxyForwardingConfig, proxyForwardingConfig2, wifiPrivacyForwardingConfig}, connectionType);
		// allowWifiCompression should overrule the closeWifi for basedefault
		if (connectionType != null && connectionType.name().equals(ConnectionType.WIFI.name())
				&& !allowWifiCompression) {
			// Over wifi without compression allowed, closeWifi is cleared, which rules out the
			// alternate compression branch and lets the privacy-only branches match instead.
			closeWifi = false;
		}
		// Branch order matters: the SSL privacy config wins over compression whenever encryption
		// is on and closeWifi is false, so reordering would change which config is returned for
		// the same inputs.
		if (features.contains(FeatureType.ENCRYPT) && !closeWifi && encryption
				&& ((connectionType != null && connectionType == ConnectionType.WIFI && enableWifiBaseDefaultMatch)
						|| wifiPrivacyForwardingConfig.isMatch(connectionType, isRoaming, apName, mccmnc))) {
			wifiPrivacyForwardingConfig.setServerRegion(userRegion);
			wifiPrivacyForwardingConfig.setProxyPort(443);
			wifiPrivacyForwardingConfig.setUseSSL(true);
			wifiPrivacyForwardingConfig.setEnableForwarding(true);
			wifiPrivacyForwardingConfig.setCompressing(false);
			return wifiPrivacyForwardingConfig;
		}
		// Compression through the alternate config needs closeWifi, both the optimize and encrypt
		// features, and encryption. If it does not match, control falls through to the later
		// branches, not straight to the default.
		if (closeWifi && features.contains(FeatureType.OPTIMIZE) && encryption && features.contains(FeatureType.ENCRYPT)) {
			if ((connectionType != null && connectionType == ConnectionType.WIFI && enableWifiBaseDefaultMatch)
					|| proxyForwardingConfig2.isMatch(connectionType, isRoaming, apName, mccmnc)) {
				proxyForwardingConfig2.setServerRegion(userRegion);
				proxyForwardingConfig2.setIsMaxCompression(maxCompression);
				proxyForwardingConfig2.setCompressing(true);
				return proxyForwardingConfig2;
			}
		}
		// Reached with closeWifi false when encryption is off or the device is roaming. Roaming
		// with encryption on still ends here if the SSL branch above did not match.
		if (!closeWifi && (!encryption || isRoaming)) {
			wifiPrivacyForwardingConfig.setServerRegion(userRegion);
			wifiPrivacyForwardingConfig.setProxyPort(80);
			wifiPrivacyForwardingConfig.setUseSSL(false);
			// set or reset proxy
			if (!features.isEmpty()) {
				if (wifiOnlyBaseDefault && ConnectionInfo.isForwardable(connectionType)) {
					wifiPrivacyForwardingConfig.setEnableForwarding(true);
				} else {
					// For non-auto proxying, forwarding is on only when data monitoring proxying
					// is enabled and the user picked a region other than auto; the comparison
					// ignores case.
					wifiPrivacyForwardingConfig
							.setEnableForwarding((enableNonAutoProxyForDataMonitoring
									&& !userRegion.toString().equalsIgnoreCase(NetworkUtils2.AUTO.toString())));
				}
			} else {
				wifiPrivacyForwardingConfig.setEnableForwarding(false);
			}
			wifiPrivacyForwardingConfig.setCompressing(false);
			return wifiPrivacyForwardingConfig;
		}
		// This is the fallback: compression is always configured, but forwarding only happens when
		// the optimize feature is enabled.
		proxyForwardingConfig.setServerRegion(userRegion);
		proxyForwardingConfig.setIsMaxCompression(maxCompression);
		proxyForwardingConfig.setCompressing(true);
		proxyForwardingConfig.setEnableForwarding(features.contains(FeatureType.OPTIMIZE));
		return proxyForwardingConfig;
	}

	/**
	 * @return true if more than statusCheckReportMinutes have passed since the given time
	 */
	public boolean doReportStatusCheck(long lastNotificationTime) {
		// Strictly greater than: with 15 report minutes, a notification exactly 900000 ms ago does
		// not trigger a report. A lastNotificationTime of 0 always triggers one.
		return ((System.currentTimeMillis() - lastNotificationTime) > TimeUnit.MINUTES.toMillis(statusCheckReportMinutes));
	}

	/**
	 * Only intended to be called for unit-testing.
	 */
	public void doTestSetup() {
		// Fixed tunnel addresses give unit tests a known VPN address without loading
		// configuration.
		vpn.setVpnAddr4("10.8.0.1");
		vpn.setVpnAddr6("fd12:3456:789a:1::1");
	}

	public AccountInfoConfig getAccountInfoConfig() {
		return accountInfoConfig;
	}

	public ActivationEmailConfig getActivationEmailConfig() {
		return activationEmailConfig;
	}

	public String getActivationRequestUrl() throws NotFoundException {
		String activationRequestUrl = this.activationRequestUrl;
		// A null URL is reported as NotFoundException so callers cannot go on with no activation
		// endpoint.
		if (activationRequestUrl == null) {
			throw new NotFoundException("No activationRequestUrl configured");
		}
		return activationRequestUrl;
	}

	public int getActiveDaysInterval() {
		return activeDaysInterval;
	}

	public long getActivityDetectionIntervalMillis() {
		return activityDetectionIntervalMillis;
	}

	/**
	 * Hostnames from the normal and max compression maps of all four forwarding configs are
	 * merged; the set drops duplicates across configs.
	 */
	public Set<String> getAllProxyHosts() {
		HashSet<String> hostSet = new HashSet<>();
		addProxyHosts(hostSet, dcpForwarding);
		addProxyHosts(hostSet, dcpForwardingAlternate);
		addProxyHosts(hostSet, wifiPrivacyForwardingConfig);
		addProxyHosts(hostSet, proxyForwardingConfig);
		return hostSet;
	}

	public String[] getAllowOptimizationByMccMnc() {
		return allowOptimizationByMccMnc;
	}

	public boolean getAllowWifiCompression() {
		return allowWifiCompression;
	}

	public String[] getAlternateConnectBlacklistHosts() {
		return alternateConnectBlacklistHosts;
	}

	public Map<String, String> getAlternateConnectHosts() {
		return alternateConnectHosts;
	}

	public AuthProviderConfig getAuthProvider() throws NotFoundException {
		// Zero or several providers both throw, so callers with more than one provider must look
		// up by name or type.
		if (authProviders.size() != 1) {
			throw new NotFoundException("This method only allowed if exactly one auth provider");
		}
		return authProviders.values().iterator().next();
	}

	public AuthProviderConfig getAuthProviderByType(String type) throws NotFoundException {
		for (AuthProviderConfig config : authProviders.values()) {
			// Returns the first match in the map's iteration order; a provider with a null type
			// throws here.
			if (config.getType().equals(type)) {
				return config;
			}
		}
		throw new NotFoundException("No provider for " + type);
	}

	public AuthProviderConfig getAuthProviderConfig(String name) throws NotFoundException {
		if (Preconditions2.isEnabled()) {
			// Names are looked up exactly as given, so keys are expected in lower case; the check
			// runs only when preconditions are enabled, and a null name throws.
			Preconditions2.checkState(name.toLowerCase().equals(name));
		}
		AuthProviderConfig config = authProviders.get(name);
		if (config == null) {
			throw new NotFoundException("No auth provider for " + name);
		}
		return config;
	}

	public Map<String, AuthProviderConfig> getAuthProviders() {
		return authProviders;
	}

	public boolean getAutoBaseDefault() {
		return autoBaseDefault;
	}

	public int getAutoReenableDelayMillis() {
		return autoReenableDelayMillis;
	}

	public long getBandwidthInBitsMilliseconds() {
		return bandwidthInBitsMilliseconds;
	}

	public Map<String, BandwidthManagementConfig> getBandwidthManagement() {
		return bandwidthManagement;
	}

	public double getBandwidthMultiplier() {
		return bandwidthMultiplier;
	}

	public BillingConfig getBillingConfig() {
		return billingConfig;
	}

	@Deprecated
	public String[] getBillingProvidersSupported() {
		return billingProvidersSupported;
	}

	public BlacklistConfig getBlacklistConfig() {
		return blacklistConfig;
	}

	public Map<String, String> getBlockedAddresses() {
		return blockedAddresses;
	}

	public int getBlockedDomainsCutoffDays() {
		return blockedDomainsCutoffDays;
	}

	public FenraNixDetectionConfig getFenraNixDetectionConfig() {
		return fenraNixDetectionConfig;
	}

	public String getBrand() {
		return brand;
	}

	public BrandingConfig getBrandingConfig() {
		return brandingConfig;
	}

	public String[] getBrowserApps() {
		return browserApps;
	}

	public int getBrowserStatsSummaryInterval() {
		return browserStatsSummaryInterval;
	}

	public String getBrowserUserAgent() {
		return browserUserAgent;
	}

	public ByteBufferPoolConfig getByteBufferPoolConfig() {
		return byteBufferPoolConfig;
	}

	public CacheLookupConfig getCacheLookup() {
		return cacheLookup;
	}

	public int getCacheUsageConsistencyCheckIntervalHours() {
		return cacheUsageConsistencyCheckIntervalHours;
	}

	public long getCacheUsageConsistencyCheckIntervalMS() {
		// For example, the default of 24 hours gives 86400000 ms.
		return TimeUnit.HOURS.toMillis(cacheUsageConsistencyCheckIntervalHours);
	}
}
