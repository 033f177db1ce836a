/*
 * Holds the settings for forwarding traffic through a compressing proxy, and answers per-request
 * questions from them. The no-arg constructor sets the defaults. The copy constructor first sets
 * the same defaults and then copies most fields from the source. Three pieces of state are built
 * from raw arrays: the bypass subnet set, the compiled app patterns and the protocol lookup set.
 * validate(), setProxyBypass() and setForwardProtocols() build them, so isProxyBypassAddress,
 * isExcludedRequest and isProtocolForwarded find nothing until one of these has run. The proxy
 * hostname comes from one of two region-keyed maps, chosen by isMaxCompression and looked up by
 * serverRegion.
 */
package com.velledex.common.config;

import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.InvalidInputException;

import app.headers.ConnectionCallback;
import app.headers.Headers2.HeaderName;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.CidrSubnet;

import app.problemreport.AutoSecureController;

import org.slf4j.Logger;

import app.activation.NetworkUtils2;
import app.core.TextUtils2;

import app.cache3.CacheSettings;

public class DataCompressionProxyForwardingConfig implements MoboConfigBase {

  private static final long serialVersionUID = -2737279692994673893L;

  /*
   * Local addresses (loopback addresses, RFC 1918 site-local addresses) used by
   * initializeProxyBypassSubnets() as implicit proxy bypass entries.
   */
  private static final String[] LOCAL_PROXY_BYPASS_CIDRS = {"127.0.0.0/8",
      // IANA IPv4
      // loopback
      "10.0.0.0/8", // RFC 1918 site-local, class A
      "172.16.0.0/12", // RFC 1918 site-local, class B
      "192.168.0.0/16", // RFC 1918 site-local, class C
  };

  // Digest auth build flag
  public static final boolean DEV_ENABLE_DIGEST_AUTH = false;

  /* Config data */
  private NetworkUtils2 serverRegion;

  private boolean enableForwarding;
  private boolean enableForwardingCellularOnly;
  private boolean forceEnable;
  @Deprecated private boolean enableProxyAuth;
  @Deprecated private boolean enableMoboProxyAuth;
  /**
   * Standard proxy hostnames keyed by region. getProxyHostname reads it with serverRegion when
   * isMaxCompression is false, and returns null if that region has no entry.
   */
  private Map<NetworkUtils2, String> proxyHostnameMap;
  /**
   * Hostnames used when isMaxCompression is true. It has the same region keys as proxyHostnameMap
   * in the defaults.
   */
  private Map<NetworkUtils2, String> maxProxyHostnameMap;
  private int proxyPort;
  /**
   * Left null by default, and then getProxyPort(String) falls back to proxyPort for every
   * protocol.
   */
  private Integer proxyPortHttps;
  private boolean useSSL;
  private boolean isMaxCompression;
  private String proxyAuthHeader;
  @Deprecated private String moboProxyAuthHeader;
  private String moboDcpResponseHeader;
  private int forwardingErrorBackoffMS;
  private int consecutiveErrorsForBackoff;
  private int accessibilityTestTimeoutMS;
  private int accessibilityTestIntervalMS;
  private String dcpTestUserAgent;
  private int testRetryDelayMS;
  private int testRetryMax;
  /**
   * Checked by isRetryableStatusCode with a linear scan. A null array means no status code is
   * retryable.
   */
  private int[] retryableStatusCodes;
  private int timeoutThresholdMS;
  private long idleValidConnectionTimeoutMS;
  protected NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests;
  private String[] forwardProtocols;
  /**
   * Final, so the copy constructor, validate() and setForwardProtocols() can only refill it in
   * place, never replace it. forwardProtocols alone is only the raw array and is not consulted by
   * isProtocolForwarded.
   */
  private final Set<String> forwardProtocolsSet;
  private AuthRequesterConfig auth;

  /*
   * The ProxyBypass property takes a list of CIDR subnets whose addresses skip proxying.
   */
  private String[] proxyBypass;

  /* publicly exposed helpers */
  private boolean accessible;
  /**
   * Stays null until initializeProxyBypassSubnets runs. Until then, isProxyBypassAddress returns
   * false for every address and addProxyBypassSubnetChecked cannot add to it.
   */
  private Set<CidrSubnet> proxyBypassSubnets;

  private RequestMatcherConfig[] excludes;
  private String[] excludedApps;
  /**
   * Compiled forms of excludedApps, filled only by createExcludedAppsRegEx through validate() or
   * copied from another config. It is not rebuilt by setExcludedApps.
   */
  private List<Pattern> excludedAppsRegEx;

