package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.HashCodeBuilder;
import com.velledex.common.config.dish.DlpBillingConfig;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import app.headers.ConnectionCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import core.FeatureType;
import app.core.NetworkUtils2;
import app.core.PreferenceApi;

/**
 * Configuration values with built-in defaults; getters that throw NotFoundException treat null (or
 * a non-positive interval) as "not configured", so callers must catch it instead of checking for
 * null.
 */
public class GlobalConfig implements MoboConfigBase {
	private RequestResponseConfig chromeDataCompressionProxyCanaryStub;
	private String clearCacheConfirmationPrompt;
	private String clearCacheConfirmationTitle;
	private CacheResponseConfig clientAccessPolicy;
	private CacheResponseConfig crossDomain;
	private DiagnosticsConfig diagnosticsConfig;
	private String foregroundNotificationText;
	private String[] healthChecks;
	private int dynamicCacheTotalSizePercentDefault = 50;
	private int dynamicCacheTotalSizePercentMin = 5;
	private int dynamicCacheDefaultMaxMB = 10; // 10MB
	private int dynamicCacheMinSizeMB = 5;
	private int dynamicCacheMinAccountCount = 5;
	private int dynamicCacheMaxAccountCount = 50;
	/**
	 * 1000 * 60 * 5 = 300,000 ms.
	 */
	private long dynamicCacheAllocationInterval = 1000 * 60 * 5; // 5 minutes
	/**
	 * 14 * 24 = 336 hours.
	 */
	private int dynamicCacheDomainFreshnessHours = 14 * 24; // 2 weeks
	private int dynamicCacheMinTargetSizeMB = 500;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
	 */
	private int dynamicCacheRankedAccountLogIntervalMS = 24 * 60 * 60 * 1000; // once a day
	private int freeSpaceReductionThresholdMB = 500;
	private int expiredUpdateCheckIntervalMinutes = 1;
	private int disabledSoftwareUpdateCheckIntervalMinutes = 60;
	private int checkForProblemReportMinutes = 120;
	private DbConfig db = new DbConfig();
	private String genUrl = "file:///C:/generated/";
	private int dupMessageCheckWindowMinutes = 15;
	private int dupMessageCount = 2;
	/**
	 * Heartbeats are sent more often with the screen on (4,000 ms) than with it off (10,000 ms).
	 */
	private long heartbeatScreenOnInterval  = 1000 * 4; // 4 secs
	private long heartbeatScreenOffInterval = 1000 * 10; // 10 secs
	private String downloadServer = "download-server.example";
	private boolean enableDatafileContentDisposition = true;
	private boolean enableDatafileUrl = true;

	// Patterns are matched against the request; by default GET and HEAD requests are whitelisted.
	private Map<String, RequestMatcherConfig> heuristicCacheLifetimeWhitelist = new HashMap<String, RequestMatcherConfig>() {
		{
			// The key "0" identifies this default entry in the map; any URL matches, while the
			// second pattern uses (?s) so that ".*" also spans newlines in the request and only
			// GET or HEAD requests match.
			put("0", new RequestMatcherConfig(".*", "(?s)^(GET|HEAD).*", null));
		}
	};

	/**
	 * These are regular expressions, so the dots are escaped to match literal dots in package
	 * names.
	 */
	private String[] incompatibleApps = new String[] { "android\\.core\\.tests\\.runner", "com\\.android\\.cts\\..*"};

	private String[] incompatibleForegroundApps = new String[] {};
	
	private double downloadSpeed = 28.8;
	
	private int cacheWarnPercent = 90;
	
	/**
	 * 1000 * 60 = 60,000 ms.
	 */
	private long cachedResponseFilesAgeDifferenceThreshold = 1000 * 60;
	private String firstTimeLaunchUrl = null;
	/**
	 * 1 * 60 = 60 minutes.
	 */
	private int dataUsagePostProcessingIntervalMinutes = 1*60;
	/**
	 * 512,000 bytes, i.e. 500 KiB.
	 */
	private int dataUsageRepeatBytesThreshold = 512000;
	private int dataUsageAnalysisCacheableRequestThreshold = 50;
	/**
	 * 60,000 ms, i.e. one minute.
	 */
	private long dataUsageReportingInterval = 60000;
	private int dataUsageAggregationScheduledLocalTime = 0;
	private int dataUsageStatisticsCutoffDays = 14;
	private int dataUsageResourceTrackingTopSiteLimit = 50;

