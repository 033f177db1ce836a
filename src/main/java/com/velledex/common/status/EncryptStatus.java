/*
 * Holds a feature's shared status plus encryption figures: Wi-Fi sessions encrypted, bytes
 * encrypted and a DCP accessibility flag. The flag is copied once from the source when the object
 * is built. The two counters follow the same pattern as the block counters: they keep a set value,
 * or they load once from the statistics report on first read and cache it. equals, hashCode and
 * toString extend the base versions with all three fields.
 */
package com.velledex.common.status;

import app.stats.ComponentSupplier;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import setupwizard.EncryptStatusSource;

public class EncryptStatus extends MoboStatusBase {
    // -1 until set; the getters then read the value from the statistics report
    private long numWifiSessionsEncrypted = -1L;
    private long bytesEncrypted = -1L;
    /**
     * Boxed, so it can be null; it stays null after the no-arg constructor until setDcpAccessible
     * runs, and the builders accept that null.
     */
    private Boolean dcpAccessible;

    public EncryptStatus() {
    }

    /**
     * The source goes to the base constructor as its status API, which copies the shared flags;
     * here only the DCP flag is copied, and both counters stay -1.
     */
    public EncryptStatus(final EncryptStatusSource encryptStatus, final ComponentSupplier statisticsReportFactory) {
        super(encryptStatus, statisticsReportFactory);
        dcpAccessible = encryptStatus.isDcpAccessible();
    }

    public void setDcpAccessible(final Boolean dcpAccessible) {
        this.dcpAccessible = dcpAccessible;
    }

    public void setNumWifiSessionsEncrypted(final long numWifiSessionsEncrypted) {
        this.numWifiSessionsEncrypted = numWifiSessionsEncrypted;
    }

    public void setBytesEncrypted(final long bytesEncrypted) {
        this.bytesEncrypted = bytesEncrypted;
    }

    public Boolean getDcpAccessible() {
        return dcpAccessible;
    }

    public long getNumWifiSessionsEncrypted() {
        if (numWifiSessionsEncrypted == -1L) {
            // Reads through the report's total quota stats; a count of 5 is stored, and later
            // calls return 5 without reading the report again.
            numWifiSessionsEncrypted = getReport().getTotalQuotaStats().getProtectedSessions();
        }
        return numWifiSessionsEncrypted;
    }

    public long getBytesEncrypted() {
        if (bytesEncrypted == -1L) {
            bytesEncrypted = getReport().getWifiBytesProtectedToday();
        }
        return bytesEncrypted;
    }

    /**
     * Compares stored fields only, so a counter still at -1 differs from the same counter once
     * loaded.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof EncryptStatus)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        final EncryptStatus that = (EncryptStatus) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(numWifiSessionsEncrypted, that.numWifiSessionsEncrypted)
                .append(bytesEncrypted, that.bytesEncrypted)
                .append(dcpAccessible, that.dcpAccessible)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .appendSuper(super.hashCode())
                .append(numWifiSessionsEncrypted)
                .append(bytesEncrypted)
                .append(dcpAccessible)
                .toHashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "{" + ", " +
                "numWifiSessionsEncrypted=" +
                numWifiSessionsEncrypted +
                ", bytesEncrypted=" +
                bytesEncrypted +
                ", dcpAccessible=" +
                dcpAccessible +
                super.toString() + "}";
    }
}
