/*
 * Builds one snapshot of a feature's state: registration, suspension, network and VPN flags,
 * connection details, interface addresses and status text. It is filled field by field from a
 * BaseStatusApi in one constructor, or left empty by the no-arg constructor and then filled
 * through the setters. A transient factory gives on-demand access to a statistics report; this
 * class and its subclasses read it only when a getter asks and a value is unset. Equality, hashing
 * and text output cover the copied state, and subclasses add their own fields through appendSuper
 * and super.toString.
 */
package com.velledex.common.status;

import app.notification.StatusInfo;
import app.stats.ComponentSupplier;
import app.stats.StatsReportBuilder;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.cacheengine.FeatureSubStatus;
import com.velledex.common.BaseStatusApi;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import java.io.Serializable;
import java.util.Arrays;

import app.core.FeatureType;

public class MoboStatusBase implements Serializable {
    /**
     * Final and set only by the constructors: null from the no-arg one, otherwise the API's UI
     * feature. It appears in toString but not in equals or hashCode.
     */
    private final FeatureType feature;
    private NetworkTrafficRedirectingState state;
    private boolean isRegistered;
    private boolean isSuspended;
    private boolean isVPNProfileRevoked;
    private boolean isUserDisabled;
    private boolean isOffNet;
    private boolean isOnNet;
    private boolean isHotspotEnabled;
    private boolean isOtherVpnActive;
    private boolean isCaptive;
    private ConnectionType connectionType;
    private int authServerStatus;
    private FeatureSubStatus featureSubStatus;
    private StatusInfo.StatusState featureInfoStatus;
    /**
     * Transient, so it is not serialized; a deserialized object has null here and needs
     * setStatisticsReportFactory before any getter reads the report.
     */
    private transient ComponentSupplier statisticsReportFactory;
    /**
     * -1 means unset; getStatsFromTimestamp then falls back to the report's first run date.
     */
    private long statsFromTimestamp;
    /**
     * Both address arrays are kept as the references received. The builders compare and hash them
     * element by element, and toString prints them through Arrays.toString.
     */
    private String[] interfaceAddrsWifi;
    private String[] interfaceAddrsCellular;
    private String statusText;

    /**
     * Leaves every flag false, references null and no factory, so the report-reading getters in
     * subclasses need a factory set first.
     */
    public MoboStatusBase() {
        this.statsFromTimestamp = -1L;
        this.feature = null;
    }

    /**
     * Copies the API's values once; later changes in baseStatus are not seen by this object.
     */
    public MoboStatusBase(final BaseStatusApi baseStatus, final ComponentSupplier statisticsReportFactory) {
        this.statsFromTimestamp = -1L;
        this.feature = baseStatus.getUiFeature();
        this.setOnNet(baseStatus.isOnNet());
        this.setOffNet(baseStatus.isOffNet());
        this.setRegistered(baseStatus.isRegistered());
        this.setSuspended(baseStatus.isSuspended());
        this.setVPNProfileRevoked(baseStatus.isVPNProfileRevoked());
        this.setUserDisabled(baseStatus.isUserDisabled());
        this.setHotspotEnabled(baseStatus.isHotSpotEnabled());
        this.setOtherVpnActive(baseStatus.isOtherVpnEnabled());
        this.setCaptive(baseStatus.isCaptive());
        this.setState(baseStatus.getNetworkTrafficRedirectingState());
        this.setConnectionType(baseStatus.getConnectionType());
        this.setAuthServerStatus(baseStatus.getAuthServerStatus());
        this.setInterfaceAddrsWifi(baseStatus.getInterfaceAddressesWifi());
        this.setInterfaceAddrsCellular(baseStatus.getInterfaceAddressesCellular());
        // The connection type is fetched again from baseStatus rather than taken from the field
        // just set, and the true argument is passed as is.
        this.setStatusText(baseStatus.getCurrentStatus(baseStatus.getConnectionType(), true));
        this.setFeatureSubStatus(baseStatus.getFeatureSubStatus());
        this.setFeatureInfoStatus(baseStatus.getFeatureStatus());
        // Storing the factory triggers no report read; stats are fetched only when a getter needs
        // them.
        this.statisticsReportFactory = statisticsReportFactory;
    }