	private int homeScreenStatsDataType = 1;

	private DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig();
	private DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate  = new DataCompressionProxyForwardingAlternateConfig();
	private WifiPrivacyOnlyProxyForwardingConfig proxyForwardingConfig  = new WifiPrivacyOnlyProxyForwardingConfig();

	@Deprecated
	private String _captivePortalUrlStr = "http://www.gstatic.com/generate_204";
	@Deprecated
	private String _captivePortalUrlStrSecure = "https://www.gstatic.com/generate_204";
	/**
	 * 1000 * 60 = 60,000 ms to wait for Wi-Fi.
	 */
	private long captivePortalAcquireWifiWaitTimeoutMillis = 1000 * 60;

	private DnsConfig dns = new DnsConfig();

	private CaptivePortalCheckConfig[] captivePortalChecks;
	private int EULAMaxTimesShown;
	private long EULAShowDelayMs;
	private String EULAText;
	private String EULATermsAndConditions;
	private String jsonUrl;
	private String debugMode;
	private FeatureUIConfig featureUI;
	private FeatureConfig feature;
	private long checkLicenseBeforeExpirationTimeInMillis;
	private long communicationErrorRetryIntervalInMillis;
	private DataWhitelistAppConfig[] optimizeAppsWhitelist;
	private DataWhitelistDomainConfig[] optimizeDomainsWhitelist;
	private long delayForShowingVpnPromptMs;
	private int freePeriod;
	private String chromeUserAgentRegEx;
	private int cacheUsageMaxLastAccessTimeAgeDays;
	private long internalDcpPollingDelay;
	private long healthCheckDelayMs;
	private int healthCheckTimeoutMs;
	private DlpBillingConfig dlpBilling;
	private int dnsTimeoutMs;
	private String enableGpsPrompt;
	private ExternalLinks externalLinks;
	private String[] excludedHosts;
	private int channelWorkers;
	private int connPollerAlarmInterval;
	private DataCollectionPromptConfig dataCollectionPromptConfig;
	private DataUsageAggregatorConfig dataUsageAggregatorConfig;
	private DevicePostureConfig devicePosture;

	public int getCacheUsageMaxLastAccessTimeAgeDays() {
		return cacheUsageMaxLastAccessTimeAgeDays;
	}

	public long getCacheUsageMaxLastAccessTimeAgeSeconds() {
		// Converts the day count to seconds, e.g. 14 days gives 1,209,600 seconds.
		return TimeUnit.DAYS.toSeconds(cacheUsageMaxLastAccessTimeAgeDays);
	}

	public int getCacheWarnPercent() {
		return cacheWarnPercent;
	}

	public long getCachedResponseFilesAgeDifferenceThreshold() {
		return cachedResponseFilesAgeDifferenceThreshold;
	}

	public long getCaptivePortalAcquireWifiWaitTimeoutMillis() {
		return captivePortalAcquireWifiWaitTimeoutMillis;
	}

	public CaptivePortalCheckConfig[] getCaptivePortalChecks() {
		return captivePortalChecks;
	}

	/**
	 * Only null counts as missing here; an empty string is returned unchanged.
	 */
	public String getCaptivePortalUrlStr() throws NotFoundException {
		String url = _captivePortalUrlStr;
		if (url == null) {
			throw new NotFoundException();
		}
		return url;
	}

	public String getCaptivePortalUrlStrSecure() throws NotFoundException {
		String url = _captivePortalUrlStrSecure;
		if (url == null) {
			throw new NotFoundException();
		}
		return url;
	}

	public int getChannelWorkers() {
		return channelWorkers;
	}

	/**
	 * Throws NotFoundException when checking is disabled, because the minute value comes from the
	 * throwing getter; with the default of 120 minutes this returns 7,200,000 ms.
	 */
	public long getCheckForProblemReportMillis() throws NotFoundException {
		int checkForProblemReportMinutes = getCheckForProblemReportMinutes();
		return TimeUnit.MINUTES.toMillis(checkForProblemReportMinutes);
	}

