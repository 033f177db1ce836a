package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.AbstractFeatureStatus;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import app.accounts.VpnManager;
import app.cache2.NetworkStateTracker;
import app.cache3.FeatureListener;
import app.core.FeatureType;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.dns2.NetworkController;
import app.notification.StatusInfo;
import setupwizard.ZtnaStatusSource;

/**
 * The status of the ZTNA feature: the active VPN profile's outside-protocol tunnel (TLS, OpenVPN
 * or ZTP) and its session, whose bytes and duration the engine keeps in the preferences.
 */
public class CertPinStatusImpl extends AbstractFeatureStatus implements ZtnaStatusSource {
    private static final OutsideProtocolConfig.OutsideProtocol[] TUNNEL_PROTOCOLS = {
            OutsideProtocolConfig.OutsideProtocol.ZTP, OutsideProtocolConfig.OutsideProtocol.TLS,
            OutsideProtocolConfig.OutsideProtocol.OPENVPN
    };

    private volatile boolean lastActive;
    private volatile long sessionStart;
    private volatile long sessionEnd;

    public CertPinStatusImpl(FeatureManager featureManager, VpnManager vpnManager, PreferenceApi prefs,
                             NetworkStateTracker connectionDetails, UiHelper uiHelper) {
        super(FeatureType.ZTNA, featureManager, vpnManager, prefs, connectionDetails, uiHelper);
        connectionDetails.addListener(type -> onConnectionTypeChanged((ConnectionType) type));
    }

    /** Good only while the tunnel is up. */
    @Override
    public StatusInfo.StatusState getFeatureStatus() {
        StatusInfo.StatusState status = super.getFeatureStatus();
        return status == StatusInfo.StatusState.ACTIVE_GOOD && !isOutsideProtocolConnected() ? StatusInfo.StatusState.ACTIVE_BAD : status;
    }

    @Override
    public boolean isZtnaActive() {
        return featureManager.isZtnaOn() && isOutsideProtocolConnected();
    }

    @Override
    public boolean isCapturing() {
        return statusSource.isVpnActive();
    }

    @Override
    public boolean isCaCertFailure() {
        return featureManager.isZtnaOn() && statusSource.isRunning() && !statusSource.isConnected()
                && getAuthServerStatus() == AUTH_FAILED;
    }

    @Override
    public boolean isOutsideProtocolConnected() {
        return statusSource.isConnected();
    }

    @Override
    public OutsideProtocolConfig.OutsideProtocol getOutsideProtocol() {
        NetworkController profile;
        try {
            profile = statusSource.getActiveProfile();
        } catch (NotFoundException e) {
            return OutsideProtocolConfig.OutsideProtocol.NONE;
        }
        for (OutsideProtocolConfig.OutsideProtocol protocol : TUNNEL_PROTOCOLS) {
            try {
                if (profile.getOutsideProtocolConfig(protocol) != null) {
                    return protocol;
                }
            } catch (NotFoundException e) {
                // not configured for this profile: try the next protocol
            }
        }
        return OutsideProtocolConfig.OutsideProtocol.NONE;
    }

    @Override
    public String getClientIp() throws NotFoundException {
        String address = statusSource.getActiveProfile().getLocalAddress();
        if (address == null) {
            throw new NotFoundException("No client address");
        }
        return address;
    }

    @Override
    public long getCurrentSessionBytes() {
        return featureFlags.readLong(PrefKey.OUTSIDEPROTOCOL_BYTES);
    }

    @Override
    public long getCurrentSessionDuration() {
        return featureFlags.readLong(PrefKey.OUTSIDEPROTOCOL_SESSION_DURATION);
    }

    @Override
    public String getOutsideConnectionHost() {
        try {
            return statusSource.getActiveProfile().getHost();
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Override
    public long getStartTime() {
        return sessionStart;
    }

    @Override
    public long getEndTime() {
        return sessionEnd != 0 ? sessionEnd : System.currentTimeMillis();
    }

    @Override
    public void refresh() {
        boolean active = isZtnaActive();
        if (active == lastActive) {
            return;
        }
        lastActive = active;
        long now = System.currentTimeMillis();
        if (active) {
            sessionStart = now;
            sessionEnd = 0;
        } else {
            sessionEnd = now;
        }
        for (Object listener : getListeners()) {
            ((FeatureListener) listener).onVpnActiveChanged(active);
        }
    }
}
