package com.velledex.common.config;

/**
 * Settings for how outgoing requests carry authorization and how an unauthorized reply is
 * recognized.
 */
public class AuthRequesterConfig implements MoboConfigBase {
	public enum SupportedProtocols {
		HTTPDIGEST("httpdigest"), 
		CUSTOM("custom"), 
		FIXED("fixed");

		private final String _name;

		private SupportedProtocols(final String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}
	}

	/**
	 * Non-final, so changing it at runtime affects only instances created afterwards.
	 */
	public static long DEFAULT_REFRESHCHECKINTERVAL_MS = 10000;

	private AuthorizingRequestConfig requests = new AuthorizingRequestConfig();

	private String provider = "prod";

	/**
	 * Stored as the lowercase wire name from SupportedProtocols.toString(), not the enum constant
	 * name.
	 */
	private String protocol = SupportedProtocols.FIXED.toString();

	private UnauthorizedDetectionConfig noauth = new UnauthorizedDetectionConfig();

	private long refreshCheckIntervalMS = DEFAULT_REFRESHCHECKINTERVAL_MS;

	public UnauthorizedDetectionConfig getNoauth() {
		return noauth;
	}

	public String getProtocol() {
		return protocol;
	}
	
	public String getProvider() {
		return provider;
	}

	public long getRefreshCheckIntervalMS() {
		return refreshCheckIntervalMS;
	}

	public AuthorizingRequestConfig getRequests() {
		return requests;
	}
	
	public void setNoauth(UnauthorizedDetectionConfig noauth) {
		this.noauth = noauth;
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setRefreshCheckIntervalMS(long refreshCheckIntervalMS) {
		this.refreshCheckIntervalMS = refreshCheckIntervalMS;
	}

	public void setRequests(AuthorizingRequestConfig requests) {
		this.requests = requests;
	}

	/**
	 * No checks, so any protocol string or interval, including zero or negative, is accepted.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
	}

	/**
	 * Header name and value attached to authorized requests; the value defaults to a placeholder
	 * token.
	 */
	public static class AuthorizingRequestConfig implements MoboConfigBase {
		private String header = "x-mobo-proxy-authorization";

		private String value = "MoboProxy YOUR_PROXY_AUTH_TOKEN";

		public String getHeader() {
			return header;
		}

		public String getValue() {
			return value;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/**
	 * An unauthorized reply is recognized by header, extraHeader and status code, defaulting to
	 * HTTP 407 Proxy Authentication Required.
	 */
	public static class UnauthorizedDetectionConfig implements MoboConfigBase {
		private String header = "Proxy-Authenticate";

		/** for custom authentication protocols. */
		private String extraHeader = "x-mobo-auth";

		private int statusCode = 407;

		public String getExtraHeader() {
			return extraHeader;
		}

		public String getHeader() {
			return header;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public void setExtraHeader(String extraHeader) {
			this.extraHeader = extraHeader;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}
}
