package app.core;

import app.cache3.ValueObject;

/**
 * Event of a changed branded outside IP address: the address the service's traffic leaves from,
 * as the authenticator reports it (null when it is not known). Posted on the event bus; the
 * authenticator hands it to the providers and the status listeners.
 */
public class IpHandler implements ValueObject {
    /** An IP handler the engine's agent may be handed (ServiceFactory.createWithHandler). */
    public interface Marker {
    }

    public final String value;

    public IpHandler(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IpHandler that = (IpHandler) o;
        return value == null ? that.value == null : value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return "IpHandler{value=" + value + "}";
    }
}
