/*
 * Describes one DNS resolver profile: its protocol (DoH by default), server addresses or URI, CA
 * lists, the connection types it may run on, an optional on-net test, an optional override profile
 * and optional block detection. The static helpers pick the profile in use from settings through
 * the global DnsConfig, either by a stored entry name or by connection type. Optional values are
 * read through getters that throw NotFoundException when unset, with OrNull variants for some.
 * BlockDetectionConfig builds its server subnets and hostname set during validate or
 * setServerCidrs, then matches DNS and HTTP responses against lists of FenraNixResponseConfig.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.InetHelper;

import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.CidrSubnet;

import app.core.SettingsReader;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.TextUtils2;

public class DnsProtocolConfig implements MoboConfigBase {
    /**
     * Media type for DNS wire-format messages, used as the default content type for DoH requests.
     */
    public static final String CONTENT_TYPE = "application/dns-message";

    private AuthRequesterConfig auth = new AuthRequesterConfig();
    private String [] serverCAs;
    /**
     * Defaulting to DOH is what lets setContentType succeed on a new instance; setServers4 and
     * setServers6 need the protocol changed to IP first.
     */
    private String protocol = InetHelper.DnsProtocol.DOH.toString();
    private String provider;
    private String displayName;
    private String description;

    private BlockDetectionConfig blockDetection;

    private String[] clientCAs;
    private String [] servers4;
    private String [] servers6;

    private String uri;
    private String server;
    private String[] blockServers;
    private String contentType = CONTENT_TYPE;
    private boolean h2Required = false;

    /**
     * Defaults to both WIFI and CELLULAR; isNetworkEnabled compares against ConnectionType names
     * exactly, so case matters.
     */
    private String[] networksEnabled = new String[] {ConnectionType.WIFI.name(), ConnectionType.CELLULAR.name()};
    private String extraConnectionInfo;
    /**
     * 30000 ms, i.e. 30 seconds.
     */
    private int timeoutMillis = 30000;
    private EndpointConfig onNetTest; ///< Null if not required for this profile
    /**
     * Alternate profile handed out by getDnsProtocolConfigOverrideServer; it is validated as part
     * of this profile's validate.
     */
    private DnsProtocolConfig overrideServer;

    /**
     * Throws when the block feature is off for these settings, before any DNS config is consulted.
     */
    public static DnsProtocolConfig getDnsProtocolConfig(SettingsReader settings, ConnectionType preferredConnectionType) throws NotFoundException {
        if (!FeatureManager.isBlockFeatureOn(settings)) {
            throw new NotFoundException("Feature disabled");
        }
        DnsConfig dnsConfig = MoboConfigInstance.get().getGlobal().getDns();
        // A stored DNS_SAFE_DNS_LEVEL names the entry to use.
        if (settings.hasBooleanPref(PrefKey.DNS_SAFE_DNS_LEVEL, false)) {
            // getEnabledConfig throws when the stored name is not an enabled entry under the
            // active method; the entry must also allow the preferred connection type, with no
            // fallback to other entries.
            DnsProtocolConfig protocolConfig = dnsConfig.getEnabledConfig(settings.getString(PrefKey.DNS_SAFE_DNS_LEVEL));
            if (protocolConfig.isNetworkEnabled(preferredConnectionType)) {
                return protocolConfig;
            }
            throw new NotFoundException("No config for " + preferredConnectionType);
        } else {
            // Without a stored level, DnsConfig picks the default entry or the first entry that
            // fits the connection type.
            return dnsConfig.getEnabledConfig(preferredConnectionType);
        }
    }

    public static DnsProtocolConfig getDnsProtocolConfigOverrideServer(PreferenceApi settings, ConnectionType preferredConnectionType) throws NotFoundException {
        // Throws when the selected profile has no override server, and again below when the
        // override does not allow the connection type.
        DnsProtocolConfig overrideServer = getDnsProtocolConfig(settings, preferredConnectionType).getOverrideServer();
        if (!overrideServer.isNetworkEnabled(preferredConnectionType)) {
            throw new NotFoundException("No overrideServer for " + preferredConnectionType);
        }
        return overrideServer;
    }

    public static long getRefreshCheckInterval(PreferenceApi settings, ConnectionType preferredConnectionType) throws NotFoundException {
        // Callers must have DNS_USE_SAFE_DNS set, as checked by Preconditions2.check.
        Preconditions2.check(settings.isTrue(PrefKey.DNS_USE_SAFE_DNS));
        return getDnsProtocolConfig(settings, preferredConnectionType).getAuth().getRefreshCheckIntervalMS();
    }

    /**
     * Comparison ignores case, so IPv6 text in upper or lower case hex matches; servers6 is
     * searched only when servers4 had no match, and null arrays are skipped.
     */
    public boolean hasServer(String serverIp) {
        boolean contains = false;
        if (servers4 != null) {
            for (String server : servers4) {
                if (server.equalsIgnoreCase(serverIp)) {
                    contains = true;
                    break;
                }
            }
        }
        if (servers6 != null && !contains) {
            for (String server : servers6) {
                if (server.equalsIgnoreCase(serverIp)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    public AuthRequesterConfig getAuth() {
        return auth;
    }

    /**
     * The throwing form treats a null field as not configured; getBlockDetectionOrNull returns the
     * same field without that check.
     */
    public BlockDetectionConfig getBlockDetection() throws NotFoundException {
        if (blockDetection != null) {
            return blockDetection;
        }
        throw new NotFoundException("BlockDetection not configured");
    }

    public BlockDetectionConfig getBlockDetectionOrNull() {
        return blockDetection;
    }

    /**
     * An empty array counts as not configured, like null; clientCAs and serverCAs follow the same
     * rule.
     */
    public String[] getBlockServers() throws NotFoundException {
        if (blockServers != null && blockServers.length != 0) {
            return blockServers;
        }
        throw new NotFoundException("No block servers");
    }

    public String[] getClientCAs() throws NotFoundException {
        if (clientCAs != null && clientCAs.length != 0) {
            return clientCAs;
        }
        throw new NotFoundException("No clientCAs configured");
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The stored value is passed through LocalizedTextConfig.get on each call rather than returned
     * as stored; getDisplayName does the same.
     */
    public String getDescription() {
        return LocalizedTextConfig.get(description);
    }

    public String getDisplayName() {
        return LocalizedTextConfig.get(displayName);
    }

    public String getExtraConnectionInfo() throws NotFoundException {
        // Whitespace-only values count as unset.
        if (StringUtils.isBlank(extraConnectionInfo)) {
            throw new NotFoundException("extraConnectionInfo not set");
        }
        return extraConnectionInfo;
    }
    public String[] getNetworksEnabled() {
        return networksEnabled;
    }

    public EndpointConfig getOnNetTest() throws NotFoundException {
        if (onNetTest != null) {
            return onNetTest;
        }
        throw new NotFoundException("No on-net test configured");
    }

    public DnsProtocolConfig getOverrideServer() throws NotFoundException {
        if (overrideServer != null) {
            return overrideServer;
        }
        throw new NotFoundException("No overrideServer configured");
    }

    public String getProtocol() {
        return protocol;
    }

    public String getProvider() throws NotFoundException {
        if (provider != null) {
            return provider;
        }
        throw new NotFoundException("No auth provider configured");
    }

    public String getServer() throws NotFoundException {
        // An empty server string throws here, while getServerOrNull returns it unchanged.
        if (!TextUtils2.isEmpty2(server)) {
            return server;
        }
        throw new NotFoundException("Server not set");
    }

    public String[] getServerCAs() throws NotFoundException {
        if (serverCAs != null && serverCAs.length != 0) {
            return serverCAs;
        }
        throw new NotFoundException("No serverCAs configured");
    }

    public String getServerOrNull() {
        return server;
    }

    public String[] getServers4() {
        return servers4;
    }

    public String[] getServers6() {
        return servers6;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public String getUri() {
        return uri;
    }

    public boolean isH2Required() {
        return h2Required;
    }

    /**
     * connectionType must be non-null whenever the list is non-empty, since its name() is called;
     * a null or empty list makes every type disabled.
     */
    public boolean isNetworkEnabled(ConnectionType connectionType) {
        if (networksEnabled != null && networksEnabled.length != 0) {
            for (String network : networksEnabled) {
                if (network.equals(connectionType.name())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Derived from onNetTest: a profile requires an on-net check exactly when one is configured.
     */
    public boolean isOnNetRequired() {
        try {
            getOnNetTest();
            return true;
        } catch (NotFoundException ex) {
            return false;
        }
    }

    public void setAuth(AuthRequesterConfig auth) {
        this.auth = auth;
    }

    public void setBlockDetection(BlockDetectionConfig config) {
        blockDetection = config;
    }

    public void setBlockServers(String [] servers) {
        blockServers = servers;
    }

    public void setClientCAs(String [] certs) {
        clientCAs = certs;
    }

    public void setContentType(String contentType) {
        // Uses DnsProtocol.DOH.matches on the current protocol, so setProtocol must run before
        // setContentType when the protocol changes.
        if (!InetHelper.DnsProtocol.DOH.matches(protocol)) {
            throw new IllegalArgumentException("Content-Type only applicable for DOH");
        }
        this.contentType = contentType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setExtraConnectionInfo(String extraConnectionInfo) {
        this.extraConnectionInfo = extraConnectionInfo;
    }

    public void setH2Required(boolean h2Required) {
        this.h2Required = h2Required;
    }

    public void setNetworksEnabled(String [] networksEnabled) {
        this.networksEnabled = networksEnabled;
    }

    public void setOnNetTest(EndpointConfig onNetTest) {
        this.onNetTest = onNetTest;
    }

    public void setOverrideServer(DnsProtocolConfig overrideServer) {
        this.overrideServer = overrideServer;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setServerCAs(String[] serverCAs) {
        this.serverCAs = serverCAs;
    }

    /// Only allowed when the protocol is IP
    public void setServers4(String [] ips) {
        // Exact equals against IP.toString(), so setProtocol with that exact text must come first;
        // setServers6 applies the same check.
        if (!protocol.equals(InetHelper.DnsProtocol.IP.toString())) {
            throw new IllegalArgumentException("URI only applicable for DOH");
        }
        servers4 = ips;
    }

    /// Only allowed when the protocol is IP
    public void setServers6(String [] ips) {
        if (!protocol.equals(InetHelper.DnsProtocol.IP.toString())) {
            throw new IllegalArgumentException("URI only applicable for DOH");
        }
        servers6 = ips;
    }

    public void setTimeoutMillis(int timeout) {
        timeoutMillis = timeout;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Validating block detection also builds its CIDR subnets and hostname set, which its
        // lookups depend on.
        if (blockDetection != null) {
            blockDetection.validate();
        }

        // Only the exact names WIFI and CELLULAR are accepted; a null or empty list passes here
        // but leaves isNetworkEnabled false for every type.
        if (networksEnabled != null && networksEnabled.length > 0) {
            for (String networkEntry : networksEnabled) {
                if (!networkEntry.equals(ConnectionType.WIFI.name()) && !networkEntry.equals(ConnectionType.CELLULAR.name())) {
                    throw new IllegalArgumentException("Invalid networksEnabled value " + networkEntry);
                }
            }
        }

        // Override and on-net test configs are validated recursively.
        if (overrideServer != null) {
            overrideServer.validate();
        }

        if (onNetTest != null) {
            onNetTest.validate();
        }
    }

    /**
     * Decides whether a response shows the DNS service was blocked. DNS responses count only from
     * servers inside serverCidrs and are matched against the https configs; HTTP responses are
     * matched against the http configs. validate must run, or setServerCidrs be called, before the
     * CIDR checks can match.
     */
    public static class BlockDetectionConfig implements MoboConfigBase {
        private int minNotificationInterval = 30000;
        private BlockDetectionType type = null;
        private String value = null;
        /**
         * Defaults are names of CustomizableStrings keys, resolved through LocalizedTextConfig.get
         * and then formatted by UiHelper.
         */
        private String notifTitle = LocalizedTextConfig.CustomizableStrings.notifBlockedTitle.name();
        private String notifText = LocalizedTextConfig.CustomizableStrings.notifBlockedText.name();
        private String url = null;
        private FenraNixResponseConfig[] http;
        private FenraNixResponseConfig[] https;
        private String[] serverCidrs;
        /**
         * The array is what configuration supplies; the set below is what isHostnameForStatsource
         * consults, filled from the array in validate or directly by setHostnamesForStatsource.
         */
        private String[] hostnamesForStatsource;
        private Set<String> hostnamesForStatsourceSet = new HashSet<>();
        /**
         * Parsed from serverCidrs; stays null until setServerCidrs or validate runs with non-null
         * serverCidrs.
         */
        private List<CidrSubnet> serverCidrSubnets;

        public int getMinNotificationInterval() {
            return minNotificationInterval;
        }

        public String[] getHostnamesForStatsource() {
            return hostnamesForStatsource;
        }

        public FenraNixResponseConfig[] getHttp() {
            return http;
        }

        public FenraNixResponseConfig[] getHttps() {
            return https;
        }

        public String getNotifText(UiHelper uiHelper) {
            return uiHelper.formatText(LocalizedTextConfig.get(notifText));
        }

        public String getNotifTitle(UiHelper uiHelper) {
            return uiHelper.formatText(LocalizedTextConfig.get(notifTitle));
        }

        public String[] getServerCidrs() {
            return serverCidrs;
        }

        public BlockDetectionType getType() throws NotFoundException {
            if (type != null) {
                return type;
            }
            throw new NotFoundException("BlockDetection type not configured");
        }

        public BlockDetectionType getTypeOrNull() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getValue() {
            return value;
        }

        public boolean isBlocked(InetSocketAddress socketAddress, ByteBuffer responseBytes, int type, boolean isTcp) {
            // Requires a non-empty serverCidrs list and a source address inside one of the parsed
            // subnets; responses from other servers are never reported as blocked.
            if (serverCidrs != null && serverCidrs.length > 0 && isServerCidrAddress(socketAddress.getAddress().getHostAddress())) {
                return isBlocked(responseBytes, type, isTcp);
            }
            return false;
        }

        public boolean isHostnameForStatsource(String hostname) {
            return hostnamesForStatsourceSet.contains(hostname);
        }

        public boolean isServerCidrAddress(String address) {
            if (serverCidrSubnets != null) {
                for (CidrSubnet cidr : serverCidrSubnets) {
                    try {
                        // The address text is parsed again for each subnet; a parse failure skips
                        // to the next subnet, so an unparseable address ends as false.
                        if (cidr.contains(InetHelper.parseAddress(address, InetHelper.InetAddressType.UNKNOWN))) {
                            return true;
                        }
                    } catch (IllegalArgumentException | InvalidInputException e) {
                        // Invalid address, continue to next
                    }
                }
            }
            return false;
        }

        public void setHostnamesForStatsource(String [] hostnames) {
            // Replaces the set but leaves the hostnamesForStatsource array untouched, so
            // getHostnamesForStatsource does not reflect this call.
            hostnamesForStatsourceSet = new HashSet<>(Arrays.asList(hostnames));
        }

        public void setHttp(FenraNixResponseConfig[] blockedResponseConfigs) {
            http = blockedResponseConfigs;
        }

        public void setHttps(FenraNixResponseConfig[] blockedResponseConfigs) {
            https = blockedResponseConfigs;
        }

        public void setMinNotificationInterval(int interval) {
            minNotificationInterval = interval;
        }

        public void setNotifText(String text) {
            notifText = text;
        }

        public void setNotifTitle(String title) {
            notifTitle = title;
        }

        public void setServerCidrs(String[] cidrs) {
            // Rebuilding at once keeps serverCidrSubnets in step with the new list.
            serverCidrs = cidrs;
            setServerCidrSubnets();
        }

        public void setType(BlockDetectionType aType) {
            type = aType;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setValue(String aValue) {
            value = aValue;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            // Builds the subnets first so CIDR lookups work for configs filled in without
            // setServerCidrs.
            setServerCidrSubnets();
            if (http != null) {
                for (FenraNixResponseConfig httpConfig : http) {
                    httpConfig.validate();
                }
            }
            if (https != null) {
                for (FenraNixResponseConfig responseConfig : https) {
                    responseConfig.validate();
                }
            }

            if (hostnamesForStatsource != null) {
                // Adds rather than replaces, so names set earlier through
                // setHostnamesForStatsource are kept.
                hostnamesForStatsourceSet.addAll(Arrays.asList(hostnamesForStatsource));
            }

            if (type != null) {
                if (BlockDetectionType.getValues().contains(type)) {
                    // HTTP detection needs at least one http response config; TXT and EDE need a
                    // non-blank value instead.
                    if (type.equals(BlockDetectionType.HTTP) && (http == null || (http != null && http.length == 0))) {
                        throw new IllegalArgumentException("Block detection type is set to HTTP but no HTTP response configs are set");
                    } else if (!type.equals(BlockDetectionType.HTTP) && StringUtils.isBlank(value)) {
                        throw new IllegalArgumentException("Block detection type is set but value is empty");
                    }
                } else {
                    throw new IllegalArgumentException("Invalid block detection type: " + type);
                }
            } else if (StringUtils.isNotBlank(value)) {
                throw new IllegalArgumentException("Block detection value is set but type is empty");
            }

            // Validate EDE is a short
            if (type == BlockDetectionType.EDE) {
                // Example: "15" passes, while "70000" exceeds the short maximum of 32767 and
                // fails, as does any non-numeric value.
                try {
                    Short.parseShort(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("EDE block detection must specify a code as a short", e);
                }
            }
        }

        /**
         * Checks a DNS response against the https configs; the first match decides, and a null
         * list means not blocked.
         */
        public boolean isBlocked(ByteBuffer responseBytes, int type, boolean isTcp) {
            if (https == null) {
                return false;
            }
            for (FenraNixResponseConfig blockedResponse : https) {
                if (blockedResponse.isBlocked(responseBytes, type, isTcp)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks an HTTP response against the http configs, passing isHtml through to each; the
         * first match decides, and a null list means not blocked.
         */
        public boolean isBlocked(HttpResponse response, ConnectionCallback connectionCallback, boolean[] isHtml) {
            if (http == null) {
                return false;
            }
            for (FenraNixResponseConfig blockedResponse : http) {
                if (blockedResponse.isBlocked(response, connectionCallback, isHtml)) {
                    return true;
                }
            }
            return false;
        }

        private void setServerCidrSubnets() {
            // A null serverCidrs leaves any earlier subnet list in place. Entries CidrSubnet
            // rejects with InvalidInputException are dropped silently, so three entries with one
            // rejected yield two subnets.
            if (serverCidrs != null) {
                serverCidrSubnets = new ArrayList<>();
                for (String cidr : serverCidrs) {
                    try {
                        serverCidrSubnets.add(new CidrSubnet(cidr));
                    } catch (InvalidInputException e) {
                        // Invalid CIDR, continue to next
                    }
                }
            }
        }
    }

    /// Type of block detection in the response
    public enum BlockDetectionType {
        TXT,
        EDE,
        HTTP;

        /**
         * Returns a fixed-size list view over a fresh values() array.
         */
        public static List<BlockDetectionType> getValues() {
            return Arrays.asList(BlockDetectionType.values());
        }
    }

    public enum CustomProtocolTypes {
        DEV("dev"),
        QA("qa"),
        PROD("prod");

        private final String _name;

        CustomProtocolTypes(String name) {
            _name = name;
        }

        /**
         * Matching ignores case, so "PROD" and "prod" both match PROD.
         */
        public boolean matches(String expected) {
            return _name.equalsIgnoreCase(expected);
        }
    }
}
