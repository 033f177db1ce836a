package app.core;

import app.cache3.ValueObject;

/**
 * Posted on the event bus when the VPN is paused for a hotspot (tethering) or resumes: whether such
 * a pause is in effect.
 */
public class ActivityInjector implements ValueObject {
    public final boolean value;

    public ActivityInjector(boolean value) {
        this.value = value;
    }

    /** True while the pause is in effect. */
    public boolean getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return value == ((ActivityInjector) o).value;
    }

    @Override
    public int hashCode() {
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return "ActivityInjector{value=" + value + "}";
    }
}
