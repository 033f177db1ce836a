package com.velledex.common.config;

import java.util.HashMap;
import java.util.Map;

import app.activation.NetworkUtils2;

/**
 * Proxy forwarding config whose default constructor replaces the inherited hostname map with one
 * entry per NetworkUtils2 value listed in setProxyMap.
 */
public class WifiPrivacyOnlyProxyForwardingConfig extends DataCompressionProxyForwardingAlternateConfig
{
	private static final long serialVersionUID = -8381439626256861516L;
	private boolean allowManageNetworksToSecure = true;
	private boolean allowManageServerLocation = true;
	
	/**
	 * Copy constructor: after the superclass copy, the hostname map and non-secure retry requests
	 * are set again from the clone through the setters.
	 */
	public WifiPrivacyOnlyProxyForwardingConfig(WifiPrivacyOnlyProxyForwardingConfig clone)
	{
		super(clone);
		setProxyHostnameMapDirectly(clone.getProxyHostnameMap());
		setNonSecureRetryRequests(clone.getNonSecureRetryRequests());
		allowManageNetworksToSecure = clone.allowManageNetworksToSecure;
		allowManageServerLocation = clone.allowManageServerLocation;
	}
	
	/**
	 * Builds a fresh map on each call and hands it over whole, so edits here never touch a map
	 * another instance already holds.
	 */
	private void setProxyMap()
	{
		Map<NetworkUtils2, String> proxyHostnameMap = new HashMap<>();
		// AUTO gets its own hostname like any other NetworkUtils2 key; a key left out of this map
		// has no entry at all.
		proxyHostnameMap.put(NetworkUtils2.AUTO, "wpp.provider.example");
		proxyHostnameMap.put(NetworkUtils2.US_WEST, "wpp-usw.provider.example");
		proxyHostnameMap.put(NetworkUtils2.US_EAST, "wpp-use.provider.example");
		proxyHostnameMap.put(NetworkUtils2.EU, "wpp-eu.provider.example");
		proxyHostnameMap.put(NetworkUtils2.ASIA_PACIFIC, "wpp-ap.provider.example");
		proxyHostnameMap.put(NetworkUtils2.QA, "wpp-qa.provider.example");
		proxyHostnameMap.put(NetworkUtils2.DEV, "wpp-dev.provider.example");
		proxyHostnameMap.put(NetworkUtils2.US, "wpp-us.provider.example");
		proxyHostnameMap.put(NetworkUtils2.CA_CENTRAL, "wpp-cac.provider.example");
		setProxyHostnameMapDirectly(proxyHostnameMap);
	}
	
	/**
	 * Whether or not the user is allowed to manage secure Wifi.
	 * 
	 * @return whether or not the user is allowed to manage secure Wifi
	 */
	public boolean isAllowManageNetworksToSecure()
	{
		return allowManageNetworksToSecure;
	}
	
	/**
	 * Whether or not the user is allowed to manage server location.
	 * 
	 * @return whether or not the user is allowed to manage server location
	 */
	public boolean isAllowManageServerLocation()
	{
		return allowManageServerLocation;
	}
	
	/**
	 * Sets whether or not the user is allowed to manage secure Wifi.
	 * 
	 * @param allowManageNetworksToSecure
	 *            whether or not the user is allowed to manage secure Wifi
	 */
	public void setAllowManageNetworksToSecure(boolean allowManageNetworksToSecure)
	{
		this.allowManageNetworksToSecure = allowManageNetworksToSecure;
	}
	
	/**
	 * Sets whether or not the user is allowed to manage the server location.
	 * 
	 * @param allowManageServerLocation
	 *            whether or not the user is allowed to manage the server location
	 */
	public void setAllowManageServerLocation(boolean allowManageServerLocation)
	{
		this.allowManageServerLocation = allowManageServerLocation;
	}
	
	/**
	 * Unlike the copy constructor, this always installs the fixed map from setProxyMap.
	 */
	public WifiPrivacyOnlyProxyForwardingConfig()
	{
		setProxyMap();
	}
}
