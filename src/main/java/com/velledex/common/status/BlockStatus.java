/*
 * Holds a feature's shared status plus two counters, requests scanned and requests blocked, on top
 * of the base class. Each counter comes from its setter, or it is pulled once from the statistics
 * report that the base class's factory supplies. equals, hashCode and toString extend the base
 * versions with both stored counters.
 */
package com.velledex.common.status;

import app.stats.ComponentSupplier;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.common.BaseStatusApi;

public class BlockStatus extends MoboStatusBase {
    // -1 until set; the getters then read the value from the statistics report
    private long numBlocked = -1L;
    private long numScanned = -1L;

    public BlockStatus() {
    }

    public BlockStatus(BaseStatusApi baseStatus, ComponentSupplier statisticsReportFactory) {
        super(baseStatus, statisticsReportFactory);
    }

    public void setNumScanned(long numScanned) {
        this.numScanned = numScanned;
    }

    public void setNumBlocked(long numBlocked) {
        this.numBlocked = numBlocked;
    }

    /**
     * Say the report gives 42 on the first call: 42 is stored and returned from then on, even if
     * the report changes later. While the field is still -1 a factory must be present, because
     * getReport calls it with no null check.
     */
    public long getNumScanned() {
        if (numScanned == -1L) {
            numScanned = getReport().getRequestsScannedToday();
        }
        return numScanned;
    }

    public long getNumBlocked() {
        if (numBlocked == -1L) {
            numBlocked = getReport().getBlockedSincePeriod();
        }
        return numBlocked;
    }

    /**
     * Compares the stored fields, not the getter results, so a counter left at -1 never equals one
     * already loaded, say 42.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof BlockStatus)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        final BlockStatus that = (BlockStatus) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(numScanned, that.numScanned)
                .append(numBlocked, that.numBlocked)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .appendSuper(super.hashCode())
                .append(numScanned)
                .append(numBlocked)
                .toHashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "{" +
                ", " +
                "numScanned=" +
                numScanned +
                ", numBlocked=" +
                numBlocked +
                ", " +
                super.toString() +
                '}';
    }
}