	/**
	 * @throws NotFoundException when problem report checking is disabled (a non-positive value)
	 */
	public int getCheckForProblemReportMinutes() throws NotFoundException {
		// Zero or a negative value disables problem report checking, and this getter reports that
		// by throwing rather than returning the value.
		int checkForProblemReportMinutes = this.checkForProblemReportMinutes;
		if (checkForProblemReportMinutes <= 0) {
			throw new NotFoundException("Problem Report checking is disabled");
		}
		return checkForProblemReportMinutes;
	}

	public long getCheckLicenseBeforeExpirationTimeInMillis() {
		return checkLicenseBeforeExpirationTimeInMillis;
	}

	public RequestResponseConfig getChromeDataCompressionProxyCanaryStub() throws NotFoundException {
		return chromeDataCompressionProxyCanaryStub;
	}

	public RequestResponseConfig getChromeDataCompressionProxyCanaryStubConfig(boolean isSecure, String url,
			String requestHeaders, String responseHeaders) throws NotFoundException {
		// The field is read once into a local so the null check and the match test see the same
		// object even if the field is reassigned meanwhile.
		RequestMatcherConfig chromeDataCompressionProxyCanaryStub = this.chromeDataCompressionProxyCanaryStub;
		if (chromeDataCompressionProxyCanaryStub == null
				|| !chromeDataCompressionProxyCanaryStub.isMatch(isSecure, url, requestHeaders, responseHeaders)) {
			throw new NotFoundException("Request not stubbed");
		}
		// Returns the field itself rather than the local copy checked above, so a reassignment
		// between the check and this line would return an unchecked value.
		return this.chromeDataCompressionProxyCanaryStub;
	}

	public String getChromeUserAgentRegEx() {
		return chromeUserAgentRegEx;
	}

	public String getClearCacheConfirmationPrompt() {
		return clearCacheConfirmationPrompt;
	}

	public String getClearCacheConfirmationTitle() {
		return clearCacheConfirmationTitle;
	}

	public CacheResponseConfig getClientAccessPolicy() throws NotFoundException {
		CacheResponseConfig clientAccessPolicy = this.clientAccessPolicy;
		if (clientAccessPolicy == null) {
			throw new NotFoundException("No client access policy configured");
		}
		return clientAccessPolicy;
	}

	public long getCommunicationErrorRetryIntervalInMillis() {
		return communicationErrorRetryIntervalInMillis;
	}

	public int getConnPollerAlarmInterval() {
		return connPollerAlarmInterval;
	}

	public CacheResponseConfig getCrossDomain() throws NotFoundException {
		CacheResponseConfig crossDomain = this.crossDomain;
		if (crossDomain == null) {
			throw new NotFoundException("No cross domain response configured");
		}
		return crossDomain;
	}

	public DataCollectionPromptConfig getDataCollectionPromptConfig() {
		return dataCollectionPromptConfig;
	}

	public DataCompressionProxyForwardingConfig getDataCompressionProxyForwardingConfig(ConnectionType type,
			boolean isUserEnabled, String operator, boolean isRoaming, boolean isWifi, boolean isTethering,
			NetworkUtils2 networkUtils, boolean isScreenOn, String ssid, boolean isVpn, boolean isCaptive,
			boolean isIpv6Only, PreferenceApi preferences, Set<FeatureType> features) {
		// The three forwarding configs are passed in together, so the choice between them rests
		// with calculateConfig.
		return calculateConfig(type, isUserEnabled, operator, isRoaming, isWifi, isTethering, networkUtils,
				isScreenOn, dcpForwarding, dcpForwardingAlternate, proxyForwardingConfig, ssid, isVpn, isCaptive,
				isIpv6Only, preferences, features);
	}

	public int getDataUsageAggregationScheduledLocalTime() {
		return dataUsageAggregationScheduledLocalTime;
	}

	public DataUsageAggregatorConfig getDataUsageAggregatorConfig() {
		return dataUsageAggregatorConfig;
	}

	public int getDataUsageAnalysisCacheableRequestThreshold() {
		return dataUsageAnalysisCacheableRequestThreshold;
	}

	public int getDataUsagePostProcessingIntervalMinutes() {
		return dataUsagePostProcessingIntervalMinutes;
	}

	public int getDataUsageRepeatBytesThreshold() {
		return dataUsageRepeatBytesThreshold;
	}