  /** Is data compressed and forwarded by the proxy server(s)? */
  private boolean compressing;

  /**
   * Sets only raw defaults. proxyBypassSubnets stays null and forwardProtocolsSet stays empty, so
   * a new instance must be validated before its lookups give results.
   */
  public DataCompressionProxyForwardingConfig() {
    serverRegion = NetworkUtils2.AUTO;
    enableForwarding = true;
    enableForwardingCellularOnly = false;
    forceEnable = false;
    enableProxyAuth = false;
    enableMoboProxyAuth = true;
    proxyHostnameMap = new HashMap<NetworkUtils2, String>();
    maxProxyHostnameMap = new HashMap<NetworkUtils2, String>();
    proxyPort = 80;
    useSSL = false;
    isMaxCompression = false;
    proxyAuthHeader =
        "ps=YOUR_PS_TOKEN, "
            + "sid=YOUR_SESSION_ID, b=2125, p=114, c=android";
    moboProxyAuthHeader = "MoboProxy YOUR_AUTH_TOKEN";
    moboDcpResponseHeader = "x-mobo-proxy";
    // 30 * 1000 is 30000 ms, the same unit suffix used by the other timing fields below.
    forwardingErrorBackoffMS = 30 * 1000;
    consecutiveErrorsForBackoff = 5;
    accessibilityTestTimeoutMS = 5 * 1000;
    accessibilityTestIntervalMS = 60 * 1000;
    dcpTestUserAgent = "mobo-dcp-tester";
    testRetryDelayMS = 5 * 1000;
    testRetryMax = 6;
    retryableStatusCodes = new int[] {504};

    timeoutThresholdMS = 30000;
    // TimeUnit converts 30 seconds to 30000 ms, the same value as timeoutThresholdMS but held as a
    // long.
    idleValidConnectionTimeoutMS = TimeUnit.SECONDS.toMillis(30);

    excludes = new RequestMatcherConfig[0];
    excludedApps = new String[] {"org.zwanoo.android.speedtest", "com.birdstep.android.cm",
        "com.HBO", "com.hbo.hbonow", "com.nperf.tester",};
    excludedAppsRegEx = new ArrayList<Pattern>();
    nonSecureRetryRequests = null;
    forwardProtocols = new String[] {"http"};
    forwardProtocolsSet = new HashSet<String>();
    auth = new AuthRequesterConfig();

    // Real server endpoints:
    this.proxyHostnameMap.put(NetworkUtils2.AUTO, "dcp.vendor.example");
    this.proxyHostnameMap.put(NetworkUtils2.US_WEST, "dcp-usw.vendor.example");
    this.proxyHostnameMap.put(NetworkUtils2.US_EAST, "dcp-use.vendor.example");
    this.proxyHostnameMap.put(NetworkUtils2.EU, "dcp-eu.vendor.example");
    this.proxyHostnameMap.put(NetworkUtils2.ASIA_PACIFIC, "dcp-ap.vendor.example");
    this.proxyHostnameMap.put(NetworkUtils2.QA, "dcp-qa.vendor.example");
    this.proxyHostnameMap.put(NetworkUtils2.DEV, "dcp-dev.vendor.example");

    // Public aliases for regions
    this.proxyHostnameMap.put(NetworkUtils2.US, "dcp.vendor.example");
    this.proxyHostnameMap.put(NetworkUtils2.CA_CENTRAL, "dcp-cac.vendor.example");

    this.maxProxyHostnameMap.put(NetworkUtils2.AUTO, "dcp-max.vendor.example");
    this.maxProxyHostnameMap.put(NetworkUtils2.US_WEST, "dcp-max-usw.vendor.example");
    this.maxProxyHostnameMap.put(NetworkUtils2.US_EAST, "dcp-max-use.vendor.example");
    this.maxProxyHostnameMap.put(NetworkUtils2.EU, "dcp-max-eu.vendor.example");
    this.maxProxyHostnameMap.put(NetworkUtils2.ASIA_PACIFIC, "dcp-max-ap.vendor.example");
    this.maxProxyHostnameMap.put(NetworkUtils2.QA, "dcp-max-qa.vendor.example");
    this.maxProxyHostnameMap.put(NetworkUtils2.DEV, "dcp-max-dev.vendor.example");

    this.maxProxyHostnameMap.put(NetworkUtils2.US, "dcp-max.vendor.example");
    this.maxProxyHostnameMap.put(NetworkUtils2.CA_CENTRAL, "dcp-max-cac.vendor.example");
  }

