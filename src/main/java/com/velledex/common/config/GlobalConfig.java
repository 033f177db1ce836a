/*
 * Holds every agent setting in one mutable object: field initializers and the constructor supply
 * defaults, the public setters overwrite them, and validate() then checks the result. validate()
 * also fills in missing sub-configs and builds derived state such as compiled regex patterns and
 * the UDP ignore-port set. Lookups like isBrowserUserAgent, isIpv6BlacklistedModel and
 * isUdpIgnorePort read only that derived state, so validate has to run after the last setter and
 * before their answers are relied on. calculateConfig first refreshes the forwarding configs'
 * bypass subnets through updateProxyBypass, then picks one config for the current connection,
 * mutates it and returns it. The nested classes for port blocking, database, VPN, captive portal
 * checks, network restriction, device posture and security each implement the same validate
 * contract.
 */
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
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.DnsBlockNotifier;
import java.util.Collections;
import app.core.ConnectionInfo;
import app.core.FeatureType;
import app.activation.NetworkUtils2;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import app.headers.ConnectionCallback;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import app.core.TextUtils2;
import java.util.regex.PatternSyntaxException;
import app.headers.HttpResponse;
import com.velledex.net.CIDRUtils;
import com.velledex.web.net.InetHelper;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Global configuration data block.
 * <p>
 * Configuration holder for the agent, with built-in defaults. Most getters return fields as
 * stored, but several throw NotFoundException to mean "not configured" (null, or a non-positive
 * interval) or "disabled". Callers must catch that rather than test for null. Arrays and maps are
 * handed out by reference, so a caller that changes them changes this config.
 */
public class GlobalConfig implements MoboConfigBase {

    /**
     * Equals the upper bound that validate applies to maxSize; validate's error message gives that
     * bound in MB.
     */
    public static final int CACHE_MAX = 1000000;

    // Data type flags
    public static final int DATATYPE_ALL = 255;
    /**
     * The flags are distinct bits (1, 2 and 4), so they can be OR-ed together: CELLULAR | WIFI
     * gives 3. DATATYPE_ALL is 255, which has all eight low bits set, so masking any combination
     * with it keeps that combination: 3 & 255 is still 3.
     */
    public static final int DATATYPE_CELLULAR = 1;
    public static final int DATATYPE_OTHER = 4;
    public static final int DATATYPE_WIFI = 2;

    /**
     * One of the three statsEnabled values validate accepts, next to "true" and "false". The
     * comparison there ignores case, so "Prompt" is accepted as well.
     */
    public static final String STATS_ENABLED_PROMPT = "prompt";

    private static final long serialVersionUID = 622529076741920047L;

    /**
     * There is no default. getActivationRequestUrl throws NotFoundException only while this is
     * null, so an empty string still counts as configured and is returned.
     */
    private String activationRequestUrl;

    /**
     * Compiled form of browserUserAgent. It is null until setBrowserUserAgent or validate runs,
     * and isBrowserUserAgent answers false while it is null, even though browserUserAgent already
     * has a default string.
     */
    private Pattern browserUserAgentPattern;

    /**
     * May start null. validate puts in a fresh CacheLookupConfig before validating it, so after
     * validate getCacheLookup never returns null unless the setter clears it again.
     */
    private CacheLookupConfig cacheLookup;

    /**
     * When this is null, validate installs a default stub: GET requests whose sub path matches the
     * canary connect URL, answered with a 404 response. After validate,
     * getChromeDataCompressionProxyCanaryStubConfig can therefore only fail because a request does
     * not match.
     */
    private RequestResponseConfig chromeDataCompressionProxyCanaryStub;

    private String clearCacheConfirmationPrompt;

    private String clearCacheConfirmationTitle;

    /**
     * validate fills this with a 200 response carrying an XML access policy that allows every
     * domain when it is null. getClientAccessPolicy therefore throws NotFoundException only before
     * validate has run or after the setter stored null.
     */
    private CacheResponseConfig clientAccessPolicy;

    /**
     * Same treatment as clientAccessPolicy: a null value is replaced in validate by a 200 XML
     * cross-domain policy that allows any domain and any request header, and then that value is
     * validated.
     */
    private CacheResponseConfig crossDomain;

    /** Diagnostics configuration */
    private DiagnosticsConfig diagnosticsConfig;

    /** Text of the foreground notification */
    private String foregroundNotificationText;

    /**
     * Health checks for connectivity.
     */
    private String[] healthChecks;

    /**
     * Built by validate from ipv6BlacklistModels, one compiled Pattern per string in the same
     * order. It is null before the first validate, and isIpv6BlacklistedModel then answers false
     * for every model.
     */
    private Pattern[] ipv6BlacklistModelsPatterns;

    /**
     * Boxed so that null can mean "not set". getMaxLogFileSize throws NotFoundException in that
     * case. The int setter can only store a value, so once it is set through the setter the getter
     * never throws again.
     */
    private Integer maxLogFileSize;

    /**
     * May stay null. validate checks it only when it is present, and getNewFeatureConfig returns
     * it as is, null included.
     */
    private NewFeatureConfig newFeatureConfig;

    /**
     * Searched linearly by getPermissionRequestDialogConfig(String). If two entries name the same
     * permission, the first one in array order wins. validate validates each entry when the array
     * is non-null.
     */
    private PermissionRequestDialogConfig[] permissionRequestDialogConfig;

    /**
     * Maps a uid to a process group name. When this is still null, validate fills in a built-in
     * table, for example uid 1013 to MEDIASERVER. A map that was supplied is kept unchanged, even
     * if it is empty.
     */
    private Map<Integer, String> procReaderSystemProcesses;

    private SimpleDialogConfig restoreFailedDialogConfig;

    /**
     * Scanned in array order by getStubbedRequestConfig, so an earlier stub takes precedence over
     * a later one that would also match. validate calls validate on every entry.
     */
    private RequestResponseConfig[] stubbedRequests;

    /**
     * Only the values of this map are used. validate copies them into udpIgnorePortSet, which is
     * what isUdpIgnorePort reads; the keys act only as labels.
     */
    @Deprecated
    private Map<String, Integer> udpIgnorePorts;

    /**
     * Null and empty both mean "not configured": getUpgradeDownloadServer throws, and
     * isUpgradeConfigured then falls back to jsonUrl.
     */
    private String upgradeDownloadServer;

    private SimpleDialogConfig welcomeConfig;

    /**
     * validate rejects multiUser set to true together with a non-empty userDir.
     */
    private boolean multiUser = false;

    /**
     * Kept as a string so that it can hold "prompt" as well as "true" and "false". validate throws
     * IllegalArgumentException for anything else, ignoring case, and for null.
     */
    private String statsEnabled = "true";

    /**
     * The log level.
     */
    private String logLevel = "WARN";

    private int maxLogFiles = 10;

    private boolean showToasts = true;

    private boolean offlineDisabled = false;

    /**
     * validate rejects values above 1,000,000, which its message gives in MB. No lower bound is
     * checked, so zero or negative values pass.
     */
    private int maxSize = 500;

    /**
     * The default dynamic cache total size as a percentage
     */
    private int dynamicCacheTotalSizePercentDefault = 50;
    /**
     * The minimum dynamic cache total size as a percentage
     */
    private int dynamicCacheTotalSizePercentMin = 5;

    // This is the default size allocated per account for dynamic cache.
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
     * Five minutes converted to milliseconds: 5 * 60 * 1000 = 300,000.
     */
    private long dynamicCacheAllocationInterval = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    /**
     * Fourteen days expressed in hours: 14 * 24 = 336.
     */
    private int dynamicCacheDomainFreshnessHours = 14 * 24;
    private int minFreeSpaceMB = 5;
    /**
     * The minimum target dynamic cache size in megabytes
     */
    private int dynamicCacheMinTargetSizeMB = 500;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. This still fits in an int, whose
     * maximum is about 2.1 billion.
     */
    private int dynamicCacheRankedAccountLogIntervalMS = 24 * 60 * 60 * 1000;
    private int freeSpaceReductionThresholdMB = 500;

    private boolean visible = false;

    private boolean useProcReader = false;

    /**
     * Both block configs start with every map null. isBlocked then answers false for any port, and
     * isAppsConfigured is false, so getUdpBlockConfigByApp throws until an app map is set.
     */
    private PortBlockConfig udpBlockConfig = new PortBlockConfig();
    private PortBlockConfig tcpBlockConfig = new PortBlockConfig();

    /**
     * Final and derived. validate clears it and refills it from udpIgnorePorts on each call, so
     * repeated validation leaves no stale ports. Before the first validate it is empty and
     * isUdpIgnorePort answers false for every port.
     */
    @Deprecated
    private final Set<Integer> udpIgnorePortSet = new HashSet<>();

    /**
     * 24 * 60 = 1440 minutes, one day. getUpdateCheckMillis converts it to 86,400,000 ms without
     * checking the sign, so zero would give 0.
     */
    private int updateCheckMinutes = 24 * 60;
    /**
     * The minimum time in minutes between checks for a software update when the current version is expired.
     */
    private int expiredUpdateCheckIntervalMinutes = 1;
    /**
     * The interval between check for a software update when the current version is disabled.
     */
    private int disabledSoftwareUpdateCheckIntervalMinutes = 60;
    /**
     * Zero or less turns problem report checks off: getCheckForProblemReportMinutes, and through
     * it getCheckForProblemReportMillis, then throw NotFoundException. The default 120 minutes
     * becomes 7,200,000 ms.
     */
    private int checkForProblemReportMinutes = 120;
    /**
     * Same rule as checkForProblemReportMinutes: a value of zero or less makes
     * getStatusCheckMinutes and getStatusCheckMillis throw. The default 60 minutes becomes
     * 3,600,000 ms.
     */
    private int statusCheckMinutes = 60;
    /**
     * Read by doReportStatusCheck. 1440 minutes is one day. Unlike statusCheckMinutes, no
     * non-positive check is applied, so a value of 0 makes doReportStatusCheck true for any time
     * in the past.
     */
    private int statusCheckReportMinutes = 24 * 60;
    private boolean softwareUpdateWifiOnly = true;

    private boolean autoBaseDefault = true;

    private boolean blockUncachedNav = true;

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
    private String licenseServerAddress = "client.vendor.example";

    private String problemReportServerPostHandler = "/problem/report";

    private int problemReportServerPort = 443;

    private boolean problemReportSSL = true;

    private boolean useSSL = true;

    private boolean usePersistentConnections = true;

    /**
     * validate checks this config. When its host address is non-empty, validate also requires
     * managementConsoleOwnerGuid to be non-empty. A null mmcConfig skips both checks.
     */
    private MmcConfig mmcConfig = new MmcConfig();

    /**
     * Address of the management console.
     */
    @Deprecated
    private String managementConsoleAddress = null;

    /**
     * Port to use for management console.
     */
    private int managementConsolePort = 80;

    private int managementConsoleSSLPort = 443;

    /**
     * Management console owner's unique identifier
     */
    private String managementConsoleOwnerGuid = null;

    /**
     * This will be sent to the management console to show what version of code is running.
     */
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

    /**
     * Only setodelNameOverride changes this. The default null is returned as is by
     * getModelNameOverride.
     */
    private String modelNameOverride = null;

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

    private boolean collectUsername = false;

    private long mmcMinIntervalCellular = 24 * 60 * 60;

    /**
     * The interval between heartbeats while the screen is turned on in milliseconds
     */
    private long heartbeatScreenOnInterval = 4000;
    /**
     * Ten seconds in milliseconds (10,000), which is 2.5 times the 4,000 ms screen-on heartbeat
     * interval.
     */
    private long heartbeatScreenOffInterval = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    /**
     * The host of the download server.
     */
    private String downloadServer = "web-android.vendor.example";

    /**
     * Holds a full header line that already ends in CRLF. setUserAgent keeps that form by adding
     * CRLF to any value that lacks it.
     */
    private String userAgent = "User-Agent: Mozilla/4.0\r\n";

    /**
     * Null means no custom directory, and getUserDir throws NotFoundException. validate forbids a
     * non-empty value while multiUser is on.
     */
    private String userDir = null;

    private int testIntervalMinOffline = 1;

    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900,000.
     */
    private long managementConsoleRequestInterval = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
    /**
     * 40 * 1000 = 40,000 ms.
     */
    private int managementConsoleRequestTimeout = 40 * 1000;
    private int sessionRevalidationIntervalHours = 12;

    /**
     * Flag whether the content-disposition HTTP header should be passed to the client.
     */
    private boolean enableDatafileContentDisposition = true;

    private boolean enableDatafileUrl = true;

    private boolean useHeuristicCacheLifetime = true;

    // Requests matched here may use a heuristic cache lifetime; by default any GET or HEAD request
    private Map<String, RequestMatcherConfig> heuristicCacheLifetimeWhitelist = new HashMap<String, RequestMatcherConfig>() {
        {
            // The key "0" is only a label; getUseHeuristicCacheLifetime(boolean, String, String,
            // String) reads the values alone. In the second pattern, (?s) lets . match line
            // breaks, so a multi-line request head still matches once it begins with GET or HEAD.
            put("0", new RequestMatcherConfig(".*", "(?s)^(GET|HEAD).*", null));
        }
    };

    private boolean multiLanguageCache = false;

    private boolean skipYamlUpdate = false;

    private boolean obfuscateStatUrls = false;

    private boolean addAccountsToInternetZone = false;

    /**
     * Null by default, and getInvalidResponseConfig then throws NotFoundException ("No requests
     * configured") for every request until a map is set.
     */
    private Map<String, CachedRequestConfig> invalidResponses = null;

    private MITMConfig mitmConfig = new MITMConfig();

    private PacketTunnelConfig packetTunnel = new PacketTunnelConfig();

    private ReportConfig reporting = new ReportConfig();

