package com.velledex.common.config;

import com.velledex.apache.commons.c0_2;
import com.velledex.common.config.dish.DlpBillingConfig;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import java.util.HashMap;
import java.util.Map;

/**
 * Global configuration data block.
 */
public class GlobalConfig implements MoboConfigBase {

    /**
     * The log level.
     */
    private String logLevel = "WARN";

    /**
     * The duration of the dynamic minimum cache allocation interval in milliseconds
     */
    private long dynamicCacheAllocationInterval = 300_000;

    /**
     * The minimum number of hours for interval of the domain freshness window for dynamic cache allocation
     */
    private int dynamicCacheDomainFreshnessHours = 336; // 2 weeks

    /**
     * The minimum target dynamic cache size in megabytes
     */
    private int dynamicCacheMinTargetSizeMB = 500;

    /**
     * The minimum period in milliseconds between writes of the ranked accounts log
     */
    private int dynamicCacheRankedAccountLogIntervalMS = 86_400_000;

    /**
     * Free-space threshold in megabytes, default 500. It is set through
     * setFreeSpaceReductionThresholdMB.
     */
    private int freeSpaceReductionThresholdMB = 500;

    /**
     * The minimum time in minutes between checks for a software update when the current version is expired.
     */
    private int expiredUpdateCheckIntervalMinutes = 1;

    /**
     * The interval between check for a software update when the current version is disabled.
     */
    private int disabledSoftwareUpdateCheckIntervalMinutes = 60;

    /**
     * The configuration related to the database
     */
    private DbConfig db = new DbConfig();

    /**
     * Base URL of the generated files.
     */
    private String genUrl = "file:///C:/generated/";

    /**
     * The address of the license server.
     */
    @Deprecated
    private String licenseServerAddress = "client.provider.example";

    /**
     * Address of the management console.
     */
    @Deprecated
    private String managementConsoleAddress = null;

    /**
     * Port to use for management console.
     */
    private int managementConsolePort = 80;

    /**
     * Management console owner's unique identifier
     */
    private String managementConsoleOwnerGuid = null;

    /**
     * This will be sent to the management console to show what version of code is running.
     */
    private int managementConsoleAgentVersion = 1612;

    /**
     * Whether the framework should attempt to watch for repeated responses
     */
    private boolean duplicateResponseDetection = false;
    /**
     * The window of time to allow between matching HTTP sessions
     */
    private int dupMessageCheckWindowMinutes = 15;
    /**
     * The number of similar HTTP sessions that consitute a duplicate message
     */
    private int dupMessageCount = 2;

    /**
     * The interval between heartbeats while the screen is turned on in milliseconds
     */
    private long heartbeatScreenOnInterval = 4_000;

    /**
     * The interval between heartbeats while the screen is turned off in milliseconds
     */
    private long heartbeatScreenOffInterval = 10_000;

    /**
     * The host of the download server.
     */
    private String downloadServer = "web-android.provider.example";

    /**
     * The interval between requests to the management console in milliseconds.
     */
    private long managementConsoleRequestInterval = 15 * 60 * 1000;

    /**
     * Flag whether the content-disposition HTTP header should be passed to the client.
     */
    private boolean enableDatafileContentDisposition = true;

    /**
     * Flag paired with the content-disposition flag. Default true.
     */
    private boolean enableDatafileUrl = true;

    /**
     * Whitelist of request matchers for the heuristic cache lifetime.  The name allows multiple rules.
     */
    private Map<String, RequestMatcherConfig> heuristicCacheLifetimeWhitelist = new HashMap<String, RequestMatcherConfig>() {{
        // Default rule keyed "0". It matches any URL, but only requests that start with GET or
        // HEAD. (?s) lets "." match line breaks so the rest of a multi-line request still matches.
        // Replacing the map through the setter drops this default rule entirely.
        put("0", new RequestMatcherConfig(".*", "(?s)^(GET|HEAD).*", null));
    }};
    /**
     * Invalid responses.  The name allows multiple rules.
     */
    private Map<String, CachedRequestConfig> invalidResponses = null;

