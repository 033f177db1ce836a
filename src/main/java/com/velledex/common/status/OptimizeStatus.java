/*
 * Adds no fields to the shared feature status; it only narrows the type check in equals and wraps
 * the base text in its own class name.
 */
package com.velledex.common.status;

import app.stats.ComponentSupplier;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import setupwizard.UiStatusSource;

public class OptimizeStatus extends MoboStatusBase {

    public OptimizeStatus() {
    }

    public OptimizeStatus(final UiStatusSource uiStatus, final ComponentSupplier statisticsReportFactory) {
        super(uiStatus, statisticsReportFactory);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof OptimizeStatus)) {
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
        // With nothing appended, the builder returns its initial value 17 for every instance,
        // which keeps equal objects on equal hashes.
        return new HashCodeBuilder(17, 31)
                .toHashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "{" +
                super.toString() +
                '}';
    }
}
