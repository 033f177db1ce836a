package com.velledex.common.config;

import com.velledex.common.config.dish.DlpBillingConfig;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.common.config.smf.SSWFWebConfig;
import com.velledex.common.config.smf.SwfUiConfig;
import com.velledex.common.config.tmo.TmoBillingConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.utils.SimpleDialogConfig;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class GlobalConfig implements MoboConfigBase {

    public static final int CACHE_MAX = 1000000;

    // Data type flags
    public static final int DATATYPE_ALL = 255;
    public static final int DATATYPE_CELLULAR = 1;
    public static final int DATATYPE_OTHER = 4;
    public static final int DATATYPE_WIFI = 2;

    public static final String STATS_ENABLED_PROMPT = "prompt";

    /**
     * Fixed serialization identifier; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 622529076741920047L;

    private String activationRequestUrl;

    private Pattern browserUserAgentPattern;

    private CacheLookupConfig cacheLookup;

    private RequestResponseConfig chromeDataCompressionProxyCanaryStub;

    private String clearCacheConfirmationPrompt;

    private String clearCacheConfirmationTitle;

    private CacheResponseConfig clientAccessPolicy;

    private CacheResponseConfig crossDomain;

    private DiagnosticsConfig diagnosticsConfig;

    private String foregroundNotificationText;

    private String[] healthChecks;

    private Pattern[] ipv6BlacklistModelsPatterns;

    /**
     * Boxed Integer, so null means no value was supplied, unlike the int maxLogFiles default of
     * 10.
     */
    private Integer maxLogFileSize;

    private NewFeatureConfig newFeatureConfig;

    private PermissionRequestDialogConfig[] permissionRequestDialogConfig;

    private Map<Integer, String> procReaderSystemProcesses;

    private SimpleDialogConfig restoreFailedDialogConfig;

    private RequestResponseConfig[] stubbedRequests;

    @Deprecated
    private Map<String, Integer> udpIgnorePorts;

    private String upgradeDownloadServer;

    private SimpleDialogConfig welcomeConfig;

    private boolean multiUser = false;

    /**
     * Held as text rather than a boolean so that a third state, STATS_ENABLED_PROMPT, can be
     * expressed besides "true" and "false".
     */
    private String statsEnabled = "true";

    private String logLevel = "WARN";

    private int maxLogFiles = 10;

    private boolean showToasts = true;

    private boolean offlineDisabled = false;

    private int maxSize = 500;

    private int dynamicCacheTotalSizePercentDefault = 50;
    private int dynamicCacheTotalSizePercentMin = 5;

    // This is the default size allocated per account for dynamic cache.
    private int dynamicCacheDefaultMaxMB = 10;
    private int dynamicCacheMinSizeMB = 5;
    private int dynamicCacheMinAccountCount = 5;
    private int dynamicCacheMaxAccountCount = 50;
    /**
     * Five minutes expressed in milliseconds, so the value is 300000.
     */
    private long dynamicCacheAllocationInterval = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    /**
     * Fourteen days counted in hours, 336.
     */
    private int dynamicCacheDomainFreshnessHours = 14 * 24;
    private int minFreeSpaceMB = 5;
    private int dynamicCacheMinTargetSizeMB = 500;
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86400000, which still fits in an int; a
     * multi-day interval of 25 days or more written this way would overflow before widening.
     */
    private int dynamicCacheRankedAccountLogIntervalMS = 24 * 60 * 60 * 1000;
    private int freeSpaceReductionThresholdMB = 500;

    private boolean visible = false;

    private boolean useProcReader = false;

    private PortBlockConfig udpBlockConfig = new PortBlockConfig();
    private PortBlockConfig tcpBlockConfig = new PortBlockConfig();

    @Deprecated
    private final Set<Integer> udpIgnorePortSet = new HashSet<>();

    /**
     * One day counted in minutes, 1440.
     */
    private int updateCheckMinutes = 24 * 60;
    private int expiredUpdateCheckIntervalMinutes = 1;
    private int disabledSoftwareUpdateCheckIntervalMinutes = 60;
    private int checkForProblemReportMinutes = 120;
    private int statusCheckMinutes = 60;
    /**
     * One day counted in minutes, 1440.
     */
    private int statusCheckReportMinutes = 24 * 60;
    private boolean softwareUpdateWifiOnly = true;

    private boolean autoBaseDefault = true;

    private boolean blockUncachedNav = true;

    private DbConfig db = new DbConfig();

    private String genUrl = "file:///C:/generated/";

    @Deprecated
    private String licenseServerAddress = "client.vendor.example";

    private String problemReportServerPostHandler = "/problem/report";

    private int problemReportServerPort = 443;

    private boolean problemReportSSL = true;

    private boolean useSSL = true;

    private boolean usePersistentConnections = true;

    private MmcConfig mmcConfig = new MmcConfig();

    @Deprecated
    private String managementConsoleAddress = null;

    private int managementConsolePort = 80;

    private int managementConsoleSSLPort = 443;

    private String managementConsoleOwnerGuid = null;

    private int managementConsoleAgentVersion = 1612;

    private boolean callMmcOverWiFiOnly = false;

    private boolean callMmcWhenRoaming = false;

    private boolean postStatsToMmcOverWifiOnly = false;

    private boolean postUsageStatsDefault = true;
    private boolean postPhoneNumberToMmc = false;
    private boolean postPhoneNumberToMmcWhenDisabled = false;
    private boolean postSystemInfoToMmc = false;
    private boolean postIpAddressToMmc = false;

    private boolean trackWifiAps = false;

    private boolean postWifiSessionsToMmc = true;

    private int browserStatsSummaryInterval = 5;

    private int maxEventLogQueueSize = 10;

    private String modelNameOverride = null;

    private boolean duplicateResponseDetection = false;
    private int dupMessageCheckWindowMinutes = 15;
    private int dupMessageCount = 2;

    private boolean collectUsername = false;

    /**
     * Twenty-four hours counted in seconds, 86400, not milliseconds like the neighbouring
     * intervals.
     */
    private long mmcMinIntervalCellular = 24 * 60 * 60;

    private long heartbeatScreenOnInterval = 4000;
    /**
     * Ten seconds in milliseconds, 10000; the screen-on interval above is a literal 4000 ms.
     */
    private long heartbeatScreenOffInterval = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    private String downloadServer = "web-android.vendor.example";

    /**
     * Holds a complete header line including the name and the CRLF terminator, not just the header
     * value.
     */
    private String userAgent = "User-Agent: Mozilla/4.0\r\n";

    private String userDir = null;

    private int testIntervalMinOffline = 1;

    /**
     * Fifteen minutes in milliseconds, 900000.
     */
    private long managementConsoleRequestInterval = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
    /**
     * Forty seconds in milliseconds, 40000.
     */
    private int managementConsoleRequestTimeout = 40 * 1000;
    private int sessionRevalidationIntervalHours = 12;

    private boolean enableDatafileContentDisposition = true;

    private boolean enableDatafileUrl = true;

    private boolean useHeuristicCacheLifetime = true;

    // Requests matched here may use a heuristic cache lifetime; by default any GET or HEAD request
    private Map<String, RequestMatcherConfig> heuristicCacheLifetimeWhitelist = new HashMap<String, RequestMatcherConfig>() {
        {
            // The key only names the entry; the matcher pattern ".*" accepts any target, while the
            // second pattern uses (?s) so the dot also spans line breaks and accepts any text that
            // starts with GET or HEAD.
            put("0", new RequestMatcherConfig(".*", "(?s)^(GET|HEAD).*", null));
        }
    };

    private boolean multiLanguageCache = false;

    private boolean skipYamlUpdate = false;

    private boolean obfuscateStatUrls = false;

    private boolean addAccountsToInternetZone = false;

    /**
     * Starts as null rather than an empty map, so readers must handle null.
     */
    private Map<String, CachedRequestConfig> invalidResponses = null;

    private MITMConfig mitmConfig = new MITMConfig();

    private PacketTunnelConfig packetTunnel = new PacketTunnelConfig();

    private ReportConfig reporting = new ReportConfig();

    /**
     * One day converted to milliseconds as a long, then narrowed to int: 86400000 fits, but an
     * interval of 25 days or more would wrap to a wrong value after the cast.
     */
    private int activeDaysInterval = (int) TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS);

    private int sqLimit = 5000;

    private MccMncBrandsConfig mccMncBrandsConfig = new MccMncBrandsConfig();

    private int socVerificationIntevalDays = 32;

    private String mmcClientDisableMessage = "";

    @Deprecated
    private String optimizationLevel = null;

    /**
     * Starts as null; readers must handle the unconfigured case.
     */
    private OptimizeConfig optimizeConfig = null;

    private String networksToSecureLevel = "1";

    private boolean wifiCaching = false;

    /**
     * Built by an anonymous HashMap subclass, so it carries a reference to the enclosing instance;
     * keys and values are currently identical.
     */
    private Map<String, String> oemWhitelist = new HashMap<String, String>() {
        {
            put("Samsung", "Samsung");
            put("Sony", "Sony");
            put("HTC", "HTC");
        }
    };

    private int statisticsReportingInterval = 10000;

    private boolean accountFallbackOnlineOnly = true;
    private boolean accountFallbackOfflineEnabled = false;

    private boolean moboCachedResponseAsNotModified = false;

    private boolean moboCacheFromBrowserCacheStats = true;

    /**
     * Byte count equal to 500 * 1024 * 1024, that is 500 MB.
     */
    private int problemReportMaxFileSize = 524288000;

    private String statsDebugFile = null;

    private boolean enableInternalMoboUrls = false;

    private boolean enableNonMoboStats = true;

    private boolean displayNonMoboStats = false;

    private boolean reportSyncStats = false;

    private boolean dontLogSensitiveData = true;

    private Map<String, String> alternateConnectHosts = new HashMap<>();

    private String[] alternateConnectBlacklistHosts = {"api.groupon.com"};

    /**
     * Each entry is a regular expression, so literal dots are escaped, whereas
     * incompatibleInstalledApps below holds a plain package name with unescaped dots.
     */
    private String[] incompatibleApps = {"android\\.core\\.tests\\.runner", "com\\.android\\.cts\\..*"};

    private String[] incompatibleForegroundApps = new String[0];

    private boolean prDumpSysStats = false;
    private boolean prDumpAppStats = false;

    private boolean promptUsageAccess = false;
    private DataUsagePermissionPromptConfig usagePermissionPromptConfig = new DataUsagePermissionPromptConfig();

    @Deprecated
    private String[] throttledApps = new String[0];

    @Deprecated
    private String[] throttledDomains = new String[0];

    private ProblemReportConfig problemReportConfig = new ProblemReportConfig();
    private boolean enableProblemReport = false;

    private VpnConfig vpn = new VpnConfig();

    // App display name to package name of apps excluded from the VPN
    private Map<String, String> excludedAppsVpn = new LinkedHashMap<String, String>() {
        {
            put("Ally Bank", "com.ally.MobileBanking");
            put("Xfinity", "com.xfinity.digitalhome");
            put("Xfinity Wi-Fi Settings", "com.smithmicro.netwise.director.comcast.oem");
            put("Signal", "org.thoughtcrime.securesms");
            put("Line", "jp.naver.line.android");
            put("SprintCare", "com.evdaro.care");
            put("BoostCare", "com.boost.care");
            put("VirginCare", "com.virgin.care");
            put("GooglePlayStore", "com.android.vending");
            put("SprintTV", "com.mobitv.client.sprinttvng");
            put("VerizonMessaging", "com.verizon.messaging.vzmsgs");
            put("Whatsapp", "com.whatsapp");
            put("Skype", "com.skype.raider");
            put("iPass", "com.iPass.OpenMobile");
            put("Chromecast", "com.google.android.apps.chromecast.app");
            put("TDCanada", "com.td");
            put("com.cibc.android.mobi", "com.cibc.android.mobi");
            put("GooglePlayServices", "com.google.android.gms");
            put("AndroidAuto", "com.google.android.projection.gearhead");
            put("SamsungSmartSwitch", "com.sec.android.easyMover");
            put("AmcrestViewPro", "com.mm.android.direct.AmcrestViewPro");
            put("Spectrum TV", "com.TWCableTV");
        }
    };

    private boolean excludeSelfVpn = false;

    private SecurityConfig securityConfig = new SecurityConfig();

    @Deprecated
    private String[] throttledContentTypes = new String[0];

    @Deprecated
    private String maxKbps = "500";

    private Map<String, BandwidthManagementConfig> bandwidthManagement = new HashMap<>();

    private String[] incompatibleInstalledApps = {"android.core.tests.runner"};

    private String[] browserApps = {"com.android.chrome", "com.android.browser", "com.velledex.mobo.browser",
            "com.sec.android.app.sbrowser", "com.dolphin.browser.zero", "mobi.mgeek.TunnyBrowser"};

    /**
     * Case-insensitive, dot-matches-all regular expression source text, checked as a match over
     * the whole string; the compiled field browserUserAgentPattern is kept separately.
     */
    private String browserUserAgent = "(?si).*(mozilla|presto|Dalvik).*";

    private double downloadSpeed = 28.8;

    private boolean showHiddenSettings = false;

    private int userStatisticsWeeks = 5;

    private int proxyPort = 8088;

    private String wifiExclusions = "";

    private int udpPort = 8089;

    private Integer[] udpRestartPorts = new Integer[0];

    @Deprecated
    private String[] safeDns1 = new String[0];
    @Deprecated
    private String[] safeDns2 = new String[0];
    @Deprecated
    private String[] safeDns3 = new String[0];

    /**
     * The keys are string indexes "0" to "5" rather than meaningful names; the map is built by an
     * anonymous subclass like the other default maps.
     */
    private Map<String, String> blockedAddresses = new HashMap<String, String>() {
        {
            put("0", "156.154.176.10");
            put("1", "156.154.175.10");
            put("2", "156.154.176.20");
            put("3", "156.154.175.20");
            put("4", "156.154.176.30");
            put("5", "156.154.175.30");
        }
    };

    @Deprecated
    private boolean safeDnsEnabled = false;
    @Deprecated
    private String safeDnsLevel = "0";
    @Deprecated
    private String safeDnsPrimaryIpDefault = "";
    @Deprecated
    private String safeDnsSecondaryIpDefault = "";

    private String naiDomain;

    private String partner;

    private boolean wifiAllowed;

    private boolean cellularAllowed;

    private String chromeUserAgentRegEx;

    private int cacheWarnPercent = 90;

    private int vpnRestartDelay = 20000;

    private boolean returnCachedHeaders = true;

    /**
     * One minute in milliseconds, 60000.
     */
    private long cachedResponseFilesAgeDifferenceThreshold = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    private boolean browserCheckResponseFilesAgeDifference = false;

    private String firstTimeLaunchUrl = null;

    private int maxCacheInfoLength = 1024;

    private boolean alwaysForceInternetConnectedState = true;

    private int dataUsagePostProcessingIntervalMinutes = 60;
    /**
     * Byte count, 500 * 1024 = 512000.
     */
    private int dataUsageRepeatBytesThreshold = 500 * 1024;
    private int dataUsageAnalysisCacheableRequestThreshold = 50;

    /**
     * One minute in milliseconds, 60000.
     */
    private long dataUsageReportingInterval = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    private boolean addContentLengthResponseHeader = false;

    private boolean removeChunkedTransferEncodingHeader = true;

    private int dataUsageAggregationScheduledLocalTime = 0;

    private int dataUsageStatisticsCutoffDays = 14;
    private int dataUsageResourceTrackingTopSiteLimit = 50;

    private boolean dataUsageStatsEnabled = true;
    private int homeScreenStatsDataType = 1;

    private boolean domainAccountMatchMode = true;

    private boolean postMmcAccountStats = true;

    private int maxConnectionRetries = 3;

    private boolean enableChromeDataCompressionProxyCaching = true;

    private DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig();

    private DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate = new DataCompressionProxyForwardingAlternateConfig();

    @Deprecated
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();

    /**
     * Same type as the deprecated wifiPrivacyForwardingConfig, but a separate instance with its
     * own default.
     */
    private WifiPrivacyOnlyProxyForwardingConfig proxyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();

    /**
     * Boxed Boolean, so null stands for "not configured" as distinct from true or false.
     */
    private Boolean mmcApprovePostDetailedStatsDefault = null;

    @Deprecated
    private String _captivePortalUrlStr = "http://www.gstatic.com/generate_204";
    @Deprecated
    private String _captivePortalUrlStrSecure = "https://www.gstatic.com/generate_204";
    @Deprecated
    private boolean captivePortalTestSecure = true;
    @Deprecated
    private int captivePortalRequestTimeout = 20000;
    @Deprecated
    private int captivePortalConnectTimeout = 5000;

    private boolean forceCaptivePortalOverWifi = true;

    private long captivePortalAcquireWifiWaitTimeoutMillis = 60000L;

    private DnsConfig dns = new DnsConfig();

    private ZtnaConfig ztna = new ZtnaConfig();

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
    private String[] billingProvidersSupported;

    private FenraNixDetectionConfig fenraNixDetectionConfig;

    private SimRestrictionConfig simRestrictionConfig;

    private long delayForShowingVpnPromptMs;

    private int updateNotificationMaxShowTimes;
    private long updateNotificationIntervalTime;

    private int freePeriod;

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

    /**
     * Boxed Integer, so null means no value was supplied.
     */
    private Integer processWatcherRmiTimeout;

    private int startupDelay;

    private int blockedDomainsCutoffDays;

    private ByteBufferPoolConfig byteBufferPoolConfig;

    private boolean forwardAllCellularTraffic;

    private boolean vpnOperatingMode;

    private String pbk;
    private String pb1;
    private String pb2;
    private String pb3;
    private String pb4;
    private String pb5;

    private SSWFWebConfig sswfWebConfig;

    private DlpBillingConfig dlpBilling;

    private TmoBillingConfig tmoBilling;

    private boolean vpnResumePermissionPrompt;

    private int dnsTimeoutMs;

    private boolean trackWifiApLocation;

    private String enableGpsPrompt;

    private long locationRequestTimeoutMS;
    private int locationRequestMaxUpdates;

    private NotificationsConfig notifications;

    private SetupWizardConfig setupWizardConfig;

    private ActivationEmailConfig activationEmailConfig;

    private ExternalLinks externalLinks;

    private boolean collectionMode;

    private OpenWifiDetectionConfig openWifiDetectionConfig;

    private boolean useHotspotHelper;

    private String[] excludedHosts;

    private TrialConfig trial;

    private MenuConfig menuConfig;

    private ToggleEnabledUIConfig toggleEnabledUIConfig;

    /**
     * Final with no initializer in the shown code, so every constructor has to assign it exactly
     * once or compilation fails.
     */
    private final Map<String, AuthProviderConfig> authProviders;

    /**
     * Final with no initializer, so every constructor has to assign it exactly once.
     */
    private final RegistrationConfig registrationConfig;

    private int channelWorkers;

    private int connPollerAlarmInterval;

    private DataCollectionPromptConfig dataCollectionPromptConfig;

    private ManagedConfigurationConfig managedConfiguration;

    private DataUsageAggregatorConfig dataUsageAggregatorConfig;

    private SwfUiConfig swfUiConfig;

    @Deprecated
    private boolean disableNotifications;

    private DevicePostureConfig devicePosture;

    /**
     * Nested setting group; validate accepts every value, since a boolean flag has no invalid
     * state.
     */
    public static class SecurityConfig implements MoboConfigBase {
        /**
         * Public, so it can be set directly as well as through the setter; defaults to allowing
         * third-party keyboards.
         */
        public boolean allow3PKeyboards = true;

        public boolean isAllow3PKeyboards() {
            return allow3PKeyboards;
        }

        public void setAllow3PKeyboards(boolean allow3PKeyboards) {
            this.allow3PKeyboards = allow3PKeyboards;
        }

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }
}
