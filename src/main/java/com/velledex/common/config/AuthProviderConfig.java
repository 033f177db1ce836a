package com.velledex.common.config;

import com.velledex.common.config.OutsideProtocolConfig.OutsideProtocol;
import com.velledex.common.config.SetupInputConfig.SetupInputConfigField;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.core.TextUtils2;

/**
 * Settings for one authentication provider; validate() must run before isValidApiDomain relies on
 * the compiled restrictApiDomain pattern.
 */
public class AuthProviderConfig implements MoboConfigBase {
	public enum Calls {
		REQUEST_ACTIVATION_INVITE("requestinvite"), 
		REGISTER("register"), 
		CONFIGURE("configure"), 
		AUTHORIZE("authorize"), 
		ROTATEKEY("rotatekey"), 
		REPORT("report"), 
		OFFNETTEST("offnettest"), 
		DISCOVERDOT("discoverdot"), 
		POLICY("policy"), 
		PROBLEMREPORT("problemReport"),
		CLIENTINTEGRITYCHECK("clientIntegrityCheck");
		
		private final String _name;
		
		private Calls(final String name) {
			_name = name;
		}

		/**
		 * get calls by name (string).
		 * @param name name of call
		 * @return enum
		 */
		public static Calls fromName(final String name) {
			// Matches on the wire name from toString(), not the enum constant name, so
			// "problemReport" is case-sensitive.
			for (final Calls call : values()) {
				if (call.toString().equals(name)) {
					return call;
				}
			}
			// Unknown names throw rather than return null, so callers never see a null Calls.
			throw new IllegalStateException("Calls not found for name=" + name);
		}

		@Override
		public String toString() {
			return _name;
		}
	}

	/**
	 * Compares provider types ignoring case across all configured providers; false when none are
	 * configured.
	 */
	public static boolean isAuthProviderPresent(final String providerType) {
		for (final AuthProviderConfig moboAuthProviderConfig :MoboConfigInstance.get().getGlobal().getAuthProviders().values()) {
			if (moboAuthProviderConfig.getType().equalsIgnoreCase(providerType)) {
				return true;
			}
		}
		return false;
	}

	private AutoActivationConfig autoActivation = new AutoActivationConfig();

	private String[] apiDomainSuffixes = new String[0];

	private String[] proxyDomainSuffixes = new String[0];
	
	private String restrictApiDomain = "(?i).*\\.akamaiapis\\.net";
	/**
	 * Stays null until validate() or setRestrictApiDomain compiles it, and until then
	 * isValidApiDomain accepts every domain.
	 */
	private Pattern restrictApiDomainPattern;

	private String softwareVersionPrefix = "";

	private String[] onNetBlockingServiceNames = new String[0];

	private Map<SetupInputConfigField, String> defaultRegistrationValues = new HashMap<SetupInputConfigField, String>();

	private String onNetBlockingTXTKey = null;

	private String onNetBlockingServiceType = "";

	private String tunnelProtocol = OutsideProtocol.NONE.name();
	
	private OutsideProtocol parsedTunnelProtocol = null;
	
	private boolean clearAuthRemoveVpn = false;

	private boolean allowPersistentActivation = true;

	private String onNetBlockingServiceDomain = "";

	private WebApiConfig api = new WebApiConfig();

	private String type = "";

	public WebApiConfig getApi() {
		return api;
	}
	
	public String[] getApiDomainSuffixes() {
		return apiDomainSuffixes;
	}

	public AutoActivationConfig getAutoActivation() {
		return autoActivation;
	}

	public Map<SetupInputConfigField, String> getDefaultRegistrationValues() {
		return defaultRegistrationValues;
	}

	public String getOnNetBlockingServiceDomain() {
		return onNetBlockingServiceDomain;
	}

	public String[] getOnNetBlockingServiceNames() {
		return onNetBlockingServiceNames;
	}

	public String getOnNetBlockingServiceType() {
		return onNetBlockingServiceType;
	}

	public String getOnNetBlockingTXTKey() {
		return onNetBlockingTXTKey;
	}
	
	public String[] getProxyDomainSuffixes() {
		return proxyDomainSuffixes;
	}

	public String getRestrictApiDomain() { 
		return restrictApiDomain; 
	}

	/**
	 * An unset, null or empty prefix is reported as NotFoundException instead of returning an
	 * empty string.
	 */
	public String getSoftwareVersionPrefix() throws NotFoundException {
		if (TextUtils2.nullToEmpty(softwareVersionPrefix).length() == 0) {
			throw new NotFoundException("no softwareVersionPrefix");
		} else {
			return softwareVersionPrefix;
		}
	}

