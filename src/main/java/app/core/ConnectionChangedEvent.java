package app.core;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache3.ValueObject;

/** Posted when the device's active connection changes: the new connection type. */
public class ConnectionChangedEvent implements ValueObject {
    public final ConnectionType type;

    public ConnectionChangedEvent(ConnectionType type) {
        this.type = type;
    }

    public ConnectionType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return type == ((ConnectionChangedEvent) o).type;
    }

    @Override
    public int hashCode() {
        return type == null ? 0 : type.hashCode();
    }

    @Override
    public String toString() {
        return "ConnectionChangedEvent{" + type + "}";
    }
}
