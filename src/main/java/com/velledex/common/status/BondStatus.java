package com.velledex.common.status;

import app.stats.ComponentSupplier;

import com.velledex.common.BaseStatusApi;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Status of the Wi-Fi bonding feature. Adds no fields of its own; equality comes entirely from
 * MoboStatusBase.
 */
public class BondStatus extends MoboStatusBase {

    public BondStatus() {
    }

    public BondStatus(final BaseStatusApi bondStatus, final ComponentSupplier statisticsReportFactory) {
        super(bondStatus, statisticsReportFactory);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof BondStatus)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .appendSuper(super.hashCode())
                .toHashCode();
    }
}
