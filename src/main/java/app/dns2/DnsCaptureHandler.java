/*
 * Decides how DNS traffic is handled for a VPN that captures selected domains. For each resolved
 * route, isAllowed first lets the base class decide, then simulates a block for test domains,
 * records blocked domains and their block page addresses, learns per-IP capture rules from the
 * answers of captured domains, and may rewrite answers that must not be used directly.
 * processDnsResponse answers queries for capture domains itself, with mock addresses taken from
 * the configured CIDRs. The mock address sets and maps, the block page map and the
 * DynamicRuleTable are shared state, each guarded by synchronizing on one of its own collections.
 * Config lookups prefer the ProxyApi values and fall back to the global ZTNA config.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.CaptureRuleConfig;
import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.DynamicIpCaptureRulesConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.net.CIDRUtils;
import com.velledex.utilities.Constants;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.DnsBlockNotifier;
import com.velledex.web.net.DnsRouteMap;
import com.velledex.web.net.InetHelper;
import com.velledex.web.net.SecureSockets.SocketConnector;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;

import app.core.BooleanValue;
import org.xbill.DNS.Type;

import app.cache2.ConnectionMonitor;
import app.cache3.ServerConfig;
import app.core.ConnectionInfo;
import app.core.FeatureType;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.AddressValidity;
import app.core.TaskScheduler;
import app.core.TextUtils2;
import app.core.ValueGetter;
import app.files.io.CsvFileManagerApi;
import app.stats3.MmcSession;
import auth.provider.AuthProvider;

public abstract class DnsCaptureHandler extends BaseDnsManager {

    /**
     * Query names that simulateBlock answers with a synthetic EDE block response. Because the set
     * is not empty, the constructor registers the simulated block address as an intercept IP.
     */
    public static final Set testBlockDomains = new HashSet<String>()
    {{
        add("blockcheck.example");
    }};

    /**
     * Called with null by setExcludedApps when block override domains were dropped. It may be left
     * null, so callers check it before use.
     */
    public SimpleCallbackAPI overrideCallback;
    /**
     * Passed to InetHelper.getDomain in buildBlockDetails. func delegates to isAddressRecord, so
     * it yields TRUE only for A and AAAA records.
     */
    public final ValueGetter recordFilter;

    public final AuthProvider statusListener;
    public final ProxyApi vpnConfig;
    public final MmcSession dnsErrorReporter;
    public final FeatureManager settings;
    public final DynamicRuleTable dynamicRules;
    public final ServerConfig networkState;
    /**
     * Stays null until the first setDnsEnabled call. supportsDns reports false both while it is
     * null and after a failure.
     */
    public Boolean dnsGood;
    /**
     * Updated by setProxyAddress from the override local IP. isAddressAllowed uses it to pick the
     * address family accepted for TCP, and processDnsResponse uses it to pick which query type
     * gets NXDOMAIN.
     */
    public boolean localIpIsIpv4;

    /**
     * Holds the unsigned numeric values of the IPv4 mock addresses handed out. It is also the lock
     * that allocateMockAddress and releaseMockAddress hold around this set and mockIpv4ByHost.
     */
    public final Set assignedIpv4Values = new HashSet();
    /**
     * Maps a host to its mock address, so repeated queries for one host get the same address until
     * it is released.
     */
    public final Map mockIpv4ByHost = new HashMap();
    public final Set assignedIpv6Values = new HashSet();
    public final Map mockIpv6ByHost = new HashMap();
    /**
     * Allocation cursors for each family. allocateMockIp writes them back only after a successful
     * allocation. A null cursor means no allocation has happened yet.
     */
    public BigInteger nextIpv6Value;
    public BigInteger nextIpv4Value;

    /**
     * Loaded from prefs at construction. replaceBlockOverrides swaps its contents in place while
     * holding its own lock.
     */
    public final Set blockOverrideDomains;
    /**
     * Domains whose route was last seen blocked. isAllowed adds them; an unblocked Wi-Fi response
     * or setExcludedApps removes them.
     */
    public final Set blockedDomains = Collections.synchronizedSet(new HashSet());
    /**
     * Maps a domain to the set of answer addresses, as text, from its blocked responses. All
     * access synchronizes on this map. The addresses are also intercept IPs and count as local in
     * isLocal.
     */
    public final Map blockPagesByDomain = new HashMap();


    public DnsCaptureHandler(AuthProvider statusListener, ProxyApi vpnConfig, PreferenceApi prefs,
                                MmcSession dnsErrorReporter, FeatureManager settings, ServerConfig networkState,
                                ConnectionMonitor network, UiHelper context, SocketConnector connector,
                                CsvFileManagerApi settingsFileManager, CryptoHelperAPI networkStateManager)
    {
        super(prefs, connector, context, network, settingsFileManager, networkStateManager);

        this.statusListener = statusListener;
        this.vpnConfig = vpnConfig;
        this.dnsErrorReporter = dnsErrorReporter;
        this.settings = settings;
        // The table keeps vpnConfig so that learning a new IP can push a fresh
        // DynamicIpCaptureRulesConfig to it.
        dynamicRules = new DynamicRuleTable(vpnConfig);
        this.networkState = networkState;

        recordFilter = new ValueGetter<Record, Boolean>() {
            public Boolean filterRecord(Record r) {
                return isAddressRecord(r);
            }
            @Override
            public Boolean func(Record r) {
                return filterRecord(r);
            }
        };

        // The intercept IP matches the A answer that simulateBlock builds, so getInterceptRoutes
        // yields a /32 route for it.
        if (!testBlockDomains.isEmpty()) {
            vpnConfig.addInterceptIps(new HashSet<String>() {{add("203.0.113.25");}});
        }

        this.blockOverrideDomains = prefs.getStringSet(PrefKey.BLOCK_OVERRIDE_ALLOWED_LIST);
    }


    /**
     * True when the block or bond feature is on in prefs. isInitialized then returns true without
     * looking at capture rules.
     */
    public static boolean hasRoutingOverride(PreferenceApi prefs, FeatureManager settings) {
        return FeatureManager.isBlockFeatureOn(prefs)
                || FeatureManager.isBondFeatureOn(prefs);
    }

    /**
     * When {@code tcp} is set, the address family must match the local VPN IP's; otherwise the
     * address validity decides.
     */
    @Override
    public boolean isAddressAllowed(InetAddress a, boolean tcp, AddressValidity validity)
    {
        if (tcp) {
            // With TCP the check only looks at the address family. For example, with localIpIsIpv4
            // true an Inet4Address passes, while an Inet6Address falls through to the false at the
            // end.
            if (a instanceof Inet6Address && !localIpIsIpv4 || a instanceof Inet4Address && localIpIsIpv4) {
                return true;
            }
        } else {
            return InetHelper.isAddressValid(a, validity);
        }

        return false;
    }

    /**
     * Returns false only when the domain has no static capture rule. Once a rule is found the
     * result is true even if the answer section holds no A or AAAA records. Each A or AAAA answer
     * becomes a dynamic host rule through addDynamicIpRule.
     */
    public final boolean captureDnsAnswers(String domain, Message dnsMsg)
    {
        boolean dnsCaptured = false;
        CaptureRuleConfig rule;

        try {
            rule = findCaptureRuleForDomain(domain);

            logger.info("DNS captured response: host={} answers={}", domain, dnsMsg.getSection(Section.ANSWER));
            // Set before the answers are scanned, so a message whose answers are all CNAMEs still
            // counts as captured and isAllowed will not rewrite it.
            dnsCaptured = true;

            for (Record r : dnsMsg.getSection(Section.ANSWER)) {
                boolean ipv6;

                if (r instanceof ARecord) {
                    ipv6 = false;
                } else if (r instanceof AAAARecord) {
                    ipv6 = true;
                } else {
                    logger.debug("DNS capture ignoring dns answer without A/AAAA records: {}", r);
                    continue;
                }

                String ipAddr = r.rdataToString();
                addDynamicIpRule(ipv6, ipAddr, rule);
                logger.info("DNS capture IP: host={} ip={} rule={}", r, ipAddr, rule);
            }
        } catch (NotFoundException e) {
            // no capture rule for this domain
        }

        return dnsCaptured;
    }

    /**
     * Does nothing unless ZTNA is on. It stops at the first query domain that has a capture rule,
     * so the dynamic rules are learned from the answers once per message.
     */
    public final boolean captureDnsMessage(Message dnsMsg)
    {
        boolean dnsCaptured = false;

        if (settings.isZtnaOn()) {
            try {
                for (String domain : InetHelper.getQueryDomains(dnsMsg, null, true)) {
                    if (captureDnsAnswers(domain, dnsMsg)) {
                        dnsCaptured = true;
                        break;
                    }
                }
            } catch (NotFoundException e) {
                // no domains in the message
            }
        }

        return dnsCaptured;
    }

    /**
     * dnsBuffer and dnsMsg are one-element holders. On a rewrite, dnsMsg[0] gets the new message
     * and rewriteWithRcode fills the buffer, and isAllowed stores both on the route.
     */
    public final boolean rewriteCapturedMessage(ConnectionType activeConnection, ConnectionType defaultConnection,
                                           AddressValidity activeAddrValidity, AddressValidity defaultConnAddrValidity,
                                           ByteBuffer[] dnsBuffer, Message[] dnsMsg)
    {
        boolean rewrote = false;

        if (settings.isZtnaOn()) {
            try {
                CaptureRulesConfig rules = getCaptureRulesConfig();

                // The first record that shouldCaptureRecord flags replaces the whole message, so
                // the loop breaks. If the rewrite throws, the error is reported and the remaining
                // records are still tried.
                for (Record r : dnsMsg[0].getSection(Section.ANSWER)) {
                    if (r instanceof ARecord || r instanceof AAAARecord) {
                        if (shouldCaptureRecord(activeConnection, defaultConnection, activeAddrValidity,
                                defaultConnAddrValidity, rules, r))
                        {
                            try {
                                dnsMsg[0] = InetHelper.rewriteWithRcode(dnsMsg[0], dnsBuffer, 3, null, 0);
                                rewrote = true;
                                break;
                            } catch (UnknownHostException | TextParseException e) {
                                Preconditions2.reportException(e);
                            }
                        }
                    }
                }
            } catch (NotFoundException e) {
                // no capture rules configured
            }
        }

        return rewrote;
    }

    /**
     * Returns the overridden VPN MTU.
     */
    @Override
    public int getPort() throws NotFoundException {
        // A stored value of zero or below counts as absent. setProxyAddress then uses -1 as the
        // previous value for its comparison.
        int port = prefs.getInt(PrefKey.VPN_OVERRIDE_MTU);
        if (port <= 0) throw new NotFoundException("No mtu found.");
        return port;
    }

    /**
     * Simulates a blocked DNS response for the test block domains.
     * @param route the dns route of the request
     */
    public final boolean simulateBlock(com.velledex.web.net.DnsRouteMap.Route route, boolean isCell)
    {
        // Only the Wi-Fi response is simulated: it is the one set on the route below.
        if (isCell) return false;

        try
        {
            // getQueryName and the other lookups may throw NotFoundException. The catch at the end
            // reports it and the method returns false.
            final String domain = route.getQueryName();

            // Only a test domain that the user has not allowed as an override is blocked, so an
            // allowed override lets the real response through.
            if (testBlockDomains.contains(domain) && !DnsBlockNotifier.isOverrideAllowed(new HashSet() {{add(domain);}}, prefs)) {
                Message origQuery = route.getQueryMessage();
                Preconditions2.check(origQuery != null);

                DnsProtocolConfig.BlockDetectionConfig blockDetectionConfig = DnsBlockNotifier.getBlockDetectionConfig(prefs, network.getConnectionType());
                // Nothing is simulated when there is no detection config for the current
                // connection type, or when the original query already matches the block type.
                if (blockDetectionConfig != null && !DnsBlockNotifier.matchesBlockType(origQuery, blockDetectionConfig)) {
                    // Only EDE detection can be simulated. Any other type is reported, and the
                    // route keeps its real response.
                    if (blockDetectionConfig.getTypeOrNull() == DnsProtocolConfig.BlockDetectionType.EDE) {
                        InetHelper.DnsQueryType queryType = InetHelper.DnsQueryType.fromType(route.getQueries().get(domain));

                        logger.error("Simulating block: domain={} orig={}", domain, origQuery);

                        EDNSOption[] edeOpts = InetHelper.createEdeOptions((short) 15, "BLOCKED TEST DOMAIN: " + domain);
                        ByteBuffer[] blockedResponseBuf = new ByteBuffer[] {null};
                        Message blockedResponse;
                        String blockAddr = null;
                        // An A query gets the fixed block address. An AAAA query gets an address
                        // that the current sub-handler synthesizes from it, but only while
                        // networkState is available. Any other case leaves blockAddr null, which
                        // gives a response without answers.
                        if (queryType == InetHelper.DnsQueryType.A) {
                            blockAddr = "203.0.113.25";
                        } else if (queryType == InetHelper.DnsQueryType.AAAA && networkState.isAvailable(network.getConnectionType())) {
                            blockAddr = networkState.getCurrentSubHandler().synthesizeAddress((Inet4Address) InetHelper.parseAddress("203.0.113.25")).getHostAddress();
                        } else {
                            logger.warn("Can't create block response addr type {}, returning no answers", queryType);
                        }
                        blockedResponse = InetHelper.createAddressResponse(origQuery, blockedResponseBuf, blockAddr, 20);
                        InetHelper.addEdnsOptions(blockedResponse, 4096, edeOpts);
                        // Checks that the built response is detected as a block by the same
                        // config, which the later blocked-route handling in isAllowed depends on.
                        Preconditions2.check(DnsBlockNotifier.matchesBlockType(blockedResponse, blockDetectionConfig));
                        route.setBlocked(true);
                        // The response is set for the non-cellular side, which matches the isCell
                        // guard at the top. The route is also marked blocked, so isAllowed records
                        // the block page.
                        route.setResponse(false, blockedResponseBuf[0], blockedResponse);
                        return true;
                    } else {
                        Preconditions2.report("Simulated block not supported: type={} domain={}", blockDetectionConfig.getTypeOrNull(), domain);
                    }
                }
            }
        }
        catch (NotFoundException | UnknownHostException | TextParseException e)
        {
            Preconditions2.report("Invalid DNS response, can't simulate block: error={} route={}", e.getMessage(), route);
        }

        return false;
    }

    public NetworkController.RequestTarget buildBlockDetails(Message dnsMsg, boolean ignoreIfNotFound,
                                                             boolean useDomainUrl, DnsProtocolConfig.BlockDetectionConfig blockConfig)
            throws NotFoundException
    {
        // The validity check runs only when Preconditions2 is enabled. Otherwise the condition
        // short-circuits to true.
        Preconditions2.check(!Preconditions2.isEnabled() || isValidResponse(dnsMsg));

        String domain = InetHelper.getDomain(dnsMsg, recordFilter);
        String url = null;

        if (useDomainUrl) {
            url = "http://" + domain;
        } else {
            try {
                String ip = InetHelper.getAnswerAddress(dnsMsg);
                if (InetHelper.isIpv6(ip)) ip = "[" + ip + "]";

                url = "http://" + ip;
            } catch (NotFoundException e) {
                // With ignoreIfNotFound, a response without an answer address still yields a
                // target, with a null URL. Otherwise the NotFoundException reaches the caller.
                if (!ignoreIfNotFound) throw e;
            }
        }

        // A one-element holder for the EDE text that getEdeCode fills in. It stays empty when the
        // config is not EDE or no EDE code is present.
        String[] edeMsg = new String[] {""};

        if (blockConfig != null && blockConfig.getTypeOrNull() == DnsProtocolConfig.BlockDetectionType.EDE) {
            try {
                short ede = InetHelper.getEdeCode(dnsMsg, edeMsg);
                // The config value is parsed as a short and compared with the code from the
                // response, only in the enabled mode.
                if (Preconditions2.isEnabled()) Preconditions2.check(ede == Short.parseShort(blockConfig.getValue()));
            } catch (NotFoundException e) {
                Preconditions2.reportException(e);
            }
        }

        logger.debug("BLOCK: block domain: {} notificationUrl: {}", domain, url);

        return new NetworkController.RequestTarget(domain, url, edeMsg[0]);
    }

    /**
     * Passes no forward modes and lets findRule choose a domain or an address lookup from the type
     * of destination.
     */
    public CaptureRuleConfig lookupCaptureRule(Object destination, int port) throws NotFoundException {
        return findRule(destination, port, null, null);
    }

    /**
     * Looks up with port 0 and null modes, just as matchesDomainRule and isDnsCaptureDomain do.
     */
    public final CaptureRuleConfig findCaptureRuleForDomain(String domain) throws NotFoundException {
        return findDomainCaptureRule(domain, 0, null, null);
    }

    public CaptureRuleConfig findDomainCaptureRule(String domain, int port, CaptureRuleConfig.ForwardMode ipFwdMode, CaptureRuleConfig.NetworkProtocol pfwdMode) throws NotFoundException
    {
        return getCaptureRulesConfig().getCaptureRule(domain, port, ipFwdMode, pfwdMode);
    }

    /**
     * Per-IP rules learned from DNS answers are tried first. The static rules are consulted only
     * when no live dynamic rule matches, and a miss there is passed on as NotFoundException.
     */
    public CaptureRuleConfig findAddressCaptureRule(InetAddress dst, int port, CaptureRuleConfig.ForwardMode ipFwdMode, CaptureRuleConfig.NetworkProtocol pfwdMode) throws NotFoundException
    {
        try {
            return dynamicRules.findRule(dst, port, ipFwdMode, pfwdMode);
        } catch (NotFoundException e) {
            return getCaptureRulesConfig().getCaptureRule(dst, port, ipFwdMode, pfwdMode);
        }
    }

    // Hands out the next free address of the CIDR, wrapping around; currentValue[0] is advanced in place.
    public static InetAddress allocateMockAddress(CIDRUtils cidr, Set assignedIps, Map mockIpsByHost, String host, BigInteger[] currentValue)
            throws NotFoundException
    {
        // releaseMockAddress locks on the same set, so allocation and release within one family do
        // not interleave. The host map is changed only under this lock.
        synchronized (assignedIps) {
            // A host that already has an address gets it back, and the cursor does not move.
            InetAddress ret = (InetAddress) mockIpsByHost.get(host);

            if (ret == null) {
                BigInteger stopAt;

                // stopAt is the value just before the starting point, so one full lap of the range
                // ends the scan. When the cursor is at or below start+1, the lap ends at end-1 instead.
                // Example: start=100, end=104, cursor=102 gives stopAt=101, and the scan visits
                // 102, 103, 101.
                if (currentValue[0].compareTo(cidr.getStartValue().add(BigInteger.ONE)) <= 0) {
                    stopAt = cidr.getEndValue().subtract(BigInteger.ONE);
                }
                else {
                    stopAt = currentValue[0].subtract(BigInteger.ONE);
                }

                // The cursor moves only between start+1 and end-1, wrapping from end-1 back to
                // start+1. The CIDR's first and last values are therefore never handed out.
                while (assignedIps.contains(currentValue[0])) {
                    if (currentValue[0].equals(stopAt)) {
                        throw new NotFoundException("No Mock IPs available");
                    }

                    if (currentValue[0].equals(cidr.getEndValue().subtract(BigInteger.ONE))) {
                        currentValue[0] = cidr.getStartValue().add(BigInteger.ONE);
                    }
                    else {
                        currentValue[0] = currentValue[0].add(BigInteger.ONE);
                    }
                }

                // The value is reserved before the address object is built, and is later matched
                // by releaseMockAddress's unsigned conversion.
                assignedIps.add(currentValue[0]);

                try {
                    // The byte length comes from the CIDR's end address (4 or 16 bytes), so the
                    // value turns into an address of the right family.
                    ret = InetAddress.getByAddress(toAddressBytes(currentValue[0], cidr.getEndAddress().getAddress().length));
                    mockIpsByHost.put(host, ret);

                    // The cursor moves past the value just used, wrapping at end-1. The next host
                    // therefore starts at a fresh value instead of rescanning this one.
                    if (currentValue[0].compareTo(cidr.getEndValue().subtract(BigInteger.ONE)) >= 0) {
                        currentValue[0] = cidr.getStartValue().add(BigInteger.ONE);
                    }
                    else {
                        currentValue[0] = currentValue[0].add(BigInteger.ONE);
                    }

                    logger.info("Mock IP assigned: {}", ret);
                } catch (RuntimeException | UnknownHostException e) {
                    // A failed conversion is rethrown as an IllegalStateException rather than a
                    // NotFoundException, so callers that catch only NotFoundException do not
                    // handle it.
                    throw new IllegalStateException("Can't happen", e);
                }
            }

            return ret;
        }
    }

    /**
     * BigInteger.toByteArray gives big-endian two's complement bytes, which can be one byte longer
     * or several bytes shorter than the address. Only the lowest bytes are copied, right-aligned
     * over zeros. Example: 0xFF000001 gives {0x00,0xFF,0x00,0x00,0x01}, and n=4 copies the last
     * four bytes. 5 gives {0x05}, and the output is {0,0,0,5}.
     */
    private static byte[] toAddressBytes(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }

    /**
     * The cursor for each family persists in nextIpv4Value or nextIpv6Value. A null cursor starts
     * at the value after the CIDR start value.
     */
    public InetAddress allocateMockIp(boolean isIpv6, String host) throws NotFoundException {
        // A missing DnsCaptureConfig makes this throw NotFoundException, which processDnsResponse
        // treats as a bypass for the domain.
        CIDRUtils mockAddr = getCidr(isIpv6);
        BigInteger currentAddr;

        if (isIpv6) {
            currentAddr = nextIpv6Value;
        } else {
            currentAddr = nextIpv4Value;
        }

        if (currentAddr == null) {
            CIDRUtils cidr = getCidr(isIpv6);
            if (isIpv6) {
                currentAddr = cidr.getStartValue().add(BigInteger.ONE);
            } else {
                currentAddr = cidr.getStartValue().add(BigInteger.ONE);
            }
        }

        // A one-element holder through which allocateMockAddress advances the cursor. If
        // allocation throws, the stored cursor keeps its earlier value.
        BigInteger addrs[] = new BigInteger[] {currentAddr};

        InetAddress ret = allocateMockAddress(mockAddr,
                isIpv6 ? assignedIpv6Values : assignedIpv4Values,
                isIpv6 ? mockIpv6ByHost : mockIpv4ByHost, host,
                addrs
        );

        if (isIpv6) {
            nextIpv6Value = addrs[0];
        } else {
            nextIpv4Value = addrs[0];
        }

        return ret;
    }

    public final CIDRUtils getCidr(boolean isIpv6) throws NotFoundException {
        DnsCaptureConfig config = getDnsCaptureConfig();
        return isIpv6 ? config.getIpv6Cidr() : config.getIpv4Cidr();
    }

    /**
     * Returns the domains that were overrides before but are not in the new set. For example, old
     * {a,b} and new {b,c} return {a}. The difference is computed outside the lock on the snapshot
     * copy.
     */
    public final Set replaceBlockOverrides(Set domains) {
        Set removed;

        synchronized (blockOverrideDomains) {
            removed = new HashSet(blockOverrideDomains);
            blockOverrideDomains.clear();
            blockOverrideDomains.addAll(domains);
        }

        removed.removeAll(domains);
        return removed;
    }

    /**
     * Each intercept IP becomes a host route, /128 for IPv6 and /32 otherwise. The loop locks the
     * set returned by vpnConfig while it iterates, and entries that fail to parse are logged and
     * skipped.
     */
    public Set getInterceptRoutes() {
        Set intercepts = new HashSet();
        Set interceptIps = vpnConfig.getInterceptIps();

        synchronized (interceptIps) {
            for (String a : (Set<String>) interceptIps) {
                String suffix = InetHelper.isIpv6(a) ? "/128" : "/32";
                try {
                    intercepts.add(new CIDRUtils(a + suffix));
                } catch (UnknownHostException e) {
                    logger.error("Unable to parse IP for intercept, skipping: ip={} {}", a, e.getMessage());
                }
            }
        }

        return intercepts;
    }

    /**
     * Reports an error rcode. Returns TRUE if there was an error, FALSE for NOERROR and NXDOMAIN.
     */
    public boolean reportRcodeError(Message ans) {
        // FORMERR, SERVFAIL and NOTIMP each map to their own error type. Any other rcode that is
        // neither NOERROR nor NXDOMAIN, for example REFUSED, is reported as UNKNOWN_ERROR.
        switch (ans.getRcode()) {
            case Rcode.NOERROR:
            case Rcode.NXDOMAIN:
                break;

            case Rcode.FORMERR:
                dnsErrorReporter.reportError(MmcSession.ErrorType.FORMAT_ERROR);
                return true;

            case Rcode.SERVFAIL:
                dnsErrorReporter.reportError(MmcSession.ErrorType.SERVER_ERROR);
                return true;

            case Rcode.NOTIMP:
                dnsErrorReporter.reportError(MmcSession.ErrorType.NOT_IMPLEMENTED);
                return true;

            default:
                dnsErrorReporter.reportError(MmcSession.ErrorType.UNKNOWN_ERROR);
                return true;

        }

        return false;
    }

    /**
     * True when a static domain rule exists. Unlike isDnsCaptureDomain, it does not need a mock
     * CIDR to be configured.
     */
    public final boolean matchesDomainRule(String domain) {
        try {
            findDomainCaptureRule(domain, 0, null, null);
            return true;
        } catch (NotFoundException e) {}

        return false;
    }

    public final boolean shouldCaptureRecord(ConnectionType activeConnection, ConnectionType defaultConnection,
                                        AddressValidity activeConnAddrValidity, AddressValidity defConnAddrValidity,
                                        CaptureRulesConfig rules, Record r)
    {
        boolean shouldCapture = false;
        AddressValidity legacyRoutingInterface;

        // A mobile default connection replaces the active validity with the default connection's.
        // Wi-Fi keeps the active validity, and any other type is rejected with
        // IllegalArgumentException.
        if (ConnectionInfo.isMobile(defaultConnection)) {
            activeConnAddrValidity = defConnAddrValidity;
        } else if (defaultConnection != ConnectionType.WIFI) {
            throw new IllegalArgumentException("Invalid defaultNetworkType " + defaultConnection);
        }

        legacyRoutingInterface = activeConnAddrValidity;

        Preconditions2.check(legacyRoutingInterface != null);

        // An A record is only considered when the routing interface has no address at all. It is
        // then captured when no static rule covers its address on the wildcard port.
        if (r instanceof ARecord) {
            if (!legacyRoutingInterface.hasAnyAddress()) {
                try {
                    rules.getCaptureRule(((ARecord) r).getAddress(), CaptureRuleConfig.PORT_WILDCARD, null, null);
                } catch (NotFoundException e) {
                    shouldCapture = true;
                }
            }
        } else if (r instanceof AAAARecord) {
            // An AAAA record whose own address has no rule is captured only when it is synthesized
            // from an IPv4 address that has a rule. Note that the rules passed in are the static
            // config, not the dynamic table.
            try {
                rules.getCaptureRule(((AAAARecord) r).getAddress(), CaptureRuleConfig.PORT_WILDCARD, null, null);
            } catch (NotFoundException e) {
                AAAARecord aaaa = (AAAARecord) r;

                // InetAddress builds an Inet4Address from IPv4-mapped IPv6 bytes, so an AAAA
                // address can arrive as IPv4. That case is logged and not captured.
                if (aaaa.getAddress() instanceof Inet6Address) {
                    Inet6Address v6 = (Inet6Address) aaaa.getAddress();

                    try {
                        // a synthesized IPv6 address whose IPv4 address has a capture rule
                        if (networkState.getCurrentSubHandler().matchesNetworkPrefix(v6)) {
                            rules.getCaptureRule(InetHelper.toIpv4(v6), CaptureRuleConfig.PORT_WILDCARD, null, null);
                            shouldCapture = true;
                        }
                    } catch (NotFoundException e2) {
                    }
                } else {
                    logger.warn("Unexpected IPv4 addr {} for AAAA, ignoring: {}", aaaa.getAddress(), r);
                }
            }
        } else {
            Preconditions2.checkWithMessage(false, "Invalid record type " + r.getType());
        }

        if (shouldCapture) {
            logger.debug("DNS: disallowing {}", r);
        }

        return shouldCapture;
    }

    @Override
    public CaptureRuleConfig findRule(Object destination, int port,
                                      CaptureRuleConfig.ForwardMode ipFwdMode, CaptureRuleConfig.NetworkProtocol pfwdMode) throws NotFoundException {
        // String destinations go to the domain rules. Anything else is cast to InetAddress and
        // looked up in the dynamic rules first, then the static ones.
        if (destination instanceof String) {
            return findDomainCaptureRule((String) destination, port, ipFwdMode, pfwdMode);
        } else {
            return findAddressCaptureRule((InetAddress) destination, port, ipFwdMode, pfwdMode);
        }
    }

    public boolean isEncryptionActive() {
        ConnectionType con = network.getConnectionType();
        // True when encrypt, optimize or bond is allowed for the current connection type.
        // getExcludedApps then falls back to the default routes.
        return FeatureManager.isFeatureAllowed(FeatureType.ENCRYPT, con, prefs, true)
                || FeatureManager.isFeatureAllowed(FeatureType.OPTIMIZE, con, prefs, true)
                || FeatureManager.isFeatureAllowed(FeatureType.BOND, con, prefs, true);
    }

    public final boolean isDnsCaptureDomain(String domain) {
        try {
            DnsCaptureConfig config = getDnsCaptureConfig();
            // Mock answers need at least one CIDR. With neither configured, or with no
            // DnsCaptureConfig at all, the domain is not a capture domain even if it has a rule.
            if (config.getIpv4Cidr() == null && config.getIpv6Cidr() == null) return false;
            findDomainCaptureRule(domain, 0, null, null);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean setDnsEnabled(InetHelper.DnsProtocol protocol, boolean success) {
        boolean changed = false;

        // Acts on the first call and on each change of outcome. It pushes the status to vpnConfig
        // and tells statusListener, and repeated equal results return false without side effects.
        // The protocol is only logged.
        if (dnsGood == null || dnsGood != success) {
            logger.debug("DNS status changed: protocol={} good={}", protocol, success);
            vpnConfig.setDnsStatus(success ? DnsStatus.GOOD : DnsStatus.BAD);
            dnsGood = success;
            changed = true;
            statusListener.onConnectionStatusChanged(new BooleanValue(success));
        }

        return changed;
    }

    public boolean shouldRouteWhitelist() {
        if (isEncryptionActive()) {
            return false;
        }

        // With encryption off and whitelist routing allowed globally, the result is that of
        // checkDomainRules.
        if (!MoboConfigInstance.get().getGlobal().getZtna().isAllowWhitelistRouting()) {
            return false;
        }

        return checkDomainRules();
    }

    /**
     * This frees the value in the reserved set so allocateMockAddress can hand it out again. The
     * host map entry holding the address is removed as well.
     */
    public void releaseMockAddress(InetAddress mockAddr) {
        // The address bytes are turned into the same unsigned value that allocateMockAddress
        // reserved. Anything that is not an Inet4Address is treated as IPv6. Removing by value
        // drops the host entry that pointed at this address.
        if (mockAddr instanceof Inet4Address) {
            synchronized (assignedIpv4Values) {
                assignedIpv4Values.remove(new BigInteger(1, mockAddr.getAddress()));
                mockIpv4ByHost.values().remove(mockAddr);
            }
        } else {
            synchronized (assignedIpv6Values) {
                assignedIpv6Values.remove(new BigInteger(1, mockAddr.getAddress()));
                mockIpv6ByHost.values().remove(mockAddr);
            }
        }
    }

    @Override
    public boolean isRuleMatch(Object destination, int port) {
        try {
            // Any NotFoundException from the lookup, whether from the dynamic or the static rules,
            // counts as no match.
            lookupCaptureRule(destination, port);
            return true;
        } catch(NotFoundException e) {
            return false;
        }
    }

    public void removeBlockPage(String domain)
    {
        Set removedBlockPages;
        // The entry is removed under the map lock, and the intercept IPs are dropped after the
        // lock is released.
        synchronized (blockPagesByDomain) {
            removedBlockPages = (Set) blockPagesByDomain.remove(domain);
        }
        if (removedBlockPages != null) {
            logger.warn("BLOCK: removed block page domain {}/{}", domain, removedBlockPages);
            vpnConfig.removeInterceptIps(removedBlockPages);
        }
    }

    public void removeBlockedDomain(String domain)
    {
        // A null domain is ignored, and the log line is written only when the domain was actually
        // present.
        if (domain != null && blockedDomains.remove(domain)) {
            logger.debug("BLOCK: removed blocked domain {}/{}", domain, blockedDomains);
        }
    }

    /**
     * Sets the capture rules config and prunes the dynamic IP rules.
     * @param rulesConfig Capture rules config object to set.
     */
    public void setCaptureRulesConfig(CaptureRulesConfig rulesConfig) {
        if (rulesConfig == null) {
            // A null config is reported through the check and leaves both vpnConfig and the
            // dynamic rules unchanged.
            Preconditions2.checkWithMessage(false, "CaptureRulesConfig is NULL");
            return;
        }

        vpnConfig.setConfig(rulesConfig);
        // Pruning runs as a task given to TaskScheduler.INSTANCE, and it reads the same
        // rulesConfig that was just set.
        dynamicRules.pruneRules(rulesConfig);
    }


    @Override
    public boolean isLocal(InetSocketAddress client)
    {
        // block page addresses are treated as local
        String remHost = client.getAddress().getHostAddress();
        // The textual host address is compared with the stored answer text of every blocked
        // domain, under the same lock that recordBlockPages uses.
        synchronized (blockPagesByDomain) {
            for (Set blockPages : (Collection<Set>) blockPagesByDomain.values()) {
                if (blockPages.contains(remHost)) {
                    logger.debug("Block: block page address found: {}", client);
                    return true;
                }
            }
        }

        return false;
    }

    public void setDnsCaptureConfig(DnsCaptureConfig dnsConfig) throws UnknownHostException {
        if (dnsConfig == null) {
            Preconditions2.checkWithMessage(false, "DnsCaptureConfig is NULL");
            return;
        }
        try {
            // These constructors only validate the CIDR strings. An UnknownHostException
            // propagates before the config is stored, while a NotFoundException from either step
            // is ignored.
            new CIDRUtils(dnsConfig.getIpv4());
        } catch (NotFoundException e) {

        }

        try {
            new CIDRUtils(dnsConfig.getIpv6());
        } catch (NotFoundException e) {

        }

        vpnConfig.setConfig(dnsConfig);
    }

    @Override
    public void setExcludedApps(Set apps) {
        // Outside the VPN process no block state is expected. The check asserts both collections
        // are empty, and the method returns without touching overrides.
        if (!Platform.isVpnProcess()) {
            synchronized (blockPagesByDomain) {
                Preconditions2.checkWithMessage(blockedDomains.isEmpty() && blockPagesByDomain.isEmpty(), "Unexpected blocked connections/pages");
                return;
            }
        }

        // The incoming set becomes the new block override domains. The callback fires only when
        // some earlier override was dropped.
        Set migrated = replaceBlockOverrides(apps);
        if (!migrated.isEmpty()) {
            logger.warn("Removed block override domains: {}", migrated);
            if (overrideCallback != null) {
                overrideCallback.callback(null);
            }
        }

        // This local set shadows the field. this.blockedDomains below refers to the field.
        Set blockedDomains;
        synchronized (blockPagesByDomain) {
            blockedDomains = new HashSet(blockPagesByDomain.keySet());
        }

        logger.debug("Removing intersect of blockOverrideDomains: {} from blockPageDomains: {} ", apps, blockedDomains);
        // Keeps only the block page domains that are now overrides. For example, pages for {x,y}
        // and apps {y,z} leave {y}, whose blocked state and intercept IPs are then removed.
        blockedDomains.retainAll(apps);
        Preconditions2.check(blockedDomains.isEmpty() || this.blockedDomains.containsAll(blockedDomains));
        for (String domain : (Set<String>) blockedDomains) {
            removeBlockedDomain(domain);
            removeBlockPage(domain);
        }
    }

    public void setOpenVpnServersConfig(OpenVpnServersConfig config) {
        vpnConfig.setConfig(config);
    }

    public void notifyBlockPage(Message queryMsg, ValueGetter<NetworkController.RequestTarget, Object> callback,
                                boolean ignoreIfNotFound, boolean useDomainUrl) {
        // The detection config is read for the current connection type, and it may be null, in
        // which case buildBlockDetails skips the EDE check.
        DnsProtocolConfig.BlockDetectionConfig blockDetection = DnsBlockNotifier.getBlockDetectionConfig(prefs, network.getConnectionType());
        notifyBlockPageWithConfig(queryMsg, callback, ignoreIfNotFound, useDomainUrl, blockDetection);
    }

    public void notifyBlockPageWithConfig(Message queryMsg, ValueGetter<NetworkController.RequestTarget, Object> callback, boolean ignoreIfNotFound, boolean useDomainUrl, DnsProtocolConfig.BlockDetectionConfig blockDetection) {
        try {
            // The callback receives the target only when details could be built. A
            // NotFoundException is logged and the callback is not invoked.
            callback.func(buildBlockDetails(queryMsg, ignoreIfNotFound, useDomainUrl, blockDetection));
        } catch (NotFoundException e) {
            logger.warn("No domain found for block notification: {}", queryMsg);
        }
    }

    @Override
    public CaptureRulesConfig getCaptureRulesConfig() throws NotFoundException {
        try {
            return vpnConfig.getCaptureRulesConfig();
        } catch (NotFoundException e) {
            return MoboConfigInstance.get().getGlobal().getZtna().getCaptureRules();
        }
    }

    @Override
    public DnsCaptureConfig getDnsCaptureConfig() throws NotFoundException {
        try {
            return vpnConfig.getDnsCaptureConfig();
        } catch (NotFoundException e) {
            return MoboConfigInstance.get().getGlobal().getZtna().getDnsCapture();
        }
    }

    @Override
    public OpenVpnServersConfig getOpenVpnServersConfig() throws NotFoundException {
        try {
            return vpnConfig.getOpenVpnServersConfig();
        } catch (NotFoundException e) {
            return MoboConfigInstance.get().getGlobal().getZtna().getOpenVpnServers();
        }
    }

    @Override
    public OutsideProtocolConfig getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol protocol) throws NotFoundException {
        try {
            return vpnConfig.getOutsideProtocolConfig(protocol);
        } catch (NotFoundException e) {
            return MoboConfigInstance.get().getGlobal().getZtna().getOutsideProtocol(protocol);
        }
    }

    @Override
    public void setProxyAddress(String address, int port)
    {
        String prevAddr = null;
        int prevPort;

        try {
            prevAddr = getAddress2();
            // getPort is reached only when a local IP is stored. Any missing value leaves prevPort
            // at -1, so the next comparison reports a change.
            prevPort = getPort();
        } catch (NotFoundException e) {
            prevPort = -1;
        }

        if (TextUtils2.equalsNullSafe(prevAddr, address, false) && prevPort == port) {
            logger.debug("VPN overrides unchanged, localIp={}, mtu={}", address, port);
        } else {
            logger.warn("VPN overrides updating: localIp={}->{} mtu={}->{}", prevAddr, address, prevPort, port);
            prefs.putString(PrefKey.VPN_OVERRIDE_LOCALIP, address);
            prefs.putInt(PrefKey.VPN_OVERRIDE_MTU, port);
            // localIpIsIpv4 is refreshed only on a change. Calls that change nothing leave the
            // flag as it was.
            localIpIsIpv4 = InetHelper.isIpv4(address);
            vpnConfig.onOverridesChanged();
        }
    }

    @Override
    public boolean supportsDns(InetHelper.DnsProtocol protocol) {
        // True only after the latest setDnsEnabled call reported success, for any protocol.
        return dnsGood != null && dnsGood;
    }

    @Override
    public boolean isAllowed(DnsRouteMap.Route route, boolean isCell, ValueGetter<NetworkController.RequestTarget, Object> notifyBlockPageCb,
                             ConnectionType activeConnection, ConnectionType defaultConnection,
                             AddressValidity activeAddrValidity, AddressValidity defaultConnAddrValidity)
    {
        // The base class decides first. A route it left unblocked is expected to be disallowed,
        // which the check below asserts.
        boolean allowed = super.isAllowed(route, isCell, notifyBlockPageCb, activeConnection, defaultConnection, activeAddrValidity, defaultConnAddrValidity);

        if (!route.isBlocked()) {
            Preconditions2.check(!allowed);

            // A simulated block makes the route allowed. The base call is then repeated so it sees
            // the route's new blocked response, and its result is ignored.
            allowed = simulateBlock(route, isCell);
            if (allowed) {
                super.isAllowed(route, isCell, notifyBlockPageCb, activeConnection, defaultConnection, activeAddrValidity, defaultConnAddrValidity);
            }
        }

        try {
            Message dnsResponse = route.getResponseMessageOf(isCell);
            // A blocked route records the domain and its block page addresses and notifies with
            // the domain URL. An unblocked Wi-Fi response clears that state, while an unblocked
            // cellular response leaves it unchanged.
            if (route.isBlocked() || !isCell) {
                    try {
                        String domain = route.getQueryName();
                        if (route.isBlocked()) {
                            addBlockedDomain(domain);
                            recordBlockPages(domain, dnsResponse);
                            notifyBlockPage(dnsResponse, notifyBlockPageCb, false, true);
                        }
                        else if (!isCell) {
                            removeBlockedDomain(domain);
                            removeBlockPage(domain);
                        }
                    } catch (NotFoundException e) {
                        Preconditions2.reportException(e);
                    }
            }

            ByteBuffer[] dnsBuffer = new ByteBuffer[] {route.getResponseBuffer(isCell)};

            // A message whose domain has a capture rule is kept as is, after its answers have
            // become dynamic rules. Only other messages are checked for records to rewrite.
            if (!captureDnsMessage(dnsResponse)) {
                Message[] dnsMsg = new Message[] {dnsResponse};

                if (rewriteCapturedMessage(activeConnection, defaultConnection, activeAddrValidity, defaultConnAddrValidity, dnsBuffer, dnsMsg)) {
                    // The rewritten message and buffer replace the route's response for this
                    // network, and the route becomes allowed.
                    route.setResponse(isCell, dnsBuffer[0], dnsMsg[0]);
                    allowed = true;
                }
            }

            // The rcode is read from the original response, not from a rewritten one. An error
            // rcode is reported and passed to route.swapError.
            if (reportRcodeError(dnsResponse)) {
                route.swapError(true, isCell);
            }
        } catch (NotFoundException e) {
            // A missing response message skips all of the handling above, and allowed keeps its
            // earlier value.
            Preconditions2.reportException(e);
        }

        return allowed;
    }

    @Override
    public ProxyApi getConfig() {
        return vpnConfig;
    }

    @Override
    public boolean processDnsResponse(boolean ipv6, Map<String, InetHelper.DnsQueryType> dnsQueries, AddressValidity remoteValidity,
                                      int originalTransactId, Message[] responseHolderMut) {
        CaptureRulesConfig rules;

        try {
            rules = getCaptureRulesConfig();

            // Without capture rules the holder is left untouched, and the caller handles the query
            // normally.
            if (rules == null || !rules.hasCaptureRules()) return false;
        } catch (NotFoundException e) {
            return false;
        }

        // The queries are checked in map order. The first domain that leads to a decision ends the
        // method, and a NotFoundException only skips to the next domain.
        for (Map.Entry<String, InetHelper.DnsQueryType> entry : dnsQueries.entrySet()) {
            String domain = entry.getKey();

            try {
                if (isDnsCaptureDomain(domain)) {
                    InetAddress mockAddress = null;
                    try {
                        // The family comes from the ipv6 argument, and the TTL comes from
                        // DnsCaptureConfig. If building the answer fails, the address is released
                        // again, so a failed query does not keep a mock IP.
                        mockAddress = allocateMockIp(ipv6, domain);
                        int ttl = getDnsCaptureConfig().getTtl();
                        Message mockResponse = InetHelper.createAnswerResponse(
                                originalTransactId,
                                0, 0,
                                domain,
                                mockAddress,
                                1, ttl);
                        logger.debug("DNS capture response: {}", mockResponse);
                        responseHolderMut[0] = mockResponse;
                        return true;
                    } catch (TextParseException e) {
                        logger.error("DNS capture failed: host={} addr={} {}", domain, mockAddress, e.getMessage());
                        releaseMockAddress(mockAddress);
                        throw new NotFoundException(e);
                    }
                } else if (matchesDomainRule(domain)) {
                    // For a rule domain without mock CIDRs, queries of the family the local IP
                    // lacks, and HTTPS queries, get NXDOMAIN. For example, with localIpIsIpv4 true
                    // an AAAA query gets NXDOMAIN, while an A query returns false and is resolved
                    // normally.
                    if (localIpIsIpv4 && entry.getValue() == InetHelper.DnsQueryType.AAAA
                            || !localIpIsIpv4 && entry.getValue() == InetHelper.DnsQueryType.A
                            || entry.getValue() == InetHelper.DnsQueryType.HTTPS) {
                        responseHolderMut[0] = InetHelper.createRcodeMessage(originalTransactId, Rcode.NXDOMAIN, 0);
                        logger.debug("DNS: captured {} query for {}, returning NXDOMAIN", entry.getValue(), entry.getKey());
                        return true;
                    }
                    return false;
                }
            } catch (NotFoundException e) {
                logger.info("DNS capture bypassed: host={} {}", domain, e.getMessage());
                continue;
            }
        }

        return false;
    }

    @Override
    public String getAddress2() throws NotFoundException {
        String address = prefs.getString(PrefKey.VPN_OVERRIDE_LOCALIP);
        // An empty stored value counts as absent, just like a missing one.
        if (TextUtils2.isEmpty2(address)) throw new NotFoundException("No local ip found.");
        return address;
    }

    @Override
    public Set getExcludedApps() {
        Set routes = null;

        // Encryption or disabled whitelist routing gives the default routes. Otherwise the set is
        // built from the DNS routes, the static rule CIDRs, the learned host routes and the
        // intercept routes.
        if (isEncryptionActive() || !shouldRouteWhitelist()) {
            routes = Constants.getDefaultRoutes();
        } else {
            routes = new HashSet();

            // Since shouldRouteWhitelist is true here, isInitialized is true only with a routing
            // override or with ZTNA on and domain rules, and only then are DNS routes added.
            if (isInitialized()) {
                routes.addAll(Constants.getDnsRoutes());
            }

            try {
                CaptureRulesConfig captureRules = getCaptureRulesConfig();

                for (CaptureRuleConfig rule : captureRules.getCaptureRules()) {
                    try {
                        // Each family is added only when its text is non-empty. A
                        // NotFoundException for one family does not stop the other family or the
                        // next rule.
                        if (TextUtils2.isNotEmpty(rule.getIpv4())) {
                            routes.add(rule.getIpv4Cidr());
                        }
                    } catch (NotFoundException e) {
                        // continue
                    }

                    try {
                        if (TextUtils2.isNotEmpty(rule.getIpv6())) {
                            routes.add(rule.getIpv6Cidr());
                        }
                    } catch (NotFoundException e) {

                    }
                }
            } catch (NotFoundException e) {
                // no capture rules configured
            }

            routes.addAll(dynamicRules.getDynamicRoutes());

            routes.addAll(getInterceptRoutes());
        }

        return routes;
    }

    public void recordBlockPages(String domain, Message dnsMsg) {
        Set newBlockPageIps = new HashSet();

        for (Record r : dnsMsg.getSection(Section.ANSWER)) {
            // Only A and AAAA answers with non-empty rdata text are recorded. An address that is
            // already stored for the domain is not registered again.
            if (r.getType() == Type.A || r.getType() == Type.AAAA) {
                String addr = r.rdataToString();

                if (addr.length() > 0) {
                    synchronized (blockPagesByDomain) {
                        Set ips = (Set) blockPagesByDomain.get(domain);

                        if (ips == null) {
                            ips = new HashSet();
                        }

                        if (ips.add(addr)) {
                            newBlockPageIps.add(addr);
                            logger.warn("BLOCK: added block page for domain {}/{}", domain, ips);
                            // Each new block page address also becomes a global proxy bypass,
                            // while the map lock is held.
                            addBlockPageBypass(addr);
                        }

                        // The put runs on every address, so the first address of a domain creates
                        // its entry.
                        blockPagesByDomain.put(domain, ips);
                    }
                }
            }
        }

        if (!newBlockPageIps.isEmpty()) {
            // All new addresses are registered with vpnConfig in one call, after the lock is
            // released.
            vpnConfig.addInterceptIps(newBlockPageIps);
        }
    }

    @Override
    public InetHelper.DnsProtocol getDnsProtocol() throws NotFoundException {
        return getDefaultDnsProtocol();
    }

    @Override
    public void setOutsideProtocolConfig(OutsideProtocolConfig outsideProtocol) {
        vpnConfig.setConfig(outsideProtocol);
    }

    public void addBlockedDomain(String domain)
    {
        if (domain != null && blockedDomains.add(domain)) {
            logger.warn("BLOCK: added blocked domain {}/{}", domain, blockedDomains);
        }
    }

    public void addBlockPageBypass(String blockAddr)
    {
        try {
            // Invalid input is logged. The address still stays recorded as a block page and an
            // intercept IP.
            MoboConfigInstance.get().getGlobal().addProxyBypass(blockAddr);
        } catch (InvalidInputException e) {
            logger.error("BLOCK: invalid IP for block page, ignoring: {}", blockAddr);
        }
    }

    public boolean isAddressRecord(Record r) {
        return r.getType() == Type.A || r.getType() == Type.AAAA;
    }

    /**
     * Returns true whenever it returns normally, whether or not domain rules exist or any capture
     * rules are configured.
     */
    public final boolean checkDomainRules() {
        try {
            CaptureRulesConfig allRules = getCaptureRulesConfig();

            if (allRules.hasRulesForDomains()) {
                Platform.isGoogle();
            }
        } catch (NotFoundException e) {
        }

        return true;
    }

    public final void addDynamicIpRule(boolean ipv6, String ipAddr, CaptureRuleConfig rule) {
        // A TTL of 5 is used when no DnsCaptureConfig is available.
        int ttl = 5;

        try {
            ttl = getDnsCaptureConfig().getTtl();
        } catch (NotFoundException e) {
            // keep the default ttl
        }

        CaptureRuleConfig dynamicIpRule = new CaptureRuleConfig();

        try {
            if (ipv6) {
                dynamicIpRule.setIpv6(ipAddr + "/128");
            } else {
                dynamicIpRule.setIpv4(ipAddr + "/32");
            }
        } catch (InvalidInputException e) {
            // An address the config rejects is reported, and no dynamic rule is stored for it.
            Preconditions2.checkWithMessage(false, "Invalid CIDR/IP: " + ipAddr);
            return;
        }

        dynamicIpRule.setPorts(rule.getPorts());
        dynamicIpRule.setOutsideProtocol(rule.getOutsideProtocol());
        dynamicIpRule.setForwardMode(rule.getForwardMode());
        // The rule is keyed by the address text and tied to the domain of the matched rule, so
        // pruneRules can remove it later.
        dynamicRules.addRule(rule, ipAddr, new DynamicIpCaptureRulesConfig.DynamicIpCaptureRule(dynamicIpRule, ttl));
    }


    @Override
    public boolean isInitialized()
    {
        if (hasRoutingOverride(prefs, settings)) {
            return true;
        }

        if (!shouldRouteWhitelist()) {
            return true;
        }

        try {
            if (settings.isZtnaOn() && getCaptureRulesConfig().hasRulesForDomains()) {
                return true;
            }
        } catch (NotFoundException e) {
            // no capture rules configured
        }

        return false;
    }

    @Override
    public InetHelper.DnsProtocol getDefaultDnsProtocol() throws NotFoundException {
        DnsProtocolConfig dnsConfig = DnsProtocolConfig.getDnsProtocolConfig(prefs,
                network.getConnectionType());
        return InetHelper.DnsProtocol.fromName(dnsConfig.getProtocol());
    }

    /**
     * Holds the per-IP capture rules learned from DNS answers. ipRules and domainIps are both read
     * and written only while holding the ipRules lock.
     */
    public static class DynamicRuleTable {

        public final Map<String, DynamicIpCaptureRulesConfig.DynamicIpCaptureRule> ipRules = new HashMap();
        /**
         * Holds one IP per domain, the last one added. A later answer for the same domain
         * overwrites the mapping.
         */
        public final Map<String, String> domainIps = new HashMap();
        public final ProxyApi routeConfig;

        public DynamicRuleTable(ProxyApi vpnConfig)
        {
            routeConfig = vpnConfig;
        }

        public void addRule(CaptureRuleConfig domainRule, String ip, DynamicIpCaptureRulesConfig.DynamicIpCaptureRule rule)
        {
            Map replaceIpRules = null;

            synchronized (ipRules) {
                // Only a first rule for an IP triggers a new config push. Replacing the rule of a
                // known IP, for example with a new TTL, pushes nothing.
                if (ipRules.put(ip, rule) == null) {
                    replaceIpRules = new HashMap(ipRules);
                }

                domainIps.put(domainRule.getDomain(), ip);
            }

            if (replaceIpRules != null) {
                // The snapshot was copied under the lock, and setConfig runs outside it.
                routeConfig.setConfig(new DynamicIpCaptureRulesConfig(replaceIpRules));
            }
        }

        public CaptureRuleConfig findRule(InetAddress dst, int port, CaptureRuleConfig.ForwardMode ipFwdMode, CaptureRuleConfig.NetworkProtocol pfwdMode)
                throws NotFoundException
        {
            synchronized (ipRules) {
                String ip = dst.getHostAddress();
                // The key is the textual address of dst, which must equal the text that addRule
                // stored.
                DynamicIpCaptureRulesConfig.DynamicIpCaptureRule dynRule = (DynamicIpCaptureRulesConfig.DynamicIpCaptureRule) ipRules.get(ip);

                if (dynRule != null) {
                    // Expired rules are removed lazily here, and the lookup then falls through to
                    // NotFoundException.
                    if (dynRule.isExpired()) {
                        logger.debug("Capture rule expired and removed for ip={}", ip);
                        ipRules.remove(ip);
                    } else {
                        CaptureRuleConfig rule = dynRule.getRule();
                        Preconditions2.check(rule.isDestinationMatch(dst));

                        // A live rule that does not match port or modes also ends in
                        // NotFoundException, so findAddressCaptureRule tries the static rules
                        // next.
                        if (rule.matches(dst, port, ipFwdMode, pfwdMode)) {
                            logger.debug("Capture rule matched domain-based IP: {}", dst);
                            return rule;
                        }
                    }
                }
            }

            throw new NotFoundException();
        }

        public Collection getDynamicRoutes()
        {
            Collection dynamicRoutes;
            synchronized (ipRules) {
                // The keys are copied under the lock and parsed outside it. Unparseable entries
                // are logged and left out.
                dynamicRoutes = new HashSet(ipRules.keySet());
            }

            Collection cidrRoutes = new HashSet(dynamicRoutes.size());

            for (String r : (Collection<String>) dynamicRoutes) {
                try {
                    if (InetHelper.isIpv4(r)) {
                        cidrRoutes.add(new CIDRUtils(r + "/32"));
                    } else {
                        cidrRoutes.add(new CIDRUtils(r + "/128"));
                    }
                } catch (UnknownHostException e) {
                    logger.error("Invalid IP, ignoring: {} {}", r, e.getMessage());
                }
            }

            return cidrRoutes;
        }

        public void pruneRules(final CaptureRulesConfig rulesConfig) {
            TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
                @Override
                public void run() {
                    synchronized (ipRules) {
                        // Without any domain rules left, every learned IP and mapping is dropped.
                        if (!ipRules.isEmpty()) {
                            if (!rulesConfig.hasRulesForDomains()) {
                                ipRules.clear();
                                domainIps.clear();
                            } else {
                                // drop the dynamic IP rules of domains that no longer have a capture rule
                                for (String domain : new HashSet<String>(domainIps.keySet())) {

                                    boolean ipRuleRemoved = false;
                                    try {
                                        rulesConfig.getCaptureRule(domain, 0, null, null);
                                    } catch (NotFoundException e) {
                                        String ip = domainIps.get(domain);

                                        if (ip != null) {
                                            logger.debug("vpnroutes: removed domain capture rule {}", domain);

                                            if (ipRules.remove(ip) != null) {
                                                ipRuleRemoved = true;
                                            }

                                            Preconditions2.check(ipRuleRemoved);
                                            Preconditions2.check(ip.equals(domainIps.remove(domain)));

                                            // remove any other domains mapped to the same IP
                                            for (Iterator<Map.Entry<String, String>> i = domainIps
                                                    .entrySet().iterator(); i.hasNext(); ) {
                                                Map.Entry<String, String> entry = i.next();

                                                // Example: with {a→X, b→X} and a losing its rule, X
                                                // leaves ipRules and both a and b leave domainIps.
                                                // When the loop reaches b, get returns null and b is
                                                // skipped.
                                                if (entry.getValue().equals(ip)) {
                                                    i.remove();
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

    }
}
