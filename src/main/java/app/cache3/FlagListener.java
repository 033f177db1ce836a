package app.cache3;

/**
 * Notified when a flag turns on or off.
 */
public interface FlagListener {
    void onFlagChanged(boolean enabled);
}
