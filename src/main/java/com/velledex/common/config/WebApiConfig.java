/*
 * Holds the settings for calling a web API: a default hostname and timeout, a list of CA
 * fingerprints, a cellular fallback flag and a map of per-call endpoint settings keyed by call id.
 * The per-call lookups take the call's own hostname or timeout when it is set, and fall back to
 * the top-level defaults otherwise. getCall is the strict lookup and throws NotFoundException for
 * an unknown id. validate checks nothing in either class.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashMap;
import java.util.Map;

import app.core.TextUtils2;

public class WebApiConfig implements MoboConfigBase {
	
	/**
	 * Settings for one call. The defaults are POST over https on port 443, with a 30000 ms timeout
	 * and an empty hostname and path.
	 */
	public static class WebApiEndpointConfig implements MoboConfigBase {
		private String method = "POST";
		private String protocol = "https";
		private int port = 443;
		private String hostname = "";
		private String path = "";
		private int timeoutMillis = 30000;
		
		
		public String getHostname() {
			return hostname;
		}
		
		public String getMethod() {
			return method;
		}
		
		public String getPath() {
			return path;
		}
		
		public int getPort() {
			return port;
		}
		
		public String getProtocol() {
			return protocol;
		}
		
		public int getTimeoutMillis() {
			return timeoutMillis;
		}
		
		public void setHostname(String hostname) {
			this.hostname = hostname;
		}
		
		public void setMethod(String method) {
			this.method = method;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		public void setPort(int port) {
			this.port = port;
		}
		
		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}
		
		public void setTimeoutMillis(int timeoutMillis) {
			this.timeoutMillis = timeoutMillis;
		}
		
		@Override
		public void validate() throws IllegalArgumentException {
			// Do nothing
		}
		
		
	}
	
	private String hostname = "";
	private String[] fingerprintsCA = new String[] {};
	private int timeoutMillis = 30000;
	private boolean fallbackCellular = true;
	/**
	 * Keyed by call id. setCalls refills this same map rather than replacing it, so a map returned
	 * earlier by getCalls sees the new contents.
	 */
	private Map<String, WebApiEndpointConfig> calls = new HashMap<String, WebApiConfig.WebApiEndpointConfig>();
	
	
	public WebApiEndpointConfig getCall(String callId) throws NotFoundException {
		final WebApiEndpointConfig rtn = calls.get(callId);
		if (rtn == null)
			throw new NotFoundException(callId + " not configured");
		return rtn;
	}
	
	public Map<String, WebApiEndpointConfig> getCalls() {
		return calls;
	}
	
	public String[] getFingerprintsCA() {
		return fingerprintsCA;
	}
	
	/**
	 * The call's hostname wins only when it is non-empty. An unknown callId, or a call whose
	 * hostname is empty, gets the top-level hostname instead.
	 */
	public String getHostname(String callId) {
		String rtn = null;
		final WebApiEndpointConfig callCfg = calls.get(callId);
		if (callCfg != null && !TextUtils2.nullToEmpty(callCfg.getHostname()).isEmpty()) {
			// If this specific call is tied to a hostname, that takes precedence
			rtn = callCfg.getHostname();
		}
		else
			rtn = hostname;
			
		return rtn;
	}
	
	/**
	 * The call's timeout wins only when it is positive. For example, a call set to 0 (or an
	 * unknown callId) gets the top-level timeoutMillis, which is 30000 by default.
	 */
	public int getTimeoutMillis(String callId) {
		int rtn;
		final WebApiEndpointConfig callCfg = calls.get(callId);
		if (callCfg != null && callCfg.getTimeoutMillis() > 0)
			rtn = callCfg.getTimeoutMillis();
		else
			rtn = this.timeoutMillis;
			
		return rtn;
	}
	
	public boolean isFallbackCellular() {
		return fallbackCellular;
	}
	
	/**
	 * Entries are copied into the existing map, so changes the caller later makes to the argument
	 * map do not reach this config.
	 */
	public void setCalls(Map<String, WebApiEndpointConfig> calls) {
		this.calls.clear();
		this.calls.putAll(calls);
	}
	
	public void setFallbackCellular(boolean fallbackCellular) {
		this.fallbackCellular = fallbackCellular;
	}
	
	public void setFingerprintsCA(String[] fingerprintsCA) {
		this.fingerprintsCA = fingerprintsCA;
	}
	
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	
	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
	
	public String getHostname() {
		return hostname;
	}
	
	public int getTimeoutMillis() {
		return timeoutMillis;
	}
	
	@Override
	public void validate() throws IllegalArgumentException {
	}
	
}