	public OutsideProtocol getTunnelProtocol() {
		// The cached value is reused only while it still names the current tunnelProtocol string,
		// ignoring case.
		if (parsedTunnelProtocol != null && parsedTunnelProtocol.name().equalsIgnoreCase(tunnelProtocol)) {
			return parsedTunnelProtocol;
		} else {
			try {
				// A name that OutsideProtocol.lookup rejects surfaces as an unchecked
				// IllegalArgumentException.
				parsedTunnelProtocol = OutsideProtocol.lookup(tunnelProtocol);
				return parsedTunnelProtocol;
			} catch (NotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public String getType() {
		return type;
	}

	public boolean isAllowPersistentActivation() {
		return allowPersistentActivation;
	}

	public boolean isClearAuthRemoveVpn() {
		return clearAuthRemoveVpn;
	}
	
	/**
	 * @param apiDomain domain to check
	 * @return true if no restriction pattern is set or the given apiDomain matches our restrict domain regex 
	 */
	public boolean isValidApiDomain(final String apiDomain) {
		// A null apiDomain with a compiled pattern throws, because Matcher requires a non-null
		// input.
		return restrictApiDomainPattern == null || restrictApiDomainPattern.matcher(apiDomain).matches();
	}

	public void setAllowPersistentActivation(boolean allowPersistentActivation) {
		this.allowPersistentActivation = allowPersistentActivation;
	}

	public void setApi(WebApiConfig api) {
		this.api = api;
	}

	public void setApiDomainSuffixes(String[] apiDomainSuffixes) {
		this.apiDomainSuffixes = apiDomainSuffixes;
	}

	public void setAutoActivation(AutoActivationConfig autoActivation) {
		this.autoActivation = autoActivation;
	}

	public void setClearAuthRemoveVpn(boolean clearAuthRemoveVpn) {
		this.clearAuthRemoveVpn = clearAuthRemoveVpn;
	}

	public void setDefaultRegistrationValues(Map<SetupInputConfigField, String> defaultRegistrationValues) {
		this.defaultRegistrationValues = defaultRegistrationValues;
	}

	public void setOnNetBlockingServiceDomain(String onNetBlockingServiceDomain) {
		this.onNetBlockingServiceDomain = onNetBlockingServiceDomain;
	}

	public void setOnNetBlockingServiceNames(String[] onNetBlockingServiceNames) {
		this.onNetBlockingServiceNames = onNetBlockingServiceNames;
	}

	public void setOnNetBlockingServiceType(String onNetBlockingServiceType) {
		this.onNetBlockingServiceType = onNetBlockingServiceType;
	}

	public void setOnNetBlockingTXTKey(String onNetBlockingTXTKey) {
		this.onNetBlockingTXTKey = onNetBlockingTXTKey;
	}
	
	public void setProxyDomainSuffixes(String[] proxyDomainSuffixes) {
		this.proxyDomainSuffixes = proxyDomainSuffixes;
	}

	public void setRestrictApiDomain(String domainPattern) {
	  restrictApiDomain = domainPattern;
	  // Compiles eagerly, so an invalid regex throws PatternSyntaxException here rather than in
	  // validate(), and a null argument throws before the pattern is replaced.
	  restrictApiDomainPattern = Pattern.compile(domainPattern);
	}

	public void setSoftwareVersionPrefix(String softwareVersionPrefix) {
		this.softwareVersionPrefix = softwareVersionPrefix;
	}

	public void setTunnelProtocol(String tunnelProtocol) {
		this.tunnelProtocol = tunnelProtocol;
		// Clears the cache so the next getTunnelProtocol parses the new string.
		this.parsedTunnelProtocol = null;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// A null or empty type is rejected because isAuthProviderPresent compares providers by
		// type.
		if (TextUtils2.nullToEmpty(type).isEmpty()) {
			throw new IllegalArgumentException("AuthProviderConfig missing type name");
		}
		autoActivation.validate();
		// An empty restrictApiDomain leaves any previously compiled pattern in place.
		if (TextUtils2.isNotEmpty(restrictApiDomain)) {
		  try {
		    restrictApiDomainPattern = Pattern.compile(restrictApiDomain);
		  } catch (PatternSyntaxException e) {
		    // Converted so every validation failure reaches the caller as IllegalArgumentException
		    // with the bad regex in the message.
		    throw new IllegalArgumentException("Invalid restrictApiDomainPattern "+restrictApiDomain+": "+e.getMessage());
		  }
		}
	}

	public void setTunnelProtocol(OutsideProtocol parsedTunnelProtocol) {
		this.parsedTunnelProtocol = parsedTunnelProtocol;
		// Keeps the string form in step with the cached enum so getTunnelProtocol reuses it; a
		// null argument throws here.
		this.tunnelProtocol = parsedTunnelProtocol.name();
	}

}