	public long getDataUsageReportingInterval() {
		return dataUsageReportingInterval;
	}

	public int getDataUsageResourceTrackingTopSiteLimit() {
		return dataUsageResourceTrackingTopSiteLimit;
	}

	public int getDataUsageStatisticsCutoffDays() {
		return dataUsageStatisticsCutoffDays;
	}

	/**
	 * Returns the first whitelist entry matching the app uid, else the first matching the domain, else null.
	 */
	public DataWhitelistConfig getDataWhitelistConfig(Integer uid, String domain, ConnectionCallback callback) {
		if (uid != null && getOptimizeAppsWhitelist() != null) {
			for (DataWhitelistAppConfig config : getOptimizeAppsWhitelist()) {
				if (config.isWhitelistedApp(uid)) {
					return config;
				}
			}
		}
		if (getOptimizeDomainsWhitelist() != null) {
			for (DataWhitelistDomainConfig config : getOptimizeDomainsWhitelist()) {
				if (config.isWhitelistedDomain(domain, callback)) {
					return config;
				}
			}
		}
		return null;
	}

	public int getDataWhitelistConfigHashCode() {
		// The hash covers both whitelist arrays, so it changes when either list is replaced and
		// can be compared to detect a whitelist change.
		return new HashCodeBuilder(17, 31).append(optimizeAppsWhitelist).append(optimizeDomainsWhitelist).B();
	}

	public List<String> getDataWhitelistDescriptions() {
		// App descriptions come first, then domain descriptions; the result is empty, never null,
		// when neither list is set.
		List<String> list = new ArrayList<>();
		if (getOptimizeAppsWhitelist() != null) {
			for (DataWhitelistAppConfig config : getOptimizeAppsWhitelist()) {
				list.addAll(config.getDescriptions());
			}
		}
		if (getOptimizeDomainsWhitelist() != null) {
			for (DataWhitelistDomainConfig config : getOptimizeDomainsWhitelist()) {
				list.addAll(config.getDescriptions());
			}
		}
		return list;
	}

	public DbConfig getDb() {
		return db;
	}

	public DataCompressionProxyForwardingConfig getDcpForwarding() {
		return dcpForwarding;
	}

	public DataCompressionProxyForwardingAlternateConfig getDcpForwardingAlternate() {
		return dcpForwardingAlternate;
	}

	public boolean getDcpForwardingEnabledDefaultUserSetting() {
		// Forwarding defaults to on for the user if any one of the three forwarding configs
		// enables it.
		return getDcpForwarding().isEnableForwarding() || getDcpForwardingAlternate().isEnableForwarding()
				|| getProxyForwardingConfig().isEnableForwarding();
	}

	public String getDebugMode() {
		return debugMode;
	}

	public long getDelayForShowingVpnPromptMs() {
		return delayForShowingVpnPromptMs;
	}

	public DevicePostureConfig getDevicePosture() {
		return devicePosture;
	}

	public DiagnosticsConfig getDiagnosticsConfig() {
		return diagnosticsConfig;
	}

	/**
	 * With the default of 60 minutes this returns 3,600,000 ms.
	 */
	public long getDisabledSoftwareUpdateCheckIntervalMillis() {
		int disabledSoftwareUpdateCheckIntervalMinutes = getDisabledSoftwareUpdateCheckIntervalMinutes();
		return TimeUnit.MINUTES.toMillis(disabledSoftwareUpdateCheckIntervalMinutes);
	}

	public int getDisabledSoftwareUpdateCheckIntervalMinutes() {
		return disabledSoftwareUpdateCheckIntervalMinutes;
	}

	public DlpBillingConfig getDlpBilling() {
		// Auth tokens are initialized on every call before the config is returned; this throws
		// NullPointerException if no billing config is set.
		dlpBilling.initializeAuthTokens();
		return dlpBilling;
	}

	public DnsConfig getDns() {
		return dns;
	}

	public int getDnsTimeoutMs() {
		return dnsTimeoutMs;
	}

	public String getDownloadServer() {
		return downloadServer;
	}

	public double getDownloadSpeed() {
		return downloadSpeed;
	}

	public int getDupMessageCheckWindowMinutes() {
		return dupMessageCheckWindowMinutes;
	}

