package com.velledex.common.config;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.utils.SimpleDialogConfig;
import com.velledex.utilities.Platform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import app.core.TextUtils2;

public class GlobalConfig implements MoboConfigBase
{
    private Pattern browserUserAgentPattern;
    private CacheLookupConfig cacheLookup;
    private RequestResponseConfig chromeDataCompressionProxyCanaryStub;
    private CacheResponseConfig clientAccessPolicy;
    private CacheResponseConfig crossDomain;
    private DiagnosticsConfig diagnosticsConfig;
    private Pattern[] ipv6BlacklistModelsPatterns;
    private NewFeatureConfig newFeatureConfig;
    private PermissionRequestDialogConfig[] permissionRequestDialogConfig;
    private Map<Integer, String> procReaderSystemProcesses;
    private RequestResponseConfig[] stubbedRequests;
    @Deprecated
    private Map<String, Integer> udpIgnorePorts;
    private SimpleDialogConfig welcomeConfig;
    private boolean multiUser = false;
    private String statsEnabled = "true";
    private int maxSize = 500;
    private boolean visible = false;
    private boolean useProcReader = false;
    private PortBlockConfig udpBlockConfig = new PortBlockConfig();
    @Deprecated
    private final Set<Integer> udpIgnorePortSet = new HashSet<Integer>();
    private boolean useSSL = true;
    private boolean usePersistentConnections = true;
    private MmcConfig mmcConfig = new MmcConfig();
    @Deprecated
    private String managementConsoleAddress = null;
    private String managementConsoleOwnerGuid = null;
    private String modelNameOverride = null;
    private String userAgent = "User-Agent: Mozilla/4.0\r\n";
    private String userDir = null;
    private boolean useHeuristicCacheLifetime = true;
    private MITMConfig mitmConfig = new MITMConfig();
    private PacketTunnelConfig packetTunnel = new PacketTunnelConfig();
    private ReportConfig reporting = new ReportConfig();
    private MccMncBrandsConfig mccMncBrandsConfig = new MccMncBrandsConfig();
    @Deprecated
    private String optimizationLevel = null;
    private OptimizeConfig optimizeConfig = null;
    private boolean wifiCaching = false;
    private DataUsagePermissionPromptConfig usagePermissionPromptConfig = new DataUsagePermissionPromptConfig();
    private ProblemReportConfig problemReportConfig = new ProblemReportConfig();
    private VpnConfig vpn = new VpnConfig();
    private SecurityConfig securityConfig = new SecurityConfig();
    @Deprecated
    private String[] throttledContentTypes = new String[0];
    private Map<String, BandwidthManagementConfig> bandwidthManagement = new HashMap<String, BandwidthManagementConfig>();
    private String browserUserAgent = "(?si).*(mozilla|presto|Dalvik).*";
    private int userStatisticsWeeks = 5;
    private String wifiExclusions = "";
    @Deprecated
    private String safeDnsPrimaryIpDefault = "";
    @Deprecated
    private String safeDnsSecondaryIpDefault = "";
    private int cacheWarnPercent = 90;
    private int vpnRestartDelay = 20000;
    private DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig();
    private DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate = new DataCompressionProxyForwardingAlternateConfig();
    @Deprecated
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();
    private WifiPrivacyOnlyProxyForwardingConfig proxyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();
    private DnsConfig dns = new DnsConfig();
    private ZtnaConfig ztna = new ZtnaConfig();
    private CaptivePortalCheckConfig[] captivePortalChecks;
    private String usageStatsText;
    @Deprecated
    private boolean wifiPrivacy;
    private boolean wifiVideoThrottling;
    private long vpnThreadWaitMS;
    private FeatureUIConfig featureUI;
    private UserMessagingConfig userMessagingConfig;
    private FeatureConfig feature;
    @Deprecated
    private boolean useAkamaiWebApi;
    private long iTuneslicenseCheckIntervalBeforeExpirationInMillis;
    private String[] ipv6BlacklistModels;
    private DataWhitelistAppConfig[] optimizeAppsWhitelist;
    private DataWhitelistDomainConfig[] optimizeDomainsWhitelist;
    private DataWhitelistUpdateNotificationConfig whitelistUpdateNotificationConfig;
    private FenraNixDetectionConfig fenraNixDetectionConfig;
    private SimRestrictionConfig simRestrictionConfig;
    private BrandingConfig brandingConfig;
    private BillingConfig billingConfig;
    private WifiBondingConfig wifiBonding;
    private SSIDSettingsConfig ssidSettingsConfig;
    private boolean wifiAllowed;
    private BlacklistConfig blacklistConfig;
    private int wifiSessionsReportingPeriodDays;
    private boolean vpnOperatingMode;
    private boolean vpnResumePermissionPrompt;
    private boolean useHotspotHelper;
    private TrialConfig trial;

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
    public void setUserAgent(String s)
    {
        // For example, "Foo/1.0" is stored as "Foo/1.0\r\n", while "Foo/1.0\r\n" is kept
        // unchanged. A null argument throws NullPointerException.
        userAgent = !s.endsWith("\r\n") ? s + "\r\n" : s;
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
     * Checks every section of the configuration, fills in defaults for sections left out, and
     * derives compiled patterns and lookup sets. It throws IllegalArgumentException or
     * IllegalStateException on the first invalid setting. Because it writes derived fields, any
     * getter that depends on them is only meaningful after this method has run.
     */
    @Override
    public void validate()
    {
        if (mmcConfig != null) {
            mmcConfig.validate();

            // A non-empty MMC host address needs an owner GUID. Setting the host while leaving the
            // GUID empty is rejected, not defaulted.
            if (TextUtils2.isNotEmpty(mmcConfig.getHostAddr()) && TextUtils2.isEmpty2(managementConsoleOwnerGuid))
            {
                throw new IllegalArgumentException("Management Console Owner Guid is empty with non-empty MMC host address. Please make sure it is present in your partner YML.");
            }
        }

        // The old single-address setting is refused outright, even if the new MMC section is also
        // present.
        if (TextUtils2.isNotEmpty(managementConsoleAddress))
            throw new IllegalArgumentException("Old MMC yml setting no longer supported");

        // billingConfig, blacklistConfig, featureUI, feature, brandingConfig and the other
        // sections called without a null guard must be non-null here, or validation ends with a
        // NullPointerException.
        billingConfig.validate();
        if (vpn != null)
            vpn.validate();

        // The compiled pattern is cached in browserUserAgentPattern. A null source string leaves
        // the previous compiled value in place.
        if (browserUserAgent != null) {
            try {
                browserUserAgentPattern = Pattern.compile(browserUserAgent);
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Invalid pattern "+browserUserAgent);
            }
        }

		/* Sanity checks */
        String error = "";
        // Both limits are collected into one message so that a single failure reports every
        // violation. maxSize is in MB, so 1000000 is allowed and 1000001 is not. Negative values
        // pass this check.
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

        // Each CacheResponseConfig or RequestResponseConfig default below is created only when the
        // section is absent. A section supplied in the configuration replaces the whole default,
        // including its status, headers and body.
        if (cacheLookup == null)
            cacheLookup = new CacheLookupConfig();

        cacheLookup.validate();

        if (this.clientAccessPolicy == null) {
            clientAccessPolicy = new CacheResponseConfig();
            clientAccessPolicy.setStatus(200);
            // The header block ends with an empty CRLF line, which terminates the headers before
            // the body.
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

        if (chromeDataCompressionProxyCanaryStub == null) {
            chromeDataCompressionProxyCanaryStub = new RequestResponseConfig();
            // A GET to this URL receives a stubbed 404 reply. The pattern is case-insensitive and
            // anchored at the start.
            chromeDataCompressionProxyCanaryStub.setSubPath("(?i)^http://check\\.googlezip\\.net/connect");
            chromeDataCompressionProxyCanaryStub.setHeaders("(?si)^GET.*");
            CacheResponseConfig resp = new CacheResponseConfig();
            resp.setStatus(404);
            chromeDataCompressionProxyCanaryStub.setResponse(resp);
        }
        chromeDataCompressionProxyCanaryStub.validate();

        dcpForwarding.validate();
        dcpForwardingAlternate.validate();
        wifiPrivacyForwardingConfig.validate();
        proxyForwardingConfig.validate();

        // This default uid-to-name table is used only when the setting is absent. A supplied map
        // replaces all six entries rather than merging with them.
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

        // Entries that do not compile are silently dropped, and the rest keep their order. For
        // example, ["video/.*", "(", "audio/.*"] becomes ["video/.*", "audio/.*"]. This differs
        // from ipv6BlacklistModels below, where one bad entry fails validation.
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
        // ipv6BlacklistModels has no null guard, so the setting must be present. An empty array
        // yields an empty pattern array.
        for (String model : ipv6BlacklistModels) {
            try {
                list.add(Pattern.compile(model));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Invalid pattern: " + model, e);
            }
        }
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

        if (fenraNixDetectionConfig == null) {
            fenraNixDetectionConfig = new FenraNixDetectionConfig();
        }

        fenraNixDetectionConfig.validate();
        if (simRestrictionConfig != null) {
            simRestrictionConfig.validate();
        }

        byteBufferPoolConfig.validate();

        if (diagnosticsConfig == null) {
            diagnosticsConfig = new DiagnosticsConfig();
        }
        diagnosticsConfig.validate();

        // udp block config
        udpBlockConfig.validate();
        // The set is cleared first so that running validate again rebuilds it from the current map
        // and does not accumulate stale ports. Only the map's values are kept, so duplicate ports
        // collapse to one entry.
        udpIgnorePortSet.clear();
        if (udpIgnorePorts != null)
            udpIgnorePortSet.addAll(udpIgnorePorts.values());

        if (ssidSettingsConfig != null) {
            ssidSettingsConfig.validate();
        }

        // This resolves the level between the deprecated optimizationLevel and optimizeConfig,
        // leaving both holding the same value. There are three cases. If neither is set, both get
        // the default. If optimizeConfig has a level, that level wins and is copied back to the
        // deprecated field. Otherwise, the deprecated value is moved into optimizeConfig, creating
        // it if needed.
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

        // On Apple platforms, turning off automatic whitelisting of secure Wi-Fi networks is only
        // accepted when HotspotHelper is in use.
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

        // The comparison is case-insensitive, so "TRUE" and "Prompt" are accepted. A null value
        // throws NullPointerException here rather than the descriptive error.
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

        // The deprecated safe-DNS defaults can only be checked against explicit DNS mode. In any
        // other mode, primarySafeDns stays null, so a non-empty legacy IP fails with "out of
        // sync".
        DnsProtocolConfig primarySafeDns = null;

        if (DnsConfig.DnsMethods.EXPLICIT.matches(dns.getMethod()))
        {
            // The default entry is expected to be a DnsProtocolConfig. Any other type throws
            // ClassCastException.
            primarySafeDns =
                    (DnsProtocolConfig) dns.getExplicit().get(dns.getDefaultEntry());
        }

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

        // Provider names must already be lowercase, because this check rejects them rather than
        // normalizing them. For example, "okta" passes and "Okta" fails.
        if (authProviders != null && !authProviders.isEmpty())
        {
            for (String authProviderName : authProviders.keySet())
            {
                if (!authProviderName.toLowerCase().equals(authProviderName))
                {
                    throw new IllegalArgumentException("Auth provider name must be lowercase: " + authProviderName);
                }
            }

            // Only the first config in the map's iteration order is validated. With a HashMap,
            // which entry comes first is not fixed by insertion order.
            AuthProviderConfig[] authProviderConfigs = authProviders.values().toArray(new AuthProviderConfig[] {});
            authProviderConfigs[0].validate();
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

        // A per-user directory cannot be combined with multi-user mode. The userDir setting must
        // be left empty when multiUser is true.
        if (multiUser && TextUtils2.isNotEmpty(userDir)) {
            throw new IllegalArgumentException("multiUser is enabled, but userDir is set to " + userDir + ". Please remove userDir setting from your partner YML.");
        }
    }
}
