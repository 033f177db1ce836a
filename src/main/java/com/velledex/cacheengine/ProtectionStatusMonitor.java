/*
 * Tracks the states reported by the block, encrypt, optimize, bond and ZTNA status sources and
 * turns them into status objects for registered callbacks, the block feature's unprotected
 * notification, and a localized summary line. Many setters and callbacks store a reported value
 * and call refreshAllStatuses only when it differs from the stored one; others refresh every time.
 * refreshAllStatuses walks the registry's features and pushes freshly built status objects to a
 * snapshot of the listener list. Protection and ZTNA statuses are sent only when their hashCode
 * differs from the last one sent, and -1 in those hashes forces a resend. buildStatusText checks
 * error conditions in a fixed order before it combines the per-feature states into the text that
 * getLabel and getDescription return.
 */
package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UnprotectedStatusNotifier;
import com.velledex.common.BaseStatusApi;
import com.velledex.common.VpnStatusApi;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.status.BondStatus;
import com.velledex.common.status.EncryptStatus;
import com.velledex.common.status.MoboStatusBase;
import com.velledex.common.status.OptimizeStatus;
import com.velledex.common.status.ProtectionStatus;
import com.velledex.common.status.ZtnaStatus;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.accounts.VpnManager;
import app.cache3.ManagedAccount;
import app.cache3.ReportStateListener;
import app.cache3.ZtnaStatusChangeListenerAPI;
import client.ClientContext;
import app.core.ConnectionInfo;
import app.core.FeatureType;
import app.core.OtherVpnActiveEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.TextUtils2;
import app.dns2.NetworkController;
import app.dns2.ProxyApi;
import app.notification.StatusInfo.StatusState;
import app.notification.StatusManager;
import app.otp.LicenseHelper;
import otp.StatusTextFormatter;
import setupwizard.BondStatusSource;
import setupwizard.EncryptStatusSource;
import setupwizard.UiStatusSource;
import setupwizard.ZtnaStatusSource;
import app.stats.ComponentSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * One object acts as the status manager for the UI and as the change listener for the feature
 * sources. The constructor subscribes it to the ZTNA, block and encrypt sources.
 */
