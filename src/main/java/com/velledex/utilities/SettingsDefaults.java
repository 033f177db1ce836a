/*
 * Maps each PrefKey to the value a preference takes when nothing has been stored for it.
 * getDefaultValue reads the global configuration from MoboConfigInstance once per call and then
 * switches on the key. Fixed defaults come back as the static PrefValue constants declared below,
 * so every call for such a key returns the same object. Config-derived, clock-derived and
 * platform-derived defaults are built fresh on each call, most of them tagged ValueSource.DYNAMIC.
 * The two helpers, resolveDnsServer and getEnabledBandwidthNames, build DNS server and
 * bandwidth-management values from the same configuration.
 */
package com.velledex.utilities;

import com.velledex.common.config.BandwidthManagementConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.PrefValue.ValueSource;
import com.velledex.web.net.InetHelper;

import java.util.HashSet;
import java.util.Set;

import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.SystemClock2;
import app.core.TimeSource;

/**
 * Holds no per-key state: the only instance field is the clock, and every other default is read
 * from the static constants or from configuration at the moment getDefaultValue is called.
 */
public class SettingsDefaults {

    /**
     * Each constant below is created once when the class loads. A switch branch that returns one
     * of them hands back this same object on every call, unlike the branches that build a new
     * PrefValue.
     */
    public static final PrefValue EMPTY_STRING = new PrefValue("");
    /**
     * A PrefValue wrapping a null String. It differs from the plain Java null that getDefaultValue
     * returns for keys it has no case for: callers get an object here, but no object there.
     */
    public static final PrefValue NULL_VALUE = new PrefValue((String) null);
    public static final PrefValue ZERO_INT = new PrefValue(0);
    public static final PrefValue MIN_INT = new PrefValue(Integer.MIN_VALUE);
    /**
     * Returned for ints whose default is -1, for example ONNET_DETECTED_PID, VPN_OVERRIDE_MTU and
     * the simulated OTP responses further down.
     */
    public static final PrefValue MINUS_ONE_INT = new PrefValue(-1);
    public static final PrefValue ZERO_LONG = new PrefValue(0L);
    /**
     * The long counterpart of MINUS_ONE_INT, used for AOID, NOT_RUNNING_SINCE_TIMESTAMP,
     * FIRST_RUN_DATE and several SPS expiration and refresh times.
     */
    public static final PrefValue MINUS_ONE_LONG = new PrefValue(-1L);
    public static final PrefValue FALSE_VALUE = new PrefValue(false);
    public static final PrefValue TRUE_VALUE = new PrefValue(true);
    /**
     * The HashSet is built once here and handed to PrefValue a single time, so every key whose
     * default is EMPTY_SET receives this one PrefValue object.
     */
    public static final PrefValue EMPTY_SET = new PrefValue(new HashSet<String>());
    /**
     * Returned only for DEVELOPER_MODE, and only on debug builds; other builds get ZERO_INT for
     * that key.
     */
    public static final PrefValue NINE = new PrefValue(9);
    /**
     * DEFAULT_DATE and DEFAULT_TIMESTAMP do not build new values: both refer to the very object
     * held by ZERO_LONG, so the three names are interchangeable.
     */
    public static final PrefValue DEFAULT_DATE = ZERO_LONG; // 1/1/1970 0:00
    public static final PrefValue DEFAULT_TIMESTAMP = DEFAULT_DATE;
    /**
     * The double-brace form defines an anonymous HashSet subclass whose instance initializer adds
     * the single prefix entry. The set is tagged DYNAMIC and is the value returned for
     * DNS64_ROUTES. 64:ff9b::/96 is the well-known NAT64 prefix.
     */
    public static final PrefValue DNS64_PREFIXES = new PrefValue(ValueSource.DYNAMIC, new HashSet<String>(){{
        add("64:ff9b::/96");
    }});
    /**
     * Set once in the constructor and final afterwards. Only the default times for
     * STATUSCHECK_TIME, SOFTWAREUPDATECHECK_TIME, CLIENTENABLEDCHECK_TIME and
     * PROBLEMREPORTCHECK_TIME come from it; LAST_SHUTDOWN_TIMESTAMP bypasses it.
     */
    public final TimeSource clock;

    /**
     * Picks one DNS server string from configuration. It looks up the per-method map under the
     * protocol key, then branches on the protocol recorded in that entry. DOH and DOT give the
     * entry's single server. IP gives the index-th address from the IPv6 or IPv4 list. For any
     * other case the result stays EMPTY_STRING: no entry for the protocol, an unrecognised
     * protocol, a missing list, or an index past the end. Only the upper bound of index is
     * checked, so callers pass zero or more.
     */
    public static PrefValue resolveDnsServer(String method, String protocol, boolean useIpv6, int index){
        // EMPTY_STRING is the fallback for every path that does not assign a server below. The
        // result is never null from this method itself, though the DOH/DOT branch wraps whatever
        // getServerOrNull returns.
        PrefValue result = EMPTY_STRING;
        // The protocol argument selects the map entry, but the branches test the protocol stored
        // inside that entry. The two agree only as far as the configuration is written that way.
        DnsProtocolConfig dnsProtoConfig = MoboConfigInstance.get().getGlobal().getDns().getConfigsForMethod(method).get(protocol);
        if (dnsProtoConfig != null) {
            // DOH and DOT share one branch: both use a single server value from the entry rather
            // than an address list, so useIpv6 and index are ignored for them.
            if (InetHelper.DnsProtocol.DOH.matches(dnsProtoConfig.getProtocol()) || InetHelper.DnsProtocol.DOT.matches(dnsProtoConfig.getProtocol())) {
                result = new PrefValue(ValueSource.DYNAMIC, dnsProtoConfig.getServerOrNull());
            } else if (InetHelper.DnsProtocol.IP.matches(dnsProtoConfig.getProtocol())) {
                // useIpv6 picks the list. For example, with useIpv6 false, a four-entry servers4
                // list and index 1, the second IPv4 entry is returned. With index 4 the length
                // check below fails and the result stays EMPTY_STRING.
                String[] servers = useIpv6 ? dnsProtoConfig.getServers6() : dnsProtoConfig.getServers4();
                // The null check comes first so that a missing list falls back to EMPTY_STRING
                // instead of throwing on servers.length.
                if (servers != null && servers.length > index) {
                    result = new PrefValue(ValueSource.DYNAMIC, servers[index]);
                }
            }
        }
        return result;
    }

    /**
     * No clock can be injected: each instance always reads time through a new SystemClock2.
     */
    public SettingsDefaults() {
        this.clock = new SystemClock2();
    }

    /**
     * Collects the names of the bandwidth-management entries whose isEnabled flag is set and wraps
     * them as a DYNAMIC set. A null bandwidth map gives an empty set. Two enabled entries with the
     * same name appear once, because the result is a HashSet.
     */
    public final PrefValue getEnabledBandwidthNames(GlobalConfig globalConfig) {
        // A new set is made on each call, so the returned PrefValue never shares its set with
        // EMPTY_SET or with an earlier call.
        Set<String> configNameSet = new HashSet<>();
        // Without this guard, a configuration lacking a bandwidth-management section would throw a
        // NullPointerException on values().
        if (globalConfig.getBandwidthManagement() != null){
            for (BandwidthManagementConfig bmConfig : globalConfig.getBandwidthManagement().values()) {
                if (bmConfig.isEnabled()) {
                    configNameSet.add(bmConfig.getName());
                }

            }
        }
        return new PrefValue(ValueSource.DYNAMIC, configNameSet);

    }