    /**
     * One day in milliseconds (86,400,000), narrowed to int. The cast keeps the value, since it is
     * below Integer.MAX_VALUE.
     */
    private int activeDaysInterval = (int) TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS);

    private int sqLimit = 5000;

    private MccMncBrandsConfig mccMncBrandsConfig = new MccMncBrandsConfig();

    private int socVerificationIntevalDays = 32;

    private String mmcClientDisableMessage = "";

    /**
     * validate keeps this in step with optimizeConfig's level. Which side wins is decided by the
     * reconciliation there, so setting only one of them is enough.
     */
    @Deprecated
    private String optimizationLevel = null;

    /**
     * Null here, but validate always leaves it non-null: it either creates an OptimizeConfig or
     * reuses the supplied one, and then validates it.
     */
    private OptimizeConfig optimizeConfig = null;

    private String networksToSecureLevel = "1";

    private boolean wifiCaching = false;

    /**
     * Built with double-brace initialization, an anonymous HashMap subclass, so iteration order is
     * not the order of the put calls. Each entry maps a name to itself. The map is handed out by
     * reference.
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
     * 524,288,000 is 500 * 1024 * 1024.
     */
    private int problemReportMaxFileSize = 524288000;

    private String statsDebugFile = null;

    private boolean enableInternalMoboUrls = false;

    private boolean enableNonMoboStats = true;

    private boolean displayNonMoboStats = false;

    private boolean reportSyncStats = false;

    /**
     * A flag to obscure sensitive information in logs
     */
    private boolean dontLogSensitiveData = true;

    /**
     * Starts as an empty mutable map. getAlternateConnectHosts hands out this same object, so
     * entries a caller adds become part of the config.
     */
    private Map<String, String> alternateConnectHosts = new HashMap<>();

    private String[] alternateConnectBlacklistHosts = {"api.groupon.com"};

    /**
     * In these regex strings the Java literal "\\." becomes the regex \., which matches a literal
     * dot, while the trailing .* in the second entry matches any rest of the package name.
     */
    private String[] incompatibleApps = {"android\\.core\\.tests\\.runner", "com\\.android\\.cts\\..*"};

    /**
     * Patterns of apps that are incompatible while in the foreground
     */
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
    /**
     * Whether problem reports are enabled.
     */
    private boolean enableProblemReport = false;

    /**
     * Its vpnAddr4 and vpnAddr6 start null, and VpnConfig.validate rejects null, so a real
     * configuration must set both. In unit tests the constructor's doTestSetup call fills them.
     */
    private VpnConfig vpn = new VpnConfig();

    // App display name to package name of apps excluded from the VPN
    private Map<String, String> excludedAppsVpn = new LinkedHashMap<String, String>() {
        {
            // The map is a LinkedHashMap subclass, so iteration follows the order of these put
            // calls. Keys are display names and values are package names; one entry uses the
            // package name as its own key.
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

    /**
     * A flag that specifies whether or not the VpnService is allowed to exclude its own traffic from VPN.
     */
    private boolean excludeSelfVpn = false;

    private SecurityConfig securityConfig = new SecurityConfig();

    @Deprecated
    private String[] throttledContentTypes = new String[0];

    @Deprecated
    private String maxKbps = "500";

    /**
     * Starts empty. validate validates every value when the map is non-null; the keys are not
     * checked.
     */
    private Map<String, BandwidthManagementConfig> bandwidthManagement = new HashMap<>();

    /**
     * List of installed apps that are incompatible.
     */
    private String[] incompatibleInstalledApps = {"android.core.tests.runner"};

    /**
     * Compared by isBrowserApp through TextUtils2.equalsNullSafe as plain strings, not as regular
     * expressions, unlike incompatibleApps and incompatibleInstalledApps.
     */
    private String[] browserApps = {"com.android.chrome", "com.android.browser", "com.velledex.mobo.browser",
            "com.sec.android.app.sbrowser", "com.dolphin.browser.zero", "mobi.mgeek.TunnyBrowser"};

    /**
     * (?si) makes the match case-insensitive and lets . cross line breaks. isBrowserUserAgent
     * needs a full match, so the leading and trailing .* let the keyword appear anywhere in the
     * header.
     */
    private String browserUserAgent = "(?si).*(mozilla|presto|Dalvik).*";

    /**
     * Assumed download speed.
     */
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
     * Double-brace HashMap keyed by the strings "0" to "5". Iteration order does not follow the
     * keys, and getBlockedAddresses hands out this same map.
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

    /**
     * Null and blank are both treated as unset by getNaiDomain, which tests with
     * StringUtils.isBlank.
     */
    private String naiDomain;

    private String partner;

    /**
     * The primitive field would default to false, but the constructor sets it to true, as it does
     * for cellularAllowed.
     */
    private boolean wifiAllowed;

    private boolean cellularAllowed;

    private String chromeUserAgentRegEx;

    /**
     * validate rejects values above 100. There is no lower bound, so 0 or a negative value passes.
     */
    private int cacheWarnPercent = 90;

    private int vpnRestartDelay = 20000;

    private boolean returnCachedHeaders = true;

    /**
     * One minute in milliseconds: 60,000.
     */
    private long cachedResponseFilesAgeDifferenceThreshold = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    private boolean browserCheckResponseFilesAgeDifference = false;

    /**
     * First time target url.
     */
    private String firstTimeLaunchUrl = null;

    private int maxCacheInfoLength = 1024;

    private boolean alwaysForceInternetConnectedState = true;

    private int dataUsagePostProcessingIntervalMinutes = 60;
    /**
     * 500 * 1024 = 512,000.
     */
    private int dataUsageRepeatBytesThreshold = 500 * 1024;
    private int dataUsageAnalysisCacheableRequestThreshold = 50;

    /**
     * One minute in milliseconds: 60,000.
     */
    private long dataUsageReportingInterval = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    private boolean addContentLengthResponseHeader = false;

    private boolean removeChunkedTransferEncodingHeader = true;

    private int dataUsageAggregationScheduledLocalTime = 0;

    /**
     * This is the number of days to hold on to client data usage statistics.
     */
    private int dataUsageStatisticsCutoffDays = 14;
    private int dataUsageResourceTrackingTopSiteLimit = 50;

    /**
     * Whether to calculate and enforce data usage statistics.
     */
    private boolean dataUsageStatsEnabled = true;
    /**
     * The data type of the stats shown on the home screen.
     */
    private int homeScreenStatsDataType = 1;

    /**
     * Indicates whether matching on account domain when modifying or removing accounts should be performed.
     */
    private boolean domainAccountMatchMode = true;

    private boolean postMmcAccountStats = true;

    private int maxConnectionRetries = 3;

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
    private DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate = new DataCompressionProxyForwardingAlternateConfig();

    /**
     * Still validated by validate and included in getAllProxyHosts. It is not updated by
     * addProxyBypass and is not consulted by getDcpForwardingEnabledDefaultUserSetting.
     */
    @Deprecated
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();

    /**
     * Same type as wifiPrivacyForwardingConfig but a separate instance.
     * getDataCompressionProxyForwardingConfig passes it to calculateConfig as the privacy-only
     * candidate.
     */
    private WifiPrivacyOnlyProxyForwardingConfig proxyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();

    /**
     * Boxed, so there are three states: true, false, or null for "no default given".
     * getMmcApprovePostDetailedStatsDefault returns null as is.
     */
    private Boolean mmcApprovePostDetailedStatsDefault = null;

    /**
     * getCaptivePortalUrlStr throws NotFoundException only if the setter stores null; an empty
     * string is returned.
     */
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

    /**
     * 60,000 ms, one minute.
     */
    private long captivePortalAcquireWifiWaitTimeoutMillis = 60000L;

    /**
     * validate checks it. When its method is EXPLICIT, validate also reads its default explicit
     * entry to cross-check safeDnsPrimaryIpDefault and safeDnsSecondaryIpDefault.
     */
    private DnsConfig dns = new DnsConfig();

    /**
     * getZtna checks through Preconditions2 that this is non-null. setZtna accepts null, and
     * validate skips a null value.
     */
    private ZtnaConfig ztna = new ZtnaConfig();

    /**
     * The constructor sets an immutable single-entry map with Collections.singletonMap. The
     * default captive portal check uses the same map object, so neither can add headers to it.
     */
    private Map<String, String> cpCheckHeaders;

    /**
     * The constructor supplies one default check. validate validates each entry, which also
     * compiles its body pattern; CaptivePortalCheckConfig.isMatch relies on that pattern.
     */
    private CaptivePortalCheckConfig[] captivePortalChecks;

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

    private String usageStatsText;

    private String jsonUrl;

    private long updateWaitTime;

    @Deprecated
    private boolean wifiPrivacy;

    private boolean placeShifting;

    private boolean activateSecureWifiPurchasing;

    private boolean showNotificationBar;

    /**
     * The debug mode.
     */
    private String debugMode;

    private String serverRegion;

    private boolean perSiteShowing;

    /**
     * Whether to enable on reboot.
     */
    private boolean enableOnReboot;

    private boolean saveToSdCard;

    @Deprecated
    private long maxServerQuota;
    @Deprecated
    private int maxServerQuotaRange;

    private boolean wifiVideoThrottling;

    private boolean allowWifiCompression;

    /**
     * Whether the license is active.
     */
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
    /** Keep the unsecured Wi-Fi screen out of the recent apps list (AbstractSecureWifiService.updateNotification). */
    private boolean excludeFromRecents;
    @Deprecated
    private boolean hideWifiBoost;

    /**
     * Feature UI configuration
     */
    private FeatureUIConfig featureUI;

    private UserMessagingConfig userMessagingConfig;

    private FeatureConfig feature;

    @Deprecated
    private boolean useAkamaiWebApi;

    /**
     * Whether developer options are enabled.
     */
    private boolean enableDevOptions;

    private long proxyManagerAlarmInterval;

    /**
     * Whether the proxy manager is enabled.
     */
    private boolean enableProxyManager;

    private long checkLicenseBeforeExpirationTimeInMillis;
    /**
     * The amount of time (inclusive) that a license is allowed to exist before being queried.
     */
    private long licenseCheckIntervalBeforeExpirationInMillis;
    private long iTuneslicenseCheckIntervalBeforeExpirationInMillis;
    /**
     * The amount of time to wait between attempts to resubscribe for a product.
     */
    private long licenseResubscribeAttemptIntervalInMillis;
    private long communicationErrorRetryIntervalInMillis;

    private long activityDetectionIntervalMillis;
    /**
     * Whether activity detection is enabled.
     */
    private boolean enableActivityDetection;

    private boolean sendDcpDisableBroadcast;

    /**
     * An array of device models that do not support IPv6 but that the framework may otherwise enable.
     */
    private String[] ipv6BlacklistModels;

    private RestrictNetworkConfig restrictNetworkConfig;

    /**
     * The constructor starts both whitelists as empty arrays. isOptimizeWhitelistConfigured reads
     * .length on both without a null check, while getDataWhitelistConfig and
     * getDataWhitelistDescriptions skip a null array.
     */
    private DataWhitelistAppConfig[] optimizeAppsWhitelist;
    private DataWhitelistDomainConfig[] optimizeDomainsWhitelist;
    private DataWhitelistUpdateNotificationConfig whitelistUpdateNotificationConfig;

    @Deprecated
    private String[] billingProvidersSupported;

    /**
     * validate replaces null with a fresh FenraNixDetectionConfig before validating it, so the
     * getter is non-null after validate.
     */
    private FenraNixDetectionConfig fenraNixDetectionConfig;

    private SimRestrictionConfig simRestrictionConfig;

    /**
     * The amount of time Vpn will wait before showing the vpn user prompt.
     */
    private long delayForShowingVpnPromptMs;

    private int updateNotificationMaxShowTimes;
    private long updateNotificationIntervalTime;

    private int freePeriod;

    private AccountInfoConfig accountInfoConfig;

    private String brand;

    /**
     * validate calls brandingConfig.validate without a null check, so this must stay non-null. The
     * same holds for billingConfig, blacklistConfig, byteBufferPoolConfig and several other
     * sub-configs.
     */
    private BrandingConfig brandingConfig;

    /**
     * Null means every billing method is supported. Otherwise isBillingProviderSupported compares
     * only the values, ignoring case, and never the keys.
     */
    private Map<String, String> supportedBillingMethods;

    /**
     * setBillingConfig rejects null through Preconditions2.check, since validate calls
     * billingConfig.validate directly.
     */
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

    /**
     * Whether enabled by default.
     */
    private boolean enabledDefault;

    /**
     * The polling delay for the internal data compression proxy.
     */
    private long internalDcpPollingDelay;

    private int wifiSessionsReportingPeriodDays;

    /**
     * Indicates whether the VPN be forced on or not.
     */
    private boolean forceVpn;

    private boolean send502Response;

    private boolean send502ResponseForTunnel;

    /**
     * Delay in ms before performing a health check.
     */
    private long healthCheckDelayMs;

    /**
     * Health check timeout time in ms.
     */
    private int healthCheckTimeoutMs;

    /**
     * Boxed so that null can mean "not configured", which makes getProcessWatcherRmiTimeout throw.
     * Both the constructor and the int setter store a value.
     */
    private Integer processWatcherRmiTimeout;

    private int startupDelay;

    private int blockedDomainsCutoffDays;

    private ByteBufferPoolConfig byteBufferPoolConfig;

    /**
     * Whether to forward all cellular traffic.
     */
    private boolean forwardAllCellularTraffic;

    private boolean vpnOperatingMode;

    /**
     * Opaque strings that the getters and setters store and return unchanged; nothing in this
     * class reads their content.
     */
    private String pbk;
    private String pb1;
    private String pb2;
    private String pb3;
    private String pb4;
    private String pb5;

    private SSWFWebConfig sswfWebConfig;

    /**
     * The DLP billing configuration
     */
    private DlpBillingConfig dlpBilling;

    private TmoBillingConfig tmoBilling;

    private boolean vpnResumePermissionPrompt;

    /**
     * The DNS timeout in milliseconds.
     */
    private int dnsTimeoutMs;

    private boolean trackWifiApLocation;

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
     * getNotifications(PreferenceApi) calls initialize on this shared object each time it gets a
     * non-null preference API.
     */
    private NotificationsConfig notifications;

    /**
     * Ignored on the SDK platform, where getSetupWizardConfig returns a fresh default each call.
     * validate also goes through that getter.
     */
    private SetupWizardConfig setupWizardConfig;

    private ActivationEmailConfig activationEmailConfig;

    /**
     * Mapping of user facing links to their external URL.
     */
    private ExternalLinks externalLinks;

    private boolean collectionMode;

    private OpenWifiDetectionConfig openWifiDetectionConfig;

    private boolean useHotspotHelper;

    /**
     * An array of hosts to exclude from VPN.
     */
    private String[] excludedHosts;

    private TrialConfig trial;

    private MenuConfig menuConfig;

    private ToggleEnabledUIConfig toggleEnabledUIConfig;

    /**
     * Final LinkedHashMap. setAuthProviders refills it in place, so a map obtained from
     * getAuthProviders stays valid and sees the new entries. Keys must be lower case; validate
     * enforces this.
     */
    private final Map<String, AuthProviderConfig> authProviders;

    /**
     * Final and set only in the constructor. No setter replaces it.
     */
    private final RegistrationConfig registrationConfig;

    private int channelWorkers;

    private int connPollerAlarmInterval;

    private DataCollectionPromptConfig dataCollectionPromptConfig;

    /**
     * The config for displaying enterprise configured data
     */
    private ManagedConfigurationConfig managedConfiguration;

    private DataUsageAggregatorConfig dataUsageAggregatorConfig;

    private SwfUiConfig swfUiConfig;

    /**
     * Whether notifications are disabled.
     */
    @Deprecated
    private boolean disableNotifications;

    private DevicePostureConfig devicePosture;

    /**
     * allow3PKeyboards is public and also has accessors, so it can be changed either way. It
     * defaults to true, and validate has nothing to check.
     */
    public static class SecurityConfig implements MoboConfigBase {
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

	/**
	 * Assigns every default not given by a field initializer. Field initializers, including the
	 * one that creates vpn, run before this body, which is why doTestSetup at the end can change
	 * the VPN addresses.
	 */
	public GlobalConfig() {
		// Built first because the default captive portal check on the next line reuses this same
		// map.
		cpCheckHeaders = Collections.singletonMap("User-Agent", "Mozilla/4.0");
		// A single default check. The four-argument constructor does not compile the body regex,
		// so this check needs its own validate, which the outer validate calls, before isMatch is
		// used on a non-empty response.
		captivePortalChecks = new CaptivePortalCheckConfig[] { new CaptivePortalCheckConfig("http://cdn.example/cpcheck.txt", cpCheckHeaders, 200, "mobo cp success\r\n")};
		EULAMaxTimesShown = 3;
		// 259,200,000 ms = 3 * 24 * 60 * 60 * 1000, three days.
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
		// The AUTO region name. calculateConfig compares a region's toString() with the same AUTO
		// name, ignoring case, when it decides on non-auto forwarding.
		serverRegion = NetworkUtils2.AUTO.toString();
		perSiteShowing = false;
		enableOnReboot = true;
		saveToSdCard = false;
		// Long.MAX_VALUE is the sentinel that isMaxQuotaEnforcing reads as "no quota".
		maxServerQuota = Long.MAX_VALUE;
		maxServerQuotaRange = 30;
		wifiVideoThrottling = false;
		allowWifiCompression = false;
		licenseActive = true;
		// 86,400,000 ms, one day. licenseUpdateInterval on the next line uses the same value.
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
		excludeFromRecents = false;
		hideWifiBoost = false;
		featureUI = new FeatureUIConfig();
		userMessagingConfig = new UserMessagingConfig();
		feature = new FeatureConfig();
		useAkamaiWebApi = false;
		enableDevOptions = false;
		// 60,000 ms, one minute.
		proxyManagerAlarmInterval = 60000L;
		enableProxyManager = false;
		// 172,800,000 ms, two days.
		checkLicenseBeforeExpirationTimeInMillis = 172800000L;
		// 21,600,000 ms, six hours.
		licenseCheckIntervalBeforeExpirationInMillis = 21600000L;
		// 300,000 ms, five minutes.
		iTuneslicenseCheckIntervalBeforeExpirationInMillis = 300000L;
		// 86,400,000 ms, one day. The communication error retry interval below is 300,000 ms, five
		// minutes.
		licenseResubscribeAttemptIntervalInMillis = 86400000L;
		communicationErrorRetryIntervalInMillis = 300000L;
		activityDetectionIntervalMillis = 30000L;
		enableActivityDetection = false;
		sendDcpDisableBroadcast = false;
		// A case-insensitive regex. It only turns into a compiled Pattern in
		// ipv6BlacklistModelsPatterns when validate runs.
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
		// 604,800,000 ms, seven days.
		updateNotificationIntervalTime = 604800000L;
		freePeriod = 0;
		naiDomain = null;
		partner = "";
		accountInfoConfig = new AccountInfoConfig();
		brand = "";
		brandingConfig = new BrandingConfig();
		// LinkedHashMap subclass, so insertion order is kept. isBillingProviderSupported compares
		// the value "GOOGLE_PLAY_STORE", not the key "GooglePlayStore".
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
		// 300,000 ms, five minutes.
		mmcRegistrationWaitTimeoutMillis = 300000L;
		blacklistConfig = new BlacklistConfig();
		unexpectedInitializationDisableThreshold = 5;
		unexpectedInitializationDisablePeriodMillis = 300000;
		shutdownFrequencyDisableThreshold = 3;
		shutdownFrequencyDisablePeriodMillis = 1000;
		// 3,600,000 ms, one hour.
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
		// Assigned here, once, because the field is final. Later changes go through
		// setAuthProviders, which refills this same map.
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

		// Runs last, so the test VPN addresses are applied to the VpnConfig made by the field
		// initializer. With them, VpnConfig.validate accepts the config in unit tests.
		if (Platform.isUnitTest()) {
			doTestSetup();
		}
	}

	/**
	 * Adds the values of both hostname maps of the config. Because the target is a Set, a host
	 * that appears in several maps or configs is kept once.
	 */
	private void addProxyHosts(Set<String> hostSet, DataCompressionProxyForwardingConfig config) {
		hostSet.addAll(config.getProxyHostnameMap().values());
		hostSet.addAll(config.getMaxProxyHostnameMap().values());
	}

	/**
	 * A null featureUI counts as "not displayed". Each deprecated isHide... method therefore
	 * reports its feature as hidden whenever featureUI is null.
	 */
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
		// Fails at once through Preconditions2 on a null or empty array.
		Preconditions2.checkState(proxyForwardingConfigs != null && proxyForwardingConfigs.length > 0);
		
		// If there is no block detection config for this connection type, or it has no server
		// CIDRs, every forwarding config is left exactly as it was.
		DnsProtocolConfig.BlockDetectionConfig dnsBlockConfig = DnsBlockNotifier.getBlockDetectionConfig(preferenceService, connectionType);
		if (dnsBlockConfig != null) {
			String[] dnsServers = dnsBlockConfig.getServerCidrs();
			if (dnsServers != null) {
				// Initialization runs on all configs before the first CIDR is added, so no config
				// receives a subnet before it has been initialized.
				for (DataCompressionProxyForwardingConfig proxyForwardingConfig : proxyForwardingConfigs) {
					proxyForwardingConfig.initializeProxyBypassSubnets();
				}
				for (String dnsServer : dnsServers) {
					for (DataCompressionProxyForwardingConfig proxyForwardingConfig : proxyForwardingConfigs) {
						try {
							proxyForwardingConfig.addProxyBypassSubnetChecked(dnsServer);
						} catch (InvalidInputException e) {
							// The condition passed is always false, so this reports a failed state
							// through Preconditions2, carrying the CIDR and the exception message.
							Preconditions2.checkStateFormatted(false, "Can't happen if YML validated at startup and new ones as runtime checked before being added: {} {}", dnsServer, e.getMessage());
						}
					}
				}
			}
		}
	}

	
	/**
	 * The subnet is added to dcpForwarding, dcpForwardingAlternate and proxyForwardingConfig, in
	 * that order. If a later config rejects it, the earlier ones keep it.
	 * wifiPrivacyForwardingConfig is not updated.
	 */
	public void addProxyBypass(String subnet) throws InvalidInputException {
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
		// Runs before any branch is chosen, so all three candidates carry the current bypass
		// subnets for this connection type, whichever one is returned.
		updateProxyBypass(preferenceService, new DataCompressionProxyForwardingConfig[]{proxyForwardingConfig, proxyForwardingConfig2, wifiPrivacyForwardingConfig}, connectionType);
		// allowWifiCompression should overrule the closeWifi for basedefault
		if (connectionType != null && connectionType.name().equals(ConnectionType.WIFI.name())
				&& !allowWifiCompression) {
			// Example: a WIFI connection with allowWifiCompression false turns closeWifi off. That
			// rules out the alternate compression branch and leaves the choice to the privacy-only
			// branches or the fallback.
			closeWifi = false;
		}
		// First choice is privacy-only over SSL. It needs ENCRYPT in features, closeWifi false,
		// encryption true, and either a Wi-Fi connection with enableWifiBaseDefaultMatch or a
		// match reported by the privacy config itself. The == test is equivalent to the name
		// comparison above, since enum constants are singletons.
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
		// Second choice is alternate compression. It needs closeWifi true, OPTIMIZE and ENCRYPT
		// both in features, and encryption true, plus either the Wi-Fi default match or the
		// alternate config's own match. Forwarding is left as it was; only region, maximum
		// compression and compressing are set.
		if (closeWifi && features.contains(FeatureType.OPTIMIZE) && encryption && features.contains(FeatureType.ENCRYPT)) {
			if ((connectionType != null && connectionType == ConnectionType.WIFI && enableWifiBaseDefaultMatch)
					|| proxyForwardingConfig2.isMatch(connectionType, isRoaming, apName, mccmnc)) {
				proxyForwardingConfig2.setServerRegion(userRegion);
				proxyForwardingConfig2.setIsMaxCompression(maxCompression);
				proxyForwardingConfig2.setCompressing(true);
				return proxyForwardingConfig2;
			}
		}
		// Third choice is privacy-only without SSL on port 80, when closeWifi is false and
		// encryption is off or the device is roaming. Example: closeWifi false, encryption true
		// and isRoaming true reach this branch whenever the first branch did not match.
		if (!closeWifi && (!encryption || isRoaming)) {
			wifiPrivacyForwardingConfig.setServerRegion(userRegion);
			wifiPrivacyForwardingConfig.setProxyPort(80);
			wifiPrivacyForwardingConfig.setUseSSL(false);
			// set or reset proxy
			if (!features.isEmpty()) {
				// With a non-empty feature set, forwarding is on when wifiOnlyBaseDefault holds
				// and the connection is forwardable. Otherwise it is on only if
				// enableNonAutoProxyForDataMonitoring is set and userRegion is not AUTO by name,
				// which requires a non-null userRegion. An empty feature set turns forwarding off.
				if (wifiOnlyBaseDefault && ConnectionInfo.isForwardable(connectionType)) {
					wifiPrivacyForwardingConfig.setEnableForwarding(true);
				} else {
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
		// Fallback is the default compression config, with forwarding on only when OPTIMIZE is
		// among the features. Every branch mutates and returns one of the objects passed in, so
		// anything else that holds that object sees the change.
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
		// Example: 1440 minutes becomes 86,400,000 ms. A lastNotificationTime exactly that long
		// ago gives false, because the comparison is strict; a lastNotificationTime of 0 gives
		// true.
		return ((System.currentTimeMillis() - lastNotificationTime) > TimeUnit.MINUTES.toMillis(statusCheckReportMinutes));
	}

	/**
	 * Only intended to be called for unit-testing.
	 */
	public void doTestSetup() {
		// VpnConfig.validate rejects null or non-literal addresses, so these two literals are
		// enough for a test configuration to pass validate.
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
		// Only null throws NotFoundException. An empty string is returned as a configured URL.
		String activationRequestUrl = this.activationRequestUrl;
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
	 * A new HashSet on every call, so callers may change it without affecting the configs. It
	 * holds the hosts of all four forwarding configs, with duplicates merged.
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
		// Throws for zero providers as well as for two or more. With exactly one, the map's only
		// value is returned.
		if (authProviders.size() != 1) {
			throw new NotFoundException("This method only allowed if exactly one auth provider");
		}
		return authProviders.values().iterator().next();
	}

	public AuthProviderConfig getAuthProviderByType(String type) throws NotFoundException {
		// Scans in insertion order, since the map is a LinkedHashMap, and returns the first
		// provider whose type equals the argument; the comparison is case-sensitive. If none
		// matches, NotFoundException is thrown.
		for (AuthProviderConfig config : authProviders.values()) {
			if (config.getType().equals(type)) {
				return config;
			}
		}
		throw new NotFoundException("No provider for " + type);
	}

	public AuthProviderConfig getAuthProviderConfig(String name) throws NotFoundException {
		// Keys are stored in lower case (see setAuthProviders and validate), so a mixed-case name
		// is never found. The check runs only when Preconditions2 is enabled; otherwise such a
		// lookup just ends in NotFoundException.
		if (Preconditions2.isEnabled()) {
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

	/**
	 * Default 24 hours gives 86,400,000 ms.
	 */
	public long getCacheUsageConsistencyCheckIntervalMS() {
		return TimeUnit.HOURS.toMillis(cacheUsageConsistencyCheckIntervalHours);
	}

	public int getCacheUsageMaxLastAccessTimeAgeDays() {
		return cacheUsageMaxLastAccessTimeAgeDays;
	}

	/**
	 * Default 30 days gives 30 * 86,400 = 2,592,000 seconds.
	 */
	public long getCacheUsageMaxLastAccessTimeAgeSeconds() {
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
	 * Null means no URL is set and throws. An empty string is returned as a value.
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

	public long getCheckForProblemReportMillis() throws NotFoundException {
		// Propagates NotFoundException when checks are turned off. The default 120 minutes becomes
		// 7,200,000 ms.
		int checkForProblemReportMinutes = getCheckForProblemReportMinutes();
		return TimeUnit.MINUTES.toMillis(checkForProblemReportMinutes);
	}

	/**
	 * @throws NotFoundException when problem report checking is disabled (a non-positive value)
	 */
	public int getCheckForProblemReportMinutes() throws NotFoundException {
		int checkForProblemReportMinutes = this.checkForProblemReportMinutes;
		// Zero as well as negative values turn the check off.
		if (checkForProblemReportMinutes <= 0) {
			throw new NotFoundException("Problem Report checking is disabled");
		}
		return checkForProblemReportMinutes;
	}

	public long getCheckLicenseBeforeExpirationTimeInMillis() {
		return checkLicenseBeforeExpirationTimeInMillis;
	}

	/**
	 * Unlike getChromeDataCompressionProxyCanaryStubConfig, returns the field with no check, so
	 * before validate this can be null.
	 */
	public RequestResponseConfig getChromeDataCompressionProxyCanaryStub() throws NotFoundException {
		return chromeDataCompressionProxyCanaryStub;
	}

	public RequestResponseConfig getChromeDataCompressionProxyCanaryStubConfig(boolean isSecure, String url,
			String requestHeaders, String responseHeaders) throws NotFoundException {
		// The assignment shows that RequestResponseConfig can be used as a RequestMatcherConfig,
		// and the match uses that isMatch with the security flag, the URL and both header blocks.
		// A null stub and a non-matching request both give NotFoundException.
		RequestMatcherConfig chromeDataCompressionProxyCanaryStub = this.chromeDataCompressionProxyCanaryStub;
		if (chromeDataCompressionProxyCanaryStub == null
				|| !chromeDataCompressionProxyCanaryStub.isMatch(isSecure, url, requestHeaders, responseHeaders)) {
			throw new NotFoundException("Request not stubbed");
		}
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

	/**
	 * Delegates to calculateConfig with this config's dcpForwarding, dcpForwardingAlternate and
	 * proxyForwardingConfig as the three candidates. The returned object is therefore one of these
	 * fields, already changed by the call.
	 */
	public DataCompressionProxyForwardingConfig getDataCompressionProxyForwardingConfig(ConnectionType type,
			boolean isUserEnabled, String operator, boolean isRoaming, boolean isWifi, boolean isTethering,
			NetworkUtils2 networkUtils, boolean isScreenOn, String ssid, boolean isVpn, boolean isCaptive,
			boolean isIpv6Only, PreferenceApi preferences, Set<FeatureType> features) {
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
		// Apps are tried before domains, so an app entry wins even when a domain entry would also
		// match. A null uid skips the app list. The domain list is still consulted with a null
		// domain.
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
		// HashCodeBuilder appends array contents element by element, so the code changes when an
		// entry's hashCode changes, not only when an array is replaced. 17 and 31 are the odd seed
		// and multiplier that HashCodeBuilder requires.
		return new HashCodeBuilder(17, 31).append(optimizeAppsWhitelist).append(optimizeDomainsWhitelist).toHashCode();
	}

	/**
	 * Descriptions are collected from app entries first, then domain entries, each in array order.
	 * Null arrays add nothing.
	 */
	public List<String> getDataWhitelistDescriptions() {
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

	/**
	 * True when any one of the three configs forwards. wifiPrivacyForwardingConfig is not
	 * consulted.
	 */
	public boolean getDcpForwardingEnabledDefaultUserSetting() {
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
	 * Default 60 minutes gives 3,600,000 ms. No non-positive check is made here, unlike the status
	 * and problem report intervals.
	 */
	public long getDisabledSoftwareUpdateCheckIntervalMillis() {
		int disabledSoftwareUpdateCheckIntervalMinutes = getDisabledSoftwareUpdateCheckIntervalMinutes();
		return TimeUnit.MINUTES.toMillis(disabledSoftwareUpdateCheckIntervalMinutes);
	}

	public int getDisabledSoftwareUpdateCheckIntervalMinutes() {
		return disabledSoftwareUpdateCheckIntervalMinutes;
	}

	public DlpBillingConfig getDlpBilling() {
		// initializeAuthTokens runs on every call, before the shared object is returned.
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
	 * Default 1 minute gives 60,000 ms.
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

	/**
	 * Whether the package name matches one of the incompatibleInstalledApps patterns (regular
	 * expressions); the engine service and the proxy manager ask it for each installed package.
	 */
	public boolean isIncompatibleInstalledApp(String packageName) {
		// String.matches requires the whole package name to match and compiles the regex on each
		// call. In the default entry the dots are not escaped, so each matches any character, and
		// the name matches itself.
		String[] patterns = getIncompatibleInstalledApps();
		if (patterns != null && packageName != null) {
			for (String app : patterns) {
				if (packageName.matches(app)) {
					return true;
				}
			}
		}
		return false;
	}

	public String[] getIncompatibleInstalledApps() {
		return incompatibleInstalledApps;
	}

	public long getInternalDcpPollingDelay() {
		return internalDcpPollingDelay;
	}

	public CachedRequestConfig getInvalidResponseConfig(boolean isSecure, String url, String requestHeaders,
			String responseHeaders) throws NotFoundException {
		// A null map and a map with no match both throw NotFoundException, with different
		// messages. If several entries match, the first in the map's iteration order wins.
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
		// Unboxed on return. Null means the size was never set.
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

    public boolean getUseSSL() {
        return useSSL;
    }

    public String getUserDir() throws NotFoundException {
        if (userDir == null) {
            throw new NotFoundException("No custom user dir specified.");
        }
        return userDir;
    }

    public String getUpgradeDownloadServer() throws NotFoundException {
        // An empty string counts as not configured, just like null.
        if ( (upgradeDownloadServer == null) || (upgradeDownloadServer.isEmpty()) ) {
            throw new NotFoundException("No upgrade download URL configured");
        }
        return upgradeDownloadServer;
    }

    public String getStatsEnabled() {
        return statsEnabled;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getWifiExclusions() {
        return wifiExclusions;
    }

    public PortBlockConfig getUdpBlockConfig() {
        return udpBlockConfig;
    }

    public PortBlockConfig getUdpBlockConfigByApp() throws NotFoundException {
        // Returns the UDP config only when it names included or excluded apps. The TCP config has
        // no such variant.
        if (! udpBlockConfig.isAppsConfigured()) {
            throw new NotFoundException("No apps configured for PortBlockConfig");
        }
        return udpBlockConfig;
    }

    public PortBlockConfig getTcpBlockConfig() {
        return tcpBlockConfig;
    }

    /**
     * The default 1440 minutes gives 86,400,000 ms. A zero or negative value is converted as is,
     * since getUpdateCheckMinutes applies no check.
     */
    public long getUpdateCheckMillis() throws NotFoundException
    {
        long millis;
        int minutes = getUpdateCheckMinutes();

        millis = TimeUnit.MINUTES.toMillis(minutes);
        return millis;
    }

    public int getUpdateCheckMinutes()
    {
        return updateCheckMinutes;
    }

    public long getUpdateNotificationIntervalTime() {
        return updateNotificationIntervalTime;
    }

    public int getUpdateNotificationMaxShowTimes() {
        return updateNotificationMaxShowTimes;
    }

    /**
     * getStatusCheckMinutes throws when checks are turned off. The default 60 minutes gives
     * 3,600,000 ms.
     */
    public long getStatusCheckMillis() throws NotFoundException
    {
        long millis;
        int minutes = getStatusCheckMinutes();

        millis = TimeUnit.MINUTES.toMillis(minutes);
        return millis;
    }

    public int getStatusCheckMinutes() throws NotFoundException
    {
        if (statusCheckMinutes <= 0)
        {
            throw new NotFoundException("Status checking is disabled");
        }

        return statusCheckMinutes;
    }

    public int getStatusCheckReportMinutes()
    {
        return statusCheckReportMinutes;
    }

    public int getVpnRestartDelay()
    {
        return vpnRestartDelay;
    }

    public long getVpnThreadWaitMS() {
        return vpnThreadWaitMS;
    }

    public boolean isBrowserApp(String packageName) {
        // A null list, a null name or an empty name all answer false without scanning.
        if ( (this.browserApps == null) || (packageName == null) || (packageName.isEmpty()) ) {
            return false;
        }
        for (String browserApp : this.browserApps) {
            if (TextUtils2.equalsNullSafe(browserApp , packageName, true)) {
                return true;
            }
        }
        return false;
    }

    public boolean isBrowserUserAgent(String userAgent) {
        // Requires a full match against the compiled pattern, and gives false while no pattern has
        // been built. Once the pattern exists, a null userAgent fails in Matcher, so callers pass
        // a non-null string.
        return (browserUserAgentPattern != null) ? browserUserAgentPattern.matcher(userAgent).matches() : false;
    }

    public boolean isBrowserCheckResponseFilesAgeDifference() {
        return browserCheckResponseFilesAgeDifference;
    }

    public boolean isEnableDevOptions() {
        return enableDevOptions;
    }

    public boolean isBlockUncachedNav() {
        return blockUncachedNav;
    }

    public String getProblemReportServerPostHandler()
    {
        return problemReportServerPostHandler;
    }

    public int getProblemReportServerPort()
    {
        return problemReportServerPort;
    }

    public boolean getProblemReportSSL()
    {
        return problemReportSSL;
    }

    public MmcConfig getMmcConfig()
    {
        return mmcConfig;
    }

    public boolean isCallMmcOverWiFiOnly() {
        return callMmcOverWiFiOnly;
    }

    public boolean isCallMmcWhenRoaming() {
        return callMmcWhenRoaming;
    }

    public int getTestIntervalMinOffline() {
        return testIntervalMinOffline;
    }

    public int getSessionRevalidationIntervalHours() {
        return sessionRevalidationIntervalHours;
    }

    public boolean isEnableOnReboot() {
        return enableOnReboot;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public boolean getUseHeuristicCacheLifetime() {
        return useHeuristicCacheLifetime;
    }

    public long getMmcMinIntervalCellular() {
        return mmcMinIntervalCellular;
    }

    public String getModelNameOverride() {
        return modelNameOverride;
    }

    public boolean isCollectionMode() {
        return this.collectionMode;
    }

    public boolean isAddContentLengthResponseHeader() {
        return addContentLengthResponseHeader;
    }

    public boolean isDuplicateResponseDetection() {
        return duplicateResponseDetection;
    }

    public String getUsageStatsText() {
        return usageStatsText;
    }

    public boolean getUsePersistentConnections() {
        return usePersistentConnections;
    }

    public DataUsagePermissionPromptConfig getUsagePermissionPromptConfig() {
        return usagePermissionPromptConfig;
    }

    public boolean isDataUsageStatsEnabled() {
        return dataUsageStatsEnabled;
    }

    public boolean getMultiLanguageCache() {
        return multiLanguageCache;
    }

    public MITMConfig getMitmConfig() {
        return mitmConfig;
    }

    public PacketTunnelConfig getPacketTunnel() {
        return packetTunnel;
    }

    public ReportConfig getReporting() {
        return this.reporting;
    }

    public int getSqlimit() {
        return sqLimit;
    }

    public int getSocVerificationIntevalDays() {
        return socVerificationIntevalDays;
    }

    public String getMmcClientDisableMessage() {
        return mmcClientDisableMessage;
    }

    public PermissionRequestDialogConfig[] getPermissionRequestDialogConfig() {
        return permissionRequestDialogConfig;
    }

    public boolean isEnableProblemReport() {
        return enableProblemReport;
    }

    @Deprecated
    public String getOptimizationLevel() {
        return optimizationLevel;
    }

    public OptimizeConfig getOptimizeConfig() {
        return optimizeConfig;
    }

    public boolean isForceCaptivePortalOverWifi() {
        return forceCaptivePortalOverWifi;
    }

    public String getNetworksToSecureLevel() {
        return networksToSecureLevel;
    }

    public Map<String, String> getOemWhitelist() {
        return oemWhitelist;
    }

    public int getStatisticsReportingInterval() {
        return statisticsReportingInterval;
    }

    public int getProblemReportMaxFileSize() {
        return problemReportMaxFileSize;
    }

    public int getUserStatisticsWeeks() {
        return userStatisticsWeeks;
    }

    public String getStatsDebugFile() {
        return statsDebugFile;
    }

    public boolean isCaptivePortalTestSecure() {
        return captivePortalTestSecure;
    }

    public String[] getThrottledApps() {
        return throttledApps;
    }

    public String[] getThrottledDomains() {
        return throttledDomains;
    }

    public ProblemReportConfig getProblemReportConfig() {
        return problemReportConfig;
    }

    public boolean isEnableProxyManager() {
        return enableProxyManager;
    }

    public SecurityConfig getSecurityConfig() {
        return securityConfig;
    }

    @Deprecated
    public String[] getThrottledContentTypes() {
        return throttledContentTypes;
    }

    public String[] getSafeDns1() {
        return safeDns1;
    }

    public String[] getSafeDns2() {
        return safeDns2;
    }

    public String[] getSafeDns3() {
        return safeDns3;
    }

    public String getSafeDnsPrimaryIpDefault() {
        return safeDnsPrimaryIpDefault;
    }

    public String getSafeDnsSecondaryIpDefault() {
        return safeDnsSecondaryIpDefault;
    }

    public Integer[] getUdpRestartPorts() {
        return udpRestartPorts;
    }

    @Deprecated
    public Map<String, Integer> getUdpIgnorePorts() {
        return udpIgnorePorts;
    }

    public WifiPrivacyOnlyProxyForwardingConfig getProxyForwardingConfig() {
        return proxyForwardingConfig;
    }

    public Boolean getMmcApprovePostDetailedStatsDefault() {
        return mmcApprovePostDetailedStatsDefault;
    }

    public long getUpdateWaitTime() {
        return updateWaitTime;
    }

    public String getServerRegion() {
        return serverRegion;
    }

    public boolean isCollectUsername() {
        return collectUsername;
    }

    public long getProductUpdateInterval() {
        return productUpdateInterval;
    }

    public boolean isEnableActivityDetection() {
        return enableActivityDetection;
    }

    public boolean isDontLogSensitiveData() {
        return dontLogSensitiveData;
    }

    public long getSecondsBeforeNewWifiSession() {
        return secondsBeforeNewWifiSession;
    }

    public int getWifiSessionsReportingPeriodDays() {
        return wifiSessionsReportingPeriodDays;
    }

    public int getRetryPurchaseSyncTimes() {
        return retryPurchaseSyncTimes;
    }

    public long getRetryPurchaseSyncDelay() {
        return retryPurchaseSyncDelay;
    }

    public long getProxyManagerAlarmInterval() {
        return proxyManagerAlarmInterval;
    }

    public boolean isEnableNonMoboStats() {
        return enableNonMoboStats;
    }

    public RestrictNetworkConfig getRestrictNetworkConfig() {
        return restrictNetworkConfig;
    }

    public boolean isAccountFallbackOnlineOnly() {
        return accountFallbackOnlineOnly;
    }

    public boolean isAccountFallbackOfflineEnabled() {
        return accountFallbackOfflineEnabled;
    }

    public DataWhitelistAppConfig[] getOptimizeAppsWhitelist() {
        return optimizeAppsWhitelist;
    }

    public boolean isAddAccountsToInternetZone() {
        return addAccountsToInternetZone;
    }

    @Deprecated
    public boolean isDisableNotifications() {
        return disableNotifications;
    }

    public boolean isDisplayNonMoboStats() {
        return displayNonMoboStats;
    }

    public DataWhitelistDomainConfig[] getOptimizeDomainsWhitelist() {
        return optimizeDomainsWhitelist;
    }

    public SimRestrictionConfig getSimRestrictionConfig() {
        return simRestrictionConfig;
    }

    /**
     * Blank or missing domain is reported by throwing. The check goes through StringUtils.isBlank, not a plain
     * null test.
     */
    public String getNaiDomain() throws NotFoundException {
        if (StringUtils.isBlank(naiDomain)) {
            throw new NotFoundException();
        }
        return naiDomain;
    }

    public boolean isDomainAccountMatchMode() {
        return domainAccountMatchMode;
    }

    public String getPartner() {
        return partner;
    }

    public boolean isEnableInternalMoboUrls() {
        return enableInternalMoboUrls;
    }

    public Map<String, String> getSupportedBillingMethods() {
        return supportedBillingMethods;
    }

    public SimpleDialogConfig getRestoreFailedDialogConfig() {
        return restoreFailedDialogConfig;
    }

    public boolean isEnabledDefault() {
        return enabledDefault;
    }

    public boolean isBillingProviderSupported(ProductBillingMethod productBillingMethod) {
        // A null map means no restriction, so every method is accepted; an empty map accepts none.
        // Example: GOOGLE_PLAY_STORE matches the default value "GOOGLE_PLAY_STORE", while keys
        // such as "GooglePlayStore" are never compared.
        if ( supportedBillingMethods != null ) {
            for ( String method : supportedBillingMethods.values() ) {
                if ( productBillingMethod.toString().equalsIgnoreCase(method) ) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public SSIDSettingsConfig getSsidSettingsConfig() {
        return ssidSettingsConfig;
    }

    public DataWhitelistUpdateNotificationConfig getOptimizeWhitelistUpdateConfig() {
        return whitelistUpdateNotificationConfig;
    }

    public long getMmcRegistrationWaitTimeoutMillis() {
        return mmcRegistrationWaitTimeoutMillis;
    }

    public boolean isForwardAllCellularTraffic() {
        return forwardAllCellularTraffic;
    }

    public int getShutdownFrequencyDisablePeriodMillis() {
        return shutdownFrequencyDisablePeriodMillis;
    }

    public int getShutdownFrequencyDisableThreshold() {
        return shutdownFrequencyDisableThreshold;
    }

    public long getiTuneslicenseCheckIntervalBeforeExpirationInMillis() {
        return iTuneslicenseCheckIntervalBeforeExpirationInMillis;
    }

    public boolean getSend502Response() {
        return send502Response;
    }

    public int getUnexpectedInitializationDisableThreshold() {
        return unexpectedInitializationDisableThreshold;
    }

    public int getUnexpectedInitializationDisablePeriodMillis() {
        return unexpectedInitializationDisablePeriodMillis;
    }

    public int getProcessWatcherRmiTimeout() throws NotFoundException {
        // Null is the "not configured" marker. Both the constructor (60000) and
        // setProcessWatcherRmiTimeout store a value.
        if (processWatcherRmiTimeout == null) {
            throw new NotFoundException("No RMI response timeout configured");
        }

        return processWatcherRmiTimeout;
    }

    public boolean isExcludeSelfVpn() {
        return excludeSelfVpn;
    }

    public boolean isAllowTethering() {
        return allowTethering;
    }

    public int getStartupDelay()
    {
        return startupDelay;
    }

    public boolean isAlwaysForceInternetConnectedState() {
        return alwaysForceInternetConnectedState;
    }

    public Map<Integer, String> getProcReaderSystemProcesses() {
        return procReaderSystemProcesses;
    }

    public boolean isActivateSecureWifiPurchasing() {
        return activateSecureWifiPurchasing;
    }

    public RequestResponseConfig getStubbedRequestConfig(boolean isHttps, String hostHeader, String urlPath, String queryString) throws NotFoundException {
        // The first stub in array order whose isMatch accepts the scheme flag, host header, path
        // and query wins. A null array and a lack of any match both throw.
        if (stubbedRequests != null) {
            for (RequestResponseConfig stub : stubbedRequests) {
                if (stub.isMatch(isHttps, hostHeader, urlPath, queryString)) {
                    return stub;
                }
            }
        }
        throw new NotFoundException("Request not stubbed");
    }

    public RequestResponseConfig[] getStubbedRequests() {
        return stubbedRequests;
    }

    public String getPbk() {
        return pbk;
    }

    public String getPb1() {
        return pb1;
    }

    public String getPb2() {
        return pb2;
    }

    public String getPb3() {
        return pb3;
    }

    public String getPb4() {
        return pb4;
    }

    public String getPb5() {
        return pb5;
    }

    @Deprecated
    public boolean isAutoWhitelistSecureWifis() {
        return autoWhitelistSecureWifis;
    }

    public SSWFWebConfig getSswfWebConfig() {
        return sswfWebConfig;
    }

    public boolean isCellularAllowed() {
        return cellularAllowed;
    }

    public TmoBillingConfig getTmoBilling() {
        return tmoBilling;
    }

    public NotificationsConfig getNotifications(PreferenceApi pref) {
        // initialize runs on every call with a non-null pref, so repeated calls initialize the
        // same shared object again. A null pref returns it unchanged.
        if(pref!=null){
            notifications.initialize(pref);
        }
        return notifications;
    }

    public WifiBondingConfig getWifiBonding() {
        return wifiBonding;
    }

    public boolean isEnableChromeDataCompressionProxyCaching() {
        return enableChromeDataCompressionProxyCaching;
    }

    public SetupWizardConfig getSetupWizardConfig() {
        // On the SDK platform a new default SetupWizardConfig is built on each call and the stored
        // one is ignored. validate goes through this getter too.
        return Platform.isSdk() ? new SetupWizardConfig() :
               setupWizardConfig;
    }

    public UserMessagingConfig getUserMessagingConfig() {
        return userMessagingConfig;
    }

    public SimpleDialogConfig getWelcomeConfig() {
        return welcomeConfig;
    }

    public VpnConfig getVpn() {
        return vpn;
    }

    public boolean isForceVpn() {
        return forceVpn;
    }

    public OpenWifiDetectionConfig getOpenWifiDetectionConfig(){
        return openWifiDetectionConfig;
    }

    public TrialConfig getTrial() {
        return trial;
    }

    public ToggleEnabledUIConfig getToggleEnabledUIConfig() {
        return toggleEnabledUIConfig;
    }

    @Deprecated
    public boolean isHideSecureWifi() {
        // Hidden when the flag is set or ENCRYPT is not displayed. With no featureUI, every
        // feature counts as not displayed.
        return hideSecureWifi || !isFeatureDisplayed(FeatureType.ENCRYPT);
    }

    @Deprecated
    public boolean isHideWifiBoost() {
        // Same rule as isHideSecureWifi, applied to the BOND feature.
        return hideWifiBoost || !isFeatureDisplayed(FeatureType.BOND);
    }

    @Deprecated
    public boolean isHideSafeWeb() {
        // Same rule as isHideSecureWifi, applied to the BLOCK feature.
        return hideSafeWeb || !isFeatureDisplayed(FeatureType.BLOCK);
    }

    public ZtnaConfig getZtna() {
        // Fails through Preconditions2 if setZtna stored null.
        Preconditions2.check(ztna != null);
        return ztna;
    }

    @Deprecated
    public boolean isHideZtna() {
        // There is no stored flag for ZTNA; only the feature's display state decides.
        return !isFeatureDisplayed(FeatureType.ZTNA);
    }

    @Deprecated
    public boolean isHideDataSaver() {
        // Same rule as isHideSecureWifi, applied to the OPTIMIZE feature.
        return hideDataSaver || !isFeatureDisplayed(FeatureType.OPTIMIZE);
    }

    public RegistrationConfig getRegistrationConfig() {
        return registrationConfig;
    }

    public SwfUiConfig getSwfUiConfig() {
        return swfUiConfig;
    }

    public NewFeatureConfig getNewFeatureConfig() {
        return newFeatureConfig;
    }

    public boolean isIpv6BlacklistedModel(String model) {
        // Each compiled pattern must match the whole model string. Before validate builds the
        // array, every model answers false.
        if (ipv6BlacklistModelsPatterns != null) {
            for (Pattern pattern : ipv6BlacklistModelsPatterns) {
                if (pattern.matcher(model).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Deprecated public boolean isMaxQuotaEnforcing() {
        // Long.MAX_VALUE, the constructor default, means no quota. Any other value, 0 included,
        // counts as enforcing.
        return this.maxServerQuota != Long.MAX_VALUE;
    }

    public boolean isMoboCacheFromBrowserCacheStats() {
        return moboCacheFromBrowserCacheStats;
    }

    public boolean isMoboCachedResponseAsNotModified() {
        return this.moboCachedResponseAsNotModified;
    }

    public boolean isMultiUser() {
        return multiUser;
    }

    public boolean isObfuscateStatUrls() {
        return obfuscateStatUrls;
    }

    public boolean isOfflineDisabled() {
        return offlineDisabled;
    }

    public boolean isOptimizeWhitelistConfigured() {
        // Reads both arrays' lengths without null checks, so both must be non-null. The
        // constructor starts them empty.
        return (optimizeAppsWhitelist.length > 0 || optimizeDomainsWhitelist.length > 0);
    }

    public boolean isPerSiteShowing() {
        return perSiteShowing;
    }

    public boolean isPlaceShifting() {
        return placeShifting;
    }

    public boolean isPostIpAddressToMmc() {
        return this.postIpAddressToMmc;
    }

    public boolean isPostMmcAccountStats() {
        return this.postMmcAccountStats;
    }

    public boolean isPostPhoneNumberToMmc() {
        return this.postPhoneNumberToMmc;
    }

    public boolean isPostPhoneNumberToMmcWhenDisabled() {
        return this.postPhoneNumberToMmcWhenDisabled;
    }

    public boolean isPostStatsToMmcOverWifiOnly() {
        return this.postStatsToMmcOverWifiOnly;
    }

    public boolean isPostSystemInfoToMmc() {
        return this.postSystemInfoToMmc;
    }

    public boolean isPostUsageStatsDefault() {
        return this.postUsageStatsDefault;
    }

    public boolean isPostWifiSessionsToMmc() {
        return this.postWifiSessionsToMmc;
    }

    public boolean isPrDumpAppStats() {
        return prDumpAppStats;
    }

    public boolean isPrDumpSysStats() {
        return prDumpSysStats;
    }

    public boolean isPromptAccessCoarseLocation() {
        return promptAccessCoarseLocation;
    }

    public boolean isPromptAccessFineLocation() {
        return promptAccessFineLocation;
    }

    public boolean isPromptReadPhoneState() {
        return promptReadPhoneState;
    }

    public boolean isPromptUsageAccess() {
        return promptUsageAccess;
    }

    public boolean isProtectSecureWifis() {
        return protectSecureWifis;
    }

    public boolean isRemoveChunkedTransferEncodingHeader() {
        return removeChunkedTransferEncodingHeader;
    }

    public boolean isReportSyncStats() {
        return reportSyncStats;
    }

    public boolean isReturnCachedHeaders() {
        return returnCachedHeaders;
    }

    public boolean isSafeDnsEnabled(){
        return safeDnsEnabled;
    }

    public boolean isSaveToSdCard() {
        return saveToSdCard;
    }

    public boolean isSend502ResponseForTunnel() {
        return send502ResponseForTunnel;
    }

    public boolean isSendDcpDisableBroadcast() {
        return sendDcpDisableBroadcast;
    }

    public boolean isShowHiddenSettings() {
        return showHiddenSettings;
    }

    public boolean isShowNotificationBar() {
        return showNotificationBar;
    }

    public boolean isShowToasts() {
        return showToasts;
    }

    public boolean isSkipYamlUpdate() {
        return skipYamlUpdate;
    }

    public boolean isSoftwareUpdateWifiOnly() {
        return softwareUpdateWifiOnly;
    }

    public boolean isTakeOverAnotherActiveVpn() {
        return takeOverAnotherActiveVpn;
    }

    public boolean isTrackWifiApLocation() {
        return trackWifiApLocation;
    }

    public boolean isTrackWifiAps() {
        return trackWifiAps;
    }

    @Deprecated public boolean isUdpIgnorePort(int port) {
        // Reads the set that validate builds from udpIgnorePorts, not the map, so a change made
        // through setUdpIgnorePorts takes effect only after the next validate.
        return udpIgnorePortSet.contains(port);
    }

    public boolean isUpgradeConfigured() {
        // A configured upgrade server is enough. Otherwise a non-empty jsonUrl counts, and since
        // the constructor sets jsonUrl, the defaults give true.
        try {
            getUpgradeDownloadServer();
        } catch (final NotFoundException e) {
            final String jsonUrl = getJsonUrl();
            return (jsonUrl != null && !jsonUrl.isEmpty());
        }

        return true;
    }

    public boolean isUseAkamaiWebApi() {
        return useAkamaiWebApi;
    }

    public boolean isUseHotspotHelper() {
        return useHotspotHelper;
    }

    public boolean isUseProcReader() {
        return useProcReader;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isVpnOperatingMode() {
        return vpnOperatingMode;
    }

    public boolean isVpnResumePermissionPrompt() {
        return vpnResumePermissionPrompt;
    }

    public boolean isWifiAllowed() {
        return wifiAllowed;
    }

    public boolean isWifiCaching() {
        return wifiCaching;
    }

    @Deprecated
    public boolean isWifiPrivacy() {
        return wifiPrivacy;
    }

    public boolean isWifiVideoThrottlingEnabled() {
        return wifiVideoThrottling;
    }

    public void setAccountFallbackOfflineEnabled(boolean accountFallbackOfflineEnabled) {
        this.accountFallbackOfflineEnabled = accountFallbackOfflineEnabled;
    }

    public void setAccountFallbackOnlineOnly(boolean accountFallbackOnlineOnly) {
        this.accountFallbackOnlineOnly = accountFallbackOnlineOnly;
    }

    public void setAccountInfoConfig(AccountInfoConfig accountInfoConfig) {
        this.accountInfoConfig = accountInfoConfig;
    }

    public void setActivateSecureWifiPurchasing(boolean activateSecureWifiPurchasing) {
        this.activateSecureWifiPurchasing = activateSecureWifiPurchasing;
    }

    public void setActivationEmailConfig(ActivationEmailConfig activationEmailConfig) {
        this.activationEmailConfig = activationEmailConfig;
    }

    public void setActivationRequestUrl(String activationRequestUrl) {
        this.activationRequestUrl = activationRequestUrl;
    }

    public void setActiveDaysInterval(int activeDaysInterval) {
        this.activeDaysInterval = activeDaysInterval;
    }

    public void setActivityDetectionIntervalMillis(long activityDetectionIntervalMillis) {
        this.activityDetectionIntervalMillis = activityDetectionIntervalMillis;
    }

    public void setAddAccountsToInternetZone(boolean addAccountsToInternetZone) {
        this.addAccountsToInternetZone = addAccountsToInternetZone;
    }

    public void setAddContentLengthResponseHeader(boolean addContentLengthResponseHeader) {
        this.addContentLengthResponseHeader = addContentLengthResponseHeader;
    }

    public void setAllowOptimizationByMccMnc(String[] allowOptimizationByMccMnc) {
        this.allowOptimizationByMccMnc = allowOptimizationByMccMnc;
    }

    public void setAllowTethering(boolean allowTethering) {
        this.allowTethering = allowTethering;
    }

    public void setAllowWifiCompression(boolean allowWifiCompression) {
        this.allowWifiCompression = allowWifiCompression;
    }

    public void setAlternateConnectBlacklistHosts(String[] alternateConnectBlacklistHosts) {
        this.alternateConnectBlacklistHosts = alternateConnectBlacklistHosts;
    }

    public void setAlternateConnectHosts(Map<String, String> alternateConnectHosts) {
        this.alternateConnectHosts = alternateConnectHosts;
    }

    public void setAlwaysForceInternetConnectedState(boolean alwaysForceInternetConnectedState) {
        this.alwaysForceInternetConnectedState = alwaysForceInternetConnectedState;
    }

    /**
     * Refills the final map in place rather than replacing it, so references from getAuthProviders
     * see the new entries. The lower-case check runs only when Preconditions2 is enabled; validate
     * repeats it every time.
     */
    public void setAuthProviders(Map<String, AuthProviderConfig> configs) {
        // Keys are expected to be lower case
        if (Preconditions2.isEnabled()) {
            for (final String appPackage : configs.keySet()) {
                Preconditions2.check(appPackage.toLowerCase().equals(appPackage));
            }
        }
        this.authProviders.clear();
        this.authProviders.putAll(configs);
    }

    public void setAutoBaseDefault(boolean autoBaseDefault) {
        this.autoBaseDefault = autoBaseDefault;
    }

    public void setAutoReenableDelayMillis(int autoReenableDelayMillis) {
        this.autoReenableDelayMillis = autoReenableDelayMillis;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    @Deprecated public void setAutoWhitelistSecureWifis(boolean autoWhitelistSecureWifis) {
        this.autoWhitelistSecureWifis = autoWhitelistSecureWifis;
    }

    public void setBandWidthInBitsMilliseconds(long bandwidthInBitsMilliseconds) {
        this.bandwidthInBitsMilliseconds = bandwidthInBitsMilliseconds;
    }

    public void setBandwidthManagement(Map<String, BandwidthManagementConfig> bandwidthManagement) {
        this.bandwidthManagement = bandwidthManagement;
    }

    public void setBandwidthMultiplier(double bandwidthMultiplier) {
        this.bandwidthMultiplier = bandwidthMultiplier;
    }

    public void setBillingConfig(BillingConfig billingConfig) {
        // Rejects null because validate calls billingConfig.validate without a null check.
        Preconditions2.check(billingConfig != null);
        this.billingConfig = billingConfig;
    }

    @Deprecated public void setBillingProvidersSupported(String[] billingProvidersSupported) {
        this.billingProvidersSupported = billingProvidersSupported;
    }

    public void setBlacklistConfig(BlacklistConfig blacklistConfig) {
        this.blacklistConfig = blacklistConfig;
    }

    public void setBlockUncachedNav(boolean blockUncachedNav) {
        this.blockUncachedNav = blockUncachedNav;
    }

    public void setBlockedAddresses(Map<String, String> blockedAddresses) {
        this.blockedAddresses = blockedAddresses;
    }

    public void setBlockedDomainsCutoffDays(int blockedDomainsCutoffDays) {
        this.blockedDomainsCutoffDays = blockedDomainsCutoffDays;
    }

    public void setFenraNixDetectionConfig(
            FenraNixDetectionConfig fenraNixDetectionConfig) {
        this.fenraNixDetectionConfig = fenraNixDetectionConfig;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBrandingConfig(BrandingConfig brandingConfig) {
        this.brandingConfig = brandingConfig;
    }

    public void setBrowserApps(String[] browserApps) {
        this.browserApps = browserApps;
    }

    public void setBrowserCheckResponseFilesAgeDifference(
            boolean browserCheckResponseFilesAgeDifference) {
        this.browserCheckResponseFilesAgeDifference = browserCheckResponseFilesAgeDifference;
    }

    public void setBrowserStatsSummaryInterval(int browserStatsSummaryInterval) {
        this.browserStatsSummaryInterval = browserStatsSummaryInterval;
    }

    /**
     * The string is stored before compiling. An invalid regex therefore leaves the new string next
     * to the previous pattern and throws PatternSyntaxException; validate later recompiles it and
     * reports the same error as IllegalArgumentException.
     */
    public void setBrowserUserAgent(String browserUserAgent) throws PatternSyntaxException {
        this.browserUserAgent = browserUserAgent;
        browserUserAgentPattern = Pattern.compile(browserUserAgent);
    }

    public void setByteBufferPoolConfig(ByteBufferPoolConfig byteBufferPoolConfig) {
        this.byteBufferPoolConfig = byteBufferPoolConfig;
    }

    public void setCacheLookup(CacheLookupConfig cacheLookup) {
        this.cacheLookup = cacheLookup;
    }

    public void setCacheUsageConsistencyCheckIntervalHours(
            int cacheUsageConsistencyCheckIntervalHours) {
        this.cacheUsageConsistencyCheckIntervalHours = cacheUsageConsistencyCheckIntervalHours;
    }

    public void setCacheUsageMaxLastAccessTimeAgeDays(int cacheUsageMaxLastAccessTimeAgeDays) {
        this.cacheUsageMaxLastAccessTimeAgeDays = cacheUsageMaxLastAccessTimeAgeDays;
    }

    public void setCacheWarnPercent(int cacheWarnPercent) {
        this.cacheWarnPercent = cacheWarnPercent;
    }

    public void setCachedResponseFilesAgeDifferenceThreshold(
            long cachedResponseFilesAgeDifferenceThreshold) {
        this.cachedResponseFilesAgeDifferenceThreshold = cachedResponseFilesAgeDifferenceThreshold;
    }

    public void setCallMmcOverWiFiOnly(boolean callMmcOverWiFiOnly) {
        this.callMmcOverWiFiOnly = callMmcOverWiFiOnly;
    }

    public void setCallMmcWhenRoaming(boolean callMmcWhenRoaming) {
        this.callMmcWhenRoaming = callMmcWhenRoaming;
    }

    public void setCaptivePortalAcquireWifiWaitTimeoutMillis(
            long captivePortalAcquireWifiWaitTimeoutMillis) {
        this.captivePortalAcquireWifiWaitTimeoutMillis = captivePortalAcquireWifiWaitTimeoutMillis;
    }

    public void setCaptivePortalChecks(CaptivePortalCheckConfig[] captivePortalChecks) {
        this.captivePortalChecks = captivePortalChecks;
    }

    public void setCaptivePortalTestSecure(boolean captivePortalTestSecure) {
        this.captivePortalTestSecure = captivePortalTestSecure;
    }

    public void setCaptivePortalUrlStr(String captivePortalUrlStr) {
        this._captivePortalUrlStr = captivePortalUrlStr;
    }

    public void setCaptivePortalUrlStrSecure(String captivePortalUrlStr) {
        this._captivePortalUrlStrSecure = captivePortalUrlStr;
    }

    public void setCellularAllowed(boolean cellularAllowed) {
        this.cellularAllowed = cellularAllowed;
    }

    public void setCheckForProblemReportMinutes(int checkForProblemReportMinutes) {
        this.checkForProblemReportMinutes = checkForProblemReportMinutes;
    }

    public void setCheckLicenseBeforeExpirationTimeInMillis(
            long checkLicenseBeforeExpirationTimeInMillis) {
        this.checkLicenseBeforeExpirationTimeInMillis = checkLicenseBeforeExpirationTimeInMillis;
    }

    public void setChromeDataCompressionProxyCanaryStub(
            RequestResponseConfig chromeDataCompressionProxyCanaryStub) {
        this.chromeDataCompressionProxyCanaryStub = chromeDataCompressionProxyCanaryStub;
    }

    public void setChromeUserAgentRegEx(String chromeUserAgentRegEx) {
        this.chromeUserAgentRegEx = chromeUserAgentRegEx;
    }

    public void setClearCacheConfirmationPrompt(String clearCacheConfirmationPrompt) {
        this.clearCacheConfirmationPrompt = clearCacheConfirmationPrompt;
    }

    public void setClearCacheConfirmationTitle(String clearCacheConfirmationTitle) {
        this.clearCacheConfirmationTitle = clearCacheConfirmationTitle;
    }

    public void setClientAccessPolicy(CacheResponseConfig clientAccessPolicy) {
        this.clientAccessPolicy = clientAccessPolicy;
    }

    public void setCollectUsername(boolean collectUsername) {
        this.collectUsername = collectUsername;
    }

    public void setCollectionMode(boolean collectionMode) {
        this.collectionMode = collectionMode;
    }

    public void setCommunicationErrorRetryIntervalInMillis(long communicationErrorRetryIntervalInMillis) {
        this.communicationErrorRetryIntervalInMillis = communicationErrorRetryIntervalInMillis;
    }

    public void setConnPollerAlarmInterval(int connPollerAlarmInterval) {
        this.connPollerAlarmInterval = connPollerAlarmInterval;
    }

    public void setCrossDomain(CacheResponseConfig crossDomain) {
        this.crossDomain = crossDomain;
    }

    public void setDataCollectionPromptConfig(
            DataCollectionPromptConfig dataCollectionPromptConfig) {
        this.dataCollectionPromptConfig = dataCollectionPromptConfig;
    }

    public void setDataUsageAggregationScheduledLocalTime(int dataUsageAggregationScheduledLocalTime) {
        this.dataUsageAggregationScheduledLocalTime = dataUsageAggregationScheduledLocalTime;
    }

    public void setDataUsageAggregatorConfig(DataUsageAggregatorConfig dataUsageAggregatorConfig) {
        this.dataUsageAggregatorConfig = dataUsageAggregatorConfig;
    }

    public void setDataUsageAnalysisCacheableRequestThreshold(
            int dataUsageAnalysisCacheableRequestThreshold) {
        this.dataUsageAnalysisCacheableRequestThreshold = dataUsageAnalysisCacheableRequestThreshold;
    }

    public void setDataUsagePostProcessingIntervalMinutes(
            int dataUsagePostProcessingIntervalMinutes) {
        this.dataUsagePostProcessingIntervalMinutes = dataUsagePostProcessingIntervalMinutes;
    }

    public void setDataUsageRepeatBytesThreshold(int dataUsageRepeatBytesThreshold) {
        this.dataUsageRepeatBytesThreshold = dataUsageRepeatBytesThreshold;
    }

    public void setDataUsageReportingInterval(long dataUsageReportingInterval) {
        this.dataUsageReportingInterval = dataUsageReportingInterval;
    }

    public void setDataUsageResourceTrackingTopSiteLimit(int dataUsageResourceTrackingTopSiteLimit) {
        this.dataUsageResourceTrackingTopSiteLimit = dataUsageResourceTrackingTopSiteLimit;
    }

    //Setters below

    @Deprecated
    public void setManagementConsoleAddress(String managementConsoleAddress) {
        // Unlike most setters, the value goes through StringUtils.defaultString before it is stored.
        this.managementConsoleAddress = StringUtils.defaultString(managementConsoleAddress);
    }

    public void setManagementConsoleOwnerGuid(String managementConsoleOwnerGuid) {
        // Stored through StringUtils.defaultString, the same as the management console address.
        this.managementConsoleOwnerGuid = StringUtils.defaultString(managementConsoleOwnerGuid);
    }

    @Deprecated
    public void setLicenseServerAddress(String licenseServerAddress) {
        // Stored exactly as given, with no StringUtils.defaultString step, unlike the management console address.
        this.licenseServerAddress = licenseServerAddress;
    }

    public void setDb(DbConfig dbConfig) {
        this.db = dbConfig;
    }

    public void setDynamicCacheMinTargetSizeMB(int dynamicCacheMinTargetSizeMB) {
        this.dynamicCacheMinTargetSizeMB = dynamicCacheMinTargetSizeMB;
    }

    public void setDynamicCacheRankedAccountLogIntervalMS(int ms) {
        this.dynamicCacheRankedAccountLogIntervalMS = ms;
    }

    public void setFreeSpaceReductionThresholdMB(int freeSpaceReductionThresholdMB) {
        this.freeSpaceReductionThresholdMB = freeSpaceReductionThresholdMB;
    }

    public void setDynamicCacheTotalSizePercentDefault(int dynamicCacheTotalSizePercentDefault) {
        this.dynamicCacheTotalSizePercentDefault = dynamicCacheTotalSizePercentDefault;
    }

    public void setDynamicCacheTotalSizePercentMin(int dynamicCacheTotalSizePercentMin) {
        this.dynamicCacheTotalSizePercentMin = dynamicCacheTotalSizePercentMin;
    }

    public void setDynamicCacheAllocationInterval(long dynamicCacheAllocationInterval) {
        this.dynamicCacheAllocationInterval = dynamicCacheAllocationInterval;
    }

    public void setDynamicCacheDomainFreshnessHours(int dynamicCacheDomainFreshnessHours) {
        this.dynamicCacheDomainFreshnessHours = dynamicCacheDomainFreshnessHours;
    }

    public void setDynamicCacheDefaultMaxMB(int dynamicCacheDefaultMaxMB) {
        this.dynamicCacheDefaultMaxMB = dynamicCacheDefaultMaxMB;
    }

    public void setDynamicCacheMinSizeMB(int dynamicCacheMinSizeMB) {
        this.dynamicCacheMinSizeMB = dynamicCacheMinSizeMB;
    }

    public void setDynamicCacheMinAccountCount(int dynamicCacheMinAccountCount) {
        this.dynamicCacheMinAccountCount = dynamicCacheMinAccountCount;
    }

    public void setDynamicCacheMaxAccountCount(int dynamicCacheMaxAccountCount) {
        this.dynamicCacheMaxAccountCount = dynamicCacheMaxAccountCount;
    }

    public void setGenUrl(String genUrl) {
        this.genUrl = genUrl;
    }

    public void setManagementConsolePort(int managementConsolePort) {
        this.managementConsolePort = managementConsolePort;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public void setManagementConsoleAgentVersion(int managementConsoleAgentVersion) {
        this.managementConsoleAgentVersion = managementConsoleAgentVersion;
    }

    public void setDuplicateResponseDetection(boolean duplicateResponseDetection) {
        this.duplicateResponseDetection = duplicateResponseDetection;
    }

    public void setDupMessageCheckWindowMinutes(int dupMessageCheckWindowMinutes) {
        this.dupMessageCheckWindowMinutes = dupMessageCheckWindowMinutes;
    }

    public void setDupMessageCount(int dupMessageCount) {
        this.dupMessageCount = dupMessageCount;
    }

    public void setHeartbeatScreenOnInterval(long heartbeatScreenOnInterval) {
        this.heartbeatScreenOnInterval = heartbeatScreenOnInterval;
    }

    public void setHeartbeatScreenOffInterval(long heartbeatScreenOffInterval) {
        this.heartbeatScreenOffInterval = heartbeatScreenOffInterval;
    }

    public void setDownloadServer(String downloadServer) {
        this.downloadServer = downloadServer;
    }

    public void setManagementConsoleRequestInterval(long managementConsoleRequestInterval) {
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
        this.heuristicCacheLifetimeWhitelist = heuristicCacheLifetimeWhitelist;
    }

    public void setInvalidResponses(Map<String, CachedRequestConfig> invalidResponses) {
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

    public void setDontLogSensitiveData(boolean dontLogSensitiveData) {
        this.dontLogSensitiveData = dontLogSensitiveData;
    }

    public void setIncompatibleApps(String[] incompatibleApps) {
        this.incompatibleApps = incompatibleApps;
    }

    public void setIncompatibleForegroundApps(String[] incompatibleForegroundApps) {
        this.incompatibleForegroundApps = incompatibleForegroundApps;
    }

    public void setEnableProblemReport(boolean enableProblemReport) {
        this.enableProblemReport = enableProblemReport;
    }

    public void setExcludeSelfVpn(boolean excludeSelfVpn) {
        this.excludeSelfVpn =  excludeSelfVpn;
    }

    public void setIncompatibleInstalledApps(String[] incompatibleInstalledApps) {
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

    public void setDownloadSpeed(double downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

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

    public void setDataUsageStatisticsCutoffDays(int dataUsageStatisticsCutoffDays) {
        this.dataUsageStatisticsCutoffDays = dataUsageStatisticsCutoffDays;
    }

    public void setDataUsageStatsEnabled(boolean dataUsageStatsEnabled) {
        this.dataUsageStatsEnabled = dataUsageStatsEnabled;
    }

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

    public void setDebugMode(String debugMode) {
        this.debugMode = debugMode;
    }

    public void setEnableOnReboot(boolean enableOnReboot) {
        this.enableOnReboot = enableOnReboot;
    }

    public void setLicenseActive(boolean licenseActive) {
        this.licenseActive = licenseActive;
    }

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
    public boolean shouldExcludeFromRecents() {
        return excludeFromRecents;
    }

    public void setExcludeFromRecents(boolean excludeFromRecents) {
        this.excludeFromRecents = excludeFromRecents;
    }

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

    public void setHomeScreenStatsDataType(int homeScreenStatsDataType) {
        this.homeScreenStatsDataType = homeScreenStatsDataType;
    }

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

    public void setHealthCheckTimeoutMs(int healthCheckTimeoutMs) {
        this.healthCheckTimeoutMs = healthCheckTimeoutMs;
    }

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

    public void setEnableChromeDataCompressionProxyCaching(boolean enableChromeDataCompressionProxyCaching) {
        this.enableChromeDataCompressionProxyCaching = enableChromeDataCompressionProxyCaching;
    }

    public void setDcpForwarding(DataCompressionProxyForwardingConfig dcpForwarding) {
        this.dcpForwarding = dcpForwarding;
    }

    public void setDcpForwardingAlternate(DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate) {
        this.dcpForwardingAlternate = dcpForwardingAlternate;
    }

    public void setDnsTimeoutMs(int dnsTimeoutMs) {
        this.dnsTimeoutMs = dnsTimeoutMs;
    }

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

    public void setExcludedHosts(String[] excludedHosts) {
        this.excludedHosts = excludedHosts;
    }

    public void setEnableActivityDetection(boolean enableActivityDetection) {
        this.enableActivityDetection = enableActivityDetection;
    }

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

  public void setMoboCacheFromBrowserCacheStats(boolean moboCacheFromBrowserCacheStats) {
    this.moboCacheFromBrowserCacheStats = moboCacheFromBrowserCacheStats;
  }

  public void setMoboCachedResponseAsNotModified(boolean moboCachedResponseAsNotModified) {
    this.moboCachedResponseAsNotModified = moboCachedResponseAsNotModified;
  }

  public void setMultiLanguageCache(boolean multiLanguageCache) {
    this.multiLanguageCache = multiLanguageCache;
  }

  public void setMultiUser(boolean multiUser) {
    this.multiUser = multiUser;
  }

  public void setNaiDomain(String naiDomain) {
    this.naiDomain = naiDomain;
  }

  public void setNetworksToSecureLevel(String networksToSecureLevel) {
    this.networksToSecureLevel = networksToSecureLevel;
  }

  public void setNewFeatureConfig(NewFeatureConfig newFeatureConfig) {
    this.newFeatureConfig = newFeatureConfig;
  }

  public void setNotifications(NotificationsConfig notifications) {
    this.notifications = notifications;
  }

  public void setObfuscateStatUrls(boolean obfuscateStatUrls) {
    this.obfuscateStatUrls = obfuscateStatUrls;
  }

  public void setOemWhitelist(Map<String, String> oemWhitelist) {
    this.oemWhitelist = oemWhitelist;
  }

  public void setOfflineDisabled(boolean offlineDisabled) {
    this.offlineDisabled = offlineDisabled;
  }

  public void setOpenWifiDetectionConfig(OpenWifiDetectionConfig openWifiDetectionConfig) {
    this.openWifiDetectionConfig = openWifiDetectionConfig;
  }

  @Deprecated
  public void setOptimizationLevel(String optimizationLevel) {
    this.optimizationLevel = optimizationLevel;
  }

  public void setOptimizeAppsWhitelist(DataWhitelistAppConfig[] optimizeAppsWhitelist) {
    this.optimizeAppsWhitelist = optimizeAppsWhitelist;
  }

  public void setOptimizeConfig(OptimizeConfig optimizeConfig) {
    this.optimizeConfig = optimizeConfig;
  }

  public void setOptimizeDomainsWhitelist(DataWhitelistDomainConfig[] optimizeDomainsWhitelist) {
    this.optimizeDomainsWhitelist = optimizeDomainsWhitelist;
  }

  public void setOptimizeWhitelistUpdateConfig(
      DataWhitelistUpdateNotificationConfig whitelistUpdateNotificationConfig) {
    this.whitelistUpdateNotificationConfig = whitelistUpdateNotificationConfig;
  }

  public void setPacketTunnelConfig(PacketTunnelConfig packetTunnel) {
    this.packetTunnel = packetTunnel;
  }

  public void setPartner(String partner) {
    this.partner = partner;

  }

  public void setPb1(String pb1) {
    this.pb1 = pb1;

  }

  public void setPb2(String pb2) {
    this.pb2 = pb2;

  }

  public void setPb3(String pb3) {
    this.pb3 = pb3;

  }

  public void setPb4(String pb4) {
    this.pb4 = pb4;

  }

  public void setPb5(String pb5) {
    this.pb5 = pb5;

  }

  public void setPbk(String pbk) {
    this.pbk = pbk;

  }

  public void setPerSiteShowing(boolean perSiteShowing) {
    this.perSiteShowing = perSiteShowing;
  }

  public void setPermissionRequestDialogConfig(
      PermissionRequestDialogConfig[] permissionRequestDialogConfig) {
    this.permissionRequestDialogConfig = permissionRequestDialogConfig;
  }

  public void setPlaceShifting(boolean placeShifting) {
    this.placeShifting = placeShifting;

  }

  public void setPostIpAddressToMmc(boolean postIpAddressToMmc) {
    this.postIpAddressToMmc = postIpAddressToMmc;
  }

  public void setPostMmcAccountStats(boolean postMmcAccountStats) {
    this.postMmcAccountStats = postMmcAccountStats;
  }

  public void setPostPhoneNumberToMmc(boolean postPhoneNumberToMmc) {
    this.postPhoneNumberToMmc = postPhoneNumberToMmc;
  }

  public void setPostPhoneNumberToMmcWhenDisabled(boolean postPhoneNumberToMmcWhenDisabled) {
    this.postPhoneNumberToMmcWhenDisabled = postPhoneNumberToMmcWhenDisabled;
  }

  public void setPostStatsToMmcOverWifiOnly(boolean postStatsToMmcOverWifiOnly) {
    this.postStatsToMmcOverWifiOnly = postStatsToMmcOverWifiOnly;
  }

  public void setPostSystemInfoToMmc(boolean postSystemInfoToMmc) {
    this.postSystemInfoToMmc = postSystemInfoToMmc;
  }

  public void setPostUsageStatsDefault(boolean postUsageStatsDefault) {
    this.postUsageStatsDefault = postUsageStatsDefault;
  }

  public void setPostWifiSessionsToMmc(boolean postWifiSessionsToMmc) {
    this.postWifiSessionsToMmc = postWifiSessionsToMmc;
  }

  public void setPrDumpAppStats(boolean prDumpAppStats) {
    this.prDumpAppStats = prDumpAppStats;
  }

  public void setPrDumpSysStats(boolean prDumpSysStats) {
    this.prDumpSysStats = prDumpSysStats;
  }

  public void setProblemReportConfig(ProblemReportConfig problemReportConfig) {
    this.problemReportConfig = problemReportConfig;
  }

  public void setProblemReportMaxFileSize(int problemReportMaxFileSize) {
    this.problemReportMaxFileSize = problemReportMaxFileSize;
  }

  public void setProblemReportSSL(boolean problemReportSSL) {
    this.problemReportSSL = problemReportSSL;
  }

  public void setProblemReportServerPort(int problemReportServerPort) {
    this.problemReportServerPort = problemReportServerPort;
  }

  public void setProblemReportServerPostHandler(String problemReportServerPostHandler) {
    this.problemReportServerPostHandler = problemReportServerPostHandler;
  }

  public void setProcReaderSystemProcesses(Map<Integer, String> procReaderSystemProcesses) {
    this.procReaderSystemProcesses = procReaderSystemProcesses;
  }

  public void setProcessWatcherRmiTimeout(int processWatcherRmiTimeout) {
    this.processWatcherRmiTimeout = processWatcherRmiTimeout;
  }

  public void setProductUpdateInterval(long productUpdateInterval) {
    this.productUpdateInterval = productUpdateInterval;
  }

  public void setPromptAccessCoarseLocation(boolean promptAccessCoarseLocation) {
    this.promptAccessCoarseLocation = promptAccessCoarseLocation;
  }

  public void setPromptAccessFineLocation(boolean promptAccessFineLocation) {
    this.promptAccessFineLocation = promptAccessFineLocation;
  }

  public void setPromptReadPhoneState(boolean promptReadPhoneState) {
    this.promptReadPhoneState = promptReadPhoneState;
  }

  public void setPromptUsageAccess(boolean promptUsageAccess) {
    this.promptUsageAccess = promptUsageAccess;
  }

  public void setProtectSecureWifis(boolean protectSecureWifis) {
    this.protectSecureWifis = protectSecureWifis;
  }

  public void setProxyForwardingConfig(
      WifiPrivacyOnlyProxyForwardingConfig proxyForwardingConfig) {
    this.proxyForwardingConfig = proxyForwardingConfig;
  }

  public void setProxyManagerAlarmInterval(long proxyManagerAlarmInterval) {
    this.proxyManagerAlarmInterval = proxyManagerAlarmInterval;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setRemoveChunkedTransferEncodingHeader(boolean removeChunkedTransferEncodingHeader) {
    this.removeChunkedTransferEncodingHeader = removeChunkedTransferEncodingHeader;
  }

  public void setReportSyncStats(boolean reportSyncStats) {
    this.reportSyncStats = reportSyncStats;
  }

  public void setReporting(ReportConfig reporting) {
    this.reporting = reporting;
  }

  public void setRestoreFailedDialogConfig(SimpleDialogConfig restoreFailedDialogConfig) {
    this.restoreFailedDialogConfig = restoreFailedDialogConfig;
  }

  public void setRestrictNetworkConfig(RestrictNetworkConfig restrictNetworkConfig) {
    this.restrictNetworkConfig = restrictNetworkConfig;
  }

  public void setRetryPurchaseSyncDelay(long retryPurchaseSyncDelay) {
    this.retryPurchaseSyncDelay = retryPurchaseSyncDelay;
  }

  public void setRetryPurchaseSyncTimes(int retryPurchaseSyncTimes) {
    this.retryPurchaseSyncTimes = retryPurchaseSyncTimes;
  }

  public void setReturnCachedHeaders(boolean returnCachedHeaders) {
    this.returnCachedHeaders = returnCachedHeaders;
  }

  public void setSafeDns1(String[] safeDns1) {
    this.safeDns1 = safeDns1;
  }

  public void setSafeDns2(String[] safeDns2) {
    this.safeDns2 = safeDns2;
  }

  public void setSafeDns3(String[] safeDns3) {
    this.safeDns3 = safeDns3;
  }

  public void setSafeDnsEnabled(boolean safeDnsEnabled) {
    this.safeDnsEnabled = safeDnsEnabled;
  }

  public void setSafeDnsLevel(String safeDnsLevel) {
    this.safeDnsLevel = safeDnsLevel;
  }

  public void setSafeDnsPrimaryIpDefault(String safeDnsPrimaryIpDefault) {
    this.safeDnsPrimaryIpDefault = safeDnsPrimaryIpDefault;
  }

  public void setSafeDnsSecondaryIpDefault(String safeDnsSecondaryIpDefault) {
    this.safeDnsSecondaryIpDefault = safeDnsSecondaryIpDefault;
  }

  public void setSaveToSdCard(boolean saveToSdCard) {
    this.saveToSdCard = saveToSdCard;
  }

  public void setSecondsBeforeNewWifiSession(long secondsBeforeNewWifiSession) {
    this.secondsBeforeNewWifiSession = secondsBeforeNewWifiSession;
  }

  public void setSecurityConfig(SecurityConfig securityConfig) {
    this.securityConfig = securityConfig;
  }

  public void setSend502Response(boolean send502Response) {
    this.send502Response = send502Response;
  }

  public void setSend502ResponseForTunnels(boolean send502ResponseForTunnel) {
    this.send502ResponseForTunnel = send502ResponseForTunnel;
  }

  public void setSendDcpDisableBroadcast(boolean sendDcpDisableBroadcast) {
    this.sendDcpDisableBroadcast = sendDcpDisableBroadcast;
  }

  public void setServerRegion(String serverRegion) {
    this.serverRegion = serverRegion;
  }

  public void setSessionRevalidationIntervalHours(int sessionRevalidationIntervalHours) {
    this.sessionRevalidationIntervalHours = sessionRevalidationIntervalHours;
  }

  public void setSetupWizardConfig(SetupWizardConfig setupWizardConfig) {
    this.setupWizardConfig = setupWizardConfig;
  }

  public void setShowHiddenSettings(boolean showHiddenSettings) {
    this.showHiddenSettings = showHiddenSettings;
  }

  public void setShowNotificationBar(boolean showNotificationBar) {
    this.showNotificationBar = showNotificationBar;
  }

  public void setShowToasts(boolean showToasts) {
    this.showToasts = showToasts;
  }

  public void setShutdownFrequencyDisablePeriodMillis(int shutdownFrequencyDisablePeriodMillis) {
    this.shutdownFrequencyDisablePeriodMillis = shutdownFrequencyDisablePeriodMillis;
  }

  public void setShutdownFrequencyDisableThreshold(int shutdownFrequencyDisableThreshold) {
    this.shutdownFrequencyDisableThreshold = shutdownFrequencyDisableThreshold;
  }

  public void setSimRestrictionConfig(SimRestrictionConfig simRestrictionConfig) {
    this.simRestrictionConfig = simRestrictionConfig;
  }

  public void setSkipYamlUpdate(boolean skipYamlUpdate) {
    this.skipYamlUpdate = skipYamlUpdate;
  }

  public void setSocVerificationIntevalDays(int socVerificationIntevalDays) {
    this.socVerificationIntevalDays = socVerificationIntevalDays;
  }

  public void setSoftwareUpdateWifiOnly(boolean softwareUpdateWifiOnly) {
    this.softwareUpdateWifiOnly = softwareUpdateWifiOnly;
  }

  public void setSqlimit(int sqLimit) {
    this.sqLimit = sqLimit;
  }

  public void setSsidSettingsConfig(SSIDSettingsConfig ssidSettingsConfig) {
    this.ssidSettingsConfig = ssidSettingsConfig;
  }

  public void setSswfWebConfig(SSWFWebConfig sswfWebConfig) {
    this.sswfWebConfig = sswfWebConfig;
  }

  public void setStartupDelay(int startupDelay) {
    this.startupDelay = startupDelay;
  }

  public void setStatisticsReportingInterval(int statisticsReportingInterval) {
    this.statisticsReportingInterval = statisticsReportingInterval;
  }

  public void setStatsDebugFile(String statsDebugFile) {
    this.statsDebugFile = statsDebugFile;
  }

  public void setStatsEnabled(String statsEnabled) {
    this.statsEnabled = statsEnabled;
  }

  public void setStatusCheckMinutes(int statusCheckMinutes) {
    this.statusCheckMinutes = statusCheckMinutes;
  }

  public void setStatusCheckReportMinutes(int statusCheckReportMinutes) {
    this.statusCheckReportMinutes = statusCheckReportMinutes;
  }

  public void setStubbedRequests(RequestResponseConfig[] stubbedRequests) {
    this.stubbedRequests = stubbedRequests;
  }

  public void setSupportedBillingMethods(Map<String, String> supportedBillingMethods) {
    this.supportedBillingMethods = supportedBillingMethods;
  }

  public void setSwfUiConfig(SwfUiConfig swfUiConfig) {
    this.swfUiConfig = swfUiConfig;
  }

  public void setTakeOverAnotherActiveVpn(boolean takeOverAnotherActiveVpn) {
    this.takeOverAnotherActiveVpn = takeOverAnotherActiveVpn;
  }

  public void setTcpBlockConfig(PortBlockConfig tcpBlockConfig) {
    this.tcpBlockConfig = tcpBlockConfig;
  }

  public void setTestIntervalMinOffline(int testIntervalMinOffline) {
    this.testIntervalMinOffline = testIntervalMinOffline;
  }

  public void setThrottledApps(String[] throttledApps) {
    this.throttledApps = throttledApps;
  }

  @Deprecated
  public void setThrottledContentTypes(String[] throttledContentTypes) {
    this.throttledContentTypes = throttledContentTypes;
  }

  public void setThrottledDomains(String[] throttledDomains) {
    this.throttledDomains = throttledDomains;
  }

  public void setTmoBilling(TmoBillingConfig tmoBilling) {
    this.tmoBilling = tmoBilling;
  }

  public void setToggleEnabledUIConfig(ToggleEnabledUIConfig toggleEnabledUIConfig) {
    this.toggleEnabledUIConfig = toggleEnabledUIConfig;
  }

  public void setTrackWifiApLocation(boolean trackWifiApLocation) {
    this.trackWifiApLocation = trackWifiApLocation;
  }

  public void setTrackWifiAps(boolean trackWifiAps) {
    this.trackWifiAps = trackWifiAps;
  }

  public void setTrial(TrialConfig trial) {
    this.trial = trial;
  }

  public void setUdpBlockConfig(PortBlockConfig udpBlockConfig) {
    this.udpBlockConfig = udpBlockConfig;
  }

  @Deprecated
  public void setUdpIgnorePorts(Map<String, Integer> udpIgnorePorts) {
    this.udpIgnorePorts = udpIgnorePorts;
  }

  public void setUdpPort(int udpPort) {
    this.udpPort = udpPort;
  }

  public void setUdpRestartPorts(Integer[] udpRestartPorts) {
    this.udpRestartPorts = udpRestartPorts;
  }

  public void setUnexpectedInitializationDisablePeriodMillis(
      int unexpectedInitializationDisablePeriodMillis) {
    this.unexpectedInitializationDisablePeriodMillis = unexpectedInitializationDisablePeriodMillis;
  }

  public void setUnexpectedInitializationDisableThreshold(
      int unexpectedInitializationDisableThreshold) {
    this.unexpectedInitializationDisableThreshold = unexpectedInitializationDisableThreshold;
  }

  public void setUpdateCheckMinutes(int updateCheckMinutes) {
    this.updateCheckMinutes = updateCheckMinutes;
  }

  public void setUpdateNotificationIntervalTime(long updateNotificationIntervalTime) {
    this.updateNotificationIntervalTime = updateNotificationIntervalTime;
  }

  public void setUpdateNotificationMaxShowTimes(int updateNotificationMaxShowTimes) {
    this.updateNotificationMaxShowTimes = updateNotificationMaxShowTimes;
  }

  public void setUpdateWaitTime(long updateWaitTime) {
    this.updateWaitTime = updateWaitTime;
  }

  public void setUpgradeDownloadServer(String upgradeDownloadServer) {
    this.upgradeDownloadServer = upgradeDownloadServer;
  }

    public void setUsagePermissionPromptConfig(DataUsagePermissionPromptConfig usagePermissionPromptConfig)
    {
        this.usagePermissionPromptConfig = usagePermissionPromptConfig;
    }

    public void setUsageStatsText(String usageStatsText)
    {
        this.usageStatsText = usageStatsText;
    }

    public void setUseAkamaiWebApi(boolean useAkamaiWebApi)
    {
        this.useAkamaiWebApi = useAkamaiWebApi;
    }

    public void setUseHeuristicCacheLifetime(boolean useHeuristicCacheLifetime)
    {
        this.useHeuristicCacheLifetime = useHeuristicCacheLifetime;
    }

    public void setUseHotspotHelper(boolean useHotspotHelper)
    {
        this.useHotspotHelper = useHotspotHelper;
    }

    public void setUsePersistentConnections(boolean usePersistentConnections)
    {
        this.usePersistentConnections = usePersistentConnections;
    }

    public void setUseProcReader(boolean useProcReader)
    {
        this.useProcReader = useProcReader;
    }

    public void setUseSSL(boolean useSSL)
    {
        this.useSSL = useSSL;
    }

    // The stored header line always ends with CRLF
    public void setUserAgent(String value)
    {
        // Example: "Mozilla/5.0" is stored as "Mozilla/5.0\r\n", and a value that already ends in
        // CRLF is kept, so applying the setter twice adds nothing. A null value throws
        // NullPointerException.
        userAgent = !value.endsWith("\r\n") ? value + "\r\n" : value;
    }

    public void setUserDir(String userDir)
    {
        this.userDir = userDir;
    }

    public void setUserMessagingConfig(UserMessagingConfig userMessagingConfig)
    {
        this.userMessagingConfig = userMessagingConfig;
    }

    public void setUserStatisticsWeeks(int userStatisticsWeeks)
    {
        this.userStatisticsWeeks = userStatisticsWeeks;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setVpn(VpnConfig vpn)
    {
        this.vpn = vpn;
    }

    public void setVpnOperatingMode(boolean vpnOperatingMode)
    {
        this.vpnOperatingMode = vpnOperatingMode;
    }

    public void setVpnRestartDelay(int vpnRestartDelay)
    {
        this.vpnRestartDelay = vpnRestartDelay;
    }

    public void setVpnResumePermissionPrompt(boolean vpnResumePermissionPrompt)
    {
        this.vpnResumePermissionPrompt = vpnResumePermissionPrompt;
    }

    public void setVpnThreadWaitMS(long vpnThreadWaitMS)
    {
        this.vpnThreadWaitMS = vpnThreadWaitMS;
    }

    public void setWelcomeConfig(SimpleDialogConfig welcomeConfig)
    {
        this.welcomeConfig = welcomeConfig;
    }

    public void setWifiAllowed(boolean wifiAllowed)
    {
        this.wifiAllowed = wifiAllowed;
    }

    public void setWifiBonding(WifiBondingConfig wifiBonding)
    {
        this.wifiBonding = wifiBonding;
    }

    public void setWifiCaching(boolean wifiCaching)
    {
        this.wifiCaching = wifiCaching;
    }

    public void setWifiExclusions(String wifiExclusions)
    {
        this.wifiExclusions = wifiExclusions;
    }

    @Deprecated
    public void setWifiPrivacy(boolean wifiPrivacy)
    {
        this.wifiPrivacy = wifiPrivacy;
    }

    public void setWifiSessionsReportingPeriodDays(int wifiSessionsReportingPeriodDays)
    {
        this.wifiSessionsReportingPeriodDays = wifiSessionsReportingPeriodDays;
    }

    public void setWifiVideoThrottling(boolean wifiVideoThrottling)
    {
        this.wifiVideoThrottling = wifiVideoThrottling;
    }

    public void setZtna(ZtnaConfig ztna)
    {
        this.ztna = ztna;
    }

    public void setiTuneslicenseCheckIntervalBeforeExpirationInMillis(long iTuneslicenseCheckIntervalBeforeExpirationInMillis)
    {
        this.iTuneslicenseCheckIntervalBeforeExpirationInMillis = iTuneslicenseCheckIntervalBeforeExpirationInMillis;
    }

    public void setodelNameOverride(String modelName)
    {
        this.modelNameOverride = modelName;
    }

    /**
     * Rebuilds derived fields (browserUserAgentPattern, ipv6BlacklistModelsPatterns,
     * udpIgnorePortSet) and may replace or fill several fields, so it belongs after the last
     * setter. Checks that throw come in code order, so an MMC or billing error is reported before
     * any later default is filled in. Many sub-configs are validated without a null check and must
     * not be null.
     */
    @Override
    public void validate()
    {
        if (mmcConfig != null) {
            mmcConfig.validate();

            // A configured MMC host requires an owner GUID. The check is skipped entirely when
            // mmcConfig is null.
            if (TextUtils2.isNotEmpty(mmcConfig.getHostAddr()) && TextUtils2.isEmpty2(managementConsoleOwnerGuid))
            {
                throw new IllegalArgumentException("Management Console Owner Guid is empty with non-empty MMC host address. Please make sure it is present in your partner YML.");
            }
        }

        // Any non-empty value of the legacy address fails validation.
        if (TextUtils2.isNotEmpty(managementConsoleAddress))
            throw new IllegalArgumentException("Old MMC yml setting no longer supported");

        billingConfig.validate();
        if (vpn != null)
            vpn.validate();

        if (browserUserAgent != null) {
            try {
                // Recompiled on every validate, so the pattern always matches the current string.
                // An invalid regex becomes IllegalArgumentException.
                browserUserAgentPattern = Pattern.compile(browserUserAgent);
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Invalid pattern "+browserUserAgent);
            }
        }

		/* Sanity checks */
        String error = "";
        // Both limits feed one message, so a single exception reports every problem found.
        // Example: maxSize 2,000,000 with cacheWarnPercent 120 gives "maxSize is too big (2000000
        // > 1000000 MB); cacheWarnPercent must be <= 100; ".
        if (maxSize > 1000000) {
            error += "maxSize is too big (" + maxSize + " > 1000000 MB); ";
        }
        if (cacheWarnPercent > 100) {
            error += "cacheWarnPercent must be <= 100; ";
        }
        if (error.length() > 0) {
            throw new IllegalArgumentException(error);
        }

        if (stubbedRequests != null) {
            for (RequestResponseConfig req : stubbedRequests) {
                req.validate();
            }
        }

        // Defaults are filled in before the matching validate call, so only a supplied config can
        // fail here.
        if (cacheLookup == null)
            cacheLookup = new CacheLookupConfig();

        cacheLookup.validate();

        // The default is a 200 response whose headers string ends with an empty line, followed by
        // an XML body that grants every domain access to every path.
        if (this.clientAccessPolicy == null) {
            clientAccessPolicy = new CacheResponseConfig();
            clientAccessPolicy.setStatus(200);
            clientAccessPolicy.setHeaders("Content-type: text/xml\r\nAccess-Control-Allow-Origin: *\r\n\r\n");
            clientAccessPolicy.setBody(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><access-policy><cross-domain-access><policy><allow-from><domain uri=\"*\"/></allow-from><grant-to><resource path=\"/\" include-subpaths=\"true\" /></grant-to></policy></cross-domain-access></access-policy>");
        }

        if (this.clientAccessPolicy != null) {
            clientAccessPolicy.validate();
        }

        if (crossDomain == null) {
            crossDomain = new CacheResponseConfig();
            crossDomain.setStatus(200);
            crossDomain.setHeaders("Content-type: text/xml\r\nAccess-Control-Allow-Origin: *\r\n\r\n");
            crossDomain
                    .setBody("<?xml version=\"1.0\" ?><cross-domain-policy><allow-access-from domain=\"*\" /><allow-http-request-headers-from domain=\"*\" headers=\"*\" /></cross-domain-policy>");
        }

        if (crossDomain != null) {
            crossDomain.validate();
        }

        // The default canary stub matches GET requests to the connect URL and answers them with
        // status 404.
        if (chromeDataCompressionProxyCanaryStub == null) {
            chromeDataCompressionProxyCanaryStub = new RequestResponseConfig();
            chromeDataCompressionProxyCanaryStub.setSubPath("(?i)^http://check\\.googlezip\\.net/connect");
            chromeDataCompressionProxyCanaryStub.setHeaders("(?si)^GET.*");
            CacheResponseConfig resp = new CacheResponseConfig();
            resp.setStatus(404);
            chromeDataCompressionProxyCanaryStub.setResponse(resp);
        }
        chromeDataCompressionProxyCanaryStub.validate();

        // All four forwarding configs are validated, the deprecated wifiPrivacyForwardingConfig
        // included.
        dcpForwarding.validate();
        dcpForwardingAlternate.validate();
        wifiPrivacyForwardingConfig.validate();
        proxyForwardingConfig.validate();

        // Fills the uid table only when none was supplied.
        if (procReaderSystemProcesses == null)
        {
            procReaderSystemProcesses = new HashMap<Integer, String>();

            procReaderSystemProcesses.put(1002, "BLUETOOTH");
            procReaderSystemProcesses.put(3001, "BLUETOOTH");
            procReaderSystemProcesses.put(3002, "BLUETOOTH");
            procReaderSystemProcesses.put(1006, "CAMERA");
            procReaderSystemProcesses.put(1012, "INSTALLER");
            procReaderSystemProcesses.put(1013, "MEDIASERVER");
        }

        if (permissionRequestDialogConfig != null)
        {
            for (PermissionRequestDialogConfig cfg : permissionRequestDialogConfig)
            {
                cfg.validate();
            }
        }

        // Invalid content-type patterns are dropped silently. Example: ["video/.*", "[bad"]
        // becomes ["video/.*"]; when every entry compiles, the original array object is kept.
        // throttledContentTypes must not be null here.
        boolean changed = false;
        List<String> validatedChangedContentTypes = new ArrayList<String>();
        for (String t : throttledContentTypes) {
            try {
                Pattern.compile(t);
                validatedChangedContentTypes.add(t);
            } catch (PatternSyntaxException e) {
                changed = true;
            }
        }
        if (changed)
            throttledContentTypes = validatedChangedContentTypes.toArray(new String[] {});

        blacklistConfig.validate();

		/* Convert list of ipv6 blacklist models to list of patterns */
        List<Pattern> list = new ArrayList<Pattern>();
        // Unlike content types, a single bad model pattern fails the whole validate.
        // ipv6BlacklistModels must be non-null; the constructor gives it one entry.
        for (String model : ipv6BlacklistModels) {
            try {
                list.add(Pattern.compile(model));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Invalid pattern: " + model, e);
            }
        }
        // Replaced as a whole, so patterns from earlier models do not remain.
        ipv6BlacklistModelsPatterns = list.toArray(new Pattern[] {});

        if (optimizeAppsWhitelist != null) {
            for (DataWhitelistAppConfig dac : optimizeAppsWhitelist) {
                dac.validate();
            }
        }

        if (optimizeDomainsWhitelist != null) {
            for (DataWhitelistDomainConfig dac : optimizeDomainsWhitelist) {
                dac.validate();
            }
        }

        if (whitelistUpdateNotificationConfig != null)
        {
            whitelistUpdateNotificationConfig.validate();
        }

        if (bandwidthManagement != null) {
            for (BandwidthManagementConfig bmc : bandwidthManagement.values()) {
                bmc.validate();
            }
        }

        // Null is replaced by a default instance, so the validate call below never sees null.
        if (fenraNixDetectionConfig == null) {
            fenraNixDetectionConfig = new FenraNixDetectionConfig();
        }

        fenraNixDetectionConfig.validate();
        if (simRestrictionConfig != null) {
            simRestrictionConfig.validate();
        }

        byteBufferPoolConfig.validate();

        // Same fill-then-validate pattern as fenraNixDetectionConfig.
        if (diagnosticsConfig == null) {
            diagnosticsConfig = new DiagnosticsConfig();
        }
        diagnosticsConfig.validate();

        // udp block config
        udpBlockConfig.validate();
        // Cleared first, so ports removed from udpIgnorePorts stop counting. Duplicate values
        // collapse into one entry in the set.
        udpIgnorePortSet.clear();
        if (udpIgnorePorts != null)
            udpIgnorePortSet.addAll(udpIgnorePorts.values());

        if (ssidSettingsConfig != null) {
            ssidSettingsConfig.validate();
        }

        // Three cases. If neither side has a level, both get
        // OptimizeConfig.OPTIMIZATION_LEVEL_DEFAULT_STR. If optimizeConfig has a level, it wins
        // and is copied into optimizationLevel. Otherwise optimizationLevel is copied into
        // optimizeConfig, which is created when null. Example: config level X with
        // optimizationLevel Y leaves both at X.
        if ((optimizeConfig == null || optimizeConfig.getLevel() == null) && optimizationLevel == null) {
            optimizationLevel = OptimizeConfig.OPTIMIZATION_LEVEL_DEFAULT_STR;
            optimizeConfig = new OptimizeConfig();
            optimizeConfig.setLevel(optimizationLevel);
        }
        else
            if (optimizeConfig != null && optimizeConfig.getLevel() != null) {
                optimizationLevel = optimizeConfig.getLevel();
            }
            else {
                if (optimizeConfig == null)
                    optimizeConfig = new OptimizeConfig();

                optimizeConfig.setLevel(optimizationLevel);
            }

        optimizeConfig.validate();
        mitmConfig.validate();
        mccMncBrandsConfig.validate();

        // On the SDK platform this validates a fresh default, not the stored setupWizardConfig.
        SetupWizardConfig wizardCfg = getSetupWizardConfig();
        if (wizardCfg != null)
        {
            wizardCfg.validate();
        }

        featureUI.validate();
        feature.validate();

        if (captivePortalChecks != null)
        {
            for (CaptivePortalCheckConfig cfg : captivePortalChecks)
            {
                cfg.validate();
            }
        }

        if (vpn != null)
            vpn.validate();

        problemReportConfig.validate();
        securityConfig.validate();

        // With the constructor defaults, where autoWhitelistSecureWifis and useHotspotHelper are
        // both false, this throws on Apple platforms. An Apple configuration must therefore enable
        // one of the two.
        if (Platform.isApple() && !isAutoWhitelistSecureWifis() && !useHotspotHelper)
        {
            throw new IllegalArgumentException("Cannot disable automatic whitelisting secure wifis without HotspotHelper");
        }

        if (trial != null)
            trial.validate();

        if (toggleEnabledUIConfig != null)
        {
            toggleEnabledUIConfig.validate();
        }

        if (menuConfig != null)
            menuConfig.validate();

        if (wifiBonding != null)
            wifiBonding.validate();

        // statsEnabled must be non-null here. The comparisons ignore case, so "TRUE" and "Prompt"
        // pass.
        if (!statsEnabled.equalsIgnoreCase("true") &&
                !statsEnabled.equalsIgnoreCase("false") &&
                !statsEnabled.equalsIgnoreCase("prompt"))
        {
            throw new IllegalArgumentException("Invalid statsEnabled: " + statsEnabled);
        }

        if (packetTunnel != null)
            packetTunnel.validate();

        brandingConfig.validate();
        dataCollectionPromptConfig.validate();

        dns.validate();

        DnsProtocolConfig primarySafeDns = null;

        // Only the EXPLICIT DNS method yields a primary config: the DnsProtocolConfig stored under
        // the default entry of the explicit map. With any other method primarySafeDns stays null,
        // and any non-empty safe DNS default below then fails.
        if (DnsConfig.DnsMethods.EXPLICIT.matches(dns.getMethod()))
        {
            primarySafeDns =
                    (DnsProtocolConfig) dns.getExplicit().get(dns.getDefaultEntry());
        }

        // A default that is not listed among the primary DNS config's servers throws
        // IllegalStateException, not IllegalArgumentException like the other checks.
        if (TextUtils2.isNotEmpty(safeDnsPrimaryIpDefault) &&
                (primarySafeDns == null || !primarySafeDns.hasServer(safeDnsPrimaryIpDefault)))
        {
            throw new IllegalStateException("safeDnsPrimaryIpDefault and dns config out of sync");
        }

        if (TextUtils2.isNotEmpty(safeDnsSecondaryIpDefault) &&
                (primarySafeDns == null || !primarySafeDns.hasServer(safeDnsSecondaryIpDefault)))
        {
            throw new IllegalStateException("safeDnsSecondaryIpDefault and dns config out of sync");
        }

        managedConfiguration.validate();
        reporting.validate();

        if (newFeatureConfig != null)
        {
            newFeatureConfig.validate();
        }

        // Names must be lower case because getAuthProviderConfig looks them up by lower-case name.
        // This check runs whether or not Preconditions2 is enabled.
        if (authProviders != null && !authProviders.isEmpty())
        {
            for (String authProviderName : authProviders.keySet())
            {
                if (!authProviderName.toLowerCase().equals(authProviderName))
                {
                    throw new IllegalArgumentException("Auth provider name must be lowercase: " + authProviderName);
                }
            }

            // Every config is validated, in the map's iteration order.
            for (AuthProviderConfig authProviderConfig : authProviders.values())
            {
                authProviderConfig.validate();
            }
        }

        if (ztna != null)
            ztna.validate();

        if (userMessagingConfig != null)
            userMessagingConfig.validate();

        if (dlpBilling != null) {
            dlpBilling.validate();
        }

        if (dataUsageAggregatorConfig != null)
        {
            dataUsageAggregatorConfig.validate();
        }

        if (tmoBilling != null) {
            tmoBilling.validate();
        }

        // userDir and multiUser exclude each other, whichever of them was set last.
        if (multiUser && TextUtils2.isNotEmpty(userDir)) {
            throw new IllegalArgumentException("multiUser is enabled, but userDir is set to " + userDir + ". Please remove userDir setting from your partner YML.");
        }
    }

    /**
     * Returns the first entry whose permission equals the argument exactly, or null if none does.
     * A null argument matches nothing.
     */
    public PermissionRequestDialogConfig getPermissionRequestDialogConfig(String permission) {
        if (permissionRequestDialogConfig != null) {
            for (PermissionRequestDialogConfig c : permissionRequestDialogConfig) { if (c.getPermission()
                    .equals(permission)) { return c; } }
        }

        return null;
    }

    /**
     * Needs both the flag and a non-null whitelist, and then any single matching entry is enough.
     * With the constructor's default entry, a GET or HEAD request qualifies.
     */
    public boolean getUseHeuristicCacheLifetime(boolean isGet, String method, String path, String host) {
        if (heuristicCacheLifetimeWhitelist != null && useHeuristicCacheLifetime) {
            for (RequestMatcherConfig c : heuristicCacheLifetimeWhitelist.values()) {
                if (c.isMatch(isGet, method, path, host)) { return true; }
            }
        }

        return false;
    }

    /**
     * Port blocking with an optional filter by app. All three maps are read only through their
     * values, so the keys serve as labels. validate forbids setting both app maps.
     */
    public static class PortBlockConfig implements MoboConfigBase {
        private Map<String, String> appsExcluded;
        private Map<String, String> appsIncluded;
        private Map<String, Integer> blockedPorts;

        public Map<String, String> getAppsExcluded() { return appsExcluded; }
        public Map<String, String> getAppsIncluded() { return appsIncluded; }
        public Map<String, Integer> getBlockedPorts() { return blockedPorts; }

        public boolean isAppsConfigured() { return (appsIncluded != null) || (appsExcluded != null); }

        /**
         * Uses an empty package name for the app filter, so the result depends on how that name
         * fares against appsIncluded and appsExcluded.
         */
        public boolean isBlocked(int port) { return isBlocked("", port); }

        /**
         * The setters return this so that calls can be chained.
         */
        public PortBlockConfig setAppsExcluded(Map<String, String> appsExcluded) {
            this.appsExcluded = appsExcluded;
            return this;
        }

        public PortBlockConfig setAppsIncluded(Map<String, String> appsIncluded) {
            this.appsIncluded = appsIncluded;
            return this;
        }

        public PortBlockConfig setBlockedPorts(Map<String, Integer> blockedPorts) {
            this.blockedPorts = blockedPorts;
            return this;
        }

        /**
         * Included and excluded apps are mutually exclusive; setting both fails validation, and
         * the message lists both maps.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if (appsIncluded != null && appsExcluded != null) { throw new IllegalArgumentException("Specify either included " +
                    "or excluded apps, not both: included=" + appsIncluded + " excluded=" + appsExcluded); }
        }

        /**
         * Included apps act as an allow list and excluded apps as a deny list. Only a package that
         * passes the filter is looked up in blockedPorts, by value with the port autoboxed.
         * Example: appsIncluded {a: com.x} with blockedPorts {p: 53} blocks ("com.x", 53) but not
         * ("com.y", 53) or ("com.x", 80).
         */
        public boolean isBlocked(String packageName, int port) {
            if (appsIncluded != null && !appsIncluded.containsValue(packageName)) return false;
            if (appsExcluded != null && appsExcluded.containsValue(packageName)) return false;

            return (blockedPorts != null) && blockedPorts.containsValue(port);
        }
    }

    /**
     * Database settings with built-in defaults. validate requires only a non-null file name; dbPw
     * starts null.
     */
    public static class DbConfig implements MoboConfigBase {
        private static final long serialVersionUID = 7885743531645489398L;

        private String dbFileNameOld = "examplesoft.odb";
        private String dbFileName = "examplesoft_db.odb";
        private int dbPort = 3408;
        private String dbUser = "Examplesoft";
        private String dbPw = null;
        private String[] debugEnable = null;
        private boolean isRestartOnError = true;

        public String getDbFileName() {
            return dbFileName;
        }

        public String getDbFileNameOld() {
            return dbFileNameOld;
        }

        public int getDbPort() {
            return dbPort;
        }

        public String getDbPw() {
            return dbPw;
        }

        public String getDbUser() {
            return dbUser;
        }

        public String[] getDebugEnable() {
            return debugEnable;
        }

        public boolean isRestartOnError() {
            return isRestartOnError;
        }

        public void setDbFileName(String dbFileName) {
            this.dbFileName = dbFileName;
        }

        public void setDbFileNameOld(String dbFileNameOld) {
            this.dbFileNameOld = dbFileNameOld;
        }

        public void setDbPort(int dbPort) {
            this.dbPort = dbPort;
        }

        public void setDbPw(String dbPw) {
            this.dbPw = dbPw;
        }

        public void setDbUser(String dbUser) {
            this.dbUser = dbUser;
        }

        public void setDebugEnable(String[] debugEnable) {
            this.debugEnable = debugEnable;
        }

        public void setRestartOnError(boolean isRestartOnError) {
            this.isRestartOnError = isRestartOnError;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (dbFileName == null) { throw new IllegalArgumentException("Form selector not specified"); }
        }
    }

    /**
     * validate requires literal IPv4 and IPv6 VPN addresses, checks the MTU floor and the excluded
     * prefixes, and compiles the resume-delay model patterns.
     */
    public static class VpnConfig implements MoboConfigBase {
        /**
         * Serves both as the default MTU and as the lowest value setMtu and validate accept.
         */
        public static final int VPN_MTU_MIN = 1500;
        private String sessionName = null;

        private String proxyTestUrl = "http://www.gstatic.com/generate_204";
        private boolean udpUseExplicitLocalAddress = false;
        private boolean promptVpnPermissionOnResume = false;
        private boolean allowIpV6 = true;
        private int maxDnsReaderRecreates = 3;
        private long vpnTestDelayMS = 2000;
        private long resumeAfterExitDelayMS = 5000;
        private long bondingPauseNetworkIdleMS = 2000;
        private long bondingPauseReevaluateWaitMS = 2000;
        private long bondingPauseMaxWaitMS = 90000;
        /**
         * Regex strings that shouldUseResumeDelay matches in full once they are compiled. (?i)
         * ignores case, and the final . matches exactly one more character.
         */
        private String[] resumeDelayModels = {
                "(?i)sm-g960.",
                "(?i)sm-g965.",
        };
        private String vpnAddr4;
        private String vpnAddr6;
        private int mtu = VPN_MTU_MIN;
        private boolean alwaysAddDns = false;
        /**
         * Not initialized here; the constructor chooses the value by platform.
         */
        private boolean alwaysAddIpv4Route;
        private boolean disableWhileHotspot = false;
        /**
         * Maps an address to its prefix length. validate requires each to be IPv4 with a length
         * from 0 to 32. Example: a length of 8 fixes the first 8 of 32 bits and covers 2^24 =
         * 16,777,216 addresses.
         */
        private Map<String, Integer> excludedIpv4Prefixes = new HashMap<String, Integer>() {{
            put("10.0.0.0", 8);
            put("172.16.0.0", 12);
            put("192.168.0.0", 16);
            put("169.254.0.0", 16);
            put("224.0.0.0", 4);
            put("240.0.0.0", 4);
        }};
        /**
         * Same form as the IPv4 map, but validate requires IPv6 addresses with lengths from 0 to
         * 128.
         */
        private Map<String, Integer> excludedIpv6Prefixes = new HashMap<String, Integer>() {{
            put("fc00::", 7);
            put("fe80::", 10);
            put("ff00::", 8);
        }};

        private DeferredPacketConfig deferredPacketConfig = new DeferredPacketConfig();

        /**
         * Null until built, and shouldUseResumeDelay answers false while it is null.
         */
        private Pattern[] resumeDelayModelsPatterns;

        public VpnConfig() {
            // Apple platforms default to not adding the IPv4 route; every other platform adds it.
            if (Platform.isApple()) {
                alwaysAddIpv4Route = false;
            } else {
                alwaysAddIpv4Route = true;
            }
        }

        public boolean allowIpV6() {
            return allowIpV6;
        }

        public long getBondingPauseMaxWaitMS() {
            return bondingPauseMaxWaitMS;
        }

        public long getBondingPauseNetworkIdleMS() {
            return bondingPauseNetworkIdleMS;
        }

        public long getBondingPauseReevaluateWaitMS() {
            return bondingPauseReevaluateWaitMS;
        }

        public DeferredPacketConfig getDeferredPacketConfig() {
            return deferredPacketConfig;
        }

        public Map<String, Integer> getExcludedIpv4Prefixes() {
            // A read-only view over the current map. Setters replace the map rather than changing
            // it, so a view taken earlier keeps showing the old entries. A null field yields an
            // empty map.
            return excludedIpv4Prefixes == null ? Collections.emptyMap() : Collections.unmodifiableMap(excludedIpv4Prefixes);
        }

        public Map<String, Integer> getExcludedIpv6Prefixes() {
            return excludedIpv6Prefixes == null ? Collections.emptyMap() : Collections.unmodifiableMap(excludedIpv6Prefixes);
        }

        public int getMaxDnsReaderRecreates() {
            return maxDnsReaderRecreates;
        }

        public int getMtu() {
            return mtu;
        }

        public String getProxyTestUrl() {
            return proxyTestUrl;
        }

        public long getResumeAfterExitDelayMS() {
            return resumeAfterExitDelayMS;
        }

        public String[] getResumeDelayModels() {
            return resumeDelayModels;
        }

        public String getSessionName() { return sessionName; }

        public String getVpnAddr4() {
            return vpnAddr4;
        }

        public String getVpnAddr6() {
            return vpnAddr6;
        }

        public long getVpnTestDelayMS() {
            return vpnTestDelayMS;
        }

        public boolean isAlwaysAddDns() {
            return alwaysAddDns;
        }

        public boolean isAlwaysAddIpv4Route() {
            return alwaysAddIpv4Route;
        }

        public boolean isDisableWhileHotspot() {
            return disableWhileHotspot;
        }

        public boolean isUdpUseExplicitLocalAddress() {
            return udpUseExplicitLocalAddress;
        }

        /**
         * The boxed parameter is unboxed on assignment, so passing null throws
         * NullPointerException.
         */
        public void setAllowIpV6(Boolean allow) { this.allowIpV6 = allow; }

        public void setAlwaysAddDns(boolean alwaysAddDns) {
            this.alwaysAddDns = alwaysAddDns;
        }

        public void setAlwaysAddIpv4Route(boolean alwaysAddIpv4Route) {
            this.alwaysAddIpv4Route = alwaysAddIpv4Route;
        }

        public void setBondingPauseMaxWaitMS(long bondingPauseMaxWaitMS) {
            this.bondingPauseMaxWaitMS = bondingPauseMaxWaitMS;
        }

        public void setBondingPauseNetworkIdleMS(long bondingPauseNetworkIdleMS) {
            this.bondingPauseNetworkIdleMS = bondingPauseNetworkIdleMS;
        }

        public void setBondingPauseReevaluateWaitMS(long bondingPauseReevaluateWaitMS) {
            this.bondingPauseReevaluateWaitMS = bondingPauseReevaluateWaitMS;
        }

        public void setDeferredPacketConfig(DeferredPacketConfig deferredPacketConfig) {
            this.deferredPacketConfig = deferredPacketConfig;
        }

        public void setDisableWhileHotspot(boolean disableWhileHotspot) {
            this.disableWhileHotspot = disableWhileHotspot;
        }

        public void setExcludedIpv4Prefixes(Map<String, Integer> excludedIpv4Prefixes) {
            // Copied into a new LinkedHashMap, so later changes to the caller's map do not reach
            // this config, and iteration keeps the caller's order. Null becomes an empty map.
            this.excludedIpv4Prefixes = excludedIpv4Prefixes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(excludedIpv4Prefixes);
        }

        public void setExcludedIpv6Prefixes(Map<String, Integer> excludedIpv6Prefixes) {
            this.excludedIpv6Prefixes = excludedIpv6Prefixes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(excludedIpv6Prefixes);
        }

        public void setMaxDnsReaderRecreates(int maxDnsReaderRecreates) {
            this.maxDnsReaderRecreates = maxDnsReaderRecreates;
        }

        public void setMtu(int mtu) {
            // Same floor as validate, so a value below 1500 fails when it is set and never reaches
            // the field.
            if (mtu < VPN_MTU_MIN) { throw new IllegalArgumentException("Invalid MTU: " + mtu); }
            this.mtu = mtu;
        }

        public void setPromptVpnPermissionOnResume(boolean promptVpnPermissionOnResume) {
            this.promptVpnPermissionOnResume = promptVpnPermissionOnResume;
        }

        public void setProxyTestUrl(String proxyTestUrl) {
            this.proxyTestUrl = proxyTestUrl;
        }

        public void setResumeAfterExitDelayMS(long resumeAfterExitDelayMS) {
            this.resumeAfterExitDelayMS = resumeAfterExitDelayMS;
        }

        public void setResumeDelayModels(String[] resumeDelayModels) {
            this.resumeDelayModels = resumeDelayModels;
            // Compiled at once, so a bad regex throws IllegalArgumentException here, after the
            // strings have already been stored.
            makeResumeDelayModelsPatterns();
        }

        public void setSessionName(String sessionName) {
            this.sessionName = sessionName;
        }

        public void setUdpUseExplicitLocalAddress(boolean udpUseExplicitLocalAddress) {
            this.udpUseExplicitLocalAddress = udpUseExplicitLocalAddress;
        }

        public void setVpnAddr4(String vpnAddr4) { this.vpnAddr4 = vpnAddr4; }

        public void setVpnAddr6(String vpnAddr6) { this.vpnAddr6 = vpnAddr6; }

        public void setVpnTestDelayMS(long vpnTestDelayMS) {
            this.vpnTestDelayMS = vpnTestDelayMS;
        }

        public boolean shouldPromptVpnPermissionOnResume() {
            return promptVpnPermissionOnResume;
        }

        /**
         * Each pattern must match the whole device string. Once patterns exist, a null device
         * throws in Matcher.
         */
        public boolean shouldUseResumeDelay(String device) {
            if (resumeDelayModelsPatterns != null) { for (Pattern resumeDelayPattern : resumeDelayModelsPatterns) {
                if (resumeDelayPattern.matcher(device).matches()) return true;
            } }

            return false;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (mtu < VPN_MTU_MIN) { throw new IllegalArgumentException("Invalid MTU: " + mtu); }

            // The patterns are rebuilt only when the model list is non-empty.
            if (resumeDelayModels != null && resumeDelayModels.length > 0) { makeResumeDelayModelsPatterns(); }

            // Both address literals are required. In unit tests, doTestSetup supplies them.
            if (vpnAddr4 == null || !InetHelper.isIpv4Literal(vpnAddr4)) { throw new IllegalArgumentException("Invalid " +
                    "vpn addr: " + vpnAddr4); }

            if (vpnAddr6 == null || !InetHelper.isIpv6Literal(vpnAddr6)) { throw new IllegalArgumentException("Invalid " +
                    "vpn addr: " + vpnAddr6); }

            validateExcludedPrefixes(getExcludedIpv4Prefixes(), false);
            validateExcludedPrefixes(getExcludedIpv6Prefixes(), true);

        }

        /**
         * Builds a new array each time, so removed models stop matching. The first bad regex
         * aborts the build and leaves the previous array in place.
         */
        private void makeResumeDelayModelsPatterns() {
            List<Pattern> patterns = new ArrayList<>();

            if (resumeDelayModels != null) { for (String regex : resumeDelayModels) {
                try { patterns.add(Pattern.compile(regex)); }
                catch (PatternSyntaxException e) { throw new IllegalArgumentException("Invalid pattern " + regex, e); }
            } }

            this.resumeDelayModelsPatterns = patterns.toArray(new Pattern[0]);
        }

        /**
         * Checks run in order: non-empty address, non-null length, length in range, then parse as
         * CIDR and check the address family. The address is trimmed only after the empty check.
         * Example: an IPv6 prefix with length 10 placed in the IPv4 map passes the range check (10
         * ≤ 32) but then fails with "Expected IPv4 prefix but found IPv6".
         */
        private void validateExcludedPrefixes(Map<String, Integer> prefixes, boolean ipv6) {
            if (prefixes == null) return;
            int maxPrefixLength = ipv6 ? 128 : 32;
            for (Map.Entry<String, Integer> e : prefixes.entrySet()) {
                String address = e.getKey();
                Integer length = e.getValue();

                if (TextUtils2.isEmpty2(address)) throw new IllegalArgumentException("Excluded prefix cannot be empty");
                if (length == null) throw new IllegalArgumentException("Excluded prefix length cannot be null for " + address);
                // Example: length 33 for an IPv4 prefix is rejected here, before any parsing.
                if (length < 0 || length > maxPrefixLength) {
                    throw new IllegalArgumentException("Excluded prefix length out of range for " + address + ": " + length);
                }

                address = address.trim();

                try {
                    CIDRUtils cidr = new CIDRUtils(address + "/" + length);
                    boolean addrIpv4 = cidr.isIpv4();
                    if (ipv6 && addrIpv4) { throw new IllegalArgumentException("Expected IPv6 prefix but found IPv4: " + address); }
                    if (!ipv6 && !addrIpv4) { throw new IllegalArgumentException("Expected IPv4 prefix but found IPv6: " + address); }
                } catch (UnknownHostException ex) {
                    throw new IllegalArgumentException("Invalid excluded prefix: " + address + '/' + length, ex);
                }
            }
        }

        /**
         * Deferral is on only when concurrentHandlerLimit is positive. The default 0 keeps it off,
         * whatever deferralDelayMS holds.
         */
        public static class DeferredPacketConfig implements MoboConfigBase {
            private int concurrentHandlerLimit = 0;
            private long deferralDelayMS = 2000;

            public int getConcurrentHandlerLimit() { return concurrentHandlerLimit; }

            public long getDeferralDelayMS() { return deferralDelayMS; }

            public boolean isDeferPackets() {
                return concurrentHandlerLimit > 0;
            }

            public void setConcurrentHandlerLimit(int concurrentHandlerLimit) {
                this.concurrentHandlerLimit = concurrentHandlerLimit;
            }

            public void setDeferralDelayMS(long deferralDelayMS) {
                this.deferralDelayMS = deferralDelayMS;
            }

            @Override
            public void validate() throws IllegalArgumentException {}
        }
    }

    /**
     * Describes one probe: a URL, optional request headers, and an expected status and/or body
     * regex. bodyPattern is compiled only by setBody or validate, so one of them must run before
     * isMatch meets a non-empty body.
     */
    public static class CaptivePortalCheckConfig implements MoboConfigBase {
        private String url;
        /**
         * Boxed so that null can mean "any status". getStatus unboxes it and throws
         * NullPointerException while it is null.
         */
        private Integer status;
        private String body;
        private Pattern bodyPattern;
        private boolean stopOnMatch = false;
        private Map<String, String> requestHeaders;
        private int requestTimeout = 10000;
        private int connectTimeout = 5000;

        /**
         * Sets stopOnMatch after delegating, so the four-argument constructor fills the other
         * fields first.
         */
        public CaptivePortalCheckConfig(boolean stopOnMatch, String url, Map<String, String> requestHeaders, Integer status,
                                        String body) {
            this(url, requestHeaders, status, body);
            this.stopOnMatch = stopOnMatch;
        }

        public CaptivePortalCheckConfig(String url, Map<String, String> requestHeaders, Integer status, String body) {
            this.url = url;
            this.status = status;
            this.requestHeaders = requestHeaders;
            this.body = body;
        }

        public CaptivePortalCheckConfig() {}

        /**
         * A null body clears the pattern; any other body is compiled, which may throw
         * PatternSyntaxException.
         */
        private void setBodyPattern() {
            if (body == null) bodyPattern = null;
            else bodyPattern = Pattern.compile(body);
        }

        public String getBody() { return body; }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }

        public int getRequestTimeout() { return requestTimeout; }

        public int getStatus() {
            return status;
        }

        public String getUrl() {
            return url;
        }

        public boolean isMatch(HttpResponse r) {
            // A check with neither status nor body never matches.
            if (status == null && body == null) return false;

            // Comparing the Integer with an int unboxes status, so the values compare numerically,
            // not by reference.
            if (status != null && status != r.getStatusLine().getStatusCode()) return false;
            // An empty response body is not checked against the body pattern
            if (body != null && r.getBody().length > 0) { return bodyPattern.matcher(r.getBodyText()).matches(); }

            // Reached when the status matched or was not set and there was no body to test.
            // Example with the default check (200 plus the success text): a 200 response with an
            // empty body matches, a 200 with other text does not, and a 204 never does.
            return true;
        }

        public boolean isStopOnMatch() {
            return stopOnMatch;
        }

        public void setBody(String body) throws PatternSyntaxException {
            this.body = body;
            setBodyPattern();
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setRequestHeaders(Map<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders;
        }

        public void setRequestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
        }

        public void setStatus(int status) { this.status = status; }

        public void setStopOnMatch(boolean stopOnMatch) { this.stopOnMatch = stopOnMatch; }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            // Compiles the body first, so an invalid regex throws PatternSyntaxException before
            // the URL is checked.
            setBodyPattern();

            try { new URL(getUrl()); }
            catch (MalformedURLException e) { throw new IllegalArgumentException("Invalid CP check URL: " + url); }

            // On Apple platforms only plain http probes are accepted. The test is a case-sensitive
            // check for the "https" prefix.
            if (Platform.isApple() && url.startsWith("https")) { throw new IllegalArgumentException("CP check must be http, " +
                    "not https: " + url); }
        }
    }

    /**
     * Holds app and host lists and the Wi-Fi and cellular flags as given. validate accepts any
     * combination, nulls included.
     */
    public static class RestrictNetworkConfig implements MoboConfigBase {
        private String[] appWhitelist;
        private String[] appBlacklist;
        private String[] hostWhitelistRegex;
        private String[] hostBlacklistRegex;
        private boolean isWifi = false;
        private boolean isCellular = false;

        public String[] getAppBlacklist() {
            return appBlacklist;
        }

        public String[] getAppWhitelist() {
            return appWhitelist;
        }

        public String[] getHostBlacklistRegex() {
            return hostBlacklistRegex;
        }

        public String[] getHostWhitelistRegex() {
            return hostWhitelistRegex;
        }

        public boolean isCellular() {
            return isCellular;
        }

        public boolean isWifi() {
            return isWifi;
        }

        public void setAppBlacklist(String[] appBlacklist) {
            this.appBlacklist = appBlacklist;
        }

        public void setAppWhitelist(String[] appWhitelist) {
            this.appWhitelist = appWhitelist;
        }

        public void setCellular(boolean cellular) {
            isCellular = cellular;
        }

        public void setHostBlacklistRegex(String[] hostBlacklistRegex) {
            this.hostBlacklistRegex = hostBlacklistRegex;
        }

        public void setHostWhitelistRegex(String[] hostWhitelistRegex) {
            this.hostWhitelistRegex = hostWhitelistRegex;
        }

        public void setWifi(boolean wifi) {
            isWifi = wifi;
        }

        @Override
        public void validate() throws IllegalArgumentException {}
    }

    /**
     * Device posture detection settings with fixed defaults. validate has nothing to check.
     */
    public static class DevicePostureConfig implements MoboConfigBase {
        private int detectionInterval = 5;
        private int detectionSleepInterval = 60;
        private boolean detectInstrumentation = false;
        private boolean detectRoot = false;
        private String integrityCloudProjectNumber = null;
        private boolean exitOnBadPosture = false;

        public int getDetectionInterval() {
            return detectionInterval;
        }

        public int getDetectionSleepInterval() {
            return detectionSleepInterval;
        }

        public long getIntegrityCloudProjectNumber() {
            // Stored as a string and parsed on every call. Null gives -1, and a non-numeric value
            // throws NumberFormatException.
            return integrityCloudProjectNumber == null ? -1 : Long.parseLong(integrityCloudProjectNumber);
        }

        public boolean isDetectInstrumentation() {
            return detectInstrumentation;
        }

        public boolean isDetectRoot() {
            return detectRoot;
        }

        public boolean isExitOnBadPosture() { return exitOnBadPosture; }

        @Override public void validate() throws IllegalArgumentException {}
    }
}