  /** Copy constructor */
  public DataCompressionProxyForwardingConfig(final DataCompressionProxyForwardingConfig other) {
    // Defaults for fields that are not copied below
    serverRegion = NetworkUtils2.AUTO;
    enableForwarding = true;
    enableForwardingCellularOnly = false;
    forceEnable = false;
    enableProxyAuth = false;
    enableMoboProxyAuth = true;
    proxyHostnameMap = new HashMap<NetworkUtils2, String>();
    maxProxyHostnameMap = new HashMap<NetworkUtils2, String>();
    proxyPort = 80;
    useSSL = false;
    isMaxCompression = false;
    proxyAuthHeader =
        "ps=YOUR_PS_TOKEN, "
            + "sid=YOUR_SESSION_ID, b=2125, p=114, c=android";
    moboProxyAuthHeader = "MoboProxy YOUR_AUTH_TOKEN";
    moboDcpResponseHeader = "x-mobo-proxy";
    forwardingErrorBackoffMS = 30 * 1000;
    consecutiveErrorsForBackoff = 5;
    accessibilityTestTimeoutMS = 5 * 1000;
    accessibilityTestIntervalMS = 60 * 1000;
    dcpTestUserAgent = "mobo-dcp-tester";
    testRetryDelayMS = 5 * 1000;
    testRetryMax = 6;
    retryableStatusCodes = new int[] {504};
    timeoutThresholdMS = 30000;
    idleValidConnectionTimeoutMS = TimeUnit.SECONDS.toMillis(30);
    excludes = new RequestMatcherConfig[0];
    excludedApps = new String[] {"org.zwanoo.android.speedtest", "com.birdstep.android.cm",
        "com.HBO", "com.hbo.hbonow", "com.nperf.tester",};
    excludedAppsRegEx = new ArrayList<Pattern>();
    nonSecureRetryRequests = null;
    forwardProtocols = new String[] {"http"};
    forwardProtocolsSet = new HashSet<String>();
    auth = new AuthRequesterConfig();

    // Deep copy the server hostname maps
    for (NetworkUtils2 r : other.proxyHostnameMap.keySet()) {
      this.proxyHostnameMap.put(r, other.proxyHostnameMap.get(r));
    }
    for (NetworkUtils2 r : other.maxProxyHostnameMap.keySet()) {
      this.maxProxyHostnameMap.put(r, other.maxProxyHostnameMap.get(r));
    }

    // Fields not copied below keep the defaults set above: retryableStatusCodes,
    // timeoutThresholdMS, idleValidConnectionTimeoutMS and accessible. Any new field must be added
    // here if copies should carry it.
    serverRegion = other.getServerRegion();
    enableForwarding = other.enableForwarding;
    enableProxyAuth = other.enableProxyAuth;
    enableMoboProxyAuth = other.enableMoboProxyAuth;
    proxyPort = other.proxyPort;
    useSSL = other.useSSL;
    isMaxCompression = other.isMaxCompression;
    enableForwardingCellularOnly = other.enableForwardingCellularOnly;
    proxyAuthHeader = other.proxyAuthHeader;
    moboProxyAuthHeader = other.moboProxyAuthHeader;
    moboDcpResponseHeader = other.moboDcpResponseHeader;
    forceEnable = other.forceEnable;
    proxyPortHttps = other.proxyPortHttps;
    // auth and the forwardProtocols array are assigned by reference, so both instances share those
    // objects.
    auth = other.auth;
    forwardProtocols = other.forwardProtocols;
    // Fills the final set in place with the source's derived protocols. A source that was never
    // validated passes on an empty set even though its forwardProtocols array is copied.
    forwardProtocolsSet.addAll(other.forwardProtocolsSet);

    // Deep copy the proxy bypass array
    if (other.proxyBypass != null) {
      // The new array holds the same String references, which are immutable, so the two configs'
      // bypass lists are independent.
      proxyBypass = new String[other.proxyBypass.length];
      System.arraycopy(other.proxyBypass, 0, proxyBypass, 0, other.proxyBypass.length);
    }

    // Must run after proxyBypass is copied, because it builds the subnet set from the local ranges
    // plus this instance's proxyBypass.
    this.initializeProxyBypassSubnets();

    forwardingErrorBackoffMS = other.forwardingErrorBackoffMS;
    consecutiveErrorsForBackoff = other.consecutiveErrorsForBackoff;

    // Deep copy the excludes array
    if (other.excludes != null) {
      // System.arraycopy copies element references, so the new array is separate but its matcher
      // objects are shared with the source.
      this.excludes = new RequestMatcherConfig[other.excludes.length];
      System.arraycopy(other.excludes, 0, this.excludes, 0, other.excludes.length);
    }

    accessibilityTestTimeoutMS = other.accessibilityTestTimeoutMS;
    accessibilityTestIntervalMS = other.accessibilityTestIntervalMS;
    dcpTestUserAgent = other.dcpTestUserAgent;
    testRetryDelayMS = other.testRetryDelayMS;
    testRetryMax = other.testRetryMax;

    // Deep copy the excluded apps array
    if (other.excludedApps != null) {
      this.excludedApps = new String[other.excludedApps.length];
      System.arraycopy(other.excludedApps, 0, this.excludedApps, 0, other.excludedApps.length);
    }
    // Copies the already compiled patterns instead of recompiling, so the copy matches apps the
    // same way as the source without a validate() call.
    excludedAppsRegEx.addAll(other.excludedAppsRegEx);

    // Deep copy the nonsecure retry redirects array
    if (other.nonSecureRetryRequests != null) {
      // Only the array is new; the prompt config objects inside are shared with the source.
      nonSecureRetryRequests = new NonSecureDCPRetryPromptConfig[other.nonSecureRetryRequests.length];
      System.arraycopy(other.nonSecureRetryRequests, 0, nonSecureRetryRequests, 0,
          other.nonSecureRetryRequests.length);
    }

    compressing = other.compressing;
  }

