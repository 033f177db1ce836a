/*
 * Immutable value object holding one boolean; equals and hashCode depend only on that flag, so
 * equal values hash alike.
 */
package app.core;

import app.cache3.ValueObject;

/**
 * Simple holder for a boolean value.
 */
public class BoolValue implements ValueObject {
	public final boolean enabled;

	public BoolValue(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Requires the exact same class, so a subclass instance is never equal.
		if ((o == null) || getClass() != o.getClass())
			return false;

		final BoolValue that = (BoolValue) o;
		return this.enabled == that.enabled;
	}

	@Override
	public int hashCode() {
		return new org.apache.commons.lang3.builder.HashCodeBuilder().append(enabled).toHashCode();
	}
}