	public int getDupMessageCount() {
		return dupMessageCount;
	}

	public long getDynamicCacheAllocationInterval() {
		return dynamicCacheAllocationInterval;
	}

	public int getDynamicCacheDefaultMaxMB() {
		return dynamicCacheDefaultMaxMB;
	}

	public int getDynamicCacheDomainFreshnessHours() {
		return dynamicCacheDomainFreshnessHours;
	}

	public int getDynamicCacheMaxAccountCount() {
		return dynamicCacheMaxAccountCount;
	}

	public int getDynamicCacheMinAccountCount() {
		return dynamicCacheMinAccountCount;
	}

	public int getDynamicCacheMinSizeMB() {
		return dynamicCacheMinSizeMB;
	}

	public int getDynamicCacheMinTargetSizeMB() {
		return dynamicCacheMinTargetSizeMB;
	}

	public int getDynamicCacheRankedAccountLogIntervalMS() {
		return dynamicCacheRankedAccountLogIntervalMS;
	}

	public int getDynamicCacheTotalSizePercentDefault() {
		return dynamicCacheTotalSizePercentDefault;
	}

	public int getDynamicCacheTotalSizePercentMin() {
		return dynamicCacheTotalSizePercentMin;
	}

	public  int getEULAMaxTimesShown() {
		return EULAMaxTimesShown;
	}

	public  long getEULAShowDelayMs() {
		return EULAShowDelayMs;
	}

	public  String getEULATermsAndConditions() {
		return EULATermsAndConditions;
	}

	public  String getEULAText() {
		return EULAText;
	}

	public boolean getEnableDatafileContentDisposition() {
		return enableDatafileContentDisposition;
	}

	public boolean getEnableDatafileUrl() {
		return enableDatafileUrl;
	}

	public String getEnableGpsPrompt() {
		return enableGpsPrompt;
	}

	public Map<String, String> getExcludedAppsVpn(){
		return excludedAppsVpn;
	}

	public String[] getExcludedHosts() {
		return excludedHosts;
	}

	/**
	 * With the default of 1 minute this returns 60,000 ms.
	 */
	public long getExpiredUpdateCheckIntervalMillis() {
		int expiredUpdateCheckIntervalMinutes = getExpiredUpdateCheckIntervalMinutes();
		return TimeUnit.MINUTES.toMillis(expiredUpdateCheckIntervalMinutes);
	}

	public int getExpiredUpdateCheckIntervalMinutes() {
		return expiredUpdateCheckIntervalMinutes;
	}

	public ExternalLinks getExternalLinks(){
		return externalLinks;
	}

	public FeatureConfig getFeature() {
		return feature;
	}

	public FeatureUIConfig getFeatureUI() {
		return featureUI;
	}

	public String getFirstTimeLaunchUrl() throws NotFoundException {
		String firstTimeLaunchUrl = this.firstTimeLaunchUrl;
		if (firstTimeLaunchUrl == null) {
			throw new NotFoundException("No firstTimeLaunchUrl configured");
		}
		return firstTimeLaunchUrl;
	}

	public String getForegroundNotificationText() {
		return foregroundNotificationText;
	}

	@Deprecated
	public int getFreePeriod() {
		return freePeriod;
	}

	public int getFreeSpaceReductionThresholdMB() {
		return freeSpaceReductionThresholdMB;
	}

	public String getGenUrl() {
		return genUrl;
	}

	public long getHealthCheckDelayMs() {
		return healthCheckDelayMs;
	}

	public int getHealthCheckTimeoutMs() {
		return healthCheckTimeoutMs;
	}

	public String[] getHealthChecks() {
		return healthChecks;
	}

	public long getHeartbeatScreenOffInterval() {
		return heartbeatScreenOffInterval;
	}

	public long getHeartbeatScreenOnInterval() {
		return heartbeatScreenOnInterval;
	}

	public Map<String, RequestMatcherConfig> getHeuristicCacheLifetimeWhitelist() {
		return heuristicCacheLifetimeWhitelist;
	}

	public int getHomeScreenStatsDataType() {
		return homeScreenStatsDataType;
	}

	public String[] getIncompatibleApps() {
		return incompatibleApps;
	}