    /**
     * Default false.
     */
    private boolean enableInternalMoboUrls = false;

    /**
     * Default true. It is independent of the display flag below.
     */
    private boolean enableNonMoboStats = true;

    /**
     * Default false, while the non-Mobo stats collection flag defaults to true.
     */
    private boolean displayNonMoboStats = false;

    /**
     * A flag to obscure sensitive information in logs
     */
    private boolean dontLogSensitiveData = true;

    /**
     * Patterns of incompatible apps
     */
    private String[] incompatibleApps = {
            "android\\.core\\.tests\\.runner",
            "com\\.android\\.cts\\..*"};

    /**
     * Patterns of apps that are incompatible while in the foreground
     */
    private String[] incompatibleForegroundApps = {};

    /**
     * Whether problem reports are enabled.
     */
    private boolean enableProblemReport = false;

    /**
     * A flag that specifies whether or not the VpnService is allowed to exclude its own traffic from VPN.
     */
    private boolean excludeSelfVpn = false;

    /**
     * List of installed apps that are incompatible.
     */
    private String[] incompatibleInstalledApps = {"android.core.tests.runner"};

    /**
     * Health checks for connectivity.
     */
    private String[] healthChecks;

    /**
     * Assumed download speed.
     */
    private double downloadSpeed = 28.8;

    /**
     * First time target url.
     */
    private String firstTimeLaunchUrl = null;

    /**
     * This is the number of days to hold on to client data usage statistics.
     */
    private int dataUsageStatisticsCutoffDays = 14;

    /**
     * Whether to calculate and enforce data usage statistics.
     */
    private boolean dataUsageStatsEnabled = true;

    /**
     * The maximum number of times the EULA is shown
     */
    private int EULAMaxTimesShown;

    /**
     * The delay in milliseconds before the EULA is shown
     */
    private long EULAShowDelayMs;

    /**
     * The EULA text
     */
    private String EULAText;

    /**
     * The EULA terms and conditions
     */
    private String EULATermsAndConditions;

    /**
     * No initializer, so this is null until setJsonUrl is called.
     */
    private String jsonUrl;

    /**
     * The default dynamic cache total size as a percentage
     */
    private int dynamicCacheTotalSizePercentDefault = 50;

    /**
     * The minimum dynamic cache total size as a percentage
     */
    private int dynamicCacheTotalSizePercentMin = 5;

    /**
     * The maximum size for each newly added account
     */
    private int dynamicCacheDefaultMaxMB = 10;

    /**
     * The minimum size for each newly added account
     */
    private int dynamicCacheMinSizeMB = 5;

    /**
     * The minimum number of accounts
     */
    private int dynamicCacheMinAccountCount = 5;

    /**
     * The maximum number of accounts
     */
    private int dynamicCacheMaxAccountCount = 50;

    /**
     * The debug mode.
     */
    private String debugMode;

    /**
     * Whether to enable on reboot.
     */
    private boolean enableOnReboot;

    /**
     * Whether the license is active.
     */
    private boolean licenseActive;
    
    /**
     * the interval between license updates
     */
    private long licenseUpdateInterval;

    /**
     * This field and the three hide flags after it are deprecated. With no initializers they stay
     * false unless set.
     */
    @Deprecated
    private boolean hideSafeWeb;

    @Deprecated
    private boolean hideDataSaver;

    @Deprecated
    private boolean hideSecureWifi;

    @Deprecated
    private boolean hideWifiBoost;

    /**
     * Feature UI configuration
     */
    private FeatureUIConfig featureUI;

    /**
     * The data type of the stats shown on the home screen.
     */
    private int homeScreenStatsDataType = 1;

    /**
     * Indicates whether matching on account domain when modifying or removing accounts should be performed.
     */
    private boolean domainAccountMatchMode = true;
    
    /**
     * Feature configuration.
     */
    private FeatureConfig feature;

