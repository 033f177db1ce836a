package com.velledex.common.config;

import app.core.TextUtils2;
import app.headers.HttpResponse;
import com.velledex.net.CIDRUtils;
import com.velledex.utilities.Platform;
import com.velledex.web.net.InetHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class GlobalConfig implements MoboConfigBase {
    private PermissionRequestDialogConfig[] permissionRequestDialogConfig;
    private boolean useHeuristicCacheLifetime = true;
    /**
     * The default entry matches any path and only methods starting with GET or HEAD. (?s) lets .*
     * cross line breaks in the request text.
     */
    private Map<String, RequestMatcherConfig> heuristicCacheLifetimeWhitelist = new HashMap<String, RequestMatcherConfig>() {{
        put("0", new RequestMatcherConfig(".*", "(?s)^(GET|HEAD).*", null));
    }};

    /**
     * Returns the first entry whose permission equals the argument, or null when none is
     * configured or none matches. Entries must have a non-null permission.
     */
    public PermissionRequestDialogConfig getPermissionRequestDialogConfig(String permission) {
        if (permissionRequestDialogConfig != null) {
            for (PermissionRequestDialogConfig c : permissionRequestDialogConfig) { if (c.getPermission()
                    .equals(permission)) { return c; } }
        }

        return null;
    }

    /**
     * Returns true only when the feature is on and at least one whitelist entry matches. A null
     * whitelist disables it just as the flag does.
     */
    public boolean getUseHeuristicCacheLifetime(boolean isGet, String method, String path, String host) {
        if (heuristicCacheLifetimeWhitelist != null && useHeuristicCacheLifetime) {
            for (RequestMatcherConfig c : heuristicCacheLifetimeWhitelist.values()) {
                if (c.isMatch(isGet, method, path, host)) { return true; }
            }
        }

        return false;
    }

    public static class PortBlockConfig implements MoboConfigBase {
        private Map<String, String> appsExcluded;
        private Map<String, String> appsIncluded;
        private Map<String, Integer> blockedPorts;

        public Map<String, String> getAppsExcluded() { return appsExcluded; }
        public Map<String, String> getAppsIncluded() { return appsIncluded; }
        public Map<String, Integer> getBlockedPorts() { return blockedPorts; }

        public boolean isAppsConfigured() { return (appsIncluded != null) || (appsExcluded != null); }

        /**
         * Uses the empty package name, so with an include list this returns false unless "" is
         * among the included values.
         */
        public boolean isBlocked(int port) { return isBlocked("", port); }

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

        @Override
        public void validate() throws IllegalArgumentException {
            // Include and exclude lists are mutually exclusive because isBlocked applies both in
            // sequence, and combining them would be ambiguous.
            if (appsIncluded != null && appsExcluded != null) { throw new IllegalArgumentException("Specify either included " +
                    "or excluded apps, not both: included=" + appsIncluded + " excluded=" + appsExcluded); }
        }

        /**
         * Package filtering is applied before the port test. With an include list, only listed
         * packages can be blocked. With an exclude list, listed packages are never blocked. Lists
         * are matched on map values, not keys.
         */
        public boolean isBlocked(String packageName, int port) {
            if (appsIncluded != null && !appsIncluded.containsValue(packageName)) return false;
            if (appsExcluded != null && appsExcluded.containsValue(packageName)) return false;

            // Ports are matched on map values, and autoboxing compares by value, so {"a": 443}
            // blocks port 443. A null map blocks nothing.
            return (blockedPorts != null) && blockedPorts.containsValue(port);
        }
    }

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
            // Only the file name is required. The other database settings keep their defaults, and
            // dbPw may stay null.
            if (dbFileName == null) { throw new IllegalArgumentException("Form selector not specified"); }
        }
    }

    public static class VpnConfig implements MoboConfigBase {
        public static final int VPN_MTU_MIN = 1500;
        private String sessionName = null;

        private String proxyTestUrl = "http://www.gstatic.com/generate_204";
        private boolean udpUseExplicitLocalAddress = false;
        private boolean promptVpnPermissionOnResume = false;
        private boolean allowIpV6 = true;
        private int maxDnsReaderRecreates = 3;
        /**
         * All *MS fields are in milliseconds. For example, bondingPauseMaxWaitMS of 90000 is 90 s.
         */
        private long vpnTestDelayMS = 2000;
        private long resumeAfterExitDelayMS = 5000;
        private long bondingPauseNetworkIdleMS = 2000;
        private long bondingPauseReevaluateWaitMS = 2000;
        private long bondingPauseMaxWaitMS = 90000;
        private String[] resumeDelayModels = {
                "(?i)sm-g960.",
                "(?i)sm-g965.",
        };
        private String vpnAddr4;
        private String vpnAddr6;
        private int mtu = VPN_MTU_MIN;
        private boolean alwaysAddDns = false;
        private boolean alwaysAddIpv4Route;
        private boolean disableWhileHotspot = false;
        private Map<String, Integer> excludedIpv4Prefixes = new HashMap<String, Integer>() {{
            put("10.0.0.0", 8);
            put("172.16.0.0", 12);
            put("192.168.0.0", 16);
            put("169.254.0.0", 16);
            put("224.0.0.0", 4);
            put("240.0.0.0", 4);
        }};
        private Map<String, Integer> excludedIpv6Prefixes = new HashMap<String, Integer>() {{
            put("fc00::", 7);
            put("fe80::", 10);
            put("ff00::", 8);
        }};

        private DeferredPacketConfig deferredPacketConfig = new DeferredPacketConfig();

        private Pattern[] resumeDelayModelsPatterns;

        /**
         * The default for adding an IPv4 route depends on the platform: off on Apple, on
         * elsewhere. The setter can override it later.
         */
        public VpnConfig() {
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

        /**
         * Callers get a read-only view. A null map reads as empty, so the defaults can be cleared
         * without null checks downstream.
         */
        public Map<String, Integer> getExcludedIpv4Prefixes() {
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
         * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing.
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

        /**
         * Copies the input into a LinkedHashMap, so later changes by the caller do not leak in and
         * insertion order is kept. Null becomes an empty map, which excludes nothing.
         */
        public void setExcludedIpv4Prefixes(Map<String, Integer> excludedIpv4Prefixes) {
            this.excludedIpv4Prefixes = excludedIpv4Prefixes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(excludedIpv4Prefixes);
        }

        public void setExcludedIpv6Prefixes(Map<String, Integer> excludedIpv6Prefixes) {
            this.excludedIpv6Prefixes = excludedIpv6Prefixes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(excludedIpv6Prefixes);
        }

        public void setMaxDnsReaderRecreates(int maxDnsReaderRecreates) {
            this.maxDnsReaderRecreates = maxDnsReaderRecreates;
        }

        /**
         * The MTU may not go below VPN_MTU_MIN, which is also the default, so only values of 1500
         * or more are accepted.
         */
        public void setMtu(int mtu) {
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

        /**
         * Recompiles immediately, so an invalid regex fails here rather than at match time.
         */
        public void setResumeDelayModels(String[] resumeDelayModels) {
            this.resumeDelayModels = resumeDelayModels;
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
         * Uses the compiled patterns, not the raw strings. These are built only by
         * setResumeDelayModels or validate, so the default models apply only after validate has
         * run. Each pattern must match the whole device string, e.g. "(?i)sm-g960." matches
         * "SM-G960F".
         */
        public boolean shouldUseResumeDelay(String device) {
            if (resumeDelayModelsPatterns != null) { for (Pattern resumeDelayPattern : resumeDelayModelsPatterns) {
                if (resumeDelayPattern.matcher(device).matches()) return true;
            } }

            return false;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            // Repeated here because deserialization can set the field without going through
            // setMtu.
            if (mtu < VPN_MTU_MIN) { throw new IllegalArgumentException("Invalid MTU: " + mtu); }

            // Compiles the model patterns so that the field defaults take effect too. An empty
            // array leaves any earlier patterns in place.
            if (resumeDelayModels != null && resumeDelayModels.length > 0) { makeResumeDelayModelsPatterns(); }

            // Both tunnel addresses are mandatory and must be literals of their own family. There
            // is no default for either.
            if (vpnAddr4 == null || !InetHelper.isIpv4Literal(vpnAddr4)) { throw new IllegalArgumentException("Invalid " +
                    "vpn addr: " + vpnAddr4); }

            if (vpnAddr6 == null || !InetHelper.isIpv6Literal(vpnAddr6)) { throw new IllegalArgumentException("Invalid " +
                    "vpn addr: " + vpnAddr6); }

            validateExcludedPrefixes(getExcludedIpv4Prefixes(), false);
            validateExcludedPrefixes(getExcludedIpv6Prefixes(), true);

        }

        /**
         * A syntax error in any entry is rethrown as IllegalArgumentException, and the earlier
         * patterns are kept because the field is assigned only after every entry compiles. A null
         * model list yields an empty array, which matches nothing.
         */
        private void makeResumeDelayModelsPatterns() {
            List<Pattern> patterns = new ArrayList<>();

            if (resumeDelayModels != null) { for (String regex : resumeDelayModels) {
                try { patterns.add(Pattern.compile(regex)); }
                catch (PatternSyntaxException e) { throw new IllegalArgumentException("Invalid pattern " + regex, e); }
            } }

            this.resumeDelayModelsPatterns = patterns.toArray(new Pattern[0]);
        }

        private void validateExcludedPrefixes(Map<String, Integer> prefixes, boolean ipv6) {
            if (prefixes == null) return;
            int maxPrefixLength = ipv6 ? 128 : 32;
            for (Map.Entry<String, Integer> e : prefixes.entrySet()) {
                String address = e.getKey();
                Integer length = e.getValue();

                if (TextUtils2.isEmpty2(address)) throw new IllegalArgumentException("Excluded prefix cannot be empty");
                if (length == null) throw new IllegalArgumentException("Excluded prefix length cannot be null for " + address);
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

        public static class DeferredPacketConfig implements MoboConfigBase {
            private int concurrentHandlerLimit = 0;
            private long deferralDelayMS = 2000;

            public int getConcurrentHandlerLimit() { return concurrentHandlerLimit; }

            public long getDeferralDelayMS() { return deferralDelayMS; }

            /**
             * Deferral is enabled only by a positive handler limit. The default of 0, or any
             * negative value, turns it off.
             */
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

    public static class SecurityConfig implements MoboConfigBase {
        public boolean allow3PKeyboards = true;

        public boolean isAllow3PKeyboards() {
            return allow3PKeyboards;
        }

        public void setAllow3PKeyboards(boolean allow3PKeyboards) {
            this.allow3PKeyboards = allow3PKeyboards;
        }

        @Override
        public void validate() throws IllegalArgumentException {}
    }

    public static class CaptivePortalCheckConfig implements MoboConfigBase {
        private String url;
        private Integer status;
        private String body;
        private Pattern bodyPattern;
        private boolean stopOnMatch = false;
        private Map<String, String> requestHeaders;
        /**
         * Timeouts are in milliseconds: 10 s for the request and 5 s to connect.
         */
        private int requestTimeout = 10000;
        private int connectTimeout = 5000;

        /**
         * Delegates to the four-argument constructor, then sets the stop flag. That constructor
         * does not compile the body pattern; this happens on validate or setBody.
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

        /**
         * A check with neither status nor body configured never matches. Otherwise every
         * configured criterion must hold: the status must equal the response code, and a non-empty
         * body must match the body pattern across its whole text.
         */
        public boolean isMatch(HttpResponse r) {
            if (status == null && body == null) return false;

            // Unboxing compares the configured status by value, so 204 matches a response code of
            // 204 regardless of which Integer instance holds it.
            if (status != null && status != r.getStatusLine().getStatusCode()) return false;
            // An empty response body is not checked against the body pattern
            if (body != null && r.getBody().length > 0) { return bodyPattern.matcher(r.getBodyAsString()).matches(); }

            return true;
        }

        public boolean isStopOnMatch() {
            return stopOnMatch;
        }

        /**
         * Compiles straight away, so an invalid regex throws PatternSyntaxException from this
         * setter. A null body clears the pattern.
         */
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
            // The body pattern is rebuilt here because a deserialized instance may carry a body
            // without setBody having been called, so isMatch relies on this step having run.
            setBodyPattern();

            try { new URL(getUrl()); }
            catch (MalformedURLException e) { throw new IllegalArgumentException("Invalid CP check URL: " + url); }

            // On Apple platforms the check URL must be plain http, so a URL starting with "https"
            // is rejected there only.
            if (Platform.isApple() && url.startsWith("https")) { throw new IllegalArgumentException("CP check must be http, " +
                    "not https: " + url); }
        }
    }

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

        /**
         * Returns -1 when unset. A non-numeric string throws NumberFormatException on each call,
         * because validate does not check it.
         */
        public long getIntegrityCloudProjectNumber() {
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
