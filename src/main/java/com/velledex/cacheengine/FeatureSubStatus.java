package com.velledex.cacheengine;

import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;

/**
 * Why a feature is in its current state (shown under the feature's status); each names the
 * configurable text that describes it.
 */
public enum FeatureSubStatus {
    /** Nothing special: the feature works as configured. */
    NONE(CustomizableStrings.statusGlobal),
    DISABLED(CustomizableStrings.statusUnprotected),
    UNPROTECTED(CustomizableStrings.statusUnprotected),
    NOT_ACTIVATED(CustomizableStrings.statusUnprotected),
    INITIALIZING(CustomizableStrings.statusNotRunning),
    NO_NETWORK_CONNECTION(CustomizableStrings.statusNoNetworkConnection),
    INACTIVE_FOR_CONNECTION(CustomizableStrings.statusInactiveForConnectionSingular),
    CAPTIVE_PORTAL(CustomizableStrings.notifCaptiveportalTitle),
    HOTSPOT_ENABLED(CustomizableStrings.statusUnprotectedHotspotEnabled),
    OTHER_VPN_ACTIVE(CustomizableStrings.statusUnprotectedOtherVpnActive),
    VPN_PROFILE_REVOKED(CustomizableStrings.statusUnprotected),
    OUTSIDEPROTOCOL_AUTH_FAILED(CustomizableStrings.statusUnprotected),
    SUSPENDED(CustomizableStrings.statusClientDisabledByAdmin),
    /** The administrator turned the client off. */
    DISABLED_BY_ADMIN(CustomizableStrings.statusClientDisabledByAdmin),
    /** The protected network is reached directly (on the corporate network), no tunnel needed. */
    ON_NET(CustomizableStrings.ztnaStatusOnNet);

    private final CustomizableStrings localizedTextId;

    FeatureSubStatus(CustomizableStrings localizedTextId) {
        this.localizedTextId = localizedTextId;
    }

    /** The configurable text describing this sub status (LocalizedTextConfig). */
    public CustomizableStrings getLocalizedTextId() {
        return localizedTextId;
    }
}
