package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

/**
 * ZTNA (Zero Trust Network Access) configuration settings.
 */
public class ZtnaConfig implements MoboConfigBase
{
	private CaptureRulesConfig captureRules = null;
	private DnsCaptureConfig dnsCapture = null;
	private boolean enabled = true;
	private OpenVpnOutsideProtocolConfig openVpn = null;
	private OpenVpnServersConfig openVpnServers = null;
	private boolean allowWhitelistRouting = true;
	
	/**
	 * Capture rules for ZTNA whitelisting.
	 * 
	 * @return capture rules for ZTNA whitelisting
	 * @throws NotFoundException
	 *             if no capture rules are configured.
	 */
	public CaptureRulesConfig getCaptureRules() throws NotFoundException
	{
		if (null == captureRules)
		{
			throw new NotFoundException("No capture rules configured");
		}
		return captureRules;
	}
	
	/**
	 * DNS capture rules for ZTNA to capture DNS requests for whitelisting.
	 * 
	 * @return DNS capture rules for ZTNA
	 * @throws NotFoundException
	 *             if no capture rules are configured.
	 */
	public DnsCaptureConfig getDnsCapture() throws NotFoundException
	{
		if (null == dnsCapture)
		{
			throw new NotFoundException("No dns capture rules configured");
		}
		return dnsCapture;
	}
	
	/**
	 * Get the OpenVPN protocol settings.
	 * 
	 * @return the OpenVPN protocol settings
	 * @throws NotFoundException
	 *             if OpenVPN isn't configured.
	 */
	public OpenVpnOutsideProtocolConfig getOpenVpn() throws NotFoundException
	{
		if (null == openVpn)
		{
			throw new NotFoundException("No openvpn protocol configured");
		}
		return openVpn;
	}
	
	/**
	 * Throws instead of returning null, so callers that can tolerate absence should check
	 * isConfigured first or catch NotFoundException.
	 */
	public OpenVpnServersConfig getOpenVpnServers() throws NotFoundException
	{
		if (null == openVpnServers)
		{
			throw new NotFoundException("No OpenVpn servers configured");
		}
		return openVpnServers;
	}
	
	/**
	 * Get the outside protocol information.
	 * 
	 * @param protocol
	 *            the {@link OutsideProtocolConfig.OutsideProtocol} to retrieve
	 * @return the outside protocol information
	 * @throws NotFoundException
	 *             the specified outside protocol has not been configured.
	 */
	public OutsideProtocolConfig getOutsideProtocol(OutsideProtocolConfig.OutsideProtocol protocol)
		throws NotFoundException
	{
		// Only OPENVPN is supported
		if (protocol == OutsideProtocolConfig.OutsideProtocol.OPENVPN)
		{
			// Still throws NotFoundException when OPENVPN is asked for but openVpn is null.
			return getOpenVpn();
		}
		else
		{
			throw new NotFoundException("Protocol not supported " + protocol);
		}
	}
	
	/**
	 * Whether or not to allow the user to configure whitelist routing mode.
	 * 
	 * @return whether or not to allow the user to configure whitelist routing mode
	 */
	public boolean isAllowWhitelistRouting()
	{
		return allowWhitelistRouting;
	}
	
	/**
	 * @return true if ZTNA config is present (or at least partially), false otherwise
	 */
	public boolean isConfigured()
	{
		// Capture rules and DNS capture alone do not count as configured; only the OpenVPN
		// protocol or server settings do.
		return (openVpn != null) || (openVpnServers != null);
	}
	
	/**
	 * Get the master enable settings. If this is set to false, ZTNA for this client cannot be enabled
	 * regardless of the configuration.
	 * 
	 * @return whether or not ZTNA is enabled.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Set whether or not to allow the user to configure whitelist routing mode.
	 * 
	 * @param allowWhitelistRouting
	 *            whether or not to allow the user to configure whitelist routing mode
	 */
	public void setAllowWhitelistRouting(boolean allowWhitelistRouting)
	{
		this.allowWhitelistRouting = allowWhitelistRouting;
	}
	
	/**
	 * Capture rules for ZTNA whitelisting.
	 * 
	 * @param captureRules
	 *            capture rules for ZTNA whitelisting
	 */
	public void setCaptureRules(CaptureRulesConfig captureRules)
	{
		this.captureRules = captureRules;
	}
	
	/**
	 * DNS capture rules for ZTNA to capture DNS requests for whitelisting.
	 * 
	 * @param dnsCapture
	 *            DNS capture rules for ZTNA
	 */
	public void setDnsCapture(DnsCaptureConfig dnsCapture)
	{
		this.dnsCapture = dnsCapture;
	}
	
	/**
	 * Set the master enable settings. If this is set to false, ZTNA for this client cannot be
	 * enabled regardless of the configuration.
	 * 
	 * @param enabled
	 *            whether or not ZTNA is enabled.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * Set the OpenVPN protocol settings.
	 * 
	 * @param openVpn
	 *            the OpenVPN protocol settings
	 */
	public void setOpenVpn(OpenVpnOutsideProtocolConfig openVpn)
	{
		this.openVpn = openVpn;
	}
	
	public void setOpenVpnServers(OpenVpnServersConfig openVpnServers)
	{
		this.openVpnServers = openVpnServers;
	}
	
	/**
	 * Validates only the parts that are set, so a config with every part null passes;
	 * openVpnServers is not validated here.
	 */
	@Override
	public void validate() throws IllegalArgumentException
	{
		if (null != captureRules)
		{
			captureRules.validate();
		}
		if (null != dnsCapture)
		{
			dnsCapture.validate();
		}
		if (null != openVpn)
		{
			openVpn.validate();
		}
	}
}
