package com.velledex.cacheengine;

import com.velledex.common.config.LocalizedTextConfig;

/**
 * Status values for a feature. Each value maps to a customisable localized text key.
 */
public enum FeatureSubStatus
{
    /**
     * The constants are declared in this order, so ordinal() and values() depend on it. Insert new
     * values with care.
     */
    NONE(LocalizedTextConfig.CustomizableStrings.statusNone),
    DISABLED(LocalizedTextConfig.CustomizableStrings.statusDisabled),
    SUSPENDED(LocalizedTextConfig.CustomizableStrings.statusSuspended),
    INITIALIZING(LocalizedTextConfig.CustomizableStrings.statusInitializing),
    NO_NETWORK_CONNECTION(LocalizedTextConfig.CustomizableStrings.statusNoNetworkConnection),
    UNPROTECTED(LocalizedTextConfig.CustomizableStrings.statusUnprotected),
    OTHER_VPN_ACTIVE(LocalizedTextConfig.CustomizableStrings.statusUnprotectedOtherVpnActive),
    HOTSPOT_ENABLED(LocalizedTextConfig.CustomizableStrings.statusUnprotectedHotspotEnabled),
    DISABLED_BY_ADMIN(LocalizedTextConfig.CustomizableStrings.statusClientDisabledByAdmin),
    VPN_PROFILE_REVOKED(LocalizedTextConfig.CustomizableStrings.vpnProfileRevoked),
    NOT_ACTIVATED(LocalizedTextConfig.CustomizableStrings.statusNotActivated),
    CA_CERT_FAILURE(LocalizedTextConfig.CustomizableStrings.statusCaCertFailure),
    OUTSIDEPROTOCOL_AUTH_FAILED(LocalizedTextConfig.CustomizableStrings.statusOutsideProtocolAuthFailed),
    CAPTIVE_PORTAL(LocalizedTextConfig.CustomizableStrings.statusCaptivePortal),
    OUTSIDE_PROTOCOL_NOT_CONNECTED(LocalizedTextConfig.CustomizableStrings.statusOutsideProtocolNotConnected),
	//	Ztna statuses ...
	NOT_CAPTURING(LocalizedTextConfig.CustomizableStrings.ztnaStatusNotCapturing),
	INACTIVE_FOR_CONNECTION(LocalizedTextConfig.CustomizableStrings.statusInactiveForConnectionSingular),
	ON_NET(LocalizedTextConfig.CustomizableStrings.statusProtectedLocalNetwork),
	UPGRADE_REQUIRED(LocalizedTextConfig.CustomizableStrings.statusUpgradeRequired)
	;

	private final LocalizedTextConfig.CustomizableStrings localizedTextId;

	FeatureSubStatus(LocalizedTextConfig.CustomizableStrings localizedTextId)
	{
		this.localizedTextId = localizedTextId;
	}

	public LocalizedTextConfig.CustomizableStrings getLocalizedTextId()
	{
		return localizedTextId;
	}
}
