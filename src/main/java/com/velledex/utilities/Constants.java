/*
 * Gathers the app's shared constants and a few lazy helpers built on them. Fixed strings name
 * config YAML files, deep-link parts and %%-delimited text placeholders, and static getters choose
 * among those names by platform or language and build the ordered list of YAML files to merge.
 * Network values, the default routes and the virtual DNS addresses, are parsed on first request
 * into CIDRUtils or InetAddress objects, cached in static fields under synchronization and
 * returned as unmodifiable collections. The app ID is simply held, and the created-state methods
 * forward to Platform; nothing makes setAppId run before getAppId.
 */
package com.velledex.utilities;

import com.velledex.net.CIDRUtils;

import app.core.BlockingValue;
import app.core.FeatureType;
import app.core.GlobalPrefs;
import app.core.TextUtils2;
import app.identity.DeviceGuid;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Constants {

    /**
     * Events can also travel as integer indices: fromIndex maps an ordinal back to a constant, so
     * inserting or reordering constants changes the meaning of any index already stored.
     */
    public enum VpnEvent {
        CONNECTION_CHANGE,
        SETTINGS_CHANGE,
        CAPTIVE_PORTAL_CAPTIVE,
        CAPTIVE_PORTAL_LOGGED_IN,
        MMC_REGISTERED,
        LICENSES_CHANGE,
        SERVICE_CHANGE,
        APPS_CHANGED,
        DCP_CHANGE,
        APP_PERMISSIONS_CHANGE,
        UI_OPENED,
        POWER_SAVE_MODE_CHANGE,
        DOZE_MODE_CHANGE,
        INITIALIZATION,
        BACKGROUND_RESTRICTIONS_CHANGE,
        UNKNOWN,
        ESTABLISHING_VPN,
        SERVICE_STATE_UPDATE,
        DNS_PROVIDER_READY,
        ONNET_CHANGE,
        CLEAN_SERVICE_PLAN;

        public static VpnEvent fromIndex(int index) {
            // There are 21 constants, so any index outside 0 to 20, negatives included, raises the
            // array exception and yields UNKNOWN; fromIndex(21) gives UNKNOWN, and so does
            // fromIndex(15), because that is UNKNOWN's own position.
            try {
                return values()[index];
            } catch (ArrayIndexOutOfBoundsException e) {
                return UNKNOWN;
            }
        }

        public static VpnEvent[] all() {
            // A new array is built on every call, in declaration order; a constant added to the
            // enum must also be added here, or it will appear in values() but not in this list.
            return new VpnEvent[]{
                    CONNECTION_CHANGE,
                    SETTINGS_CHANGE,
                    CAPTIVE_PORTAL_CAPTIVE,
                    CAPTIVE_PORTAL_LOGGED_IN,
                    MMC_REGISTERED,
                    LICENSES_CHANGE,
                    SERVICE_CHANGE,
                    APPS_CHANGED,
                    DCP_CHANGE,
                    APP_PERMISSIONS_CHANGE,
                    UI_OPENED,
                    POWER_SAVE_MODE_CHANGE,
                    DOZE_MODE_CHANGE,
                    INITIALIZATION,
                    BACKGROUND_RESTRICTIONS_CHANGE,
                    UNKNOWN,
                    ESTABLISHING_VPN,
                    SERVICE_STATE_UPDATE,
                    DNS_PROVIDER_READY,
                    ONNET_CHANGE,
                    CLEAN_SERVICE_PLAN
            };
        }
    }

    public static final String CRLF = "\r\n";
    public static final String CSW_THREAD_NAME_PREFIX = "CSW-";
    public static final String DEFAULT_ROUTE_IPV4_CIDR = "0.0.0.0/0";
    /**
     * A /3 prefix fixes only the first three bits as 001, so this IPv6 default route covers 2000::
     * through 3fff:ffff:ffff:ffff:ffff:ffff:ffff:ffff rather than all of ::/0.
     */
    public static final String DEFAULT_ROUTE_IPV6_CIDR = "2000::/3";
    /**
     * This is the well-known NAT64 prefix, with IPv4 addresses carried in its last 32 bits.
     */
    public static final String DNS64_PREFIX = "64:ff9b::/96";
    public static final String PROCHELPER_LIB_NAME = "mobo_prochelper_v2";
    public static final String VPN_THREAD_NAME_PREFIX = "VpnServer-";
    public static final int PT_LOG_MAXLEN = 1024;
    public static final int STATSOURCE_INDEX_PKGNAME = 0;
    public static final int STATSOURCE_INDEX_DISPLAYNAME = 1;
    /**
     * Null until setAppId runs; reads and writes are not synchronized.
     */
    private static String appId;
    /**
     * These are filled lazily by the synchronized getters below; a failed parse leaves a field
     * null, so the next call tries again.
     */
    private static CIDRUtils DEFAULT_ROUTE_IPV4 = null;
    private static CIDRUtils DEFAULT_ROUTE_IPV6 = null;
    private static CIDRUtils DEFAULT_ROUTE_IPV6_CIDR_OBJ;
    /**
     * IPv4 entries are listed before IPv6 ones, and getDnsAddresses and getDnsRoutes keep that
     * order.
     */
    public static final List<String> DNS_VIRTUAL_ADDRESSESv4 = Collections.unmodifiableList(Arrays.asList(new String[]{"1.2.3.4", "2.3.4.5"}));
    public static final List<String> DNS_VIRTUAL_ADDRESSESv6 = Collections.unmodifiableList(Arrays.asList(new String[]{"2606:4700:4700::1234", "2606:4700:4700::2345"}));
    private static List<InetAddress> DNS_VIRTUAL_INETADDRESSES;
    /**
     * It is used with Matcher.matches, so the pattern must span the whole string; the lazy prefix
     * stops at the first digit that can begin group 1.
     */
    public static final String OS_VERSION_REGEX = ".*?(\\d+(\\.\\d+)?(\\.\\d+)?).*";
    private static final BlockingValue s_created = new BlockingValue(false);

    public static final String DEEP_LINK_SCHEME_MELVINOR = "melvinor";

    public static final String DEEP_LINK_HOST_DEVOPS = "devops";

    public static final String DEEP_LINK_HOST_FEATURESCREEN = "featurescreen";

    public static final String DEEP_LINK_PATH_OPTIMIZE = "/optimize";
    public static final String DEEP_LINK_PATH_SECURE = "/secure";
    public static final String DEEP_LINK_PATH_BOND = "/bond";
    public static final String DEEP_LINK_PATH_BLOCK = "/block";
    public static final String DEEP_LINK_PATH_ZTNA = "/ztna";
    public static final String DEEP_LINK_PATH_HOME = "/home";

    /**
     * The map is filled by an instance initializer of an anonymous HashMap subclass; the reference
     * is final, but the map itself still accepts puts.
     */
    public static final Map<FeatureType, String> FEATURE_DEEP_LINK_MAP = new HashMap<FeatureType, String>() {
        {
            put(FeatureType.OPTIMIZE, DEEP_LINK_PATH_OPTIMIZE);
            put(FeatureType.ENCRYPT, DEEP_LINK_PATH_SECURE);
            put(FeatureType.BOND, DEEP_LINK_PATH_BOND);
            put(FeatureType.BLOCK, DEEP_LINK_PATH_BLOCK);
            put(FeatureType.ZTNA, DEEP_LINK_PATH_ZTNA);
            put(FeatureType.HOME, DEEP_LINK_PATH_HOME);
        }
    };

    public static final String YAML_FILE_NAME_APP = "mobo_config_app.yml";
    public static final String YAML_FILE_NAME_APP_ANDROID = "mobo_config_app_android.yml";
    public static final String YAML_FILE_NAME_APP_IOS = "mobo_config_app_ios.yml";
    public static final String YAML_FILE_NAME_BASE = "mobo_config_base.yml";
    /**
     * The private YAML names are reachable only through the getters that choose them by OS or
     * language.
     */
    private static final String YAML_FILE_NAME_BASE_ANDROID = "mobo_config_base_android.yml";
    private static final String YAML_FILE_NAME_BASE_IOS = "mobo_config_base_ios.yml";
    private static final String YAML_FILE_NAME_BASE_WINDOWS = "mobo_config_base_windows.yml";
    public static final String YAML_FILE_NAME_LOCALIZATION = "mobo_config_base_localization.yml";
    private static final String YAML_FILE_NAME_LOCALIZATION_PT = "mobo_config_base_localization_pt.yml";
    public static final String YAML_FILE_NAME_MERGED = "mobo_config_merged.yml";
    private static final String YAML_FILE_NAME_MERGED_PT = "mobo_config_merged_pt.yml";
    public static final String YAML_FILE_NAME_MERGED_TEMP = "mobo_config_merged_temp.yml";
    public static final String YAML_FILE_NAME_PARTNER = "mobo_config_partner.yml";
    private static final String YAML_FILE_NAME_PARTNER_ANDROID = "mobo_config_partner_android.yml";
    private static final String YAML_FILE_NAME_PARTNER_IOS = "mobo_config_partner_ios.yml";
    public static final String YAML_FILE_NAME_PARTNER_VARIANT = "mobo_config.yml";

    public static final int MSISDN_SUFFIX_LENGTH = 4;
    public static final String DEEP_LINK_HOST_SHARE_PROBLEM_REPORT = "sharepr";
    public static final String DEEP_LINK_HOST_TEST_MSISDN = "6770";

    public static final String DEEP_LINK_QUERY_HOSTNAME = "hostname";

    /**
     * Each placeholder is wrapped in PATTERN_QUOTE on both ends, so %%SSID%% is not a substring of
     * %%SSID_ACTUAL%%, and replacing one leaves the other intact.
     */
    public static final String PATTERN_PARTNER = "%%PARTNER%%";
    public static final String PATTERN_CARRIER = "%%CARRIER%%";
    public static final String PATTERN_DEVICENAME = "%%DEVICENAME%%";
    public static final String PATTERN_SSID = "%%SSID%%";
    public static final String PATTERN_SSID_ACTUAL = "%%SSID_ACTUAL%%";
    public static final String PATTERN_CONNNAME = "%%CONNNAME%%";
    public static final String PATTERN_RANDOM6 = "%%RANDOM6%%";
    public static final String PATTERN_MSISDN_SUFFIX = "%%MSISDN_SUFFIX%%";
    public static final String PATTERN_APPVERSION = "%%VERSION%%";
    public static final String PATTERN_PRICE = "%%PRICE%%";
    public static final String PATTERN_FEATURES_ENABLED_VERB_LIST = "%%FEATURES_ENABLED_VERB_LIST%%";
    public static final String PATTERN_FEATURES_INACTIVE_NOUN_LIST = "%%INACTIVE_NOUN_LIST%%";
    public static final String PATTERN_FEATURES_ACTIVE_BAD_NOUN_LIST = "%%ACTIVE_BAD_NOUN_LIST%%";

    public static final String PATTERN_FEATURES_INACTIVE_ADJECTIVE_LIST = "%%INACTIVE_ADJECTIVE_LIST%%";
    public static final String PATTERN_FEATURES_ACTIVE_BAD_ADJECTIVE_LIST = "%%ACTIVE_BAD_ADJECTIVE_LIST%%";
    public static final String PATTERN_BLOCK_NOTIFICATION_APP = "%%BLOCK_NOTIFICATION_APP%%";
    public static final String PATTERN_BLOCK_NOTIFICATION_DOMAIN = "%%BLOCK_NOTIFICATION_DOMAIN%%";
    public static final String PATTERN_BLOCKED_HOSTNAME = "%%BLOCKED_HOSTNAME%%";
    public static final String PATTERN_BRAND = "%%BRAND%%";
    public static final String PATTERN_AOID = "%%AOID%%";
    public static final String PATTERN_APPNAME = "%%APPNAME%%";
    public static final String PATTERN_TERMS_CONDITIONS = "%%termsAndConditions%%";
    public static final String PATTERN_PRIVACY_POLICY = "%%privacyPolicy%%";


    public static final String VALUE_ENABLED = "enable";

    public static final String PATTERN_FEATURE_NAME_BLOCK = "%%FEATURE_NAME_BLOCK%%";
    public static final String PATTERN_FEATURE_NAME_BOND = "%%FEATURE_NAME_BOND%%";
    public static final String PATTERN_FEATURE_NAME_OPTIMIZE = "%%FEATURE_NAME_OPTIMIZE%%";
    public static final String PATTERN_FEATURE_NAME_ZTNA = "%%FEATURE_NAME_ZTNA%%";
    public static final String PATTERN_FEATURE_NAME_SECURE = "%%FEATURE_NAME_SECURE%%";

    public static final String PATTERN_FEATURE_TITLE_BLOCK = "%%FEATURE_TITLE_BLOCK%%";
    public static final String PATTERN_FEATURE_TITLE_BOND = "%%FEATURE_TITLE_BOND%%";
    public static final String PATTERN_FEATURE_TITLE_OPTIMIZE = "%%FEATURE_TITLE_OPTIMIZE%%";
    public static final String PATTERN_FEATURE_TITLE_ZTNA = "%%FEATURE_TITLE_ZTNA%%";
    public static final String PATTERN_FEATURE_TITLE_SECURE = "%%FEATURE_TITLE_SECURE%%";

    public static final String DEEP_LINK_ACTIVATE_ALL_LICENSE = "280028_activate";

    public static final String PATTERN_FEATURE_VERB_LIST = "%%FEATURE_VERB_LIST%%";
    public static final String PATTERN_FEATURE = "%%FEATURE%%";
    public static final String PATTERN_FEATURE_ADJECTIVE_LIST = "%%ADJECTIVE_VERB_LIST%%";
    public static final String PATTERN_FEATURE_VERB = "%%FEATUREVERB%%";
    public static final String KEY_TAB = "tab";
    public static final String PATTERN_CONNTYPE = "%%CONNTYPE%%";
    public static final String PATTERN_CONNSECTYPE = "%%CONNSECTYPE%%";
    public static final String PATTERN_CONNSUBTYPE = "%%CONNSUBTYPE%%";
    public static final String PATTERN_QUOTE = "%%";
    public static final String PATTERN_ALTCONNTYPE = "%%ALT_CONNTYPE%%";

    public Constants() {
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        Constants.appId = appId;
    }

    /**
     * Only Android and iOS map to an app file; Windows and any other OS throw
     * IllegalStateException.
     */
    public static String getAppYmlForOS(final Platform.OperatingSystem os) {
        if (os.isAndroid()) {
            return YAML_FILE_NAME_APP_ANDROID;
        }
        if (os.isIos()) {
            return YAML_FILE_NAME_APP_IOS;
        }
        throw new IllegalStateException("Constants.getPartnerYmlForOS() os param must be Android or iOS");
    }

    /**
     * Android is checked first, then WINDOWS by identity, then iOS; any other value throws
     * IllegalStateException.
     */
    public static String getBaseYmlForOS(Platform.OperatingSystem os) {
        if (os.isAndroid()) {
            return YAML_FILE_NAME_BASE_ANDROID;
        }
        if (Platform.OperatingSystem.WINDOWS == os) {
            return YAML_FILE_NAME_BASE_WINDOWS;
        }
        if (os.isIos()) {
            return YAML_FILE_NAME_BASE_IOS;
        }
        throw new IllegalStateException("Constants.getBaseYmlForOS() os param must be Android or iOS");
    }

    /**
     * The method is synchronized on the class, so concurrent first calls parse only once; if
     * parseDefaultRoute throws, the field stays null.
     */
    public static synchronized CIDRUtils getDefaultRouteIpv4() {
        if (DEFAULT_ROUTE_IPV4 == null) {
            DEFAULT_ROUTE_IPV4 = parseDefaultRoute(DEFAULT_ROUTE_IPV4_CIDR);
        }
        return DEFAULT_ROUTE_IPV4;
    }

    public static synchronized CIDRUtils getDefaultRouteIpv6() {
        if (DEFAULT_ROUTE_IPV6 == null) {
            DEFAULT_ROUTE_IPV6 = parseDefaultRoute(DEFAULT_ROUTE_IPV6_CIDR);
        }
        return DEFAULT_ROUTE_IPV6;
    }

    /**
     * This caches a second CIDRUtils built from the same CIDR string as getDefaultRouteIpv6, in
     * its own field and under a lock on that String constant rather than on the class, so the two
     * getters return separate instances.
     */
    public static CIDRUtils getDefaultRouteIpv6CidrObj() {
        synchronized (DEFAULT_ROUTE_IPV6_CIDR) {
            if (DEFAULT_ROUTE_IPV6_CIDR_OBJ == null) {
                try {
                    DEFAULT_ROUTE_IPV6_CIDR_OBJ = new CIDRUtils(DEFAULT_ROUTE_IPV6_CIDR);
                } catch (final UnknownHostException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return DEFAULT_ROUTE_IPV6_CIDR_OBJ;
        }
    }

    /**
     * Stays null until getDefaultRoutes first runs.
     */
    public static Set<CIDRUtils> ROUTES_DEFAULT;
    public static synchronized Set<CIDRUtils> getDefaultRoutes() {
        if (ROUTES_DEFAULT == null) {
            // LinkedHashSet keeps the IPv4 route ahead of the IPv6 route in iteration order.
            final Set routes = new LinkedHashSet();
            routes.add(getDefaultRouteIpv4());
            routes.add(getDefaultRouteIpv6());
            ROUTES_DEFAULT = Collections.unmodifiableSet(routes);
        }
        return ROUTES_DEFAULT;
    }

    /**
     * The four literal addresses are converted once; InetAddress.getByName on an IP literal only
     * parses it and makes no lookup. An UnknownHostException leaves the anonymous list's
     * initializer as a RuntimeException, which keeps the field null for a later retry.
     */
    public static synchronized List<InetAddress> getDnsAddresses() {
        if (DNS_VIRTUAL_INETADDRESSES == null) {
            DNS_VIRTUAL_INETADDRESSES = Collections.unmodifiableList(new LinkedList<InetAddress>() {
                {
                    try {
                        for (final String address : DNS_VIRTUAL_ADDRESSESv4) {
                            add(InetAddress.getByName(address));
                        }
                        for (final String address : DNS_VIRTUAL_ADDRESSESv6) {
                            add(InetAddress.getByName(address));
                        }
                    } catch (final UnknownHostException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return DNS_VIRTUAL_INETADDRESSES;
    }

    public static Set<CIDRUtils> ROUTES_DNS;

    public static synchronized Set<CIDRUtils> getDnsRoutes() {
        if (ROUTES_DNS == null) {
            ROUTES_DNS = Collections.unmodifiableSet(new LinkedHashSet<CIDRUtils>() {
                {
                    try {
                        for (final String dns : DNS_VIRTUAL_ADDRESSESv4) {
                            add(new CIDRUtils(dns + "/32"));
                        }
                        for (final String dns : DNS_VIRTUAL_ADDRESSESv6) {
                            add(new CIDRUtils(dns + "/128"));
                        }
                    } catch (final UnknownHostException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            });
        }
        return ROUTES_DNS;
    }

    public static String getFeatureScreenDeepLink(final FeatureType featureType) {
        return DEEP_LINK_SCHEME_MELVINOR + "://" + DEEP_LINK_HOST_FEATURESCREEN + FEATURE_DEEP_LINK_MAP.get(featureType);
    }

    public static String getMergedYmlFileName(final boolean isPortuguese) {
        return isPortuguese ? YAML_FILE_NAME_MERGED_PT : YAML_FILE_NAME_MERGED;
    }

    public static String getOsVersionNumber(final String versionString) {
        // Extracts the first number of up to three dot-separated parts
        final Pattern p = Pattern.compile(OS_VERSION_REGEX);
        // The pattern is compiled again on every call, and a null versionString makes
        // Pattern.matcher throw NullPointerException.
        final Matcher matcher = p.matcher(versionString);
        if (matcher.matches() && matcher.groupCount() > 0) {
            try {
                return matcher.group(1);
            } catch (final IndexOutOfBoundsException e) {
                return "";
            }
        }

        return "";
    }

    public static String getPartnerYmlForOS(final Platform.OperatingSystem os) {
        if (os.isAndroid()) {
            return YAML_FILE_NAME_PARTNER_ANDROID;
        }
        if (os.isIos()) {
            return YAML_FILE_NAME_PARTNER_IOS;
        }
        throw new IllegalStateException("Constants.getPartnerYmlForOS() os param must be Android or iOS");
    }

    public static String[] getRequiredYmls() {
        // Only the base YAML is required, and a fresh array is built per call, so a caller may
        // change it without affecting others.
        return new String[]{
                YAML_FILE_NAME_BASE
        };
    }

    /**
     * The file name gets the stored device GUID and an underscore as a prefix: GUID abc with prefs
     * gives abc_prefs. With no stored DeviceGuid, or a GUID that TextUtils2.isNotEmpty rejects,
     * the name comes back unchanged, so the result depends on whether a GUID was saved before the
     * call.
     */
    public static String getSharedPrefsFilename(final String origFileName) {
        final DeviceGuid deviceGuid = DeviceGuid.loadFromStore(GlobalPrefs.INSTANCE);
        final String deviceInstanceGuid = deviceGuid != null ? deviceGuid.getGuid() : null;
        return TextUtils2.isNotEmpty(deviceInstanceGuid) ? deviceInstanceGuid + "_" + origFileName : origFileName;
    }


    /**
     * The list always has the same structure: base, localization (Portuguese or default), OS base,
     * partner, OS partner, app, OS app, then partner variant. A non-Portuguese Google device gets
     * eight names, Windows gets six, and any other platform gets five.
     */
    public static String[] getYmlsFileNamesInMergeOrder(final boolean isPortuguese) {
        final boolean isApple = Platform.isApple();
        final List<String> configs = new ArrayList<>();

        configs.add(YAML_FILE_NAME_BASE);
        if (isPortuguese) {
            configs.add(YAML_FILE_NAME_LOCALIZATION_PT);
        } else {
            configs.add(YAML_FILE_NAME_LOCALIZATION);
        }
        // Apple is checked before Google, so at most one OS-specific file is added at each level;
        // Windows gets only a base file, never partner or app ones.
        if (isApple) {
            configs.add(YAML_FILE_NAME_BASE_IOS);
        } else if (Platform.isGoogle()) {
            configs.add(YAML_FILE_NAME_BASE_ANDROID);
        } else if (Platform.isOS(Platform.OperatingSystem.WINDOWS)) {
            configs.add(YAML_FILE_NAME_BASE_WINDOWS);
        }
        configs.add(YAML_FILE_NAME_PARTNER);
        if (isApple) {
            configs.add(YAML_FILE_NAME_PARTNER_IOS);
        } else if (Platform.isGoogle()) {
            configs.add(YAML_FILE_NAME_PARTNER_ANDROID);
        }
        configs.add(YAML_FILE_NAME_APP);
        if (isApple) {
            configs.add(YAML_FILE_NAME_APP_IOS);
        } else if (Platform.isGoogle()) {
            configs.add(YAML_FILE_NAME_APP_ANDROID);
        }
        // The partner variant file always comes last, whatever the platform or language.
        configs.add(YAML_FILE_NAME_PARTNER_VARIANT);

        return configs.toArray(new String[0]);
    }

    public static boolean isCreated() {
        return Platform.isCreated();
    }

    public static boolean isVpnThread() {
        // The check is a case-sensitive prefix test on the thread name: VpnServer-3 passes and
        // vpnserver-3 does not, so VPN threads must be named with VPN_THREAD_NAME_PREFIX.
        return Thread.currentThread().getName().startsWith(VPN_THREAD_NAME_PREFIX);
    }

    private static CIDRUtils parseDefaultRoute(final String defaultRouteCidr) {
        try {
            return new CIDRUtils(defaultRouteCidr);
        } catch (final UnknownHostException e) {
            // The checked UnknownHostException becomes an unchecked IllegalArgumentException that
            // names the CIDR string, so the synchronized getters need no throws clause.
            throw new IllegalArgumentException("Unable to parse default route CIDR: " + defaultRouteCidr, e);
        }
    }

    public static void setCreated() {
        Platform.setCreated();
    }

    public static void waitCreated(final long timeout) throws InterruptedException, TimeoutException {
        // The call blocks inside Platform.waitCreated, and its InterruptedException or
        // TimeoutException passes through unchanged.
        Platform.waitCreated(timeout);
    }
}
