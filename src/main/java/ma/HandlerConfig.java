package ma;

/**
 * Settings a response handler is created with by the request pipeline; a null config means the
 * handler runs with the engine's defaults.
 */
public class HandlerConfig {
    public final boolean readOnly;

    public HandlerConfig(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** True when the handler may answer from the cache but must not write new entries. */
    public boolean isReadOnly() {
        return readOnly;
    }
}
