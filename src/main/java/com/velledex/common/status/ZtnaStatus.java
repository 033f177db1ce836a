/*
 * Holds a feature's shared status plus ZTNA session details: capture and CA certificate flags, the
 * client IP, current session bytes and duration, and the outside protocol, host and connection
 * flag. The status-source constructor copies all of these once; later changes come only through
 * the setters. None of these fields reads the statistics report, so only the base class's
 * timestamp getter can use the factory. equals, hashCode and toString add every ZTNA field to the
 * base versions.
 */
package com.velledex.common.status;

import app.stats.ComponentSupplier;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import setupwizard.ZtnaStatusSource;

public class ZtnaStatus extends MoboStatusBase {
    private boolean isCapturing;
    private String clientIp;
    /**
     * Unlike the block and encrypt counters, these have no -1 marker and no lazy report read; they
     * hold 0 after the no-arg constructor until set.
     */
    private long currentSessionBytes;
    private long currentSessionDuration;
    private boolean isCaCertFailure;
    private boolean isOutsideProtocolConnected;
    private String outsideConnectionHost;
    private OutsideProtocolConfig.OutsideProtocol protocol;

    public ZtnaStatus() {
    }

    public ZtnaStatus(final ZtnaStatusSource ztnaStatus, final ComponentSupplier statisticsReportFactory) {
        // The source goes to the base constructor as its status API for the shared flags, then the
        // ZTNA fields are copied from it.
        super(ztnaStatus, statisticsReportFactory);

        this.isCapturing = ztnaStatus.isCapturing();
        this.isCaCertFailure = ztnaStatus.isCaCertFailure();
        this.isOutsideProtocolConnected = ztnaStatus.isOutsideProtocolConnected();
        this.protocol = ztnaStatus.getOutsideProtocol();
        // If the IP lookup throws NotFoundException, clientIp stays null and construction goes on;
        // callers of getClientIp must allow null.
        try {
            this.clientIp = ztnaStatus.getClientIp();
        } catch (NotFoundException e) {
            /* noop */
        }
        // These reads come after the try block, so a failed IP lookup does not stop the session
        // figures and host from being copied.
        this.currentSessionBytes = ztnaStatus.getCurrentSessionBytes();
        this.currentSessionDuration = ztnaStatus.getCurrentSessionDuration();
        this.outsideConnectionHost = ztnaStatus.getOutsideConnectionHost();
    }

    public void setCapturing(final boolean capturing) {
        this.isCapturing = capturing;
    }

    public void setClientIp(final String clientIp) {
        this.clientIp = clientIp;
    }

    public void setCurrentSessionBytes(final long currentSessionBytes) {
        this.currentSessionBytes = currentSessionBytes;
    }

    public void setCurrentSessionDuration(final long currentSessionDuration) {
        this.currentSessionDuration = currentSessionDuration;
    }

    /**
     * The setter name carries the Is prefix, unlike the other boolean setters here; callers must
     * use it as named.
     */
    public void setIsCaCertFailure(final boolean isCaCertFailure) {
        this.isCaCertFailure = isCaCertFailure;
    }

    public void setOutsideConnectionHost(final String outsideConnectionHost) {
        this.outsideConnectionHost = outsideConnectionHost;
    }

    public void setOutsideProtocol(final OutsideProtocolConfig.OutsideProtocol protocol) {
        this.protocol = protocol;
    }

    public void setOutsideProtocolConnected(final boolean outsideProtocolConnected) {
        this.isOutsideProtocolConnected = outsideProtocolConnected;
    }

    public boolean isCapturing() {
        return this.isCapturing;
    }

    public String getClientIp() {
        return this.clientIp;
    }

    public long getCurrentSessionBytes() {
        return this.currentSessionBytes;
    }

    public long getCurrentSessionDuration() {
        return this.currentSessionDuration;
    }

    public boolean isCaCertFailure() {
        return this.isCaCertFailure;
    }

    public boolean isOutsideProtocolConnected() {
        return this.isOutsideProtocolConnected;
    }

    public String getOutsideConnectionHost() {
        return this.outsideConnectionHost;
    }

    public OutsideProtocolConfig.OutsideProtocol getOutsideProtocol() {
        return this.protocol;
    }

    @Override
    public boolean equals(final Object o) {
        // A plain base instance with equal shared fields still fails here, because the check
        // requires a ZtnaStatus.
        if (!(o instanceof ZtnaStatus)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        final ZtnaStatus that = (ZtnaStatus) o;
        // A null clientIp equals only another null clientIp; the builder compares references
        // before calling equals.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(this.clientIp, that.clientIp)
                .append(this.currentSessionBytes, that.currentSessionBytes)
                .append(this.currentSessionDuration, that.currentSessionDuration)
                .append(this.isCapturing, that.isCapturing)
                .append(this.isCaCertFailure, that.isCaCertFailure)
                .append(this.isOutsideProtocolConnected, that.isOutsideProtocolConnected)
                .append(this.outsideConnectionHost, that.outsideConnectionHost)
                .append(this.protocol, that.protocol)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same ZTNA fields that equals compares, after the base hash, so equal objects
        // share a hash.
        return new HashCodeBuilder(17, 31)
                .appendSuper(super.hashCode())
                .append(this.clientIp)
                .append(this.currentSessionBytes)
                .append(this.currentSessionDuration)
                .append(this.isCapturing)
                .append(this.isCaCertFailure)
                .append(this.isOutsideProtocolConnected)
                .append(this.outsideConnectionHost)
                .append(this.protocol)
                .toHashCode();
    }

    @Override
    public String toString() {
        // clientIp and outsideConnectionHost print as null when absent, for example after a failed
        // IP lookup in the constructor.
        return this.getClass().getSimpleName() +
                "{" +
                "isCapturing=" +
                isCapturing +
                ", clientIp=" +
                clientIp +
                ", currentSessionBytes=" +
                currentSessionBytes +
                ", currentSessionDuration=" +
                currentSessionDuration +
                ", isCaCertFailure=" +
                isCaCertFailure +
                ", isOutsideProtocolConnected=" +
                isOutsideProtocolConnected +
                ", outsideConnectionHost=" +
                outsideConnectionHost +
                ", protocol=" +
                protocol +
                ", " +
                super.toString() +
                '}';
    }
}
