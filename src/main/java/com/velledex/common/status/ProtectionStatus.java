/*
 * Extends the block status with a running flag and a network id read from a VPN status API, and
 * keeps the lazily loaded scan and block counters. The protection status text does not get a field
 * of its own: its getter and setter read and write the base status text. equals, hashCode and
 * toString add the two new fields on top of the block status.
 */
package com.velledex.common.status;

import app.stats.ComponentSupplier;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.common.VpnStatusApi;

public class ProtectionStatus extends BlockStatus {
    private boolean isProtected;
    /**
     * The constructor fills this from the API's VPN status text, not from a separate identifier.
     */
    private String protectedNetworkId;

    public ProtectionStatus() {
    }

    public ProtectionStatus(final VpnStatusApi vpnStatusApi, final ComponentSupplier statisticsReportFactory) {
        // The VPN API goes to the block constructor as its base status API, which copies the
        // shared flags and the factory before the two VPN fields are read.
        super(vpnStatusApi, statisticsReportFactory);
        this.isProtected = vpnStatusApi.isVpnRunning();
        this.protectedNetworkId = vpnStatusApi.getVpnStatusText();
    }

    public void setProtected(final boolean aProtected) {
        this.isProtected = aProtected;
    }

    public void setProtectedNetworkId(final String protectedNetworkId) {
        this.protectedNetworkId = protectedNetworkId;
    }

    /**
     * Writes the base statusText, so this value and getStatusText are always the same, and both
     * count in equals.
     */
    public void setProtectionStatusText(final String text) {
        this.setStatusText(text);
    }

    public String getProtectionStatusText() {
        return this.getStatusText();
    }

    public boolean isProtected() {
        return this.isProtected;
    }

    public String getProtectedNetworkId() {
        return this.protectedNetworkId;
    }

    @Override
    public boolean equals(final Object o) {
        // A BlockStatus with matching fields still fails here, because the check requires a
        // ProtectionStatus.
        if (!(o instanceof ProtectionStatus)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        final ProtectionStatus that = (ProtectionStatus) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(this.isProtected, that.isProtected)
                .append(this.protectedNetworkId, that.protectedNetworkId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .appendSuper(super.hashCode())
                .append(this.isProtected)
                .append(this.protectedNetworkId)
                .toHashCode();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() +
                "{" +
                "isProtected=" +
                this.isProtected +
                ", protectedNetworkId='" +
                this.protectedNetworkId +
                '\'' +
                ", " +
                super.toString() +
                '}';
    }
}