    /**
     * Has no checks, so every state passes and nothing is thrown here.
     */
    public void validate() throws IllegalArgumentException {
    }

    public void setStatisticsReportFactory(final ComponentSupplier statisticsReportFactory) {
        this.statisticsReportFactory = statisticsReportFactory;
    }

    public ComponentSupplier getStatisticsReportFactory() {
        return this.statisticsReportFactory;
    }

    public boolean isRegistered() {
        return this.isRegistered;
    }

    public boolean isSuspended() {
        return this.isSuspended;
    }

    public boolean isVPNProfileRevoked() {
        return this.isVPNProfileRevoked;
    }

    public boolean isUserDisabled() {
        return this.isUserDisabled;
    }

    public boolean isOffNet() {
        return this.isOffNet;
    }

    public boolean isOnNet() {
        return this.isOnNet;
    }

    public boolean isHotspotEnabled() {
        return this.isHotspotEnabled;
    }

    public boolean isOtherVpnActive() {
        return this.isOtherVpnActive;
    }

    public boolean isCaptive() {
        return this.isCaptive;
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public int getAuthServerStatus() {
        return this.authServerStatus;
    }

    public FeatureSubStatus getFeatureSubStatus() {
        return this.featureSubStatus;
    }

    public StatusInfo.StatusState getFeatureInfoStatus() {
        return this.featureInfoStatus;
    }

    /**
     * Returns the stored statsFromTimestamp field when it was set or no factory is present;
     * otherwise reads the first run date from the report.
     */
    public long getStatsFromTimestamp() {
        // Examples: a field set to 1000 returns 1000; a field at -1 with no factory returns -1; a
        // field at -1 with a factory returns the report's first run date. Unlike the subclass
        // counters, that date is not written back, so each call asks the report again.
        if (this.statsFromTimestamp != -1L || this.statisticsReportFactory == null) {
            return this.statsFromTimestamp;
        }
        return this.getReport().getFirstRunDate();
    }

    public String[] getInterfaceAddrsWifi() {
        return this.interfaceAddrsWifi;
    }

    public String[] getInterfaceAddrsCellular() {
        return this.interfaceAddrsCellular;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public FeatureType getFeature() {
        return this.feature;
    }

    public void setRegistered(final boolean registered) {
        this.isRegistered = registered;
    }

    public void setSuspended(final boolean suspended) {
        this.isSuspended = suspended;
    }

    public void setVPNProfileRevoked(final boolean vpnProfileRevoked) {
        this.isVPNProfileRevoked = vpnProfileRevoked;
    }

    public void setUserDisabled(final boolean userDisabled) {
        this.isUserDisabled = userDisabled;
    }

    public void setOffNet(final boolean offNet) {
        this.isOffNet = offNet;
    }

    public void setOnNet(final boolean onNet) {
        this.isOnNet = onNet;
    }

    public void setHotspotEnabled(final boolean hotspotEnabled) {
        this.isHotspotEnabled = hotspotEnabled;
    }

    public void setOtherVpnActive(final boolean otherVpnActive) {
        this.isOtherVpnActive = otherVpnActive;
    }

    public void setCaptive(final boolean captive) {
        this.isCaptive = captive;
    }

    public void setConnectionType(final ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setStatusText(final String statusText) {
        this.statusText = statusText;
    }

    public void setAuthServerStatus(final int authServerStatus) {
        this.authServerStatus = authServerStatus;
    }

    public void setFeatureSubStatus(final FeatureSubStatus featureSubStatus) {
        this.featureSubStatus = featureSubStatus;
    }

    public void setFeatureInfoStatus(final StatusInfo.StatusState featureInfoStatus) {
        this.featureInfoStatus = featureInfoStatus;
    }

    public void setInterfaceAddrsWifi(final String[] interfaceAddrsWifi) {
        this.interfaceAddrsWifi = interfaceAddrsWifi;
    }

    public void setInterfaceAddrsCellular(final String[] interfaceAddrsCellular) {
        this.interfaceAddrsCellular = interfaceAddrsCellular;
    }

    public void setState(final NetworkTrafficRedirectingState state) {
        this.state = state;
    }

    public void setStatsFromTimestamp(final long statsFromTimestamp) {
        this.statsFromTimestamp = statsFromTimestamp;
    }

    public NetworkTrafficRedirectingState getState() {
        return this.state;
    }

    public StatsReportBuilder getReport() {
        // Asks the factory for a report on every call and caches nothing here; it throws if the
        // factory is null.
        return this.statisticsReportFactory.getComponent();
    }

    @Override
    public boolean equals(final Object o) {
        // The instanceof check lets a subclass instance equal a plain base instance when the
        // shared fields match. statsFromTimestamp is compared as stored, not as the getter's
        // fallback value.
        if (!(o instanceof MoboStatusBase)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        final MoboStatusBase that = (MoboStatusBase) o;
        return new EqualsBuilder()
                .append(this.isRegistered, that.isRegistered)
                .append(this.isSuspended, that.isSuspended)
                .append(this.isVPNProfileRevoked, that.isVPNProfileRevoked)
                .append(this.isUserDisabled, that.isUserDisabled)
                .append(this.isOffNet, that.isOffNet)
                .append(this.isOnNet, that.isOnNet)
                .append(this.isHotspotEnabled, that.isHotspotEnabled)
                .append(this.isOtherVpnActive, that.isOtherVpnActive)
                .append(this.isCaptive, that.isCaptive)
                .append(this.statusText, that.statusText)
                .append(this.state, that.state)
                .append(this.connectionType, that.connectionType)
                .append(this.authServerStatus, that.authServerStatus)
                .append(this.featureSubStatus, that.featureSubStatus)
                .append(this.featureInfoStatus, that.featureInfoStatus)
                .append(this.statsFromTimestamp, that.statsFromTimestamp)
                .append(this.interfaceAddrsWifi, that.interfaceAddrsWifi)
                .append(this.interfaceAddrsCellular, that.interfaceAddrsCellular)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hashes; 17 is
        // the builder's start value and 31 its multiplier.
        return new HashCodeBuilder(17, 31)
                .append(this.isRegistered)
                .append(this.isSuspended)
                .append(this.isVPNProfileRevoked)
                .append(this.isUserDisabled)
                .append(this.isOffNet)
                .append(this.isOnNet)
                .append(this.isHotspotEnabled)
                .append(this.isOtherVpnActive)
                .append(this.isCaptive)
                .append(this.statusText)
                .append(this.state)
                .append(this.connectionType)
                .append(this.authServerStatus)
                .append(this.featureSubStatus)
                .append(this.featureInfoStatus)
                .append(this.statsFromTimestamp)
                .append(this.interfaceAddrsWifi)
                .append(this.interfaceAddrsCellular)
                .toHashCode();
    }

    @Override
    public String toString() {
        // statsFromTimestamp is printed raw, so -1 shows even where the getter would return a
        // report date; the redirecting state is labelled ntrs.
        return this.getClass().getSimpleName() +
                "{" +
                "feature=" +
                feature +
                ", ntrs=" +
                state +
                ", isRegistered=" +
                isRegistered +
                ", isSuspended=" +
                isSuspended +
                ", isVPNProfileRevoked=" +
                isVPNProfileRevoked +
                ", isUserDisabled=" +
                isUserDisabled +
                ", isOffNet=" +
                isOffNet +
                ", isOnNet=" +
                isOnNet +
                ", isHotspotEnabled=" +
                isHotspotEnabled +
                ", isOtherVpnActive=" +
                isOtherVpnActive +
                ", isCaptive=" +
                isCaptive +
                ", connectionType=" +
                connectionType +
                ", authServerStatus=" +
                authServerStatus +
                ", featureSubStatus=" +
                featureSubStatus +
                ", featureInfoStatus=" +
                featureInfoStatus +
                ", statsFromTimestamp=" +
                statsFromTimestamp +
                ", interfaceAddrsWifi=" +
                Arrays.toString(this.interfaceAddrsWifi) +
                ", interfaceAddrsCellular=" +
                Arrays.toString(this.interfaceAddrsCellular) +
                ", statusText='" +
                statusText +
                '\'' +
                '}';
    }
}