	public String[] getIncompatibleForegroundApps() {
		return incompatibleForegroundApps;
	}

	public String[] getIncompatibleInstalledApps() {
		return incompatibleInstalledApps;
	}

	public long getInternalDcpPollingDelay() {
		return internalDcpPollingDelay;
	}

	/**
	 * Entries are tried in map iteration order and the first match is returned; a null map and no
	 * match both end in NotFoundException, never null.
	 */
	public CachedRequestConfig getInvalidResponseConfig(boolean isSecure, String url, String requestHeaders,
			String responseHeaders) throws NotFoundException {
		Map<String, CachedRequestConfig> invalidResponses = this.invalidResponses;
		if (invalidResponses == null) {
			throw new NotFoundException("No requests configured");
		}
		for (CachedRequestConfig config : invalidResponses.values()) {
			if (config.isMatch(isSecure, url, requestHeaders, responseHeaders)) {
				return config;
			}
		}
		throw new NotFoundException("No request found for url: " + url);
	}

	public Map<String, CachedRequestConfig> getInvalidResponses() {
		return invalidResponses;
	}

	public String[] getIpv6BlacklistModels() {
		return ipv6BlacklistModels;
	}

	public String getJsonUrl() {
		return jsonUrl;
	}

	public boolean getLicenseActive() {
		return licenseActive;
	}

	public long getLicenseCheckIntervalBeforeExpirationInMillis() {
		return licenseCheckIntervalBeforeExpirationInMillis;
	}

	public long getLicenseResubscribeAttemptIntervalInMillis() {
		return licenseResubscribeAttemptIntervalInMillis;
	}

	@Deprecated
	public String getLicenseServerAddress() {
		return licenseServerAddress;
	}

	public long getLicenseUpdateInterval() {
		return licenseUpdateInterval;
	}

	public int getLocationRequestMaxUpdates() {
		return locationRequestMaxUpdates;
	}

	public long getLocationRequestTimeoutMS() {
		return locationRequestTimeoutMS;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public ManagedConfigurationConfig getManagedConfiguration() {
		return managedConfiguration;
	}

	@Deprecated
	public String getManagementConsoleAddress() {
		return managementConsoleAddress;
	}

	public int getManagementConsoleAgentVersion() {
		return managementConsoleAgentVersion;
	}

	public String getManagementConsoleOwnerGuid() {
		return managementConsoleOwnerGuid;
	}

	public int getManagementConsolePort() {
		return managementConsolePort;
	}

	public long getManagementConsoleRequestInterval() {
		return managementConsoleRequestInterval;
	}

	public int getManagementConsoleRequestTimeout() {
		return managementConsoleRequestTimeout;
	}

	public int getManagementConsoleSSLPort() {
		return managementConsoleSSLPort;
	}

	public int getMaxCacheInfoLength() {
		return maxCacheInfoLength;
	}

	public int getMaxConnectionRetries() {
		return maxConnectionRetries;
	}

	public int getMaxEventLogQueueSize() {
		return maxEventLogQueueSize;
	}

	@Deprecated
	public String getMaxKbps() {
		return maxKbps;
	}

	public int getMaxLogFileSize() throws NotFoundException {
		// The field is read as an Integer so that an unset value is reported as NotFoundException
		// instead of being unboxed into a NullPointerException.
		Integer maxLogFileSize = this.maxLogFileSize;
		if (maxLogFileSize == null) {
			throw new NotFoundException("Not set");
		}
		return maxLogFileSize;
	}

	public int getMaxLogFiles() {
		return maxLogFiles;
	}

	@Deprecated
	public long getMaxServerQuota() {
		return maxServerQuota;
	}

	@Deprecated
	public int getMaxServerQuotaRange() {
		return maxServerQuotaRange;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public MccMncBrandsConfig getMccMncBrandsConfig() {
		return mccMncBrandsConfig;
	}

	public String[] getMccmncForSmf() {
		return mccmncForSmf;
	}

	public MenuConfig getMenuConfig() {
		return menuConfig;
	}

	public int getMinFreeSpaceMB() {
		return minFreeSpaceMB;
	}

	public long getMinRestartTimeSpan() {
		return minRestartTimeSpan;
	}

	public long getMinVideoSizeThreshold() {
		return minVideoSizeThreshold;
	}
}
