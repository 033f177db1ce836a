package com.velledex.common.config;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.apache.commons.c0_2;
import com.velledex.common.config.smf.SSWFWebConfig;
import com.velledex.common.config.smf.SwfUiConfig;
import com.velledex.common.config.tmo.TmoBillingConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.utils.SimpleDialogConfig;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import core.FeatureType;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TextUtils2;

/**
 * Configuration holder for the agent. Most getters return fields as stored, but several throw
 * NotFoundException to mean "not configured" or "disabled". Callers must catch that rather than
 * test for null. Arrays and maps are handed out by reference, so a caller that changes them
 * changes this config.
 */
public class GlobalConfig implements MoboConfigBase {

    /**
     * Kept as a string, not a boolean, and returned as is by getStatsEnabled().
     */
    private String statsEnabled = "true";
    private PortBlockConfig udpBlockConfig = new PortBlockConfig();
    private PortBlockConfig tcpBlockConfig = new PortBlockConfig();
    private int statusCheckMinutes = 60;
    private int statusCheckReportMinutes = 1440;
    private String problemReportServerPostHandler = "/problem/report";
    private int problemReportServerPort = 443;
    private boolean problemReportSSL = true;
    private MmcConfig mmcConfig = new MmcConfig();
    private String modelNameOverride = null;
    /**
     * Measured in seconds: 24 * 3600 = 86,400.
     */
    private long mmcMinIntervalCellular = 24 * 3600; // one day
    private int testIntervalMinOffline = 1; // minutes
    private int sessionRevalidationIntervalHours = 12;
    private int proxyPort = 8088;
    private int udpPort = 8089;
    /**
     * Empty array by default so callers can loop over it without a null check.
     */
    private Integer[] udpRestartPorts = new Integer[0];
    @Deprecated
    private Map<String, Integer> udpIgnorePorts;
    private boolean multiLanguageCache = false;
    private MITMConfig mitmConfig = new MITMConfig();
    private PacketTunnelConfig packetTunnel = new PacketTunnelConfig();
    private ReportConfig reporting = new ReportConfig();
    private int sqLimit = 5000;
    private int socVerificationIntevalDays = 32;
    private String mmcClientDisableMessage = "";
    private PermissionRequestDialogConfig[] permissionRequestDialogConfig;
    @Deprecated
    private String optimizationLevel = null;
    private OptimizeConfig optimizeConfig = null;
    private String networksToSecureLevel = "1";
    /**
     * Anonymous subclass initializer. The map keys and values are the same names, so lookups by
     * either side give the same result.
     */
    private Map<String, String> oemWhitelist = new HashMap<String, String>() {{
        put("Samsung", "Samsung");
        put("Sony", "Sony");
        put("HTC", "HTC");
    }};
    private int statisticsReportingInterval = 10000;
    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int. Raising the multiplier
     * much further would overflow.
     */
    private int problemReportMaxFileSize = 500 * 1024 * 1024;//500mb
    private String statsDebugFile = null;
    @Deprecated private String[] throttledApps = new String[0];
    @Deprecated private String[] throttledDomains = new String[0];
    private ProblemReportConfig problemReportConfig = new ProblemReportConfig();
    private SecurityConfig securityConfig = new SecurityConfig();
    @Deprecated private String[] throttledContentTypes = new String[0];
    @Deprecated private String[] safeDns1 = new String[0];
    @Deprecated private String[] safeDns2 = new String[0];
    @Deprecated private String[] safeDns3 = new String[0];
    @Deprecated private String safeDnsPrimaryIpDefault = "";
    @Deprecated private String safeDnsSecondaryIpDefault = "";
    private WifiPrivacyOnlyProxyForwardingConfig proxyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();
    /**
     * Boxed so that null can mean no default was configured, distinct from true or false.
     */
    private Boolean mmcApprovePostDetailedStatsDefault = null;
    private long updateWaitTime;
    private String serverRegion;
    private long productUpdateInterval;
    private long secondsBeforeNewWifiSession;
    private int retryPurchaseSyncTimes;
    private long retryPurchaseSyncDelay;
    private long proxyManagerAlarmInterval;
    private RestrictNetworkConfig restrictNetworkConfig;
    private DataWhitelistAppConfig[] optimizeAppsWhitelist;
    private DataWhitelistDomainConfig[] optimizeDomainsWhitelist;
    private DataWhitelistUpdateNotificationConfig whitelistUpdateNotificationConfig;
    private SimRestrictionConfig simRestrictionConfig;
    private String naiDomain;
    private String partner;
    private Map<String, String> supportedBillingMethods;
    private SimpleDialogConfig restoreFailedDialogConfig;
    private SSIDSettingsConfig ssidSettingsConfig;
    private long mmcRegistrationWaitTimeoutMillis;
    private int shutdownFrequencyDisableThreshold;
    private int shutdownFrequencyDisablePeriodMillis;
    private boolean send502Response;
    private Integer processWatcherRmiTimeout;
    private int startupDelay;
    private Map<Integer, String> procReaderSystemProcesses;
    private RequestResponseConfig[] stubbedRequests;
    private String pbk;
    private String pb1;
    private String pb2;
    private String pb3;
    private String pb4;
    private String pb5;
    private SSWFWebConfig sswfWebConfig;
    private TmoBillingConfig tmoBilling;
    private NotificationsConfig notifications;
    private SetupWizardConfig setupWizardConfig;
    private OpenWifiDetectionConfig openWifiDetectionConfig;
    private TrialConfig trial;
    private ToggleEnabledUIConfig toggleEnabledUIConfig;
    /**
     * Final and has no initializer here, so it must be assigned during construction.
     */
    private final RegistrationConfig registrationConfig;
    private SwfUiConfig swfUiConfig;
    private NewFeatureConfig newFeatureConfig;