    /**
     * Whether enabled by default.
     */
    private boolean enabledDefault;

    /**
     * The polling delay for the internal data compression proxy.
     */
    private long internalDcpPollingDelay;

    /**
     * Indicates whether the VPN be forced on or not.
     */
    private boolean forceVpn;

    /**
     * Delay in ms before performing a health check.
     */
    private long healthCheckDelayMs;

    /**
     * Health check timeout time in ms.
     */
    private int healthCheckTimeoutMs;

    /**
     * The amount of time (inclusive) that a license is allowed to exist before being queried.
     */
    private long licenseCheckIntervalBeforeExpirationInMillis;

    /**
     * The amount of time to wait between attempts to resubscribe for a product.
     */
    private long licenseResubscribeAttemptIntervalInMillis;

    /**
     * Whether to forward all cellular traffic.
     */
    private boolean forwardAllCellularTraffic;

    /**
     * The DLP billing configuration
     */
    private DlpBillingConfig dlpBilling;

    /**
     * Whether caching of Chrome Data Compression Proxy traffic is enabled
     */
    private boolean enableChromeDataCompressionProxyCaching = true;

    /**
     * Configuration parameters for Chrome Data Compression Proxy management
     */
    private DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig();

    /**
     * Alternate configuration for Chrome Data Compression Proxy forwarding.
     */
    private DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate =
            new DataCompressionProxyForwardingAlternateConfig();

    /**
     * The DNS timeout in milliseconds.
     */
    private int dnsTimeoutMs;

    /**
     * Whether to prompt the user for GPS.
     */
    private String enableGpsPrompt;

    /**
     * The length of time in ms to wait before a location request should time out.
     */
    private long locationRequestTimeoutMS;

    /**
     * The maximum number of location updates to request.
     */
    private int locationRequestMaxUpdates;

    /**
     * Mapping of user facing links to their external URL.
     */
    private ExternalLinks externalLinks;

    /**
     * The amount of time Vpn will wait before showing the vpn user prompt.
     */
    private long delayForShowingVpnPromptMs;

    /**
     * No initializer, so this is 0 until set. Its setter is deprecated although the field is not.
     */
    private int freePeriod;

    /**
     * An array of hosts to exclude from VPN.
     */
    private String[] excludedHosts;

    /**
     * Whether activity detection is enabled.
     */
    private boolean enableActivityDetection;

    /**
     * An array of device models that do not support IPv6 but that the framework may otherwise enable.
     */
    private String[] ipv6BlacklistModels;

    /**
     * The config for displaying enterprise configured data
     */
    private ManagedConfigurationConfig managedConfiguration;

    /**
     * Whether notifications are disabled.
     */
    @Deprecated
    private boolean disableNotifications;

    /**
     * Whether developer options are enabled.
     */
    private boolean enableDevOptions;

    /**
     * Whether the proxy manager is enabled.
     */
    private boolean enableProxyManager;

    /** Text of the foreground notification */
    private String foregroundNotificationText;

    /** Diagnostics configuration */
    private DiagnosticsConfig diagnosticsConfig;
    
    /** DNS configuration */
    private DnsConfig dns = new DnsConfig();

    //Setters below

    @Deprecated
    public void setManagementConsoleAddress(String managementConsoleAddress) {
        // Unlike most setters, the value goes through c0_2.e before it is stored.
        this.managementConsoleAddress = c0_2.e(managementConsoleAddress);
    }

    public void setManagementConsoleOwnerGuid(String managementConsoleOwnerGuid) {
        // Stored through c0_2.e, the same as the management console address.
        this.managementConsoleOwnerGuid = c0_2.e(managementConsoleOwnerGuid);
    }

    @Deprecated
    public void setLicenseServerAddress(String licenseServerAddress) {
        // Stored exactly as given, with no c0_2.e step, unlike the management console address.
        this.licenseServerAddress = licenseServerAddress;
    }

