/*
 * Immutable cache value object holding one boolean. equals matches only the same class with the
 * same flag, and hashCode hashes that same flag, so equal objects always hash alike.
 */
package app.core;

import app.cache3.ValueObject;

public class BooleanFlag implements ValueObject {
    public final boolean enabled;

    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BooleanFlag that = (BooleanFlag) o;
        return enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        return new org.apache.commons.lang3.builder.HashCodeBuilder()
                .append(enabled)
                .toHashCode();
    }
}
