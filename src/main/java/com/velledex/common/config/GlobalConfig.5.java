package com.velledex.common.config;

import app.core.Preconditions2;
import com.velledex.utilities.exceptions.NotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class GlobalConfig implements MoboConfigBase {

    private boolean multiUser = false;
    private boolean showToasts = true;
    private boolean offlineDisabled = false;
    private boolean visible = false;
    private boolean useProcReader = false;
    @Deprecated
    private final Set<Integer> udpIgnorePortSet = new HashSet<Integer>();
    private boolean softwareUpdateWifiOnly = true;
    private boolean autoBaseDefault = true;
    private boolean blockUncachedNav = true;
    private boolean postStatsToMmcOverWifiOnly = false;
    private boolean postUsageStatsDefault = true;
    private boolean postPhoneNumberToMmc = false;
    private boolean postPhoneNumberToMmcWhenDisabled = false;
    private boolean postSystemInfoToMmc = false;
    private boolean postIpAddressToMmc = false;
    private boolean trackWifiAps = false;
    private boolean postWifiSessionsToMmc = true;
    private int browserStatsSummaryInterval = 5;
    private boolean skipYamlUpdate = false;
    private boolean obfuscateStatUrls = false;
    private boolean addAccountsToInternetZone = false;
    /**
     * One day in milliseconds is 86,400,000. That fits in an int, so the cast keeps the value.
     */
    private int activeDaysInterval = (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    private boolean wifiCaching = false;
    private boolean accountFallbackOnlineOnly = true;
    private boolean accountFallbackOfflineEnabled = false;
    private boolean moboCachedResponseAsNotModified = false;
    private boolean moboCacheFromBrowserCacheStats = true;
    private boolean reportSyncStats = false;
    private Map<String, String> alternateConnectHosts = new HashMap<String, String>();
    /**
     * The default holds a single host. A setter call replaces the whole array, so it does not add
     * to the default.
     */
    private String[] alternateConnectBlacklistHosts = new String[] { "api.groupon.com" };
    private boolean prDumpSysStats = false;
    private boolean prDumpAppStats = false;
    private boolean promptUsageAccess = false;
    private Map<String, BandwidthManagementConfig> bandwidthManagement = new HashMap<String, BandwidthManagementConfig>();
    private String[] browserApps = new String[] { "com.android.chrome",
                                                  "com.android.browser",
                                                  "com.velledex.mobo.browser",
                                                  "com.sec.android.app.sbrowser",
                                                  "com.dolphin.browser.zero",
                                                  "mobi.mgeek.TunnyBrowser"
    };
    private boolean showHiddenSettings = false;
    /**
     * This is an anonymous HashMap subclass filled when the object is built. The keys are the
     * string indices "0" to "5", not numbers. Calling setBlockedAddresses replaces the whole map,
     * so none of these defaults are kept.
     */
    private Map<String, String> blockedAddresses = new HashMap<String, String>() { {
        put("0", "156.154.176.10");
        put("1", "156.154.175.10");
        put("2", "156.154.176.20");
        put("3", "156.154.175.20");
        put("4", "156.154.176.30");
        put("5", "156.154.175.30");
    }};
    @Deprecated
    private boolean safeDnsEnabled = false;
    private boolean returnCachedHeaders = true;
    private boolean browserCheckResponseFilesAgeDifference = false;
    private boolean alwaysForceInternetConnectedState = true;
    private boolean addContentLengthResponseHeader = false;
    private boolean removeChunkedTransferEncodingHeader = true;
    private boolean postMmcAccountStats = true;

    private String jsonUrl;
    @Deprecated private boolean wifiPrivacy;
    private boolean placeShifting;
    private boolean activateSecureWifiPurchasing;
    private boolean showNotificationBar;
    private boolean perSiteShowing;
    private boolean saveToSdCard;
    @Deprecated private long maxServerQuota;
    private boolean wifiVideoThrottling;
    private boolean allowWifiCompression;
    private long bandwidthInBitsMilliseconds;
    private double bandwidthMultiplier;
    private boolean allowTethering;
    private boolean autoUpdate;
    private String[] allowOptimizationByMccMnc;
    private boolean promptAccessCoarseLocation;
    private boolean promptAccessFineLocation;
    private boolean promptReadPhoneState;
    @Deprecated private boolean useAkamaiWebApi;
    private long activityDetectionIntervalMillis;
    private boolean sendDcpDisableBroadcast;
    private DataWhitelistAppConfig[] optimizeAppsWhitelist;
    private DataWhitelistDomainConfig[] optimizeDomainsWhitelist;
    @Deprecated private String[] billingProvidersSupported;
    private FenraNixDetectionConfig fenraNixDetectionConfig;
    private AccountInfoConfig accountInfoConfig;
    private String brand;
    private BrandingConfig brandingConfig;
    private BillingConfig billingConfig;
    private boolean takeOverAnotherActiveVpn;
    private boolean protectSecureWifis;
    @Deprecated private boolean autoWhitelistSecureWifis;
    private boolean wifiAllowed;
    private BlacklistConfig blacklistConfig;
    private int autoReenableDelayMillis;
    private boolean send502ResponseForTunnel;
    private int blockedDomainsCutoffDays;
    private boolean vpnOperatingMode;
    private boolean vpnResumePermissionPrompt;
    private boolean trackWifiApLocation;
    private ActivationEmailConfig activationEmailConfig;
    private boolean useHotspotHelper;

    /**
     * This field is final, so setAuthProviders changes its contents in place. Code holding a
     * reference to this map sees each replacement.
     */
    private final Map<String, AuthProviderConfig> authProviders;

    private Pattern browserUserAgentPattern;
    private Pattern[] ipv6BlacklistModelsPatterns;

    private String activationRequestUrl;

    /**
     * Returns true only when the whole model string matches one of the patterns, because matches()
     * needs a full match and not just a match inside the string. If no patterns are set, every
     * model counts as not blacklisted. A null model fails on the first pattern when patterns are
     * present.
     */
    public boolean isIpv6BlacklistedModel(String model) {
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
        // Long.MAX_VALUE means no quota is set, so any other value, including zero or a negative
        // one, counts as enforcing.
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
        // Both arrays must be set before this is called, because a null in either one throws
        // rather than counting as empty. The list is configured when at least one app or one
        // domain entry is present.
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

    /**
     * The lookup boxes the port and checks set membership. The set starts empty, and this class
     * has no method that adds to it, so the result is false unless something else fills the set.
     */
    @Deprecated public boolean isUdpIgnorePort(int port) {
        return udpIgnorePortSet.contains(port);
    }

    /**
     * Upgrades count as configured when a download server can be found. If none is found, a
     * non-empty JSON URL counts instead. A null or empty URL means upgrades are not configured.
     */
    public boolean isUpgradeConfigured() {
        try {
            getUpgradeDownloadServer();
        } catch (final NotFoundException e) {
            // This local variable hides the jsonUrl field and holds whatever getJsonUrl() returns.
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

    /**
     * The array is stored by reference, so later changes to the caller's array show up here.
     */
    public void setAllowOptimizationByMccMnc(String[] allowOptimizationByMccMnc) {
        this.allowOptimizationByMccMnc = allowOptimizationByMccMnc;
    }

    public void setAllowTethering(boolean allowTethering) {
        this.allowTethering = allowTethering;
    }

    public void setAllowWifiCompression(boolean allowWifiCompression) {
        this.allowWifiCompression = allowWifiCompression;
    }

    /**
     * The array is stored by reference and replaces the default host list.
     */
    public void setAlternateConnectBlacklistHosts(String[] alternateConnectBlacklistHosts) {
        this.alternateConnectBlacklistHosts = alternateConnectBlacklistHosts;
    }

    /**
     * The map is stored by reference, so later changes by the caller show up here.
     */
    public void setAlternateConnectHosts(Map<String, String> alternateConnectHosts) {
        this.alternateConnectHosts = alternateConnectHosts;
    }

    public void setAlwaysForceInternetConnectedState(boolean alwaysForceInternetConnectedState) {
        this.alwaysForceInternetConnectedState = alwaysForceInternetConnectedState;
    }

    /**
     * The lower-case key check runs only when Preconditions2 is enabled. Otherwise mixed-case keys
     * are stored as given.
     */
    public void setAuthProviders(Map<String, AuthProviderConfig> configs) {
        // Keys are expected to be lower case
        if (Preconditions2.isEnabled()) {
            for (final String appPackage : configs.keySet()) {
                Preconditions2.check(appPackage.toLowerCase().equals(appPackage));
            }
        }
        // The old entries are cleared first, so the new map replaces them rather than merging with
        // them.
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

    /**
     * The method name has a capital W ("BandWidth"), unlike the field it sets.
     */
    public void setBandWidthInBitsMilliseconds(long bandwidthInBitsMilliseconds) {
        this.bandwidthInBitsMilliseconds = bandwidthInBitsMilliseconds;
    }

    /**
     * The map is stored by reference and replaces the empty default map.
     */
    public void setBandwidthManagement(Map<String, BandwidthManagementConfig> bandwidthManagement) {
        this.bandwidthManagement = bandwidthManagement;
    }

    public void setBandwidthMultiplier(double bandwidthMultiplier) {
        this.bandwidthMultiplier = bandwidthMultiplier;
    }

    public void setBillingConfig(BillingConfig billingConfig) {
        // Null is rejected here, unlike most setters in this class, which take any value.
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

    /**
     * The array is stored by reference and replaces the default list of browser packages.
     */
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
     * The raw string is stored before the pattern is compiled. If compiling throws
     * PatternSyntaxException, the string is already updated but browserUserAgentPattern still
     * holds the previous pattern.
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

    /**
     * The array is stored by reference, so later changes to the caller's array show up here.
     */
    public void setCaptivePortalChecks(CaptivePortalCheckConfig[] captivePortalChecks) {
        this.captivePortalChecks = captivePortalChecks;
    }

    public void setCaptivePortalTestSecure(boolean captivePortalTestSecure) {
        this.captivePortalTestSecure = captivePortalTestSecure;
    }

    /**
     * This stores into _captivePortalUrlStr, which has a different name from the parameter.
     */
    public void setCaptivePortalUrlStr(String captivePortalUrlStr) {
        this._captivePortalUrlStr = captivePortalUrlStr;
    }

    /**
     * This stores into the secure field, even though the parameter has the same name as the one in
     * the plain URL setter.
     */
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

    /**
     * The regex is stored as a raw string and is not compiled here. A bad pattern is not caught
     * until something compiles it.
     */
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

}