    public void setDb(DbConfig dbConfig) {
        // Replaces the default DbConfig. A null argument is stored as null, so the default object
        // is lost.
        this.db = dbConfig;
    }

    /**
     * Megabytes, default 500.
     */
    public void setDynamicCacheMinTargetSizeMB(int dynamicCacheMinTargetSizeMB) {
        this.dynamicCacheMinTargetSizeMB = dynamicCacheMinTargetSizeMB;
    }

    public void setDynamicCacheRankedAccountLogIntervalMS(int ms) {
        // The value is in milliseconds but held in an int. The default 86,400,000 is 24 hours, and
        // an int tops out at 2,147,483,647 ms, about 24.8 days.
        this.dynamicCacheRankedAccountLogIntervalMS = ms;
    }

    /**
     * Megabytes, default 500.
     */
    public void setFreeSpaceReductionThresholdMB(int freeSpaceReductionThresholdMB) {
        this.freeSpaceReductionThresholdMB = freeSpaceReductionThresholdMB;
    }

    public void setDynamicCacheTotalSizePercentDefault(int dynamicCacheTotalSizePercentDefault) {
        // A percentage, default 50. No range check is made here, so values below the minimum
        // percentage or above 100 are stored as given.
        this.dynamicCacheTotalSizePercentDefault = dynamicCacheTotalSizePercentDefault;
    }

    public void setDynamicCacheTotalSizePercentMin(int dynamicCacheTotalSizePercentMin) {
        // A percentage, default 5. It is not compared against the default percentage here.
        this.dynamicCacheTotalSizePercentMin = dynamicCacheTotalSizePercentMin;
    }

    public void setDynamicCacheAllocationInterval(long dynamicCacheAllocationInterval) {
        // The value is in milliseconds. The default 300,000 is 5 minutes.
        this.dynamicCacheAllocationInterval = dynamicCacheAllocationInterval;
    }

    public void setDynamicCacheDomainFreshnessHours(int dynamicCacheDomainFreshnessHours) {
        // The value is in hours. The default 336 is 14 days × 24 hours.
        this.dynamicCacheDomainFreshnessHours = dynamicCacheDomainFreshnessHours;
    }

    public void setDynamicCacheDefaultMaxMB(int dynamicCacheDefaultMaxMB) {
        // Default 10 MB per new account. Nothing here keeps it at or above the per-account minimum
        // of 5 MB.
        this.dynamicCacheDefaultMaxMB = dynamicCacheDefaultMaxMB;
    }

    public void setDynamicCacheMinSizeMB(int dynamicCacheMinSizeMB) {
        // Default 5 MB per new account. Nothing here keeps it at or below the per-account maximum.
        this.dynamicCacheMinSizeMB = dynamicCacheMinSizeMB;
    }

    public void setDynamicCacheMinAccountCount(int dynamicCacheMinAccountCount) {
        // Default 5. Nothing here keeps it at or below the maximum account count.
        this.dynamicCacheMinAccountCount = dynamicCacheMinAccountCount;
    }

    public void setDynamicCacheMaxAccountCount(int dynamicCacheMaxAccountCount) {
        // Default 50. Nothing here keeps it at or above the minimum account count.
        this.dynamicCacheMaxAccountCount = dynamicCacheMaxAccountCount;
    }

    public void setGenUrl(String genUrl) {
        this.genUrl = genUrl;
    }

    /**
     * Default 80.
     */
    public void setManagementConsolePort(int managementConsolePort) {
        this.managementConsolePort = managementConsolePort;
    }

    /**
     * Default "WARN".
     */
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Default 1612, which is sent to the management console as the running code version.
     */
    public void setManagementConsoleAgentVersion(int managementConsoleAgentVersion) {
        this.managementConsoleAgentVersion = managementConsoleAgentVersion;
    }

    public void setDuplicateResponseDetection(boolean duplicateResponseDetection) {
        this.duplicateResponseDetection = duplicateResponseDetection;
    }