public class ProtectionStatusMonitor implements StatusManager, ZtnaStatusChangeListenerAPI, ReportStateListener, ManagedAccount
{

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProtectionStatusMonitor.class.getSimpleName());
    /**
     * Preferences that buildStatusText reads for the upgrade-required flag and that it passes to
     * the licence availability check.
     */
    public final PreferenceApi licenseState;
    public final FeatureManager featureRegistry;
    /**
     * Shows and cancels notifications and applies the final formatting to every summary text that
     * buildStatusText builds itself.
     */
    public final com.velledex.cacheengine.manager.UiHelper notifier;
    public final VpnStatusApi blockFeature;
    public final ZtnaStatusSource ztnaFeature;
    /**
     * Passed to every status object that is built here, together with the matching feature source.
     */
    public final ComponentSupplier connectionProvider;
    /**
     * Whether the user can control the features; it feeds the toggle-visibility answers of
     * isReady, isAppBlocked and isActive.
     */
    public final ProxyApi userControl;
    public final EncryptStatusSource encryptFeature;
    public final BondStatusSource bondFeature;
    public final UiStatusSource optimizeFeature;

    /**
     * Holds StatusManager.Callback2 entries and is guarded by lock. Callbacks iterate a copy from
     * copyListeners, so a listener that adds or removes listeners during onStatusChanged does not
     * disturb the loop.
     */
    public final List listeners = new ArrayList();
    public final ClientContext statusProvider;
    /**
     * Non-null only when ZTNA was on at construction. onAuthResult depends on that to decide
     * whether ZTNA handling applies.
     */
    public final NetworkController authenticator;

    /**
     * Guards only the listener list. It is a different monitor from the synchronized(this) block
     * in updateUnprotectedNotification.
     */
    public final Object lock = new Object();
    /**
     * When true, shouldNotifyFeature returns false for every feature, so
     * updateUnprotectedNotification still sends statuses but never touches the notification.
     */
    public boolean notificationsSuppressed = false;
    /**
     * hashCode of the last ProtectionStatus sent to listeners. -1 means the next status is sent
     * even if it matches.
     */
    public int lastProtectionHash;
    public int lastZtnaHash;
    public boolean vpnEnabled;
    public boolean featureEnabled;
    public boolean vpnDisabled;
    /**
     * Boxed so that null can mean that no report has arrived yet. setEnabled(Boolean) therefore
     * always refreshes on its first call.
     */
    public Boolean userDisabled;
    public boolean notifyEnabled;
    public OutsideProtocolConfig.OutsideProtocol outsideProtocol;
    public boolean ztnaActive;
    public boolean bondEnabled;
    public boolean optimizeEnabled;
    public String vpnProfileName;
    /**
     * Status text captured when protection is lost. It stays null until the first
     * protected-to-unprotected transition, and it decides whether later unprotected refreshes
     * update the notification.
     */
    public String unprotectedNotificationText;
    /**
     * Protection result of the previous updateUnprotectedNotification call. It starts false, so an
     * unprotected first status counts as an existing unprotected state, not as a transition.
     */
    public boolean wasProtected;
    /**
     * Set by onConnectionTypeChanged and cleared only when an unprotected notification is
     * suppressed. While set, losing protection with sub-status UNPROTECTED counts as benign.
     */
    public boolean connectionTypeChanged;
    public NetworkTrafficRedirectingState redirectingState;
    public boolean globalEnabled;
    public boolean vpnProfileRevoked;
    public boolean featureBlocked;
    /**
     * Starts false. While false, buildStatusText may pick the disabled and not-running messages.
     */
    public boolean vpnActive;

    public ProtectionStatusMonitor(PreferenceApi licenseState, FeatureManager featureRegistry, com.velledex.cacheengine.manager.UiHelper notifier, ComponentSupplier connectionProvider, 
    ProxyApi userControl, VpnManager accountManager, VpnStatusApi blockFeature, ZtnaStatusSource ztnaFeature, EncryptStatusSource encryptFeature, BondStatusSource bondFeature, 
    UiStatusSource optimizeFeature, ClientContext statusProvider)
    {
        // -1 marks both hashes as "nothing sent yet", so the first refresh reaches listeners.
        lastProtectionHash = -1;
        lastZtnaHash = -1;
        vpnActive = false;
        this.licenseState = licenseState;
        this.featureRegistry = featureRegistry;
        this.notifier = notifier;
        this.blockFeature = blockFeature;
        this.ztnaFeature = ztnaFeature;
        this.connectionProvider = connectionProvider;
        this.userControl = userControl;
        this.encryptFeature = encryptFeature;
        this.bondFeature = bondFeature;
        this.optimizeFeature = optimizeFeature;
        this.statusProvider = statusProvider;
        // The ZTNA decision is made once, here. A later change to isZtnaOn does not set or clear
        // authenticator.
        if(featureRegistry.isZtnaOn())
            try
            {
                authenticator = accountManager.getActiveProfile();
            }
            catch(NotFoundException e)
            {
                // With ZTNA on, a missing active profile makes construction fail instead of
                // leaving authenticator null.
                throw new IllegalStateException("ZTNA not configured");
            }
        else
            authenticator = null;
        // Subscription is the last step, so every final field is assigned before a source can call
        // back into this object.
        ztnaFeature.registerStatusChangeListener(this);
        blockFeature.registerStatusChangeListener(this);
        encryptFeature.registerStatusChangeListener(this);
    }

    @Override
    public void setActive(boolean vpnEnabled)
    {
        // Stores the flag in vpnDisabled and refreshes only on a change, so repeated identical
        // reports cause no listener traffic.
        if(vpnDisabled != vpnEnabled)
        {
            vpnDisabled = vpnEnabled;
            refreshAllStatuses();
        }
    }

    @Override
    public void setEnabled(Boolean userDisabled)
    {
        // A null stored value always counts as a change, so the first report refreshes even when
        // its value would match.
        if(this.userDisabled == null || this.userDisabled != userDisabled)
        {
            this.userDisabled = userDisabled;
            refreshAllStatuses();
        }
    }

    /** The VPN feature's switch as a status listener reports it (ReportStateListener). */
    @Override
    public void setEnabled(boolean enabled)
    {
        setEnabled(Boolean.valueOf(enabled));
    }

    /**
     * Builds a new status from the block source on each call. notifyProtectionStatusChanged
     * compares statuses by hashCode, not by identity.
     */
    public ProtectionStatus createProtectionStatus()
    {
        return new ProtectionStatus(blockFeature, connectionProvider);
    }

    @Override
    public void setZtnaActive(boolean ztnaActive)
    {
        // Refreshes only when ZTNA activity flips. reset2 relies on this, so an unchanged
        // re-applied state costs nothing.
        if(this.ztnaActive != ztnaActive)
        {
            this.ztnaActive = ztnaActive;
            refreshAllStatuses();
        }
    }

    /**
     * Returns true if any listed feature's source reports captive. Example: BLOCK captive and
     * ENCRYPT not gives hasCaptive=true and nonCaptive=1, so a warning is logged and the result is
     * still true. An empty list gives false.
     */
    public final boolean hasCaptiveFeature(List featureTypes)
    {
        boolean hasCaptive = false;
        int nonCaptive = 0;
        FeatureType featureId;
        for(Iterator iterator = featureTypes.iterator(); iterator.hasNext(); )
        {
            featureId = (FeatureType)iterator.next();
            // getStatusApi throws IllegalStateException for a feature outside the five handled
            // ones, so the list must hold only those.
            if(getStatusApi(featureId).isCaptive())
                hasCaptive = true;
            else
                nonCaptive++;
        }

        if(hasCaptive && nonCaptive > 0)
            LOG.warn("Not all features aware of captive yet: nonCaptive={}", Integer.valueOf(nonCaptive));
        return hasCaptive;
    }

    @Override
    public void setCaptive(boolean vpnEnabled)
    {
        // The value is stored in vpnEnabled. onVpnActiveChanged also routes here, so both reports
        // share this change gate.
        if(this.vpnEnabled != vpnEnabled)
        {
            this.vpnEnabled = vpnEnabled;
            refreshAllStatuses();
        }
    }

    /**
     * Any-match loop: it returns true at the first feature whose source reports another VPN
     * enabled, and false when the list is exhausted or empty.
     */
    public final boolean hasOtherVpnEnabled(List featureTypes)
    {
        Iterator iterator = featureTypes.iterator();
        FeatureType featureId;
        do
        {
            if(!iterator.hasNext())
                break;
            featureId = (FeatureType)iterator.next();
            if(getStatusApi(featureId).isOtherVpnEnabled())
                return true;
        } while(true);
        return false;
    }

    public void notifyProtectionStatusChanged()
    {
        // Callbacks run user code, so they must not run while this object's monitor is held.
        // updateUnprotectedNotification releases its synchronized block before calling here.
        Preconditions2.check(!Thread.holdsLock(this));
        ProtectionStatus protectionStatus = createProtectionStatus();
        // Equal hashCodes are treated as an unchanged status, and nothing is sent.
        if(lastProtectionHash == protectionStatus.hashCode())
            return;
        lastProtectionHash = protectionStatus.hashCode();
        // The hash is recorded before delivery, so a listener that triggers a nested refresh with
        // the same status does not receive it twice.
        List<StatusManager.Callback2> listenerCopy = copyListeners();
        for(StatusManager.Callback2 listener : listenerCopy)
        {
            if(listener == null)
                continue;
            listener.onStatusChanged(protectionStatus);
        }

    }

    /**
     * The flag is raised before the refresh, so the refresh's updateUnprotectedNotification can
     * already treat a resulting loss of protection as benign.
     */
    @Override
    public void onConnectionTypeChanged(ConnectionType connectionType)
    {
        connectionTypeChanged = true;
        refreshAllStatuses();
    }

    public void notifyZtnaStatusChanged()
    {
        // With ZTNA off, no ZTNA status is built or sent. This also keeps getStatusBase(ZTNA) from
        // running for an unconfigured feature.
        if(!featureRegistry.isZtnaOn())
            return;
        ZtnaStatus ztnaStatus = (ZtnaStatus)getStatusBase(FeatureType.ZTNA);
        // Uses the same hash deduplication as the protection status, with its own -1 sentinel.
        if(lastZtnaHash == ztnaStatus.hashCode())
            return;
        lastZtnaHash = ztnaStatus.hashCode();
        List<StatusManager.Callback2> listenerCopy = copyListeners();
        for(StatusManager.Callback2 listener : listenerCopy)
        {
            if(listener == null)
                continue;
            listener.onStatusChanged(ztnaStatus);
        }

    }

    @Override
    public void onVpnServerChanged(String serverName)
    {
        refreshAllStatuses();
    }

    /**
     * Single entry point for a ZTNA refresh, used by refreshAllStatuses and onAuthResult.
     */
    public final void refreshZtnaStatus()
    {
        notifyZtnaStatusChanged();
    }

    /**
     * Central fan-out called by nearly every setter and callback. Its work is bounded by the
     * registry's feature list, so features outside that list never produce a status.
     */
    public final void refreshAllStatuses()
    {
        List featureIds = featureRegistry.getAllFeatures();
        FeatureType featureId;
        // BLOCK and ZTNA go through their deduplicating paths. BLOCK also drives the unprotected
        // notification.
        for(Iterator iterator = featureIds.iterator(); iterator.hasNext(); ) switch((featureId = (FeatureType)iterator.next()))
        {
        case BLOCK: 
            updateUnprotectedNotification();
            break;

        case ZTNA: 
            refreshZtnaStatus();
            break;

        default:
            // Other features (encrypt, optimize, bond) are sent on every refresh without a hash
            // check, and getStatusBase builds a new object for each listener.
            List<StatusManager.Callback2> listenerCopy = copyListeners();
            for(StatusManager.Callback2 listener : listenerCopy)
            {
                if(listener == null)
                    continue;
                listener.onStatusChanged(getStatusBase(featureId));
            }

            break;
        }

    }

    /**
     * Decides whether to show, update or clear the block feature's unprotected notification from
     * the change between the previous and current protection state. It also always sends the
     * protection status first.
     */
    public final void updateUnprotectedNotification()
    {
        boolean wasProtectedCopy;
        ProtectionStatus currentStatus;
        boolean isCurrentlyProtected;
        FeatureSubStatus subStatus;
        // The previous flag is read and the status is built under the object's monitor, so they
        // form a consistent pair. The lock is released before listeners are called.
        synchronized(this)
        {
            wasProtectedCopy = wasProtected;
            currentStatus = new ProtectionStatus(blockFeature, connectionProvider);
        }
        isCurrentlyProtected = currentStatus.isProtected();
        // The new state is recorded even when notifications are later suppressed, so a suppressed
        // transition is consumed and not replayed on the next call.
        wasProtected = isCurrentlyProtected;
        subStatus = currentStatus.getFeatureSubStatus();
        // Listeners get the status before the config gate below, so disabling protection-change
        // notifications never hides status updates.
        notifyProtectionStatusChanged();
        // With notifications off for BLOCK, the state tracking above still runs, but the
        // notification is never touched.
        if(!shouldNotifyFeature(FeatureType.BLOCK))
            return;
        LOG.debug("Status: updateUnprotectedNotification() isCurrentlyProtected={}, wasProtectedCopy={}", Boolean.valueOf(isCurrentlyProtected), Boolean.valueOf(wasProtectedCopy));
        // Protected after being unprotected clears the notification through
        // notifyUnprotectedStatus. Protected twice in a row only logs.
        if(isCurrentlyProtected)
            if(!wasProtectedCopy)
            {
                LOG.info("Status: Protected, clearing unprotected notification, {}", currentStatus);
                UnprotectedStatusNotifier.notifyUnprotectedStatus(notifier);
            } else
            {
                LOG.info("Status: Protected, already cleared unprotected notification, {}", currentStatus);
            }
        else
        if(blockFeature.isInitializing())
        {
            LOG.info("Status: Initializing, skipping unprotected notification, {}", currentStatus);
        } else
        {
            boolean isBenignSubStatus = false;
            // A protected-to-unprotected transition: the text is captured for later comparisons
            // whether or not the notification is shown.
            if(wasProtectedCopy)
            {
                // Benign only when the connection type changed or the VPN is running, and the
                // sub-status is exactly UNPROTECTED. For example, connectionTypeChanged=true with
                // sub-status UNPROTECTED suppresses the notification.
                isBenignSubStatus = connectionTypeChanged || blockFeature.isVpnRunning();
                isBenignSubStatus &= subStatus == FeatureSubStatus.UNPROTECTED;
                boolean canShowNotifForSubStatus = notifier.canShowNotification(subStatus);
                LOG.debug("Status: Unprotected, notif checks, ignoreSubStatus={}, canShowNotifForSubStatus={}", Boolean.valueOf(isBenignSubStatus), Boolean.valueOf(canShowNotifForSubStatus));
                unprotectedNotificationText = currentStatus.getProtectionStatusText();
                // Also suppressed when the notifier refuses this sub-status, or on a packet-tunnel
                // platform with no network connection.
                if(isBenignSubStatus || !canShowNotifForSubStatus || Platform.isPacketTunnel() && FeatureSubStatus.NO_NETWORK_CONNECTION == subStatus)
                {
                    LOG.warn("Status: Unprotected, not notifying, {}", currentStatus);
                    // The flag is consumed only here. After a suppressed transition, wasProtected
                    // is false, so the next call compares text at the branch below and shows the
                    // notification only if the text has changed.
                    connectionTypeChanged = false;
                } else
                {
                    LOG.warn("Status: Unprotected, showing unprotected notification, {}", unprotectedNotificationText);
                    UnprotectedStatusNotifier.updateUnprotectedStatus(notifier, unprotectedNotificationText, false);
                }
            } else
            if(unprotectedNotificationText != null)
            {
                // Example: the text captured at the transition differs from the new text, so the
                // new text is stored and passed on. If the two match, the call only logs.
                String newNotificationText = currentStatus.getProtectionStatusText();
                if(!unprotectedNotificationText.equals(newNotificationText))
                {
                    LOG.warn("Status: Unprotected, updating unprotected notification, {}", newNotificationText);
                    unprotectedNotificationText = newNotificationText;
                    UnprotectedStatusNotifier.updateUnprotectedStatus(notifier, newNotificationText, true);
                } else
                {
                    LOG.info("Status: Unprotected, already showing unprotected notification, {}", currentStatus);
                }
            } else
            {
                LOG.info("Status: Unprotected, already showing unprotected notification, {}", currentStatus);
            }
        }
    }

    /**
     * The suppression flag overrides everything. BLOCK also needs the global DNS config's
     * protection-change setting, or a debug build. Every other feature is allowed.
     */
    public boolean shouldNotifyFeature(FeatureType featureId)
    {
        if(notificationsSuppressed)
            return false;
        switch(featureId)
        {
        case BLOCK: 
            return MoboConfigInstance.get().getGlobal().getDns().isNotifyProtectionChange() || Preconditions2.isDebug();

        default:
            return true;
        }
    }

    @Override
    public void setOptimizeEnabled(boolean optimizeEnabled)
    {
        if(this.optimizeEnabled != optimizeEnabled)
        {
            this.optimizeEnabled = optimizeEnabled;
            refreshAllStatuses();
        }
    }

    @Override
    public void onDnsBlockEnabledChanged(boolean featureEnabled)
    {
        // Disabling DNS blocking inside the VPN process also cancels the DNS_BLOCKED notification.
        // The refresh after it happens whether or not the state changed.
        if(!featureEnabled && Platform.isVpnProcess())
            notifier.cancelNotification(com.velledex.cacheengine.manager.UiHelper.NotificationType.DNS_BLOCKED);
        refreshAllStatuses();
    }

    @Override
    public void onFeatureStateChanged(OtherVpnActiveEvent event)
    {
        // Refreshes only when the other-VPN activity flag flips. onOtherVpnActiveChanged routes
        // here too.
        if(featureEnabled != event.getActive())
        {
            featureEnabled = event.getActive();
            refreshAllStatuses();
        }
    }

    @Override
    public void setStatus(String vpnProfileName)
    {
        // While the stored name is null, every call refreshes. Otherwise the new name is compared
        // with equals.
        if(this.vpnProfileName == null || !this.vpnProfileName.equals(vpnProfileName))
        {
            this.vpnProfileName = vpnProfileName;
            refreshAllStatuses();
        }
    }

    @Override
    public void setOutsideProtocol(OutsideProtocolConfig.OutsideProtocol outsideProtocol)
    {
        if(this.outsideProtocol != outsideProtocol)
        {
            this.outsideProtocol = outsideProtocol;
            refreshAllStatuses();
        }
    }

    @Override
    public boolean setVpnProfileRevoked(boolean revoked)
    {
        // Allowed on iOS, in non-SDK builds, or in the VPN process. Elsewhere the precondition
        // check fails.
        Preconditions2.checkWithMessage(Platform.isOS(Platform.OperatingSystem.IOS_ANY) || !Platform.isSdk() || Platform.isVpnProcess(), "VPN Profile Revoked should only be called in the VPN process");
        // Returns true only when the revoked flag changed and a refresh ran, so callers can tell a
        // real transition from a repeat.
        if(vpnProfileRevoked != revoked)
        {
            vpnProfileRevoked = revoked;
            LOG.debug("Status: VPN Profile Revoked changed, {}", Boolean.valueOf(revoked));
            refreshAllStatuses();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A VPN profile was removed (the authenticator's removeProfile, and the feature listeners): the
     * statuses that name the profile are shown again. One method for both interfaces' callbacks.
     */
    @Override
    public void onProfileRemoved(String configName)
    {
        LOG.debug("Status: VPN profile removed, {}", configName);
        refreshAllStatuses();
    }

    @Override
    public void onAuthResult(int result)
    {
        // The block notification is re-evaluated for every auth result, ZTNA or not.
        updateUnprotectedNotification();
        // A null authenticator is valid only while ZTNA is off. The check flags a registry that
        // turned ZTNA on after construction.
        if(authenticator == null)
        {
            Preconditions2.checkWithMessage(!featureRegistry.isZtnaOn(), "authenticator should only be null when ZTNA is disabled");
            return;
        }
        refreshZtnaStatus();
        try
        {
            // The outside-protocol config for the ZTNA source's protocol decides whether auth
            // failures notify at all. A protocol missing from the config becomes an
            // IllegalStateException.
            if(authenticator.getOutsideProtocolConfig(ztnaFeature.getOutsideProtocol()).isNotifyAuthFailure())
            {
                // A result of -1 shows the localized auth-failure notification. Any other result
                // cancels it, so a later success removes an earlier failure notice.
                if(result == -1)
                    notifier.showNotification(com.velledex.cacheengine.manager.UiHelper.NotificationType.OUTSIDEPROTOCOL_AUTH_FAILURE, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifOutsideProtocolAuthFailureTitle.name()), LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifOutsideProtocolAuthFailureText.name()), true, true);
                else
                    notifier.cancelNotification(com.velledex.cacheengine.manager.UiHelper.NotificationType.OUTSIDEPROTOCOL_AUTH_FAILURE);
            }
        }
        catch(NotFoundException e)
        {
            throw new IllegalStateException("Protocol not configured");
        }
    }

    @Override
    public void onTextChanged(String text)
    {
    }

    @Override
    public void removeListener(StatusManager.Callback2 listener)
    {
        // Same lock as addListener and copyListeners. A callback already running on a snapshot may
        // still be called once after removal.
        synchronized(lock)
        {
            listeners.remove(listener);
        }
    }

    @Override
    public StatusState getStatus(FeatureType featureId, ConnectionType connectionType)
    {
        // Maps each of the five features to its source's own state. Any other feature throws.
        switch(featureId)
        {
        case BLOCK: 
            return blockFeature.getFeatureStatus();

        case ENCRYPT: 
            return encryptFeature.getFeatureStatus();

        case OPTIMIZE: 
            return optimizeFeature.getFeatureStatus();

        case BOND: 
            return bondFeature.getFeatureStatus();

        case ZTNA: 
            return ztnaFeature.getFeatureStatus();
        }
        throw new IllegalStateException((new StringBuilder()).append("Unsupported feature=").append(featureId).toString());
    }

    @Override
    public void onFeatureEnabledChanged(boolean featureEnabled)
    {
        refreshAllStatuses();
    }

    @Override
    public void setEnabled2(boolean featureEnabled)
    {
        // Enabling resets both hashes, so the following refresh resends the protection and ZTNA
        // statuses even if they are unchanged. Disabling just refreshes.
        if(featureEnabled)
        {
            lastProtectionHash = -1;
            lastZtnaHash = -1;
        }
        refreshAllStatuses();
    }

    @Override
    public void setBondEnabled(boolean bondEnabled)
    {
        if(this.bondEnabled != bondEnabled)
        {
            this.bondEnabled = bondEnabled;
            refreshAllStatuses();
        }
    }

    @Override
    public void setGlobalEnabled(boolean globalEnabled)
    {
        if(this.globalEnabled != globalEnabled)
        {
            this.globalEnabled = globalEnabled;
            refreshAllStatuses();
        }
    }

    @Override
    public BaseStatusApi getStatusApi(FeatureType feature)
    {
        // The same five-way mapping as getStatus, but it returns the source itself.
        // hasCaptiveFeature, hasOtherVpnEnabled and buildStatusText all depend on it covering
        // every feature they pass.
        switch(feature)
        {
        case BLOCK: 
            return blockFeature;

        case ENCRYPT: 
            return encryptFeature;

        case OPTIMIZE: 
            return optimizeFeature;

        case BOND: 
            return bondFeature;

        case ZTNA: 
            return ztnaFeature;
        }
        throw new IllegalStateException((new StringBuilder()).append("Not callable for feature=").append(feature).toString());
    }

    @Override
    public String getLabel(ConnectionType connectionType)
    {
        // Short text form: a single-feature summary may come from that feature's own source, and
        // no exact override is tried.
        return getStatusSummary(connectionType, true);
    }

    @Override
    public boolean isReady()
    {
        // Uses the first feature in the configured display order as the default feature.
        FeatureType defaultFeatureId = MoboConfigInstance.get().getGlobal().getFeatureUI().getFeatureAtPosition(0);
        boolean isUserDisabled = getStatusApi(defaultFeatureId).isUserDisabled();
        boolean isUserControllable = userControl.isUserControllable();
        boolean isShowFeatureToggle = isAppBlocked(defaultFeatureId);
        boolean isShowGlobalToggle = isActive();
        LOG.debug("Show app setting, isUserDisabled={}, isUserControllable={}, isShowFeatureToggle={}, isShowGlobalToggle={}", Boolean.valueOf(isUserDisabled), Boolean.valueOf(isUserControllable), Boolean.valueOf(isShowFeatureToggle), Boolean.valueOf(isShowGlobalToggle));
        // True if any of four conditions holds: the user disabled the default feature, a feature
        // toggle would show, a global toggle would show, or the user can control the features.
        return isUserDisabled || isShowFeatureToggle || isShowGlobalToggle || isUserControllable;
    }

    @Override
    public boolean updateVpnBlocked(boolean featureBlocked)
    {
        // Returns whether the blocked flag actually changed, and a refresh ran.
        if(this.featureBlocked != featureBlocked)
        {
            this.featureBlocked = featureBlocked;
            refreshAllStatuses();
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public String getDescription(ConnectionType connectionType)
    {
        // Exact text: getStatusTextOverride wins when present. Otherwise the single-feature
        // shortcuts are skipped and combined wording is used.
        return buildStatusText(connectionType, false, true);
    }

    @Override
    public boolean isAppBlocked(FeatureType feature)
    {
        FeatureUIConfig featureUI = MoboConfigInstance.get().getGlobal().getFeatureUI();
        boolean isUserDisabled = getStatusApi(feature).isUserDisabled();
        boolean isUserControllable = userControl.isUserControllable();
        boolean isShowFeatureToggle = featureUI.isShowFeatureEnabledToggles();
        LOG.debug("Show Feature Toggle, isUserDisabled={}, isUserControllable={}, isShowFeatureToggle={}", Boolean.valueOf(isUserDisabled), Boolean.valueOf(isUserControllable), Boolean.valueOf(isShowFeatureToggle));
        // True when the user disabled the feature, or when the user can control features and the
        // config shows per-feature toggles.
        return isUserDisabled || isUserControllable && isShowFeatureToggle;
    }

    @Override
    public MoboStatusBase getStatusBase(FeatureType featureId)
    {
        // Builds a new status object on each call. For BLOCK it builds the same kind of status as
        // createProtectionStatus.
        switch(featureId)
        {
        case BLOCK: 
            return new ProtectionStatus(blockFeature, connectionProvider);

        case ENCRYPT: 
            return new EncryptStatus(encryptFeature, connectionProvider);

        case OPTIMIZE: 
            return new OptimizeStatus(optimizeFeature, connectionProvider);

        case BOND: 
            return new BondStatus(bondFeature, connectionProvider);

        case ZTNA: 
            return new ZtnaStatus(ztnaFeature, connectionProvider);
        }
        throw new IllegalStateException((new StringBuilder()).append("Unsupported feature=").append(featureId).toString());
    }

    @Override
    public void setNotifyEnabled(boolean notifyEnabled)
    {
        // Refreshes only on a change of the notify-enabled flag.
        if(this.notifyEnabled != notifyEnabled)
        {
            this.notifyEnabled = notifyEnabled;
            refreshAllStatuses();
        }
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state)
    {
        // Reference comparison of the redirecting state: refreshes only when a different state
        // object is reported.
        if(redirectingState != state)
        {
            redirectingState = state;
            refreshAllStatuses();
        }
    }

    @Override
    public void addListener(StatusManager.Callback2 listener)
    {
        synchronized(lock)
        {
            // A listener that is already registered is ignored, and the hashes are left untouched.
            if(listeners.contains(listener))
                return;
            // a new listener must receive the current statuses on the next refresh
            lastProtectionHash = -1;
            lastZtnaHash = -1;
            listeners.add(listener);
        }
    }

    @Override
    public String getStatusText(FeatureType feature, StatusState status)
    {
        // The text comes from the feature source's tooltip, whatever state is passed.
        return getStatusApi(feature).getToolTipText();
    }

    @Override
    public void reset2()
    {
        // Re-applies the current block UI state, which always refreshes and may cancel
        // DNS_BLOCKED. The ZTNA state is re-applied through its change gate.
        if(featureRegistry.isBlockOn())
            onDnsBlockEnabledChanged(blockFeature.isUiEnabled());
        if(featureRegistry.isZtnaOn())
            setZtnaActive(ztnaFeature.isZtnaActive());
    }

    @Override
    public boolean isActive()
    {
        FeatureUIConfig featureUI = MoboConfigInstance.get().getGlobal().getFeatureUI();
        boolean isUserDisabled = getStatusApi(featureUI.getFeatureAtPosition(0)).isUserDisabled();
        boolean isUserControllable = userControl.isUserControllable();
        boolean isShowGlobalToggle = featureUI.isShowGlobalEnabledToggle();
        int numFeatures = featureUI.getNumberFeaturesDisplayed();
        LOG.debug("Show Global Toggle, isUserDisabled={}, isUserControllable={}, isShowGlobalEnabledToggle={}, numFeatures={}", Boolean.valueOf(isUserDisabled), Boolean.valueOf(isUserControllable), Boolean.valueOf(isShowGlobalToggle), Integer.valueOf(numFeatures));
        // With exactly one displayed feature, the global toggle is never shown. Example:
        // numFeatures=1 gives false even if the user disabled that feature.
        return numFeatures == 1 ? false : isUserDisabled || isShowGlobalToggle || isUserControllable;
    }

    // ------------------------------------------------------------------ FeatureListener: the status sources' reports

    @Override
    public void onVpnActiveChanged(boolean active)
    {
        // VPN activity goes through setCaptive's change gate and the field that method keeps.
        setCaptive(active);
    }

    @Override
    public void onCaptivePortalChanged(boolean active)
    {
        refreshAllStatuses();
    }

    /**
     * Hotspot and tethering changes each trigger a full refresh, and both callbacks always answer
     * true.
     */
    @Override
    public boolean shouldHandleHotspot(boolean active)
    {
        refreshAllStatuses();
        return true;
    }

    @Override
    public boolean shouldHandleTethering(boolean active)
    {
        refreshAllStatuses();
        return true;
    }

    @Override
    public void onOtherVpnActiveChanged(OtherVpnActiveEvent event)
    {
        // Shares onFeatureStateChanged's change gate on the event's active flag.
        onFeatureStateChanged(event);
    }

    @Override
    public void onReset()
    {
        // A source reset re-applies the current block and ZTNA states.
        reset2();
    }

    @Override
    public void onSplitCallTrackingChanged(boolean trackSplitCalls)
    {
        // call tracking does not change any feature's status
    }

    @Override
    public void onProxyActiveChanged(boolean active)
    {
        refreshAllStatuses();
    }

    @Override
    public void onThreatCached(int threatCached)
    {
        // a cached threat does not change any feature's status
    }

    @Override
    public void onLicenseChanged()
    {
        refreshAllStatuses();
    }

    public final List copyListeners()
    {
        // The copy is taken under lock, so callers can iterate it without holding the lock while
        // listeners run.
        synchronized(lock)
        {
            return new ArrayList(listeners);
        }
    }

    public String getStatusSummary(ConnectionType connectionType, boolean textNotToolTip)
    {
        // Never requests exact text, so the shortcuts that let one feature's source provide the
        // whole text stay available.
        return buildStatusText(connectionType, textNotToolTip, false);
    }

    /**
     * Builds the summary text in a fixed order: exact override, error conditions in priority
     * order, single-feature shortcuts, and combined good/bad wording with an inactive-feature
     * sentence. StatusTextFormatter details are then appended, and the notifier formats the
     * result.
     */
    public String buildStatusText(ConnectionType connectionType, boolean textNotToolTip, boolean forceExact)
    {
        // An override returned here skips all the logic below, including the appended details and
        // formatStatusText. NotFoundException falls through to the normal path.
        if(forceExact)
            try
            {
                return statusProvider.getStatusTextOverride();
            }
            catch(NotFoundException nfe) { }
        FeatureUIConfig ui = MoboConfigInstance.get().getGlobal().getFeatureUI();
        List displayFeatures = ui.getDisplayOrderAsUIFeatureList();
        // The display order must name at least one feature, or the precondition check fails.
        Preconditions2.checkWithMessage(displayFeatures.size() > 0, "Empty display list");
        List allFeatures = featureRegistry.getAllFeatures();
        if(connectionType == null)
        {
            // use the first displayed feature that reports a connection type
            for(Iterator iterator = displayFeatures.iterator(); iterator.hasNext(); )
            {
                // If no displayed feature reports a connection type, connectionType stays null and
                // is used as null below.
                connectionType = getStatusApi((FeatureType)iterator.next()).getConnectionType();
                if(connectionType != null)
                    break;
            }

        }
        // Statuses are collected only for displayed features. Hidden features are looked up
        // separately, and only in the one-hidden-feature case.
        Map featureStatusMap = FeatureManager.getFeatureStatusMap(displayFeatures, this);
        // The "good" list counts every active state: ACTIVE_GOOD, ACTIVE_BAD and WARNING. It is
        // split again later.
        List totalGoodFeatures = FeatureManager.filterFeaturesByStatus(featureStatusMap, displayFeatures, new StatusState[] {
            StatusState.ACTIVE_GOOD, StatusState.ACTIVE_BAD, StatusState.WARNING
        });
        List totalInactiveFeatures = FeatureManager.filterFeaturesByStatus(featureStatusMap, displayFeatures, new StatusState[] {
            StatusState.INACTIVE
        });
        // Hidden features enabled in the registry stand in for inactive ones when nothing
        // displayed is inactive.
        List hiddenFeatures = featureRegistry.getHiddenFeatures();
        boolean isConnected = ConnectionInfo.isConnected(connectionType);
        LocalizedTextConfig.CustomizableStrings errorUiString = null;
        BaseStatusApi summaryRenderer = null;
        // The checks are tried in this order: upgrade required; nothing enabled with no active
        // VPN; another VPN active; profile revoked; not connected; captive portal. Next, one
        // displayed feature, or exactly one active and none inactive, hands the text to that
        // feature's source unless the text must be exact. Last comes the one-hidden-feature case.
        if(licenseState.isFlagSet(PrefKey.UPGRADE_REQUIRED))
            errorUiString = LocalizedTextConfig.CustomizableStrings.statusUpgradeRequired;
        else
        if(!featureRegistry.isAnyFeatureEnabled() && !vpnActive)
            errorUiString = LocalizedTextConfig.CustomizableStrings.statusDisabled;
        else
        if(!allFeatures.isEmpty() && hasOtherVpnEnabled(allFeatures))
            errorUiString = LocalizedTextConfig.CustomizableStrings.statusUnprotectedOtherVpnActive;
        else
        if(!allFeatures.isEmpty() && vpnProfileRevoked)
            errorUiString = LocalizedTextConfig.CustomizableStrings.vpnProfileRevoked;
        else
        if(!isConnected)
        {
            // When disconnected, the inactive list drives the message. If no displayed feature is
            // inactive, the hidden features are counted instead.
            if(totalInactiveFeatures.isEmpty())
            {
                Preconditions2.checkWithMessage(!totalGoodFeatures.isEmpty() || !hiddenFeatures.isEmpty(), "If there are no inactive displayed features, there must be enabled but hidden features");
                totalInactiveFeatures.addAll(hiddenFeatures);
            }
            // Exactly one inactive feature selects the singular wording. Two or more, or none,
            // select the plural string.
            if(totalInactiveFeatures.size() == 1)
                errorUiString = LocalizedTextConfig.CustomizableStrings.statusInactiveForConnectionListSinglular;
            else
                errorUiString = LocalizedTextConfig.CustomizableStrings.statusInactiveForConnection;
        } else
        if(!allFeatures.isEmpty() && hasCaptiveFeature(allFeatures))
            errorUiString = LocalizedTextConfig.CustomizableStrings.statusCaptivePortal;
        else
        if(displayFeatures.size() == 1 && !forceExact)
            summaryRenderer = getStatusApi((FeatureType)displayFeatures.get(0));
        else
        if(totalGoodFeatures.size() == 1 & totalInactiveFeatures.isEmpty() && !forceExact)
            summaryRenderer = getStatusApi((FeatureType)totalGoodFeatures.get(0));
        else
        if(totalGoodFeatures.isEmpty() && totalInactiveFeatures.isEmpty() && hiddenFeatures.size() == 1)
        {
            // With nothing active or inactive among displayed features and exactly one hidden
            // feature, that feature's own state puts it in the active or inactive list.
            FeatureType hiddenFeature = (FeatureType)hiddenFeatures.get(0);
            StatusState hiddenStatus = getStatus(hiddenFeature, connectionType);
            if(hiddenStatus == StatusState.INACTIVE)
                totalInactiveFeatures.add(hiddenFeature);
            else
            if(hiddenStatus == StatusState.ACTIVE_GOOD || hiddenStatus == StatusState.ACTIVE_BAD || hiddenStatus == StatusState.WARNING)
                totalGoodFeatures.add(hiddenFeature);
        }
        // Keeps only the statuses of features in the active list, so goodFeatures and badFeatures
        // are drawn from active features. WARNING falls into neither of them.
        Map goodStatusMap = new HashMap();
        for(Iterator iterator1 = featureStatusMap.entrySet().iterator(); iterator1.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iterator1.next();
            if(totalGoodFeatures.contains(entry.getKey()))
                goodStatusMap.put((FeatureType)entry.getKey(), (StatusState)entry.getValue());
        }

        // Example: displayed BLOCK ACTIVE_GOOD, ENCRYPT ACTIVE_BAD, BOND INACTIVE gives
        // goodFeatures=[BLOCK] and badFeatures=[ENCRYPT]. Together with the licence check passing,
        // this yields statusSomeGoodAndBad followed by ". " and the singular inactive string.
        List goodFeatures = FeatureManager.filterFeaturesByStatus(goodStatusMap, displayFeatures, StatusState.ACTIVE_GOOD);
        List badFeatures = FeatureManager.filterFeaturesByStatus(goodStatusMap, displayFeatures, StatusState.ACTIVE_BAD);
        String text = "";
        // A chosen source renders its own text. Otherwise an error string is used. If neither
        // applies and no licensed feature is available with no active VPN, statusNotRunning is
        // only selected here and resolved to text below.
        if(summaryRenderer != null)
            text = summaryRenderer.getCurrentStatus(connectionType, textNotToolTip, false);
        else
        if(errorUiString != null)
            text = LocalizedTextConfig.get(errorUiString.name());
        else
        if(!LicenseHelper.isFeatureAvailable(licenseState, null) && !vpnActive)
            errorUiString = LocalizedTextConfig.CustomizableStrings.statusNotRunning;
        else
        {
            // Mixed good and bad features, good only, and bad only each select their own global
            // wording. With neither, no string is chosen and the text stays empty.
            if(!goodFeatures.isEmpty() && !badFeatures.isEmpty())
                errorUiString = LocalizedTextConfig.CustomizableStrings.statusSomeGoodAndBad;
            else
            if(!goodFeatures.isEmpty())
                errorUiString = LocalizedTextConfig.CustomizableStrings.statusGlobal;
            else
            if(!badFeatures.isEmpty())
                errorUiString = LocalizedTextConfig.CustomizableStrings.statusGlobalAllBad;
            if(errorUiString != null)
                text = LocalizedTextConfig.get(errorUiString.name());
            // The inactive sentence is appended when the text is empty, or when the text need not
            // be exact. With exact text, a global message stands alone.
            if(!totalInactiveFeatures.isEmpty() && (TextUtils2.isEmpty2(text) || !forceExact))
            {
                if(!text.isEmpty())
                    text = (new StringBuilder()).append(text).append(". ").toString();
                if(totalInactiveFeatures.size() == 1)
                    errorUiString = LocalizedTextConfig.CustomizableStrings.statusInactiveForConnectionListSinglular;
                else
                    errorUiString = LocalizedTextConfig.CustomizableStrings.statusInactiveForConnection;
                text = (new StringBuilder()).append(text).append(LocalizedTextConfig.get(errorUiString.name())).toString();
            }
            // statusNone is the fallback when nothing produced text. Its check requires inactive
            // features or an exact request.
            if(TextUtils2.isEmpty2(text) && errorUiString == null)
            {
                Preconditions2.check(!totalInactiveFeatures.isEmpty() || forceExact);
                errorUiString = LocalizedTextConfig.CustomizableStrings.statusNone;
            }
        }
        // Resolves a string that was chosen but never turned into text, such as statusNotRunning.
        // The check fails if no string was chosen.
        if(TextUtils2.isEmpty2(text))
        {
            Preconditions2.check(errorUiString != null);
            text = LocalizedTextConfig.get(errorUiString.name());
        }
        // Per-feature details from the full registry list and the computed lists are appended
        // before the notifier's final formatting.
        String statusText = StatusTextFormatter.appendDetails(text, StatusTextFormatter.buildDetails(allFeatures, goodFeatures, badFeatures, totalInactiveFeatures, isConnected));
        return notifier.formatStatusText(statusText);
    }

}
