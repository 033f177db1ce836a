/*
 * Describes one traffic capture rule: a target that is either a domain or an IPv4 or IPv6 CIDR
 * block, plus optional protocol and port lists, a forward mode and an outside protocol.
 * setDomainOrIp picks the target kind by trying to parse the string as a CIDR and clears the other
 * two kinds, and a leading dot makes a domain a suffix rule. matches combines the forward mode,
 * protocol, port and destination checks, with empty protocol or port arrays acting as wildcards.
 * Parsed CIDR blocks are cached on first use and dropped by the IP setters; validate requires a
 * target and a forward mode and fills in the suffix flag when it was never computed.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.apache.commons.StringUtils;
import com.velledex.net.CIDRUtils;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.InetHelper;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.Preconditions2;
import app.core.TextUtils2;

public class CaptureRuleConfig implements MoboConfigBase {
	private static final long serialVersionUID = -6866658543844614323L;

	/**
	 * lookup maps both 1 and 58 to ICMP, 6 to TCP and 17 to UDP; any other number throws
	 * InvalidInputException.
	 */
	public enum NetworkProtocol {
		TCP, UDP, ICMP;

		/**
		 * Looks up the protocol by its IP protocol number.
		 */
		public static NetworkProtocol lookup(int number) throws InvalidInputException {
			switch (number) {
			case 1:
			case 58:
				return ICMP;
			case 6:
				return TCP;
			case 17:
				return UDP;
			default:
				throw new InvalidInputException("Unsupported protocol " + number);
			}
		}
	}

	public enum ForwardMode {
		IP, 
		L4;
	}

	/**
	 * Never assigned here, so it holds the int default 0; isPortMatch treats a query port equal to
	 * it as matching every rule.
	 */
	public static int PORT_WILDCARD;
	/**
	 * Starts as an empty array, so a new rule matches every protocol until setProtocols is called;
	 * ports below behave the same way.
	 */
	private NetworkProtocol[] protocols = new NetworkProtocol[0];
	private int[] ports = new int[0];
	private String ipv4;
	private String ipv6;
	private CIDRUtils ipv4Cidr;
	private CIDRUtils ipv6Cidr;

	private String domain;
	/**
	 * Null means the suffix flag was never computed; validate uses that to decide whether to run
	 * setDomain again, and setDomain always leaves it non-null.
	 */
	private Boolean isDomainSuffix = null;
	private OutsideProtocolConfig.OutsideProtocol outsideProtocol;
	private ForwardMode forwardMode;
	
	public CaptureRuleConfig() {
	}

	/**
	 * Returns the ipv6 or ipv4 strings of the given rules in list order, skipping rules where that
	 * string is blank, so domain-only rules contribute nothing.
	 */
	public static List<String> getCidrs(List<CaptureRuleConfig> configs, boolean ipv6) {
		List<String> ips = new ArrayList<>();
		for (CaptureRuleConfig captureRuleConfig : configs) {
			String ip = ipv6 ? captureRuleConfig.getIpv6() : captureRuleConfig.getIpv4();
			if(StringUtils.isNotBlank(ip)) {
				ips.add(ip);
			}
		}
		return ips;
	}

	/**
	 * Create a config for a domain or IP. Will automatically create domain suffix
	 * rule when the domain starts with a dot, otherwise it performs exact matches
	 * 
	 * @param domainOrIp
	 * 	Some string that is a domain or an IP, the config will be set accordingly
	 */
	public CaptureRuleConfig(String domainOrIp,ForwardMode forwardMode, OutsideProtocolConfig.OutsideProtocol outsideProtocol) throws InvalidInputException {
		if (TextUtils2.isEmpty2(domainOrIp)) {
			throw new InvalidInputException(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.ztnaCapturedDomainsIpsErrorEmpty.name()));
		}
		setDomainOrIp(domainOrIp);
		this.forwardMode = forwardMode;
		this.outsideProtocol = outsideProtocol;
	}

	private boolean isDomainMatch(String destination) {
		if (domain == null || destination == null) {
			return false;
		}

		// isDomainSuffix is a Boolean, so unboxing throws if it is still null. It is only set by
		// setDomain or by validate. A suffix matches the domain itself or a host ending in a dot
		// followed by the domain.
		if (isDomainSuffix) {
			// With domain "example.com" as a suffix rule, "example.com" and "mail.example.com"
			// match, but "badexample.com" does not because a dot must come before the domain.
			return destination.equals(domain) || destination.endsWith("." + domain);
		} else {
			return domain.equals(destination);
		}
	}

	private static String normalizeDomain(String url) {
		// Strips only one leading dot; a lone "." is returned as it is.
		if (url.length() > 1 && url.startsWith(".")) {
			return url.substring(1);
		}
		return url;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The getClass comparison means an instance of a subclass is never equal to a plain
		// CaptureRuleConfig.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		CaptureRuleConfig that = (CaptureRuleConfig) obj;

		// Arrays are compared element by element; isDomainSuffix and the cached CIDR objects are
		// not compared, so rules set from ".example.com" and from "example.com" compare equal.
		return new EqualsBuilder()
				.append(protocols, that.protocols)
				.append(ports, that.ports)
				.append(ipv4, that.ipv4)
				.append(ipv6, that.ipv6)
				.append(domain, that.domain)
				.append(outsideProtocol, that.outsideProtocol)
				.append(forwardMode, that.forwardMode)
				.isEquals();
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * The target is looked up in the order domain, ipv4, ipv6. When none is set, the precondition
	 * failure is reported, and if that call returns, NotFoundException is thrown.
	 */
	public String getDomainOrIp() throws NotFoundException {
		if (TextUtils2.isNotEmpty(domain)) {
			return domain;
		} else if (TextUtils2.isNotEmpty(ipv4)) {
			return ipv4;
		} else if (TextUtils2.isNotEmpty(ipv6)) {
			return ipv6;
		}
		Preconditions2.checkWithMessage(false, "Expecting one of domain, ipv4 or ipv6 are set, but neither is set.");
		throw new NotFoundException();
	}
	
	public ForwardMode getForwardMode() {
		return forwardMode;
	}

	public String getIpv4() {
		return ipv4;
	}

	/**
	 * The parsed CIDR is cached on first use. setIpv4 clears the cache, so a changed string is
	 * parsed again. An unparsable string is retried on every call.
	 */
	public CIDRUtils getIpv4Cidr() throws NotFoundException {
		if (ipv4 != null) {
			try {
				if (ipv4Cidr == null) {
					ipv4Cidr = new CIDRUtils(ipv4);
				}
			} catch (UnknownHostException e) {
				//nothing to do here, the getter will throw NotFound exception
			}
		}
		if (ipv4Cidr == null) {
			throw new NotFoundException("No IPv4 CIDR");
		}
		return ipv4Cidr;
	}

	public String getIpv6() {
		return ipv6;
	}

	/**
	 * Works like getIpv4Cidr, but for the ipv6 string and its own cache.
	 */
	public CIDRUtils getIpv6Cidr() throws NotFoundException {
		if (ipv6 != null) {
			try {
				if (ipv6Cidr == null) {
					ipv6Cidr = new CIDRUtils(ipv6);
				}
			} catch (UnknownHostException e) {
				//nothing to do here, the getter will throw NotFound exception
			}
		}
		
		if (ipv6Cidr == null) {
			throw new NotFoundException("No IPv6 CIDR");
		}
		return ipv6Cidr;
	}

	public OutsideProtocolConfig.OutsideProtocol getOutsideProtocol() {
		return outsideProtocol;
	}

	public int[] getPorts() {
		return ports;
	}

	public NetworkProtocol[] getProtocols() {
		return protocols;
	}

	public boolean hasIpRule() {
		return hasIpv4Rule() || hasIpv6Rule();
	}

	public boolean hasIpv4Rule() {
		return TextUtils2.isNotEmpty(ipv4);
	}

	public boolean hasIpv6Rule() {
		return TextUtils2.isNotEmpty(ipv6);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31)
				.append(protocols)
				.append(ports)
				.append(ipv4)
				.append(ipv6)
				.append(domain)
				.append(outsideProtocol)
				.append(forwardMode)
				.toHashCode();
	}

	public boolean isDestinationMatch(InetAddress address) {
		// Anything that is not an Inet4Address, including null, goes to the IPv6 check, which
		// returns false for any value that is not an Inet6Address.
		if (address instanceof Inet4Address) {
			return isIpv4Match(address);
		} else {
			return isIpv6Match(address);
		}
	}

	/**
	 * Checks domain matching for a destination.
	 *
	 * @param destination The configured domain is compared to this destination
	 * @return True if the configured domain matches the destination
	 */
	public boolean isDestinationMatch(String destination) {
		// The IP-address check runs only when Preconditions2 checking is enabled; otherwise an IP
		// string simply goes through the domain comparison and fails unless it equals the domain.
		if (Preconditions2.isCheckingEnabled()) {
			Preconditions2.check(!InetHelper.isIpAddress(destination));
		}
		return isDomainMatch(destination);
	}

	public boolean isIpv4Match(InetAddress address) {
		if (address instanceof Inet4Address) {
			try {
				// A missing or unparsable CIDR makes getIpv4Cidr throw NotFoundException, which is
				// turned into "no match" here.
				return getIpv4Cidr().isInRange(address);
			} catch (NotFoundException e) {
				return false;
			}
		}
		return false;
	}

	public boolean isIpv4Match(InetSocketAddress socketAddress) {
		// An unresolved InetSocketAddress returns a null address, which the overload above reports
		// as no match.
		return isIpv4Match(socketAddress.getAddress());
	}

	public boolean isIpv6Match(InetAddress address) {
		if (address instanceof Inet6Address) {
			try {
				return getIpv6Cidr().isInRange(address);
			} catch (NotFoundException e) {
				return false;
			}
		}
		return false;
	}

	public boolean isIpv6Match(InetSocketAddress socketAddress) {
		return isIpv6Match(socketAddress.getAddress());
	}

	public boolean isNetworkProtocolMatch(NetworkProtocol p) {
		// A null query protocol matches any rule, and a null or empty protocol list matches any
		// query protocol.
		if (protocols == null || protocols.length == 0 || p == null) {
			return true;
		} else {
			for (NetworkProtocol candidate : protocols) {
				if (candidate == p)
					return true;
			}
			return false;
		}
	}

	public boolean isPortMatch(int port) {
		// With ports {443}, port 443 matches, port 80 does not, and PORT_WILDCARD (0 unless
		// assigned) matches any rule.
		if (ports == null || ports.length == 0 || port == PORT_WILDCARD) {
			return true;
		} else {
			for (int candidate : ports) {
				if (candidate == port)
					return true;
			}
			return false;
		}
	}

	/**
	 * A rule without protocols and ports is a wildcard rule
	 */
	public boolean isWildcard() {
		// Only protocols and ports are considered; the destination and forward mode play no part.
		return (protocols == null || protocols.length == 0) 
				&& (ports == null || ports.length == 0);
	}
	
	/**
	 * A rule whose own forward mode is null matches only a null query mode.
	 */
	public boolean matches(Object destination, int port, ForwardMode forwardMode, NetworkProtocol protocol) {
		//A null forward mode matches any rule
		boolean forwardModeOkay = forwardMode == null || forwardMode == this.forwardMode;
		// The checks short-circuit left to right, so the destination cast is reached only when
		// mode, protocol and port pass; a destination that is not a String is cast to InetAddress,
		// and any other type throws ClassCastException.
		return forwardModeOkay 
				&& isNetworkProtocolMatch(protocol) 
				&& isPortMatch(port)
				&& (destination instanceof String ? isDestinationMatch((String)destination) : isDestinationMatch((InetAddress)destination));
	}

	/**
	 * ".example.com" becomes domain "example.com" with the suffix flag true, while "example.com"
	 * keeps the flag false; a lone "." is not treated as a suffix.
	 */
	public void setDomain(String domain) throws InvalidInputException {
		boolean isDomainSuffix = false;
		
		// If domain starts with a dot we match the suffix. For example ".example.com"
		// would match "mail.example.com".
		if (domain != null && domain.length() > 1 && domain.startsWith(".")) {
			isDomainSuffix = true;
			domain = normalizeDomain(domain);
		}
		setDomain(domain, isDomainSuffix);
	}
	
	/**
	 * Null clears the domain and sets the flag to false rather than null; an invalid domain throws
	 * before either field changes.
	 */
	public void setDomain(String domainSanitized, boolean isSuffix) throws InvalidInputException {
		if (domainSanitized == null) {
			this.domain = null;
			this.isDomainSuffix = false;
		} else {
			if (!InetHelper.isValidDomain(domainSanitized)) {
				throw new InvalidInputException("Invalid format");
			}
			this.domain = domainSanitized;
			this.isDomainSuffix = isSuffix;
		}
	}

	public void setDomainOrIp(String domainOrIp) throws InvalidInputException {
		if (TextUtils2.isEmpty2(domainOrIp)) {
			throw new InvalidInputException(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.ztnaCapturedDomainsIpsErrorEmpty.name()));
		}
		try {
			// CIDRUtils decides the target kind; if it throws, the string is treated as a domain.
			// A string that CIDRUtils accepts but setIpv4 or setIpv6 rejects also lands in the
			// catch and is tried as a domain.
			CIDRUtils block = new CIDRUtils(domainOrIp);
			if (block.isIpv4()) {
				setIpv4(domainOrIp);
				setIpv6(null);
			} else {
				setIpv6(domainOrIp);
				setIpv4(null);
			}
			setDomain(null);
		} catch (InvalidInputException | UnknownHostException e) {
			// The domain is set before the IP fields are cleared, so if it is rejected the
			// exception propagates with the IP fields as they were.
			setDomain(domainOrIp);
			setIpv6(null);
			setIpv4(null);
		}
	}


	public void setForwardMode(ForwardMode forwardMode) {
		this.forwardMode = forwardMode;
	}

	public void setIpv4(String cidr) throws InvalidInputException {
		// Clearing the cached CIDR makes the next getIpv4Cidr call parse the new string.
		if (cidr == null || InetHelper.isValidCidr(cidr)) {
			ipv4 = cidr;
			ipv4Cidr = null;
		} else {
			throw new InvalidInputException("Invalid CIDR: " + cidr);
		}
	}

	public void setIpv6(String cidr) throws InvalidInputException {
		if (cidr == null || InetHelper.isValidCidr(cidr)) {
			ipv6 = cidr;
			ipv6Cidr = null;
		} else {
			throw new InvalidInputException("Invalid CIDR: " + cidr);
		}
	}

	public void setOutsideProtocol(OutsideProtocolConfig.OutsideProtocol outsideProtocol) {
		this.outsideProtocol = outsideProtocol;
	}

	/**
	 * The array is stored by reference; null is accepted and treated as a wildcard by isPortMatch
	 * and isWildcard.
	 */
	public void setPorts(int[] ports) {
		this.ports = ports;
	}

	public void setProtocols(NetworkProtocol[] protocols) {
		this.protocols = protocols;
	}

	@Override
	public String toString() {
		return "CaptureRuleConfig{" + "protocols=" + Arrays.toString(protocols) + ", ports="
				+ Arrays.toString(ports) + ", ipv4=" + ipv4 + ", ipv6=" + ipv6
				+ ", domain='" + domain
				+ ", isDomainSuffix=" + isDomainSuffix + ", outsideProtocol=" + outsideProtocol + ", forwardMode=" + forwardMode + '}';
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// An IP string that is present but not a valid CIDR counts as absent here, so a rule whose
		// only target is an invalid ipv4 string fails with this message.
		if ((StringUtils.isBlank(ipv4) || !InetHelper.isValidCidr(ipv4))
				&& (StringUtils.isBlank(ipv6) || !InetHelper.isValidCidr(ipv6))
				&& StringUtils.isBlank(domain)) {
			throw new IllegalArgumentException("At least one of ipv4/ipv6/domain must be set");
		}
		if (forwardMode == null) {
			throw new IllegalArgumentException("Forward mode must be set");
		} else if (OutsideProtocolConfig.OutsideProtocol.OPENVPN.equals(outsideProtocol) && !ForwardMode.IP.equals(forwardMode)) {
			throw new IllegalArgumentException(OutsideProtocolConfig.OutsideProtocol.OPENVPN + " requires forward mode " + ForwardMode.IP);
		}

		//Enforce normalize domain and calculate suffix means if still needed
		if (isDomainSuffix == null && StringUtils.isNotBlank(domain)) {
			try {
				setDomain(domain);
			} catch(InvalidInputException e) {
				throw new IllegalArgumentException("Invalid domain " + domain, e);
			}
		}
	}

}
