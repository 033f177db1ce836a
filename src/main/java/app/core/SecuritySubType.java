package app.core;

/**
 * Security of the current connection: for Wi-Fi whether the network is open or secured; for other
 * connections not applicable.
 */
public enum SecuritySubType {
    UNKNOWN,
    NOT_APPLICABLE,
    OPEN,
    SECURED;

    /** A secured Wi-Fi network. */
    public boolean isSecure() {
        return this == SECURED;
    }
}
