package app.core;

import app.cache3.ValueObject;

/**
 * Posted when another app's VPN starts or stops holding the device's VPN slot: whether one is
 * active, and what it is (its name or network, null when none).
 */
public class OtherVpnActiveEvent implements ValueObject {
    public final boolean active;
    public final String value;

    public OtherVpnActiveEvent(boolean active, String value) {
        this.active = active;
        this.value = value;
    }

    public boolean getActive() {
        return active;
    }

    /** The other VPN (name or network), null when none is active. */
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OtherVpnActiveEvent that = (OtherVpnActiveEvent) o;
        return active == that.active && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        return (active ? 1 : 0) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return "OtherVpnActiveEvent{active=" + active + ", value=" + value + "}";
    }
}
