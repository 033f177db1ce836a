/*
 * Immutable cache value object holding one boolean, also exposed through getEnabled. equals
 * accepts only the exact same class with the same flag, and hashCode is built from that flag
 * alone, so equal instances share a hash.
 */
package app.core;

import app.cache3.ValueObject;

public class BooleanValue implements ValueObject {
    public final boolean enabled;

    public BooleanValue(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BooleanValue that = (BooleanValue) o;
        return enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        return new org.apache.commons.lang3.builder.HashCodeBuilder()
                .append(enabled)
                .toHashCode();
    }
}