  /**
   * Appends to excludedAppsRegEx and does not clear it first, so each call adds another compiled
   * pattern per entry. On Apple platforms nothing is compiled, and isExcludedRequest then never
   * excludes by app name.
   */
  private void createExcludedAppsRegEx() {
    if (!Platform.isApple()) {
      if (this.excludedApps != null) {
        for (String app : this.excludedApps) {
          try {
            // Each entry is a regular expression, not a literal name: a dot matches any character,
            // so the entry "a.b" also matches "aXb". Entries that fail to compile are skipped.
            excludedAppsRegEx.add(Pattern.compile(app));
          } catch (Throwable t) {
            // Ignore entries that are not valid patterns
          }
        }
      }
    }
  }

  /**
   * A missing User-Agent header becomes "" through nullToEmpty, so it matches only if
   * dcpTestUserAgent is itself "". If dcpTestUserAgent is null, nothing matches.
   */
  private boolean isDcpTesterUserAgent(ConnectionCallback request) {
    return request.getHeaders() != null
        && TextUtils2.nullToEmpty(request.getHeaders().getFirst(HeaderName.USER_AGENT)).equals(
            this.dcpTestUserAgent);
  }

  // CHECKSTYLE:OFF
  public static boolean isAnyConfigForceEnable() {
    // Reads the three forwarding configs from the global singleton and returns true if any one of
    // them has forceEnable set.
    GlobalConfig global = MoboConfigInstance.get().getGlobal();
    return global.getProxyForwardingConfig().isForceEnable()
        || global.getDcpForwardingAlternate().isForceEnable()
        || global.getDcpForwarding().isForceEnable();
  }

  // CHECKSTYLE:ON

  public static boolean isWifiPrivacyEnabled(DataCompressionProxyForwardingConfig dcpConfig,
      CacheSettings cacheSettings, AutoSecureController autoSecureController, String requestHost,
      String responseContentType, boolean displayHighIntercept) {
    // All of these must hold: forwarding on, SSL on, the host either matches the cache settings
    // for this content type or is a secured host, and displayHighIntercept is false. For example,
    // a secured host with forwarding and SSL on but displayHighIntercept true gives false.
    return dcpConfig.isEnableForwarding()
        && dcpConfig.isUseSSL()
        && (cacheSettings.matchesPair(requestHost, responseContentType) || autoSecureController
            .isSecuredHost(requestHost)) && !displayHighIntercept;
  }

  /**
   * Unlike addProxyBypassSubnetChecked, it drops a subnet string that fails to parse without any
   * sign to the caller. initializeProxyBypassSubnets relies on this so one bad entry does not stop
   * the rest.
   */
  public void addProxyBypassSubnet(final String subnet) {
    try {
      addProxyBypassSubnetChecked(subnet);
    } catch (InvalidInputException e) {}
  }

  /**
   * Precondition: initializeProxyBypassSubnets must already have built proxyBypassSubnets.
   */
  public void addProxyBypassSubnetChecked(final String subnet) throws InvalidInputException {
    this.proxyBypassSubnets.add(new CidrSubnet(subnet));
  }