    /**
     * validate() accepts every state. Third-party keyboards are allowed by default.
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

    public boolean getUseSSL() {
        return useSSL;
    }

    /**
     * A null user dir means no custom directory, and that is signalled by throwing.
     */
    public String getUserDir() throws NotFoundException {
        if (userDir == null) {
            throw new NotFoundException("No custom user dir specified.");
        }
        return userDir;
    }

    /**
     * Both null and empty count as not configured.
     */
    public String getUpgradeDownloadServer() throws NotFoundException {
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

    /**
     * Same object as getUdpBlockConfig(), but it throws unless apps are configured in it. This
     * lets callers treat "no per-app rules" as the not-found path instead of checking
     * isAppsConfigured() themselves.
     */
    public PortBlockConfig getUdpBlockConfigByApp() throws NotFoundException {
        if (! udpBlockConfig.isAppsConfigured()) {
            throw new NotFoundException("No apps configured for PortBlockConfig");
        }
        return udpBlockConfig;
    }

    public PortBlockConfig getTcpBlockConfig() {
        return tcpBlockConfig;
    }

    /**
     * Declared to throw, but getUpdateCheckMinutes() never throws, so no path here raises
     * NotFoundException. For example, 30 minutes gives 1,800,000 ms.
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
     * Derived from getStatusCheckMinutes(), so it throws whenever checking is disabled. With the
     * default of 60 minutes this gives 60 * 60 * 1000 = 3,600,000 ms.
     */
    public long getStatusCheckMillis() throws NotFoundException
    {
        long millis;
        int minutes = getStatusCheckMinutes();

        millis = TimeUnit.MINUTES.toMillis(minutes);
        return millis;
    }

    /**
     * A value of zero or below means status checking is turned off and is reported by throwing,
     * not by returning the number. Any caller that schedules from this value must handle
     * NotFoundException.
     */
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

    /**
     * Matches the package name against each entry, passing true to TextUtils2.equals. A null list,
     * a null name or an empty name all give false.
     */
    public boolean isBrowserApp(String packageName) {
        if ( (this.browserApps == null) || (packageName == null) || (packageName.isEmpty()) ) {
            return false;
        }
        for (String browserApp : this.browserApps) {
            if (TextUtils2.equals(browserApp , packageName, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when no pattern is configured. matches() needs the whole user agent to match,
     * not just part of it. A null userAgent with a pattern present is passed straight to
     * matcher().
     */
    public boolean isBrowserUserAgent(String userAgent) {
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

    /**
     * The getter name differs in case from the field sqLimit. Code that binds properties by name
     * sees "sqlimit".
     */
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
     * Blank or missing domain is reported by throwing. The check goes through c0_2.i, not a plain
     * null test.
     */
    public String getNaiDomain() throws NotFoundException {
        if (c0_2.i(naiDomain)) {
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

    /**
     * Absent method map means no restriction: with supportedBillingMethods null every billing
     * method is accepted. An empty map is different and rejects every method, because the loop
     * finds nothing and false is returned. Only the map's values are compared, not its keys, and
     * the comparison ignores case against the enum's toString(). The method reads
     * productBillingMethod.toString() only when the map is non-null, so a null argument fails only
     * in that case.
     */
    public boolean isBillingProviderSupported(ProductBillingMethod productBillingMethod) {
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

    /**
     * Its name does not follow the field whitelistUpdateNotificationConfig. It returns that field.
     */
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

    /**
     * Boxed so "unset" can be told apart from zero. When it is unset this throws instead of
     * unboxing null.
     */
    public int getProcessWatcherRmiTimeout() throws NotFoundException {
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

    /**
     * Stubs are checked in array order and the first match wins. When two stubs overlap, the
     * earlier entry takes priority. With no stubs configured, or no match, this throws instead of
     * returning null.
     */
    public RequestResponseConfig getStubbedRequestConfig(boolean isHttps, String hostHeader, String urlPath, String queryString) throws NotFoundException {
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

    /**
     * A non-null pref re-initializes the shared notifications object on every call before
     * returning it. Passing null returns it as last initialized. notifications is not created
     * here, so it must be set before this is called with a non-null pref.
     */
    public NotificationsConfig getNotifications(PreferenceApi pref) {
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

    /**
     * On the SDK platform a new default SetupWizardConfig is built on each call and the configured
     * one is ignored. Callers should not expect identity or changes made to it to persist between
     * calls.
     */
    public SetupWizardConfig getSetupWizardConfig() {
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

    /**
     * Hidden when the legacy flag is set or the feature is not displayed. Either condition alone
     * is enough to hide it.
     */
    @Deprecated
    public boolean isHideSecureWifi() {
        return hideSecureWifi || !isFeatureDisplayed(FeatureType.ENCRYPT);
    }

    @Deprecated
    public boolean isHideWifiBoost() {
        return hideWifiBoost || !isFeatureDisplayed(FeatureType.BOND);
    }

    @Deprecated
    public boolean isHideSafeWeb() {
        return hideSafeWeb || !isFeatureDisplayed(FeatureType.BLOCK);
    }

    /**
     * Fails the precondition check instead of returning null when ztna is unset.
     */
    public ZtnaConfig getZtna() {
        Preconditions2.check(ztna != null);
        return ztna;
    }

    /**
     * Unlike the other isHide* methods, there is no legacy hide flag here. Only feature display
     * decides.
     */
    @Deprecated
    public boolean isHideZtna() {
        return !isFeatureDisplayed(FeatureType.ZTNA);
    }

    @Deprecated
    public boolean isHideDataSaver() {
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
}