    /**
     * Returns the default PrefValue for key, or null when the switch has no case for it, so
     * callers must handle a null result. A null key makes the enum switch throw a
     * NullPointerException. Results come in three kinds: a static constant (the same object each
     * time), a fresh PrefValue derived from configuration, time or platform, or a fresh PrefValue
     * with a fixed literal.
     */
    public PrefValue getDefaultValue(PrefKey key) {
        // The global config is fetched before the switch, even for keys whose default is a
        // constant, so MoboConfigInstance must be able to supply it on every call. Some later
        // branches fetch it again through MoboConfigInstance.get().getGlobal() instead of using
        // gc.
        final GlobalConfig gc = MoboConfigInstance.get().getGlobal();

        switch (key) {

            // Defaults taken from configuration follow this pattern: the current gc value is
            // wrapped in a new PrefValue tagged ValueSource.DYNAMIC, so a changed configuration
            // shows up on the next call.
            case SAVE_TO_SDCARD:
                return new PrefValue(ValueSource.DYNAMIC, gc.isSaveToSdCard());
            // The agent GUID has a fixed empty default, while the owner GUID just below is read
            // from the management-console configuration.
            case MMC_AGENT_GUID:
                return EMPTY_STRING;
            case MMC_OWNER_GUID:
                return new PrefValue(ValueSource.DYNAMIC, gc.getManagementConsoleOwnerGuid());
            case ALLOW_DISABLE:
                return FALSE_VALUE;
            case PROXY_USE_GLOBALPROXY:
                return TRUE_VALUE;
            case PROXY_STATE:
                return ZERO_INT;
            case CACHE_CLEAR_FLAG:
                return FALSE_VALUE;
            case DEVELOPER_MODE:
                // Debug builds default to 9 and all others to 0, so the value depends on the build
                // and not on the configuration.
                return Preconditions2.isDebugBuild() ? NINE : ZERO_INT;
            case DEVMODE_ASSERT_CRASH:
                return FALSE_VALUE;
            case CACHE_PERCENT:
                // The int form of the cache percentage. CACHE_PERCENTAGE_NEW reads the same getter
                // but stores it as a string.
                return new PrefValue(ValueSource.DYNAMIC, gc.getDynamicCacheTotalSizePercentDefault());
            case WHITELIST_ALTERNATE:
                return EMPTY_SET;
            case STATS_MONTHLY_STATS_UPDATE:
                return ZERO_LONG;
            case WHITELIST_CHECKBOX:
                return FALSE_VALUE;
            case WHITELIST_SHOWN:
                return FALSE_VALUE;
            case ENABLE_ON_REBOOT:
                return new PrefValue(ValueSource.DYNAMIC, gc.isEnableOnReboot());
            case EULA_NAVIGATED:
                return FALSE_VALUE;
            case EULA_NOTIFICATION_SHOWN:
                return ZERO_INT;
            case EULA_SHOWN_TIME:
                return ZERO_LONG;
            case EULA_STATE:
                return ZERO_INT;
            case GUI_NOTIFICATION_ICON_SHOW:
                return new PrefValue(ValueSource.DYNAMIC, gc.isShowNotificationBar());
            case MMC_CLIENT_DISABLED:
                return FALSE_VALUE;
            case STATS_POST_USAGE:
                return new PrefValue(ValueSource.DYNAMIC, gc.isPostUsageStatsDefault());
            case STATUSCHECK_TIME:
                // This default and the next two are the current time from the instance clock at
                // the moment of the call, with no DYNAMIC tag. Two calls a second apart therefore
                // return times a second apart, not one fixed value.
                return new PrefValue(clock.getTimeMillis());
            case SOFTWAREUPDATECHECK_TIME:
                return new PrefValue(clock.getTimeMillis());
            case CLIENTENABLEDCHECK_TIME:
                return new PrefValue(clock.getTimeMillis());
            case AUTOUPDATE_ENABLED:
                return new PrefValue(ValueSource.DYNAMIC, gc.isAutoUpdate());
            case PREVIOUS_APP_VERSION:
                // Version keys default to a wrapped null rather than an empty string, so a caller
                // can tell "no version recorded" from an empty version text.
                return NULL_VALUE;
            case APP_VERSION:
                return NULL_VALUE;
            case DCP_POLLING_ENABLED:
                return FALSE_VALUE;
            case AOID:
                return MINUS_ONE_LONG;
            case PR_EMAIL:
                return EMPTY_STRING;
            case CCPA_EMAIL:
                return EMPTY_STRING;
            case PROBLEMREPORTCHECK_TIME:
                // Same clock reading as the three check-time keys above, but this one is tagged
                // DYNAMIC.
                return new PrefValue(ValueSource.DYNAMIC, clock.getTimeMillis());
            case THROTTLING_WIFI_VIDEO:
                return new PrefValue(ValueSource.DYNAMIC, gc.isWifiVideoThrottlingEnabled());
            case UNEXPECTED_INITIALIZATION_TIMES:
                return EMPTY_SET;
            case DISABLED_EXCESSIVE_RESTARTS:
                return FALSE_VALUE;
            case LAST_SHUTDOWN_TIMESTAMP:
                // Reads System.currentTimeMillis directly rather than the instance clock, so it
                // does not follow whatever clock returns.
                return new PrefValue(ValueSource.DYNAMIC, System.currentTimeMillis());
            case LAST_SHUTDOWN_PID:
                return ZERO_INT;
            case SHUTDOWN_TIMES:
                return EMPTY_SET;
            case LAST_RESTART_TIMESTAMP:
                return ZERO_LONG;
            case NOT_RUNNING_SINCE_TIMESTAMP:
                return MINUS_ONE_LONG;
            case LICENSE_ACTIVE:
                // Whatever getLicenseActive returns is wrapped unchanged. The PrefValue
                // constructor chosen depends on that getter's static type.
                return new PrefValue(ValueSource.DYNAMIC, gc.getLicenseActive());
                case PRODUCT_UPDATE_TIME:
                    return ZERO_LONG;
                case LICENSE_UPDATE_TIME:
                    return ZERO_LONG;
                case INTRO_NEW_FEATURES:
                    return FALSE_VALUE;
                case SHOW_WELCOME_DIALOG:
                    return FALSE_VALUE;
                case TETHERING_DISALLOWED:
                    return FALSE_VALUE;
                case PURCHASE_TO_MMC_STATE_KNOWN:
                    return TRUE_VALUE;
                case NETWORK_OPERATOR:
                    return EMPTY_STRING;
                case PAUSE_APP:
                    return NULL_VALUE;
                case DUPLICATE_RESPONSE:
                    return new PrefValue(ValueSource.DYNAMIC, gc.isDuplicateResponseDetection());
                case CHROME_DCP_CACHING_ENABLE:
                    return new PrefValue(ValueSource.DYNAMIC, gc.isEnableChromeDataCompressionProxyCaching());
                case ENABLED:
                    return new PrefValue(ValueSource.DYNAMIC, gc.isEnabledDefault());
                case ENABLED_CHECKED_VERSION:
                    return EMPTY_STRING;
                case WIFI_PRIVACY:
                    // Privacy defaults to the feature flag's secure setting.
                    // FEATURE_OVERRIDE_SECURE below also accepts gc.isWifiPrivacy as an
                    // alternative.
                    return new PrefValue(ValueSource.DYNAMIC, gc.getFeature().isSecureEnabled());
                case AUTO_SECURE_WIFIS:
                    return TRUE_VALUE;
                case MANUAL_MODE_CAN_GET_SSIDS:
                    return FALSE_VALUE;

                case THROTTLING_MAX_KBPS:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getMaxKbps());
                case LOG_LEVEL:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getLogLevel());
                case DCP_SERVER_REGION:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getServerRegion());
                case OPTIMIZATION_LEVEL:
                    // Level and roaming-only both come from the optimize section. Only the level
                    // is tagged DYNAMIC; the roaming-only default just below is built without a
                    // ValueSource.
                    return new PrefValue(ValueSource.DYNAMIC, gc.getOptimizeConfig().getLevel());
                case OPTIMIZATION_ROAMING_ONLY:
                    return new PrefValue(gc.getOptimizeConfig().isRoamingOnly());

                case DNS_USE_SAFE_DNS:

                    // True only when all three hold: DNS is enabled, DNS is available, and the
                    // block feature is enabled. The && operators stop at the first false, so with
                    // DNS disabled neither of the other two getters is called.
                    return new PrefValue(ValueSource.DYNAMIC, (gc.getDns().isEnabled() && gc.getDns().isAvailable() && gc.getFeature().isBlockEnabled()));
                case DNS_SAFE_DNS_LEVEL:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getDns().getDefaultEntry());
                case DNS_PREVENT_DOT:
                    return FALSE_VALUE;
                case EXTERNAL_IP:
                    return EMPTY_STRING;
                case DNS_PAUSE4DOT:
                    return FALSE_VALUE;
                case DEBUG_MODE:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getDebugMode());
                case GUI_PER_SITE_SHOWING:
                    return new PrefValue(ValueSource.DYNAMIC, gc.isPerSiteShowing());
                case STASHED_ACTIVATION_GROUP:
                    return EMPTY_STRING;
                case DNS_METHOD:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getDns().getMethod());
                case DNS_EXPLICIT:
                    return FALSE_VALUE;
                case HASVPN:
                    // True only when Platform reports Windows; every other operating system
                    // defaults to false.
                    if (Platform.isOS(Platform.OperatingSystem.WINDOWS))

                        return TRUE_VALUE;
                    else
                        return FALSE_VALUE;
                case STATS_BY_APP:
                    return new PrefValue(ValueSource.DYNAMIC, gc.isUseProcReader());

                case DCP_MAX_SERVER_QUOTA:
                    return ZERO_LONG;
                case SERVER_QUOTA_EXPIRATION_DATE:
                    // The value equals ZERO_LONG but is built fresh and tagged DYNAMIC, so it is
                    // not the shared constant used for DCP_MAX_SERVER_QUOTA just above.
                    return new PrefValue(ValueSource.DYNAMIC, 0L);
                case SECURE_WIFI_DOWN_ACTIVITY_SHOWN:
                    return FALSE_VALUE;
                case ACTIVATE_SECURE_WIFI_PURCHASING:
                    // Taken from configuration but built without a ValueSource, unlike most
                    // config-derived defaults here.
                    return new PrefValue(gc.isActivateSecureWifiPurchasing());
                case USER_BLOCKED_DOMAINS:
                    return EMPTY_SET;
                case BLACKLIST_ENABLED:
                    // Needs the blacklist config enabled, the block feature enabled and the
                    // blacklist config available; any single false gives false, checked left to
                    // right with short-circuiting.
                    return new PrefValue(ValueSource.DYNAMIC, (gc.getBlacklistConfig().isEnabled() && gc.getFeature().isBlockEnabled() && gc.getBlacklistConfig().isAvailable()));
                case BLACKLIST_LEVEL:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getBlacklistConfig().getBlacklistCategory());
                case WIFI_NETWORKS_TO_SECURE:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getNetworksToSecureLevel());
                case CACHE_PERCENTAGE_NEW:
                    // Stored as a string. The "+ \"\"" turns the int from
                    // getDynamicCacheTotalSizePercentDefault into its decimal text, for example 2
                    // becomes "2". There is no DYNAMIC tag.
                    return new PrefValue(gc.getDynamicCacheTotalSizePercentDefault()+"");

                case UPGRADE_TO_BLACKLIST:
                    return FALSE_VALUE;
                case SHOW_SETUP_WIZ_UPGRADE:
                    return FALSE_VALUE;
                case CLEAR_BLOCKED_SITES:
                    return FALSE_VALUE;
                case COPY_APPDATA:
                    return FALSE_VALUE;
                case SHOW_PREFS:
                    // A fixed literal string tagged DYNAMIC, built fresh on each call rather than
                    // held as a constant.
                    return new PrefValue(ValueSource.DYNAMIC, "show me the prefs!");

                case SECURITY_DIALOG_SHOWN:
                    return FALSE_VALUE;
                case BOKU_KEY:
                    return EMPTY_STRING;
                case LICENSES_SERVER_REACHABLE:
                    return FALSE_VALUE;

                case LAST_REACHED_LICENSES_SERVER:
                    return ZERO_LONG;
                case ALLOW_WIFI_COMPRESSION:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getAllowWifiCompression());
                case THROW_RUNTIME_EXCEPTION:
                    return FALSE_VALUE;
                case DATA_WHITELIST_CONFIG_HASH:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getDataWhitelistConfigHashCode());
                case CLEAR_MAX_KBPS:
                    return FALSE_VALUE;
                case ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS:
                    // Delegates to the helper with the gc already fetched, so the set reflects
                    // only entries enabled in the current configuration.
                    return getEnabledBandwidthNames(gc);

                case THROTTLING_MAX_KBPS_OVERRIDE:
                    return EMPTY_STRING;
                case BLOCK_OVERRIDE_ALLOWED_LIST:
                    return EMPTY_SET;
                case READ_PHONE_STATE_PROMPTED:
                    return FALSE_VALUE;
                case READ_PHONE_STATE_PERMISSION_PROMPT_MILLS:
                    return ZERO_LONG;
                case ACCESS_FINE_LOCATION_PROMPTED:
                    return FALSE_VALUE;
                case ACCESS_BACKGROUND_LOCATION_PROMPTED:
                    return FALSE_VALUE;
                case ACCESS_COARSE_LOCATION_PROMPTED:
                    return FALSE_VALUE;
                case ACTIVITY_RECOGNITION_PERMISSION_PROMPTED:
                    return FALSE_VALUE;
                case RESUBSCRIBE:
                    return FALSE_VALUE;
                case FCM_TOKEN:
                    return EMPTY_STRING;
                case VPN_REVOKED_TIMESTAMP:
                    return MINUS_ONE_LONG;
                case SDK_OTHER_VPN_RUNNING:
                    return FALSE_VALUE;
                case SDK_OTHER_VPN_INFO:
                    return NULL_VALUE;
                case SSID:
                    return NULL_VALUE;
                case LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED:
                    return MINUS_ONE_LONG;
                case LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED:
                    return MINUS_ONE_LONG;

                case WIFI_LOADBAL_ENABLED:
                    // Load balancing defaults on only when the bonding config enables it and the
                    // bond feature is enabled; either one alone is not enough.
                    return new PrefValue(ValueSource.DYNAMIC, (gc.getWifiBonding().isLBenabled() && gc.getFeature().isBondEnabled()));
                case WIFI_LOADBAL_PERCENT:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getWifiBonding().getLBpercent());
                case WIFI_RSSI_AUTOSWITCH:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getWifiBonding().isEnableQualityAutoswitch());
                case BOND_SWITCH_RESETHANDLERS:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getWifiBonding().isResetHandlersOnSwitch());
                case EVENT_NOTIFICATION_LISTENERS:
                    return EMPTY_SET;
                case BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS:
                    return EMPTY_SET;
                case PAUSED_DISALLOWED_SIM:
                    return FALSE_VALUE;
                case VPN_USER_CANCELLED:
                    return FALSE_VALUE;
                case UPDATE_NOTIFICATION_DISMISS_TIMES:
                    return ZERO_INT;
                case LAST_UPDATE_NOTIFICATION_SHOWN_TIME:
                    return ZERO_LONG;
                case UPDATE_NOTIFICATION_INTERVAL_TIME_MILLIS:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getUpdateNotificationIntervalTime());
                case LATEST_VERSION_AVAILABLE:
                    // The latest available version starts out equal to the running version from
                    // Platform, so with no stored value the two compare equal.
                    return new PrefValue(ValueSource.DYNAMIC, Platform.getCurrentVersion());
                case PERM_PROMPTED:
                    return FALSE_VALUE;
                case DETECT_USER_ACTIVITY:
                    // These two branches fetch the global config again instead of using gc; both
                    // read from MoboConfigInstance.
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().isEnableActivityDetection());
                case FAST_ACTIVITY_IGNORES_RESPONSIVE_WIFI:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isFastActivityIgnoresResponsiveWifi());
                case MMC_ADDRESS:
                    // MMC_ADDRESS and ADMIN_URL both default to the same getHostAddr value, so
                    // they start out equal.
                    return new PrefValue(ValueSource.DYNAMIC, gc.getMmcConfig().getHostAddr());
                case MMC_CLUSTER:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getMmcConfig().getMmcCluster());
                case DOWNLOAD_SERVER:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getDownloadServer());
                case ADMIN_URL:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getMmcConfig().getHostAddr());
                case PROBLEM_REPORT_SSL:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getProblemReportSSL());
                case BILLING_METHOD:
                    return NULL_VALUE;
                case FORWARD_ALL_CELLULAR_TRAFFIC:
                    return new PrefValue(ValueSource.DYNAMIC, gc.isForwardAllCellularTraffic());
                case FREE_PERIOD:
                    // The free period comes from configuration without a ValueSource, like
                    // ACTIVATE_SECURE_WIFI_PURCHASING.
                    return new PrefValue(gc.getFreePeriod());
                case FREE_PERIOD_EXPIRATION:
                    return EMPTY_STRING;
                case RESTRICT_NETWORK_ENABLED:
                    // False only when both the app whitelist and the host whitelist regex are
                    // null. If either one is set, even with the other null, the default is
                    // TRUE_VALUE. The result is one of the shared constants, not a DYNAMIC value.
                    return gc.getRestrictNetworkConfig().getAppWhitelist() == null && gc.getRestrictNetworkConfig().getHostWhitelistRegex() == null ? FALSE_VALUE : TRUE_VALUE;
                case FREE_PERIOD_DIALOG_SHOWN:
                    return FALSE_VALUE;
                case PROTECT_SECURE_WIFIS:
                    return new PrefValue(ValueSource.DYNAMIC, gc.isProtectSecureWifis());
                case AUTO_WHITELIST_SECURE_WIFIS:
                    // True when either the global auto-whitelist flag or the SSID settings'
                    // auto-secure flag is set. The second getter is not called when the first is
                    // true.
                    return new PrefValue(ValueSource.DYNAMIC, (gc.isAutoWhitelistSecureWifis() || gc.getSsidSettingsConfig().isAutoSecureEnabled()));
                case SWF_TEMPORARILY_DISABLED_FOR_SSID:
                    return FALSE_VALUE;
                case UNEXPECTED_SHUTDOWN_REASON:
                    return EMPTY_STRING;
                case LICENSES_TO_RESUBSCRIBE:
                    return EMPTY_SET;
                case RESUBSCRIBE_TIME:
                    return ZERO_LONG;
                case RESUBSCRIBE_COMM_ERROR:
                    return FALSE_VALUE;
                case WIFI_CACHING:
                    return new PrefValue(ValueSource.DYNAMIC, gc.isWifiCaching());
                case BACKGROUND_EXECUTION_LIMITS_DETECTED:
                    return FALSE_VALUE;
                case BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED:
                    return FALSE_VALUE;
                case MMC_REQUEST_INTERVAL:
                    // The request interval comes from a fresh fetch of the global config rather
                    // than from gc.
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getManagementConsoleRequestInterval());
                case MMC_REQUEST_INTERVAL_OVERRIDDEN:
                    return FALSE_VALUE;
                case FORCE_UPDATE_LICENSE:
                    return FALSE_VALUE;
                case NEVER_ASK_READ_PHONE_STATE_PERMISSION:
                    return FALSE_VALUE;
                case NEVER_ASK_PERMISSIONS_SET:
                    return EMPTY_SET;
                case HAS_PROMPTED_PERMISSIONS_SET:
                    return EMPTY_SET;
                case PARTNER:
                    return EMPTY_STRING;
                case BILLING_PROVIDER_INITIALIZED_LICENSES:
                    return EMPTY_SET;
                case CRASH_DEBUG:
                    return ZERO_INT;
                case SMF_ISACTIVEUSER_TIMESTAMP:
                    return MINUS_ONE_LONG;
                case SMF_ISACTIVEUSER:
                    return FALSE_VALUE;
                case SMF_CLIENT_ERROR_ERROR_CODE:
                    return ZERO_INT;
                case SMF_CLIENT_ERROR_REQUEST_CODE:
                    return ZERO_INT;
                case SMF_CLIENT_TMO_NON_XP:
                    return FALSE_VALUE;
                case SMF_SUBINFO_SUBID:
                    return EMPTY_STRING;
                case SMF_SUBINFO_BRAND:
                    return EMPTY_STRING;
                case SMF_SUBINFO_ACCT_STATUS:
                    return EMPTY_STRING;
                case SMF_SUBINFO_STATUS:
                    return EMPTY_STRING;
                case SMF_SUBINFO_ACCT_TYPE:
                    return EMPTY_STRING;
                case SMF_SUBINFO_ACCT_SUB_TYPE:
                    return EMPTY_STRING;
                case SMF_SUBINFO_XP_STATUS:
                    return EMPTY_STRING;
                case SMF_SUBINFO_CACHED_ERROR_MESSAGE:
                    return EMPTY_STRING;
                case SMF_SUBINFO_UPDATE_TIME_MILLS:
                    return ZERO_LONG;
                case DISABLED_BILLING_METHODS:
                    return EMPTY_SET;
                case DISH_SUBSCRIBER_ID:
                    return EMPTY_STRING;
                case SUBSCRIBER_ID:
                    return EMPTY_STRING;
                case DISH_SUBSCRIBER_LINE_ID:
                    return EMPTY_STRING;
                case DISH_SUBSCRIBER_STATUS:
                    // These two build a new PrefValue holding -1 on each call instead of returning
                    // MINUS_ONE_INT, so they are distinct objects with the same int.
                    return new PrefValue(-1);
                case DISH_CARRIER_STATUS:
                    return new PrefValue(-1);
                case SUBSCRIBER_STATUS:
                    return EMPTY_STRING;
                case DISH_REFRESH_TIME:
                    return ZERO_LONG;
                case SUBSCRIBER_REFRESH_TIME:
                    return ZERO_LONG;
                case SOFTWAREUPDATEMGR_INTERVAL:
                    return ZERO_LONG;
                case MITM_DETECTION:
                    // MITM detection follows the MITM config's verify flag, read through a fresh
                    // fetch of the global config.
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getMitmConfig().isVerifyMITM());
                case MITM_SIMULATE:
                    return FALSE_VALUE;
                case ETP_BROWSER_ONLY_MODE:
                    return FALSE_VALUE;
                case ETP_FORCE_PROXY_PROBE_FAIL:
                    return FALSE_VALUE;
                case TRACE_DUMP:
                    return FALSE_VALUE;
                case SERVICE_PLAN_VERIFY_START_TIME:
                    return ZERO_LONG;
                case SERVICE_PLAN_VERIFY_DATE:
                    return DEFAULT_DATE;
                case LAST_LICENSE_CHECK_TIME:
                    return DEFAULT_DATE;
                case LAST_NETWORK_TYPE:
                    // A fixed -1 tagged DYNAMIC, built anew on each call; it is not the
                    // MINUS_ONE_INT constant.
                    return new PrefValue(ValueSource.DYNAMIC, -1);
                case EMBEDDED_YML_FILENAME:
                    // A fixed file name tagged DYNAMIC, not a value read from configuration.
                    return new PrefValue(ValueSource.DYNAMIC, "mobo_config.yml");
                case BSSID:
                    return NULL_VALUE;
                case NETWORK_ACCESS_POINT_ID:
                    return ZERO_LONG;
                case TRACE_PACKETS:
                    return FALSE_VALUE;
                case DOUBLE_TAP:
                    // Like WIFI_LOADBAL_ENABLED, double tap needs both the bonding flag and the
                    // bond feature to be enabled.
                    return new PrefValue(ValueSource.DYNAMIC, (MoboConfigInstance.get().getGlobal().getWifiBonding().isDoubleTap() && gc.getFeature().isBondEnabled()));
                case DOUBLE_TAP_MINRSSI:
                    // The minimum RSSI is stored as decimal text: a configured -75 becomes the
                    // string "-75".
                    return new PrefValue(ValueSource.DYNAMIC, Integer.toString(MoboConfigInstance.get().getGlobal().getWifiBonding().getDTminRssi()));
                case DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiConnectionsThreshold());
                case DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiReadsThreshold());
                case TRACK_DEAD_ZONES:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isTrackDeadZones());

                case UPGRADE_SERVICE_PLAN_FIX:
                    return FALSE_VALUE;
                // DEVOPTION_OVERLAY_ENABLED falls through to SHOW_BANDWIDTH_OVERLAY, so both keys
                // share the debug-build default: true on debug builds and false otherwise.
                case DEVOPTION_OVERLAY_ENABLED:
                case SHOW_BANDWIDTH_OVERLAY:
                    return Preconditions2.isDebugBuild() ? TRUE_VALUE : FALSE_VALUE;
                case CLEANED_SERVICE_PLANS:
                    return FALSE_VALUE;

                // The string-form threshold defaults to empty, while the numeric
                // WIFI_LOADBAL_WIFITHRESHOLD just below is read from the bonding config.
                case WIFI_LOADBAL_WIFITHRESHOLD_STRING:
                    return EMPTY_STRING;

                case WIFI_LOADBAL_WIFITHRESHOLD:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getLBwifiThreshold());
                case WIFI_LOADBAL_ROAMING:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isLBRoaming());

                case USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM:
                    return FALSE_VALUE;
                case READ_PHONE_STATE_LAST_PROMPT_AT_MILLIS:
                    return ZERO_LONG;
                case AGENT_NAI:
                    return EMPTY_STRING;
                case SOC_VERIFY_DATE:
                    return ZERO_LONG;
                case SOC_FALLBACK_USED:
                    return FALSE_VALUE;
                case SOC_COMPLIMENTARY_END_DATE:
                    return ZERO_LONG;
                case TEST_OTHER_SOC_STATUS:
                    return FALSE_VALUE;
                case TEST_INACTIVE_AGENT_STATUS:
                    return FALSE_VALUE;
                case SIMULATE_SMF_GET_FEATURE_FAILURE:
                    return FALSE_VALUE;
                case SIMULATE_SMF_GET_FEATURE_RETURN_EMPTY:
                    return FALSE_VALUE;
                case SIMULATE_DAT_TOKEN_EXPIRATION:
                    return FALSE_VALUE;
                case SIMULATE_DAT_TOKEN_EXPIRATION_RESPONSE:
                    return FALSE_VALUE;
                case IS_STAGING_ENVIRONMENT:
                    return FALSE_VALUE;
                case TEST_DAT_TOKEN:
                    return EMPTY_STRING;

                case SIMULATE_SMF_GET_SUBSCRIBER_FAILURE:
                    return FALSE_VALUE;
                case SIMULATE_SMF_GET_SUBSCRIBER_EXCEPTION:
                    return EMPTY_STRING;
                case PLACE_SHIFTING:
                    // Place shifting follows the global config's flag, read through a fresh fetch
                    // of the global config.
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().isPlaceShifting());
                case ACTIVATION_EMAIL_SENT:
                    return FALSE_VALUE;
                case AGENT_UTIL_TASK_RESULT_QUEUE:
                    return NULL_VALUE;
                case SETUP_WIFI_STATE_IGNORED:
                    return FALSE_VALUE;
                case MMC_WAITING_FOR_REGISTRATION:
                    return FALSE_VALUE;
                case UNAVAILABLE_SOCS:
                    return EMPTY_SET;
                case REDUCED_BILLING_PROVIDER_CHECK:
                    return FALSE_VALUE;
                case HAS_USED_FREE_TRIAL:
                    return FALSE_VALUE;
                case UI_SHOW_SAVERS:
                    return TRUE_VALUE;
                case BOOST_OPEN_WIFI_SSID:
                    return EMPTY_STRING;
                case BOOST_OPEN_WIFI_NOTIFICATION_TIME:
                    return ZERO_LONG;
                case NOTIFY_OPEN_WIFI:
                    // The open-Wi-Fi notification default mirrors whether open Wi-Fi detection is
                    // enabled in configuration.
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().isEnabled());
                case LAST_PROTECTED_WIFI_SSID:
                    return EMPTY_STRING;
                case LAST_PROTECTED_WIFI_TIME:
                    return ZERO_LONG;
                case AUTO_EXCLUDED_APPS:
                    return EMPTY_SET;
                case OPTIMIZE_OPTED_IN:
                    return FALSE_VALUE;
                case LAST_PR_RESULT:
                    return EMPTY_STRING;
                case SSID_AUTO_SECURE_BLACKLIST:
                    // The auto-secure blacklist and whitelist, at SSID_AUTO_SECURE_WHITELIST
                    // below, are both wrapped straight from the SSID settings config. Neither
                    // branch checks for null, unlike NOTIFICATIONS_DO_NOT_NOTIFY_SSIDS.
                    return new PrefValue(ValueSource.DYNAMIC, gc.getSsidSettingsConfig().getAutoSecureBlacklist());
                case WIFI_BONDING_POLICY:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicy());
                case LOAD_BALANCE_THROTTLED_REQUESTS:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isLoadBalanceThrottledRequests());
                case BOND_KEEP_VPN_ON_CELLULAR:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isKeepVpnRunningOnCellular());
                case SHOW_BOND_NOTIFICATIONS:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isShowBondNotifications());
                case BOND_TESTING:
                    return FALSE_VALUE;
                case SSID_AUTO_SECURE_WHITELIST:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getSsidSettingsConfig().getAutoSecureWhitelist());
                case DEVICE_GUID:
                    return NULL_VALUE;
                case DEVICE_GUID_TYPE:
                    return NULL_VALUE;
                case DEVICE_NAME:
                    return NULL_VALUE;
                case APP_BUNDLE_ID:
                    return NULL_VALUE;
                case APP_DISPLAY_NAME:
                    return NULL_VALUE;
                case SDK_VERSION:
                    return NULL_VALUE;
                case DISABLE_MMC_REPORTING:
                    return FALSE_VALUE;
                case SIMULATE_PROVIDER_SUBSCRIPTION_RETRY:
                    return FALSE_VALUE;
                case LAST_LICENSE_RESTORE_ATTEMPT_TIME:
                    return ZERO_LONG;
                case BP_QUERY_INTERVAL:
                    // The three billing timings are read through a fresh fetch of the global
                    // config's billing section and tagged DYNAMIC.
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getBillingConfig().getMinProviderQueryInterval());
                case BILLING_SUB_GRACE_PERIOD_MS:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getBillingConfig().getSubExpirationGracePeriodMS());
                case ITUNES_SUB_GRACE_PERIOD_MS:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getBillingConfig().getItunesSubExpirationGracePeriodMS());
                case GRACE_PERIOD_OVERRIDDEN:
                    return FALSE_VALUE;
                case LICENSE_PERIOD_OVERRIDE_SECONDS:
                    return ZERO_INT;
                case SIMULATE_VALIDATION_ERROR:
                    return FALSE_VALUE;
                case SIMULATE_TOO_MANY_UNEXPECTEDINITS:
                    return FALSE_VALUE;
                case PREVENT_DISABLE_ON_TOO_MANY_UNEXPECTEDINITS:
                    return FALSE_VALUE;
                case SERVICE_MANAGER_STATE_INITIALIZED:
                    return FALSE_VALUE;
                case FORCE_GET_MMC_MESSAGES:
                    return FALSE_VALUE;
                case BILLING_SIMULATE_SOC:
                    return FALSE_VALUE;


                case STATS_ENABLED:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getStatsEnabled());

                case FINE_LOCATION_PERMISSION_DENIED:
                    return FALSE_VALUE;
                case COARSE_LOCATION_PERMISSION_DENIED:
                    return FALSE_VALUE;
                case LAST_UNLICENSED_PROMPT_MILLS:
                    return ZERO_LONG;
                case UNLICENSED_PROMPT_TEST:
                    return FALSE_VALUE;
                case LAST_LOCATION_PERMISSION_PROMPT_MILLS:
                    return ZERO_LONG;
                case CONNPOLLER_ALARM_INTERVAL:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getConnPollerAlarmInterval());
                case NETWORK_TRAFFIC_REDIRECTING_STATE:
                    // Stores the enum constant's name as text, so the default is the string
                    // "STOPPED" and not the enum value.
                    return new PrefValue(ValueSource.DYNAMIC, NetworkTrafficRedirectingState.STOPPED.name());
                case IS_WIFI_PRIVACY_ON:
                    // A literal false tagged DYNAMIC. Unlike WIFI_PRIVACY above, it does not
                    // consult configuration.
                    return new PrefValue(ValueSource.DYNAMIC, false);
                case DISABLE_PORT_BLOCKING:
                    return FALSE_VALUE;

                case SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID:
                    return EMPTY_SET;
                case SCHEDULED_SURVEY_REMINDERS_ID:
                    return EMPTY_SET;
                case SCHEDULED_UPGRADE_REMINDERS_NOTIFICATION_ID:
                    return EMPTY_SET;
                case SCHEDULED_UPGRADE_REMINDERS_ID:
                    return EMPTY_SET;
                case SURVEY_COMPLETED:
                    return EMPTY_SET;
                case OVERRIDE_SURVEY_REMINDER_SCHEDULES:
                    return FALSE_VALUE;
                case OVERRIDE_UPGRADE_REMINDER_SCHEDULES:
                    return FALSE_VALUE;
                case OVERRIDE_GENERIC_REMINDER_SCHEDULES:
                    return FALSE_VALUE;
                case ACTIVATE_ALL_LICENSES_MINS:
                    return ZERO_LONG;

                case SET_UNDERLYING_NETWORK:
                    return FALSE_VALUE;

                case FEATURE_OVERRIDE_SECURE:
                    // Secure is on when either gc.isWifiPrivacy or the secure feature flag is
                    // true. The other feature overrides below each copy a single feature flag.
                    return new PrefValue(ValueSource.DYNAMIC, (gc.isWifiPrivacy() || gc.getFeature().isSecureEnabled()));
                case FEATURE_OVERRIDE_OPTIMIZE:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getFeature().isOptimizeEnabled());
                case FEATURE_OVERRIDE_BOND:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getFeature().isBondEnabled());
                case ZTNA_ENABLED:
                    // ZTNA defaults on only when both the ZTNA config and the ZTNA feature flag
                    // are enabled. FEATURE_OVERRIDE_ZTNA below copies only the feature flag.
                    return new PrefValue(ValueSource.DYNAMIC, (gc.getZtna().isEnabled() && gc.getFeature().isZtnaEnabled()));
                case MAIN_UI_SHOWN_WITH_LICENSE:
                    return FALSE_VALUE;
                case FEATURE_OVERRIDE_BLOCK:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getFeature().isBlockEnabled());
                case FEATURE_OVERRIDE_ZTNA:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getFeature().isZtnaEnabled());

                case SETUP_WIZARD_STEPS_COMPLETED:
                    return EMPTY_SET;
                case SETUP_WIZARD_SHOWN:
                    return FALSE_VALUE;
                case SETUP_WIZARD_AUTO_ACTIVATION_TIMEOUT:
                    return FALSE_VALUE;
                case UPGRADE_NOTIFICATIONS_SCHEDULED:
                    return FALSE_VALUE;
                case ACTIVE_LICENSE_SOURCE:
                    return EMPTY_STRING;
                case IN_APP_LICENSE_ACTIVATION:
                    return FALSE_VALUE;
                case SURVEY_REMINDER_SCHEDULER_SETUP_DATE:
                    return MINUS_ONE_LONG;
                case USER_ID:
                    return NULL_VALUE;
                case USERS_FULL_NAME:
                    return NULL_VALUE;
                case USERS_EMAIL:
                    return NULL_VALUE;
                case ACTIVATION_INPUT:
                    return NULL_VALUE;
                case MDM_DEVICE_NAME:
                    return NULL_VALUE;
                case MDM_USER_ID:
                    return NULL_VALUE;
                case SETUP_WIZARD_NEEDS_PROBLEM_REPORT:
                    return FALSE_VALUE;
                case SHOW_OLD_UI:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getFeatureUI().isShowOldUi());

                case VPN_MTU:
                    // The MTU is stored as decimal text, so a configured 1400 becomes "1400".
                    // VPN_OVERRIDE_MTU further down is an int that defaults to -1.
                    return new PrefValue(ValueSource.DYNAMIC, Integer.toString(gc.getVpn().getMtu()));
                case CANCELLED_LICENSES:
                    return EMPTY_SET;
                case SIMULATE_UNSUBSCRIBE:
                    return FALSE_VALUE;
                case SIMULATE_DNS_BLOCKING:
                    return FALSE_VALUE;
                case SIMULATE_DOH_SSL_HANDSHAKE_EXCEPTION:
                    return FALSE_VALUE;
                case SIMULATE_UNRESPONSIVE_WIFI_DNS:
                    return FALSE_VALUE;
                case SIMULATE_UNRESPONSIVE_CELL_DNS:
                    return FALSE_VALUE;
                case SSID_IGNORE_SET:
                    return EMPTY_SET;
                case LAST_CONNECTED_WIFI_SSID:
                    return NULL_VALUE;
                case LAST_CONNECTED_WIFI_TIME:
                    return ZERO_LONG;
                case SUBSCRIPTION_PERIOD_MINUTES:
                    return ZERO_INT;
                case IOS_FIRST_RUN_DATE:
                    return MINUS_ONE_LONG;
                case FIRST_RUN_DATE:
                    return MINUS_ONE_LONG;
                case HAS_CONSUMED_INSTALL_REFERRER:
                    return FALSE_VALUE;

                case TEST_DO_NOT_SELL_URL:
                    return FALSE_VALUE;
                case DO_NOT_SELL:
                   return FALSE_VALUE;

                case SHOW_GLOBAL_ENABLED_TOGGLE:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getFeatureUI().isShowGlobalEnabledToggle());
                case SHOW_FEATURES_ENABLED_TOGGLES:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getFeatureUI().isShowFeatureEnabledToggles());
                case HAS_SHOWN_SPLASH_SCREEN:
                    // The splash-screen key's default is the config's hide-splash flag, so hiding
                    // the splash in configuration makes the key start out true.
                    return new PrefValue(ValueSource.DYNAMIC, gc.getFeatureUI().isHideSplashScreen());
                case CHECK_BONDING_ALLOWED:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getWifiBonding().isCheckBondingAllowed());
                case ANDROID_ADVERTISING_ID:
                    return NULL_VALUE;

                case SDK_ACTIVATION_INPUT:
                    return NULL_VALUE;
                case SDK_ACTIVATION_TYPE:
                    return NULL_VALUE;
                case ON_AUTH_CHANGE:
                    return NULL_VALUE;
                case ON_PROTECTION_STATUS_CHANGE:
                    return NULL_VALUE;
                case ON_ZTNA_STATUS_CHANGE:
                    return NULL_VALUE;
                case ON_OPTIMIZE_STATUS_CHANGE:
                    return NULL_VALUE;
                case ON_BOND_STATUS_CHANGE:
                    return NULL_VALUE;
                case ON_ENCRYPT_STATUS_CHANGE:
                    return NULL_VALUE;
                case DEV_ZTNA_SELECTION:
                    return ZERO_INT;

                case SPS_ENTITLEMENTCODE:
                    return NULL_VALUE;
                case CAS_APIDOMAIN:
                    return NULL_VALUE;
                case CAS_OFFNET_SERVER_OVERRIDE:
                    return NULL_VALUE;
                case SPS_REGISTRATIONID:
                    return NULL_VALUE;
                case SPS_DEVICEINFO:
                    return NULL_VALUE;
                case SPS_CUSTOMERID:
                    return NULL_VALUE;
                case SPS_DEVICEID:
                    return NULL_VALUE;
                case SPS_AUTHNKEYID:
                    return NULL_VALUE;
                case SPS_AUTHNKEY:
                    return NULL_VALUE;
                case SPS_AUTHNKEYTYPE:
                    return NULL_VALUE;
                case SPS_AUTHZTOKEN:
                    return NULL_VALUE;
                case SPS_AUTHZTOKEN_PROXY:
                    return NULL_VALUE;
                case SPS_AUTHZTOKEN_EXPIRATION_TIME_MILLIS:
                    return MINUS_ONE_LONG;
                case SPS_AUTHZTOKENREFRESHTIMEMILLIS:
                    return MINUS_ONE_LONG;
                case SPS_CONFIGREFRESHTIMEMILLIS:
                    return MINUS_ONE_LONG;


                case SPS_USER_FNAME:
                    return NULL_VALUE;
                case SPS_USER_LNAME:
                    return NULL_VALUE;
                case APA_USER_EMAIL:
                    return NULL_VALUE;


                case APA_CONNECTOR_PRIVATE_KEY:
                    return NULL_VALUE;
                case APA_CONFIG_VERSION:
                    return NULL_VALUE;


                case SPS_LAST_EVENT_REPORTTIME:
                    return ZERO_LONG;
                case SPS_LAST_STAT_REPORTTIME:
                    return ZERO_LONG;
                case ETP_FORCE_ONNET_TEST:
                    return FALSE_VALUE;
                case ETP_PROXYING_DISABLED:
                    // True on Apple platforms and false elsewhere, decided by Platform at call
                    // time.
                    return new PrefValue(ValueSource.DYNAMIC, Platform.isApple());
                case PROTECTED_NETWORK_ID:
                    return NULL_VALUE;
                case PROTECTED_NETWORK_ID_PREVIOUS:
                    return NULL_VALUE;
                case PAUSE_ON_STARTUP:
                    return NULL_VALUE;
                case ONNET_NETWORK_INTERFACE_ADDRESSES:
                    return EMPTY_SET;
                case ONNET_DETECTED_PID:
                    return MINUS_ONE_INT;
                case IS_SUPPORTED_VERSION:
                    return TRUE_VALUE;
                case SIMULATE_NOT_SUPPORTED_CLIENT_VERSION:
                    return FALSE_VALUE;
                case SIMULATE_STATUS_CODE:
                    return EMPTY_STRING;
                case EXIT_ON_BAD_POSTURE:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getDevicePosture().isExitOnBadPosture());
                case SIMULATE_INSTRUMENTATION_ONCE:
                    return FALSE_VALUE;
                case SIMULATE_ROOT:
                    return FALSE_VALUE;
                case SPS_LAST_DNS_STAT_REPORT:
                    return ZERO_LONG;
                case SPS_AVG_DNS_RESPONSE_TIME:
                    return ZERO_LONG;
                case SPS_DNS_RESPONSE_COUNT:
                    return ZERO_LONG;
                case IS_PROTECTION_STATUS_ON_NET:
                    return FALSE_VALUE;
                case IS_PROTECTION_STATUS_OFF_NET:
                    return FALSE_VALUE;
                case IS_CASCLIENTSTATE_DNS_GOOD:
                    return MINUS_ONE_INT;
                case IS_CASCLIENTSTATE_PROXY_GOOD:
                    return MINUS_ONE_INT;
                case CASCLIENTSTATE_ACTIVEEXPLICITDNSTYPE:
                    return MINUS_ONE_INT;
                case IS_PROTECTION_STATUS_SUSPENDED:
                    return FALSE_VALUE;
                case CASCLIENTSTATE_POLICYRESPONSE:
                    return NULL_VALUE;
                case DNS_HANDLER_SIMULATE_ERROR_CODE:
                    // Builds a new PrefValue holding 0 on each call; its string counterpart just
                    // below defaults to EMPTY_STRING.
                    return new PrefValue(0);
                case DNS_HANDLER_SIMULATE_ERROR_CODE_STRING:
                    return EMPTY_STRING;
                case SIMULATE_DEVICE_SUSPENDED:
                    return FALSE_VALUE;
                case SIMULATE_CLIENT_DISABLED_BY_ADMIN:
                    return FALSE_VALUE;
                case DNS_SERVER_NOT_ANSWERING_COUNT:
                    return ZERO_LONG;
                case AUTH_PROVIDER_NOT_AVAILABLE_COUNT:
                    return ZERO_LONG;
                case DNS64_SUPPORTED:
                    return TRUE_VALUE;
                case DNS64_ROUTES:
                    // Returns the static DNS64_PREFIXES object, the same instance on every call,
                    // holding the single /96 prefix.
                    return DNS64_PREFIXES;
                case INTERFACE_ADDRESSES_WIFI:
                    return EMPTY_SET;
                case INTERFACE_ADDRESSES_CELLULAR:
                    return EMPTY_SET;
                case EVENTREPORTER_LAST_ERROR_TIME:
                    return ZERO_LONG;
                case ETP_AX_DOT_IP:
                    return NULL_VALUE;
                case ETP_TRUE_CLIENT_IP:
                    return NULL_VALUE;
                case CAS_DISABLE_PERSISTENT_DEVICEGUID:
                    return FALSE_VALUE;
                case OVERRIDE_UPDATE_CHECK_INTERVAL:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getUpdateCheckMinutes());
                case DEVOPTION_RESTART_SERVICE:
                    return FALSE_VALUE;
                case DEVOPTION_RESTART_VPN:
                    return FALSE_VALUE;
                case ENABLE_CLIENT_DEV_OPTIONS:
                    return FALSE_VALUE;
                case FORCE_REPORT_ERROR_ON_DISABLE:
                    return FALSE_VALUE;
                case DISABLE_NOTIFICATIONS:

                    // True when the config disables notifications, or when the notifications
                    // config is not enabled. If isDisableNotifications is true, getNotifications
                    // is not called at all because || short-circuits.
                    return new PrefValue(ValueSource.DYNAMIC, gc.isDisableNotifications() || !gc.getNotifications(null).getEnabled());
                case VPN_ADDR4:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getVpn().getVpnAddr4());
                case VPN_ADDR6:
                    return new PrefValue(ValueSource.DYNAMIC, MoboConfigInstance.get().getGlobal().getVpn().getVpnAddr6());
                case NOTIFICATIONS_ENABLED_CATEGORIES:
                    // The enabled categories are wrapped from getNotifications(null) without a
                    // null check on that result.
                    return new PrefValue(ValueSource.DYNAMIC, gc.getNotifications(null).getEnabledCategoriesSet());
                case NOTIFICATIONS_DO_NOT_NOTIFY_SSIDS:
                    // getDoNotNotifySsidsSet is called twice, once for the null test and once for
                    // the value. A null set falls back to the shared EMPTY_SET constant, which
                    // carries no DYNAMIC tag.
                    if (gc.getSsidSettingsConfig().getDoNotNotifySsidsSet() != null) {
                        return new PrefValue(ValueSource.DYNAMIC, gc.getSsidSettingsConfig().getDoNotNotifySsidsSet());
                    }
                    return EMPTY_SET;
                case VPN_OVERRIDE_LOCALIP:
                    return NULL_VALUE;
                case VPN_OVERRIDE_MTU:
                    // An int -1 for the MTU override, separate from the string VPN_MTU default
                    // built from configuration.
                    return MINUS_ONE_INT;
                case OUTSIDEPROTOCOL_USERNAME:
                    return NULL_VALUE;
                case OUTSIDEPROTOCOL_PASSWORD:
                    return NULL_VALUE;
                case DEV_OVERRIDE_OUTSIDEPROTOCOL_PASSWORD:
                    return NULL_VALUE;
                case OUTSIDEPROTOCOL_BYTES:
                    return ZERO_LONG;
                case OUTSIDEPROTOCOL_SESSION_DURATION:
                    return ZERO_LONG;
                case DISABLE_IPV6_INTERFACE:
                    return FALSE_VALUE;
                case SIMULATE_IPV6_ENETUNREACH_ERRORS:
                    return FALSE_VALUE;
                case EXCLUDED_IPV4:
                    return EMPTY_SET;
                case EXCLUDED_IPV6:
                    return EMPTY_SET;
                case EXCLUDED_IPS_PENDING:
                    return FALSE_VALUE;
                case SIMULATE_CASAPI_TIMEOUT:
                    return FALSE_VALUE;
                case CONNTYPE_RESTARTED_FOR_DNSADDR_CHANGE:
                    return EMPTY_STRING;
                case RESET_PRODUCT_LICENSE_DB_ON_UPGRADE:
                    return FALSE_VALUE;
                case POST_NOTIFICATION_PERM_PROMPTED:
                    return FALSE_VALUE;
                case SCHEDULED_GENERIC_REMINDERS_ID:
                    return EMPTY_SET;
                case SCHEDULED_GENERIC_REMINDERS_NOTIFICATION_IDS:
                    return EMPTY_SET;
                case BILLING_TEST_MSISDN:
                    return EMPTY_STRING;
                case MMC_BILLING_SUBSCRIBER_ID:
                    return EMPTY_STRING;
                case DEVOPTION_FORCE_CELL_IPV6:
                    return FALSE_VALUE;
                case USE_SHARED_DNSSERVICEREF:
                    return FALSE_VALUE;
                case SUBSCRIBE_SUBSCRIPTION_LEVEL:
                    return EMPTY_STRING;
                case UNSUBSCRIBE_SUBSCRIPTION_LEVEL:
                    return EMPTY_STRING;
                case DEVOPTION_DISABLE_AUTHZ_REFRESH:
                    return FALSE_VALUE;
                case MSISDN:
                    return EMPTY_STRING;
                case ACTIVATION_OTP_CODE:
                    return EMPTY_STRING;
                case ACTIVATION_OTP_VERIFIED:
                    return FALSE_VALUE;
                case SIMULATE_OTP_REQUEST_RESPONSE:
                    return MINUS_ONE_INT;
                case SIMULATE_OTP_VERIFICATION_RESPONSE:
                    return MINUS_ONE_INT;
                case OTP_TERMS_AND_CONDITIONS_ACCEPTED:
                    return FALSE_VALUE;
                case PRIVATE_DNS_FOR_CONNECTION:
                    return EMPTY_STRING;
                case LAST_WIFI_EXPLICIT_DNS_ADDRS:
                    return EMPTY_SET;
                case LAST_CELL_EXPLICIT_DNS_ADDRS:
                    return EMPTY_SET;
                case SHOULD_PROMPT_FOR_NOTIFICATION_PERMISSION:
                    // getNotifications(null) is null-checked here before use, and is called twice.
                    // The result is true only when a notifications config exists, asks to prompt,
                    // and Platform is not the SDK; a null config gives false without the second
                    // call.
                    return new PrefValue(ValueSource.DYNAMIC, gc.getNotifications(null) != null && gc.getNotifications(null).isShouldPromptForNotificationPermission() && !Platform.isSdk());
                case PROBLEM_REPORT_MODE:
                    return new PrefValue(ValueSource.DYNAMIC, gc.getProblemReportConfig().getMode());
                case CLEAR_AUTH_STATE:
                    return FALSE_VALUE;
                case LOG_TO_CONSOLE:
                    // Console logging defaults to the build type: true on debug builds and false
                    // otherwise, tagged DYNAMIC.
                    return new PrefValue(ValueSource.DYNAMIC, Preconditions2.isDebugBuild());
                case VPN_PROFILE_UPDATE_TIME:
                    return ZERO_LONG;
                case EXPIRE_ALL_LICENSES:
                    return FALSE_VALUE;
                case LANGUAGE_AND_COUNTRY_CODE:
                    return EMPTY_STRING;
                case SIMULATE_CELLULAR_NETWORK_BLOCKED:
                    return FALSE_VALUE;
                case ENABLE_FETCHING_WIFI_SECURITY_TYPE:
                    return TRUE_VALUE;
                case SUB_ID:
                    return EMPTY_STRING;
                case TLS_CLIENT_AUTH_PRIVATE_KEY:
                    return EMPTY_STRING;
                case TLS_CLIENT_AUTH_LAST_CSR:
                    return EMPTY_STRING;
                case TLS_CLIENT_AUTH_CERT:
                    return EMPTY_STRING;
                case SIMULATE_DATABASE_CORRUPTED:
                    return FALSE_VALUE;
                case UPGRADE_REQUIRED:
                    return FALSE_VALUE;
                case DEEP_LINK_ACTIVATION:
                    return FALSE_VALUE;
                case TPSKS:
                    return EMPTY_STRING;
                case TPSKP:
                    return EMPTY_STRING;
                case FORCE_MMC_REGISTRATION:
                    return FALSE_VALUE;
            // Any PrefKey without a case above reaches this branch and gets a plain null instead
            // of a PrefValue. A key added to PrefKey without a case here will also return null.
            default:
                return null;
        }

    }
}