  /** Strips the proxy auth headers unless the request carries the DCP tester user agent. */
  public ConnectionCallback cleanNonDcpRequest(final ConnectionCallback request) {
    // A null request, or one with no headers, is returned unchanged. Tester requests keep their
    // auth headers so they can reach the proxy authenticated.
    if (request != null && request.getHeaders() != null && !isDcpTesterUserAgent(request)) {
      request.getHeaders().clearHeader(HeaderName.MOBO_PROXY_AUTHORIZATION);
      request.getHeaders().clearHeader(HeaderName.CHROME_PROXY);
    }
    return request;
  }

  /** Print debug info */
  public void debugDump(final Logger logger) {
    // The string is built only when debug logging is on, to avoid the map-to-array work otherwise.
    if (logger.isDebugEnabled()) {
      final StringBuilder b = new StringBuilder(this.toString());

      // Dumps the same map that getProxyHostname would read, chosen by isMaxCompression.
      if (this.isMaxCompression) {
        b.append(" serverRegion=");
        b.append(this.serverRegion.toString());
        b.append(" maxProxyHostnameMap keys=");
        b.append(Arrays.toString(this.maxProxyHostnameMap.keySet().toArray(new NetworkUtils2[0])));
        b.append(" maxProxyHostnameMap values=");
        b.append(Arrays.toString(this.maxProxyHostnameMap.values().toArray(new String[0])));
      } else {
        b.append(" serverRegion=");
        b.append(this.serverRegion.toString());
        b.append(" proxyHostnameMap keys=");
        b.append(Arrays.toString(this.proxyHostnameMap.keySet().toArray(new NetworkUtils2[0])));
        b.append(" proxyHostnameMap values=");
        b.append(Arrays.toString(this.proxyHostnameMap.values().toArray(new String[0])));
      }

      logger.debug(b.toString());
    }
  }

  public int getAccessibilityTestIntervalMS() {
    return accessibilityTestIntervalMS;
  }

  public int getAccessibilityTestTimeoutMS() {
    return accessibilityTestTimeoutMS;
  }

  public AuthRequesterConfig getAuth() {
    return auth;
  }

  public int getConsecutiveErrorsForBackoff() {
    return consecutiveErrorsForBackoff;
  }

  public String getDcpTestUserAgent() {
    return dcpTestUserAgent;
  }

  public String[] getExcludedApps() {
    return excludedApps;
  }

  public RequestMatcherConfig[] getExcludes() {
    return excludes;
  }

  public String[] getForwardProtocols() {
    return forwardProtocols;
  }

  public int getForwardingErrorBackoffMS() {
    return forwardingErrorBackoffMS;
  }

  public long getIdleValidConnectionTimeoutMS() {
    return idleValidConnectionTimeoutMS;
  }

  /**
   * Always reads the max map, whatever isMaxCompression is. It returns null when serverRegion has
   * no entry there.
   */
  public String getMaxProxyHostname() {
    return this.maxProxyHostnameMap.get(this.serverRegion);
  }

  public Map<NetworkUtils2, String> getMaxProxyHostnameMap() {
    return maxProxyHostnameMap;
  }

  public String getMoboDcpResponseHeader() {
    return moboDcpResponseHeader;
  }

  public String getMoboProxyAuthHeader() {
    return moboProxyAuthHeader;
  }

  /**
   * Return the prompt config to serve for a nonsecure request, or null if SSL is turned off or no
   * config matches.
   *
   * @param requestHost
   * @return
   */
  public NonSecureDCPRetryPromptConfig getNonSecureRetryPromptConfig(String requestHost,
      ConnectionCallback request) {

    // With SSL off, no prompt is offered, even if configs are present.
    if (!useSSL) {
      return null;
    }

    if (nonSecureRetryRequests != null) {
      // Configs are tried in array order and the first one that produces prompt HTML for this host
      // and request wins, so an earlier broad config hides later ones.
      for (NonSecureDCPRetryPromptConfig config : nonSecureRetryRequests) {
        if (config.getPromptHtmlForRequest(requestHost, request) != null) {
          return config;
        }
      }
    }

    return null;
  }

  public NonSecureDCPRetryPromptConfig[] getNonSecureRetryRequests() {
    return nonSecureRetryRequests;
  }

  public String getProxyAuthHeader() {
    return proxyAuthHeader;
  }

  public String[] getProxyBypass() {
    return proxyBypass;
  }

  public String getProxyHostname() {
    // For example, with serverRegion EU and isMaxCompression true, the EU entry of
    // maxProxyHostnameMap is returned.
    return (this.isMaxCompression ? this.maxProxyHostnameMap : this.proxyHostnameMap)
        .get(this.serverRegion);
  }