    public void setDupMessageCheckWindowMinutes(int dupMessageCheckWindowMinutes) {
        // Minutes, default 15.
        this.dupMessageCheckWindowMinutes = dupMessageCheckWindowMinutes;
    }

    public void setDupMessageCount(int dupMessageCount) {
        // Default 2, the number of matching sessions treated as a duplicate.
        this.dupMessageCount = dupMessageCount;
    }

    public void setHeartbeatScreenOnInterval(long heartbeatScreenOnInterval) {
        // Milliseconds, default 4,000, which is shorter than the 10,000 used while the screen is
        // off.
        this.heartbeatScreenOnInterval = heartbeatScreenOnInterval;
    }

    public void setHeartbeatScreenOffInterval(long heartbeatScreenOffInterval) {
        // Milliseconds, default 10,000.
        this.heartbeatScreenOffInterval = heartbeatScreenOffInterval;
    }

    /**
     * Replaces the default host.
     */
    public void setDownloadServer(String downloadServer) {
        this.downloadServer = downloadServer;
    }

    public void setManagementConsoleRequestInterval(long managementConsoleRequestInterval) {
        // The value is in milliseconds. The default 15 × 60 × 1000 = 900,000 is 15 minutes.
        this.managementConsoleRequestInterval = managementConsoleRequestInterval;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setMinVideoSizeThreshold(long minVideoSizeThreshold) {
        this.minVideoSizeThreshold = minVideoSizeThreshold;
    }

    public void setMinRestartTimeSpan(long minRestartTimeSpan) {
        this.minRestartTimeSpan = minRestartTimeSpan;
    }

    public void setEnableDatafileContentDisposition(boolean enableDatafileContentDisposition) {
        this.enableDatafileContentDisposition = enableDatafileContentDisposition;
    }

    public void setEnableDatafileUrl(boolean enableDatafileUrl) {
        this.enableDatafileUrl = enableDatafileUrl;
    }

    public void setHeuristicCacheLifetimeWhitelist(Map<String, RequestMatcherConfig> heuristicCacheLifetimeWhitelist) {
        // The map is stored by reference, so later changes by the caller are visible here.
        this.heuristicCacheLifetimeWhitelist = heuristicCacheLifetimeWhitelist;
    }

    public void setInvalidResponses(Map<String, CachedRequestConfig> invalidResponses) {
        // The default is null, not an empty map, so readers must handle null.
        this.invalidResponses = invalidResponses;
    }

    public void setEnableInternalMoboUrls(boolean enableInternalMoboUrls) {
        this.enableInternalMoboUrls = enableInternalMoboUrls;
    }

    public void setEnableNonMoboStats(boolean enableNonMoboStats) {
        this.enableNonMoboStats = enableNonMoboStats;
    }

    public void setDisplayNonMoboStats(boolean displayNonMoboStats) {
        this.displayNonMoboStats = displayNonMoboStats;
    }

    /**
     * Default true, so sensitive data is obscured in logs unless this is turned off.
     */
    public void setDontLogSensitiveData(boolean dontLogSensitiveData) {
        this.dontLogSensitiveData = dontLogSensitiveData;
    }

    public void setIncompatibleApps(String[] incompatibleApps) {
        // Entries are regular expressions, which is why the defaults escape their dots. Passing
        // null replaces the two default patterns.
        this.incompatibleApps = incompatibleApps;
    }

    public void setIncompatibleForegroundApps(String[] incompatibleForegroundApps) {
        // Regular-expression patterns. The default is an empty array rather than null.
        this.incompatibleForegroundApps = incompatibleForegroundApps;
    }

    public void setEnableProblemReport(boolean enableProblemReport) {
        this.enableProblemReport = enableProblemReport;
    }

    public void setExcludeSelfVpn(boolean excludeSelfVpn) {
        this.excludeSelfVpn =  excludeSelfVpn;
    }

    public void setIncompatibleInstalledApps(String[] incompatibleInstalledApps) {
        // The default entry is a plain package name, not an escaped pattern like those in the
        // incompatible app patterns.
        this.incompatibleInstalledApps = incompatibleInstalledApps;
    }

    public void setExcludedAppsVpn(Map<String, String> excludedAppsVpn) {
        this.excludedAppsVpn = excludedAppsVpn;
    }

    public void setMaxLogFileSize(int maxLogFileSize) {
        this.maxLogFileSize = maxLogFileSize;
    }

    public void setMaxLogFiles(int maxLogFiles) {
        this.maxLogFiles = maxLogFiles;
    }

    public void setMinFreeSpaceMB(int minFreeSpaceMB) {
        this.minFreeSpaceMB = minFreeSpaceMB;
    }

    public void setHealthChecks(String[] healthChecks) {
        this.healthChecks = healthChecks;
    }

    /**
     * Default 28.8.
     */
    public void setDownloadSpeed(double downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    /**
     * The parameter is named ceiling but is stored into maxKbps as a String.
     */
    @Deprecated
    public void setMaxKbps(String ceiling) {
        this.maxKbps = ceiling;
    }

    public void setFirstTimeLaunchUrl(String firstTimeLaunchUrl) {
        this.firstTimeLaunchUrl = firstTimeLaunchUrl;
    }

    public void setMmcConfig(MmcConfig mmcConfig) {
        this.mmcConfig = mmcConfig;
    }

    /**
     * Days, default 14.
     */
    public void setDataUsageStatisticsCutoffDays(int dataUsageStatisticsCutoffDays) {
        this.dataUsageStatisticsCutoffDays = dataUsageStatisticsCutoffDays;
    }

    public void setDataUsageStatsEnabled(boolean dataUsageStatsEnabled) {
        this.dataUsageStatsEnabled = dataUsageStatsEnabled;
    }

    /**
     * The EULA fields have no initializers: counts and delays are 0 and texts are null until set.
     */
    public void setEULAMaxTimesShown(int EULAMaxTimesShown) {
        this.EULAMaxTimesShown = EULAMaxTimesShown;
    }

    public void setEULAShowDelayMs(long EULAShowDelayMs) {
        this.EULAShowDelayMs = EULAShowDelayMs;
    }

    public void setEULAText(String EULAText) {
        this.EULAText = EULAText;
    }

    public void setEULATermsAndConditions(String EULATermsAndConditions) {
        this.EULATermsAndConditions = EULATermsAndConditions;
    }

    public void setJsonUrl(String jsonUrl) {
        this.jsonUrl = jsonUrl;
    }

    /**
     * No initializer, so this is null until set.
     */
    public void setDebugMode(String debugMode) {
        this.debugMode = debugMode;
    }

    public void setEnableOnReboot(boolean enableOnReboot) {
        this.enableOnReboot = enableOnReboot;
    }

    public void setLicenseActive(boolean licenseActive) {
        this.licenseActive = licenseActive;
    }

    /**
     * Milliseconds are not stated in the name. It has no initializer and is 0 until set.
     */
    public void setLicenseUpdateInterval(long licenseUpdateInterval) {
        this.licenseUpdateInterval = licenseUpdateInterval;
    }

    @Deprecated
    public void setHideSafeWeb(boolean hideSafeWeb) {
        this.hideSafeWeb = hideSafeWeb;
    }

    @Deprecated
    public void setHideDataSaver(boolean hideDataSaver) {
        this.hideDataSaver = hideDataSaver;
    }

    @Deprecated
    public void setHideSecureWifi(boolean hideSecureWifi) {
        this.hideSecureWifi = hideSecureWifi;
    }

    @Deprecated
    public void setHideWifiBoost(boolean hideWifiBoost) {
        this.hideWifiBoost = hideWifiBoost;
    }

    public void setFeatureUI(FeatureUIConfig featureUI) {
        this.featureUI = featureUI;
    }

    /**
     * Default 1.
     */
    public void setHomeScreenStatsDataType(int homeScreenStatsDataType) {
        this.homeScreenStatsDataType = homeScreenStatsDataType;
    }

    /**
     * Default true.
     */
    public void setDomainAccountMatchMode(boolean domainAccountMatchMode) {
        this.domainAccountMatchMode = domainAccountMatchMode;
    }

    public void setFeature(FeatureConfig feature) {
        this.feature = feature;
    }

    public void setEnabledDefault(boolean enabledDefault) {
        this.enabledDefault = enabledDefault;
    }

    public void setInternalDcpPollingDelay(long internalDcpPollingDelay) {
        this.internalDcpPollingDelay = internalDcpPollingDelay;
    }

    public void setForceVpn(boolean forceVpn) {
        this.forceVpn = forceVpn;
    }

    public void setHealthCheckDelayMs(long healthCheckDelayMs) {
        this.healthCheckDelayMs = healthCheckDelayMs;
    }

    /**
     * Held in an int, unlike the long health check delay.
     */
    public void setHealthCheckTimeoutMs(int healthCheckTimeoutMs) {
        this.healthCheckTimeoutMs = healthCheckTimeoutMs;
    }

    /**
     * The amount of time is treated as inclusive, per the field's description. It is 0 until set.
     */
    public void setLicenseCheckIntervalBeforeExpirationInMillis(long licenseCheckIntervalBeforeExpirationInMillis) {
        this.licenseCheckIntervalBeforeExpirationInMillis = licenseCheckIntervalBeforeExpirationInMillis;
    }

    public void setLicenseResubscribeAttemptIntervalInMillis(long licenseResubscribeAttemptIntervalInMillis) {
        this.licenseResubscribeAttemptIntervalInMillis = licenseResubscribeAttemptIntervalInMillis;
    }

    public void setForwardAllCellularTraffic(boolean forwardAllCellularTraffic) {
        this.forwardAllCellularTraffic = forwardAllCellularTraffic;
    }

    public void setDlpBilling(DlpBillingConfig dlpBilling) {
        this.dlpBilling = dlpBilling;
    }

    /**
     * Default true.
     */
    public void setEnableChromeDataCompressionProxyCaching(boolean enableChromeDataCompressionProxyCaching) {
        this.enableChromeDataCompressionProxyCaching = enableChromeDataCompressionProxyCaching;
    }

    /**
     * Replaces the default forwarding object. A null argument is stored as null.
     */
    public void setDcpForwarding(DataCompressionProxyForwardingConfig dcpForwarding) {
        this.dcpForwarding = dcpForwarding;
    }

    /**
     * Replaces the default alternate forwarding object. A null argument is stored as null.
     */
    public void setDcpForwardingAlternate(DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate) {
        this.dcpForwardingAlternate = dcpForwardingAlternate;
    }

    /**
     * No initializer, so this is 0 until set.
     */
    public void setDnsTimeoutMs(int dnsTimeoutMs) {
        this.dnsTimeoutMs = dnsTimeoutMs;
    }

    /**
     * This is a String, not a boolean, despite the enable prefix.
     */
    public void setEnableGpsPrompt(String enableGpsPrompt) {
        this.enableGpsPrompt = enableGpsPrompt;
    }

    public void setLocationRequestTimeoutMS(long locationRequestTimeoutMS) {
        this.locationRequestTimeoutMS = locationRequestTimeoutMS;
    }

    public void setLocationRequestMaxUpdates(int locationRequestMaxUpdates) {
        this.locationRequestMaxUpdates = locationRequestMaxUpdates;
    }

    public void setExternalLinks(ExternalLinks externalLinks) {
        this.externalLinks = externalLinks;
    }

    public void setDelayForShowingVpnPromptMs(long delayForShowingVpnPromptMs) {
        this.delayForShowingVpnPromptMs = delayForShowingVpnPromptMs;
    }

    @Deprecated
    public void setFreePeriod(int freePeriod) {
        this.freePeriod = freePeriod;
    }

    /**
     * The array is stored by reference, so later changes by the caller are visible here.
     */
    public void setExcludedHosts(String[] excludedHosts) {
        this.excludedHosts = excludedHosts;
    }

    public void setEnableActivityDetection(boolean enableActivityDetection) {
        this.enableActivityDetection = enableActivityDetection;
    }

    /**
     * The array is stored by reference, so later changes by the caller are visible here.
     */
    public void setIpv6BlacklistModels(String[] models) {
        this.ipv6BlacklistModels = models;
    }

    public void setManagedConfiguration(ManagedConfigurationConfig managedConfiguration) {
        this.managedConfiguration = managedConfiguration;
    }

    @Deprecated
    public void setDisableNotifications(boolean disableNotifications) {
        this.disableNotifications = disableNotifications;
    }

    public void setEnableDevOptions(boolean enableDevOptions) {
        this.enableDevOptions = enableDevOptions;
    }

    public void setEnableProxyManager(boolean enableProxyManager) {
        this.enableProxyManager = enableProxyManager;
    }

    public void setMmcRegistrationWaitTimeoutMillis(long mmcRegistrationWaitTimeoutMillis) {
        this.mmcRegistrationWaitTimeoutMillis = mmcRegistrationWaitTimeoutMillis;
    }

    @Deprecated
    public void setMaxServerQuota(long maxServerQuota) {
        this.maxServerQuota = maxServerQuota;
    }

    @Deprecated
    public void setMaxServerQuotaRange(int maxServerQuotaRange) {
        this.maxServerQuotaRange = maxServerQuotaRange;
    }

    public void setMitmConfig(MITMConfig mitmConfig) {
        this.mitmConfig = mitmConfig;
    }

    public void setMenuConfig(MenuConfig menuConfig) {
        this.menuConfig = menuConfig;
    }

    /**
     * Takes a boxed Boolean, so null is accepted and stored as null.
     */
    public void setMmcApprovePostDetailedStatsDefault(Boolean mmcApprovePostDetailedStatsDefault) {
        this.mmcApprovePostDetailedStatsDefault = mmcApprovePostDetailedStatsDefault;
    }

    public void setMmcMinIntervalCellular(long mmcMinIntervalCellular) {
        this.mmcMinIntervalCellular = mmcMinIntervalCellular;
    }

    public void setManagementConsoleRequestTimeout(int managementConsoleRequestTimeout) {
        this.managementConsoleRequestTimeout = managementConsoleRequestTimeout;
    }

    public void setMmcClientDisableMessage(String mmcClientDisableMessage) {
        this.mmcClientDisableMessage = mmcClientDisableMessage;
    }

    public void setMaxEventLogQueueSize(int maxEventLogQueueSize) {
        this.maxEventLogQueueSize = maxEventLogQueueSize;
    }

    public void setMaxConnectionRetries(int maxConnectionRetries) {
        this.maxConnectionRetries = maxConnectionRetries;
    }

    public void setManagementConsoleSSLPort(int managementConsoleSSLPort) {
        this.managementConsoleSSLPort = managementConsoleSSLPort;
    }

    public void setForegroundNotificationText(String foregroundNotificationText) {
        this.foregroundNotificationText = foregroundNotificationText;
    }

    public void setDiagnosticsConfig(DiagnosticsConfig diagnosticsConfig) {
        this.diagnosticsConfig = diagnosticsConfig;
    }

    /**
     * Replaces the default DnsConfig. A null argument is stored as null.
     */
    public void setDns(DnsConfig dns) {
        this.dns = dns;
    }

    public void setMccMncBrandsConfig(MccMncBrandsConfig mccMncBrandsConfig) {
        this.mccMncBrandsConfig = mccMncBrandsConfig;
    }

    public void setMccmncForSmf(String[] mccmncForSmf) {
        this.mccmncForSmf = mccmncForSmf;
    }

    public void setMaxCacheInfoLength(int maxCacheInfoLength) {
        this.maxCacheInfoLength = maxCacheInfoLength;
    }
}
