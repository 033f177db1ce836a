package app.notification;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.BaseStatusApi;
import com.velledex.common.status.MoboStatusBase;

import app.core.FeatureType;
import app.core.OtherVpnActiveEvent;

/**
 * The app's protection status (com.velledex.cacheengine.ProtectionStatusMonitor): the status of
 * each feature, the status texts the screens and notifications show, and the switches the engine
 * tells it about. Callbacks are told of each changed status.
 */
public interface StatusManager {

    /** Told of a feature's (or the protection's) new status. */
    interface Callback2 {
        void onStatusChanged(MoboStatusBase status);
    }

    void addListener(Callback2 listener);

    void removeListener(Callback2 listener);

    StatusInfo.StatusState getStatus(FeatureType feature, ConnectionType connectionType);

    /** The status source of the feature. */
    BaseStatusApi getStatusApi(FeatureType feature);

    /** The feature's status as a value (ProtectionStatus for BLOCK, EncryptStatus for ENCRYPT, ...). */
    MoboStatusBase getStatusBase(FeatureType feature);

    String getStatusText(FeatureType feature, StatusInfo.StatusState status);

    String getLabel(ConnectionType connectionType);

    String getDescription(ConnectionType connectionType);

    boolean isReady();

    boolean isActive();

    boolean isAppBlocked(FeatureType feature);

    /** The engine's VPN is paused (true) or runs again. */
    void setActive(boolean paused);

    default void setPaused(boolean paused) {
        setActive(paused);
    }

    void setCaptive(boolean captive);

    void setOptimizeEnabled(boolean optimizeEnabled);

    void setBondEnabled(boolean bondEnabled);

    void setGlobalEnabled(boolean globalEnabled);

    void setNotifyEnabled(boolean notifyEnabled);

    void setEnabled2(boolean featureEnabled);

    void onFeatureEnabledChanged(boolean featureEnabled);

    void onDnsBlockEnabledChanged(boolean featureEnabled);

    void onFeatureStateChanged(OtherVpnActiveEvent event);

    boolean updateVpnBlocked(boolean featureBlocked);

    void onTextChanged(String text);

    void onLicenseChanged();
}