  public Map<NetworkUtils2, String> getProxyHostnameMap() {
    return proxyHostnameMap;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public Integer getProxyPortHttps() {
    return proxyPortHttps;
  }

  public int[] getRetryableStatusCodes() {
    return retryableStatusCodes;
  }

  public NetworkUtils2 getServerRegion() {
    return serverRegion;
  }

  public int getTestRetryDelayMS() {
    return testRetryDelayMS;
  }

  public int getTestRetryMax() {
    return testRetryMax;
  }

  public int getTimeoutThresholdMS() {
    return timeoutThresholdMS;
  }

  public void initializeProxyBypassSubnets() {
    // A fresh set replaces any earlier one, so subnets added by hand through addProxyBypassSubnet
    // are lost on each rebuild.
    this.proxyBypassSubnets = new HashSet<CidrSubnet>();

    // The local ranges go in first and are always present. Configured entries can only add to them
    // and cannot remove them.
    for (String proxyBypassAddress : LOCAL_PROXY_BYPASS_CIDRS) {
      this.addProxyBypassSubnet(proxyBypassAddress);
    }

    if (proxyBypass != null) {
      for (String listString : proxyBypass) {
        this.addProxyBypassSubnet(listString);
      }
    }
  }

  public boolean isAccessible() {
    return accessible;
  }

  public boolean isAuthCustomMoboHeader() {
    // Returns true when enableMoboProxyAuth is set. Otherwise it returns true only when the auth
    // requester's request header name equals the mobo proxy authorization header name, and false
    // if auth or its requests is null.
    if (!enableMoboProxyAuth
        && (auth == null
            || auth.getRequests() == null
            || !HeaderName.MOBO_PROXY_AUTHORIZATION.toString().equals(auth.getRequests().getHeader()))) {
      return false;
    }

    return true;
  }

  public boolean isAuthHttpDigest() {
    return AuthRequesterConfig.SupportedProtocols.HTTPDIGEST.toString().equals(auth.getProtocol());
  }

  public boolean isCompressing() {
    return compressing;
  }

  public boolean isEnableForwarding() {
    return enableForwarding;
  }

  public boolean isEnableForwardingCellularOnly() {
    return enableForwardingCellularOnly;
  }

  @Deprecated
  public boolean isEnableMoboProxyAuth() {
    return enableMoboProxyAuth;
  }

  @Deprecated
  public boolean isEnableProxyAuth() {
    return enableProxyAuth;
  }

  /* Config accessor convenience methods */
  public boolean isExcludedRequest(final String host, final ConnectionCallback request,
      final String appName) {
    // Request matchers are checked before the excluded apps, and the first match ends the
    // search.
    if (this.excludes != null && request != null) {
      for (RequestMatcherConfig exclude : excludes) {
        if (exclude.isMatch(true, host, request.getHeaderString(), request.getBodyText())) {
          return true;
        }
      }
    }

    // A null or empty app name skips the pattern check.
    if (appName != null && appName.length() > 0) {
      // The app's name must match a whole excludedApps pattern (compiled by validate()).
      for (Pattern app : this.excludedAppsRegEx) {
        // matches() needs the whole app name to match, so a pattern that matches only a prefix
        // does not exclude the app.
        if (app.matcher(appName).matches()) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isForceEnable() {
    return forceEnable;
  }

  public boolean isMaxCompression() {
    return isMaxCompression;
  }

  public boolean isProtocolForwarded(String protocol) {
    // This is an exact, case-sensitive lookup, and it is empty until validate(),
    // setForwardProtocols() or the copy constructor fills it.
    return forwardProtocolsSet.contains(protocol);
  }

  public boolean isProxyBypassAddress(final InetAddress address) {
    if (this.proxyBypassSubnets == null) {
      return false;
    }

    // Any matching subnet ends the search, so the order of the set does not affect the result.
    for (CidrSubnet subnet : this.proxyBypassSubnets) {
      try {
        if (subnet.contains(address)) {
          return true;
        }
      } catch (IllegalArgumentException e) {
        // Ignore address family does not match exception
      }
    }

    return false;
  }

  public boolean isRetryableStatusCode(final int statusCode) {
    // With the default {504}, a 504 status is retryable and a 502 status is not.
    if (this.retryableStatusCodes != null) {
      for (int statusCodeItem : this.retryableStatusCodes) {
        if (statusCodeItem == statusCode) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isUseSSL() {
    return useSSL;
  }

  public boolean requestHasBypassCookie(final ConnectionCallback request) {
    // The request must have headers, because getHeaders() is dereferenced before any null check.
    final String cookies = request.getHeaders().getFirst(HeaderName.COOKIE);

    if (cookies != null) {
      if (this.nonSecureRetryRequests != null) {
        for (NonSecureDCPRetryPromptConfig config : this.nonSecureRetryRequests) {
          // A plain substring test on the whole Cookie header: a bypass name "bp" is also found in
          // "xbp=1" or inside another cookie's value.
          if (config.getPromptHtml() != null && config.getPromptHtml().getBypassCookieName() != null
              && cookies.contains(config.getPromptHtml().getBypassCookieName())) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public void setAccessibilityTestIntervalMS(int accessibilityTestIntervalMS) {
    this.accessibilityTestIntervalMS = accessibilityTestIntervalMS;
  }

  public void setAccessibilityTestTimeoutMS(int accessibilityTestTimeoutMS) {
    this.accessibilityTestTimeoutMS = accessibilityTestTimeoutMS;
  }

  public void setAccessible(boolean accessible) {
    this.accessible = accessible;
  }

  public void setAuth(AuthRequesterConfig auth) {
    this.auth = auth;
  }

  public void setCompressing(boolean compressing) {
    this.compressing = compressing;
  }

  public void setConsecutiveErrorsForBackoff(int consecutiveErrorsForBackoff) {
    this.consecutiveErrorsForBackoff = consecutiveErrorsForBackoff;
  }

  public void setDcpTestUserAgent(String dcpTestUserAgent) {
    this.dcpTestUserAgent = dcpTestUserAgent;
  }

  public void setEnableForwarding(boolean enableForwarding) {
    this.enableForwarding = enableForwarding;
  }

  public void setEnableForwardingCellularOnly(boolean enableForwardingCellularOnly) {
    this.enableForwardingCellularOnly = enableForwardingCellularOnly;
  }

  @Deprecated
  public void setEnableMoboProxyAuth(boolean enableMoboProxyAuth) {
    this.enableMoboProxyAuth = enableMoboProxyAuth;
  }

  @Deprecated
  public void setEnableProxyAuth(boolean enableProxyAuth) {
    this.enableProxyAuth = enableProxyAuth;
  }

  public void setExcludedApps(String[] excludedApps) {
    this.excludedApps = excludedApps;
  }

  public void setExcludes(RequestMatcherConfig[] excludes) {
    // Stores a clone, so later changes to the caller's array do not alter this config.
    this.excludes = excludes.clone();
  }

  public void setForceEnable(boolean forceEnable) {
    this.forceEnable = forceEnable;
  }

  public void setForwardProtocols(String[] forwardProtocols) {
    this.forwardProtocols = forwardProtocols;
    // Clears the set before refilling it, unlike validate(). After this call the lookup set
    // reflects exactly the new array.
    forwardProtocolsSet.clear();
    forwardProtocolsSet.addAll(Arrays.asList(forwardProtocols));
  }

  public void setForwardingErrorBackoffMS(int forwardingErrorBackoffMS) {
    this.forwardingErrorBackoffMS = forwardingErrorBackoffMS;

  }

  public void setIdleValidConnectionTimeoutMS(long idleValidConnectionTimeoutMS) {
    this.idleValidConnectionTimeoutMS = idleValidConnectionTimeoutMS;
  }

  public void setIsMaxCompression(boolean isMaxCompression) {
    this.isMaxCompression = isMaxCompression;
  }

  /**
   * Merges into the existing map: regions in the input replace their entries, and the others keep
   * their current hostnames. Each key string is turned into a region with NetworkUtils2.valueOf.
   */
  public void setMaxProxyHostnameMap(Map<String, String> maxProxyHostnameMap) {
    for (Map.Entry<String, String> entry : maxProxyHostnameMap.entrySet()) {
      String r = entry.getKey();
      this.maxProxyHostnameMap.put(NetworkUtils2.valueOf(r), entry.getValue());
    }
  }

  public void setMoboDcpResponseHeader(String moboDcpResponseHeader) {
    this.moboDcpResponseHeader = moboDcpResponseHeader;
  }

  public void setMoboProxyAuthHeader(String moboProxyAuthHeader) {
    this.moboProxyAuthHeader = moboProxyAuthHeader;
  }

  public void setNonSecureRetryRequests(NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests) {
    this.nonSecureRetryRequests = nonSecureRetryRequests;
  }

  public void setProxyAuthHeader(String proxyAuthHeader) {
    this.proxyAuthHeader = proxyAuthHeader;
  }

  public void setProxyBypass(String[] proxyBypass) {
    // Rebuilds the subnet set at once, so lookups reflect the new list without a validate() call.
    this.proxyBypass = proxyBypass;
    this.initializeProxyBypassSubnets();
  }

  public void setProxyHostnameMap(Map<String, String> proxyHostnameMap) {
    for (Map.Entry<String, String> entry : proxyHostnameMap.entrySet()) {
      String r = entry.getKey();
      this.proxyHostnameMap.put(NetworkUtils2.valueOf(r), entry.getValue());
    }
  }

  /**
   * Keeps the caller's map object itself, so later changes through either reference are seen by
   * both.
   */
  public void setProxyHostnameMapDirectly(Map<NetworkUtils2, String> proxyHostnameMap) {
    this.proxyHostnameMap = proxyHostnameMap;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setProxyPortHttps(Integer proxyPortHttps) {
    this.proxyPortHttps = proxyPortHttps;
  }

  public void setRetryableStatusCodes(int[] retryableStatusCodes) {
    this.retryableStatusCodes = retryableStatusCodes;
  }

  public void setServerRegion(NetworkUtils2 region) {
    this.serverRegion = region;
  }

  public void setTestRetryDelayMS(int testRetryDelayMS) {
    this.testRetryDelayMS = testRetryDelayMS;
  }

  public void setTestRetryMax(int testRetryMax) {
    this.testRetryMax = testRetryMax;
  }

  public void setTimeoutThresholdMS(int timeoutThresholdMS) {
    this.timeoutThresholdMS = timeoutThresholdMS;
  }

  public void setUseSSL(boolean useSSL) {
    this.useSSL = useSSL;
  }

  @Override
  public String toString() {
    // The hostname shown is picked the same way as in getProxyHostname.
    return "DCPConfig: enableForwarding=" + enableForwarding + " proxyHostname="
        + (this.isMaxCompression ? this.maxProxyHostnameMap : this.proxyHostnameMap)
            .get(this.serverRegion) + " proxyPort=" + proxyPort + " useSSL=" + useSSL;
  }

  /**
   * General use request decorator: updates request according to its properties. <p>
   */
  @Deprecated
  public ConnectionCallback updateDcpRequest(final ConnectionCallback conn) {
    // With the FIXED protocol, the configured header name and value are always set, whatever the
    // other auth flags say.
    if (AuthRequesterConfig.SupportedProtocols.FIXED.toString().equals(auth.getProtocol())) {
      conn.getHeaders().setHeader(auth.getRequests().getHeader(), auth.getRequests().getValue());
    } else {
      // Add extra headers for the remote proxy to use if the auth
      // requester hasn't already done so.
      if (this.isEnableMoboProxyAuth()) {
        // After adding the mobo header it returns at once. The proxy auth header is therefore
        // added only when mobo auth is off or the request already carried a mobo header.
        if (conn.getHeaders().getFirst(HeaderName.MOBO_PROXY_AUTHORIZATION) == null) {
          conn.getHeaders().setHeader(HeaderName.MOBO_PROXY_AUTHORIZATION, this.getMoboProxyAuthHeader());
          return conn;
        }
      }

      if (this.isEnableProxyAuth()) {
        if (conn.getHeaders().getFirst(HeaderName.CHROME_PROXY) == null) {
          conn.getHeaders().setHeader(HeaderName.CHROME_PROXY, this.getProxyAuthHeader());
        }
      }
    }

    return conn;
  }

  /**
   * Config validation.
   *
   * @throws IllegalArgumentException
   */
  @Override
  public void validate() throws IllegalArgumentException {
    // Nested configs are validated first, so if one of them throws, the derived subnet, pattern
    // and protocol state below is left as it was.
    if (excludes != null) {
      for (RequestMatcherConfig requestConfig : excludes) {
        requestConfig.validate();
      }
    }
    if (nonSecureRetryRequests != null) {
      for (NonSecureDCPRetryPromptConfig requestConfig : nonSecureRetryRequests) {
        requestConfig.validate();
      }
    }

    // Turn proxy bypass cidrs into subnet objects
    this.initializeProxyBypassSubnets();
    // Compile the excluded app patterns
    this.createExcludedAppsRegEx();
    // The set is added to and never cleared here, so protocols put in by earlier calls stay. A
    // copied config starts with the protocols already in the source's set.
    forwardProtocolsSet.addAll(Arrays.asList(forwardProtocols));
  }

  public int getProxyPort(String protocol) {
    // All three must hold: an HTTPS port is set, the protocol is in the case-sensitive forwarded
    // set, and it equals "https" ignoring case. With set {"http","https"} and port 443, "https"
    // gives 443, while "HTTPS" is not in the set and gets proxyPort.
    if (proxyPortHttps != null && isProtocolForwarded(protocol) && "https".equalsIgnoreCase(protocol)) {
      return proxyPortHttps;
    } else {
      return proxyPort;
    }
  }
}
