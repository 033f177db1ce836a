package app.stats3;

import app.core.ConnectionInfo;
import app.core.PrefKey;
import app.core.PrefsStore;

/**
 * Variables tracking state of current MMC connection.
 */
public class MmcContext {

    /**
     * Preference flags that mark the client as disabled when set to true
     */
    public static final PrefKey[] disablingFlags = {PrefKey.MMC_CLIENT_DISABLED, PrefKey.UPGRADE_REQUIRED};

    /**
     * Returns true if any of the disabling flags returns true
     *
     * @param sharedPreferences
     * @return true if any disabling flag is true
     */
    public static boolean hasDisablingFlag(PrefsStore sharedPreferences) {
        for (PrefKey key : disablingFlags) {
            if (sharedPreferences.getBoolean(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the given key is one of the disabling flags
     *
     * @param prefKey
     * @return true if key is disabling flag key
     */
    public static boolean isDisablingFlag(PrefKey prefKey) {
        for (PrefKey key : disablingFlags) {
            if (key.equals(prefKey)) {
                return true;
            }
        }

        return false;
    }
    public volatile boolean enabled; // client enabled/disabled flag
    public volatile ConnectionInfo state; // client state

    public MmcContext() {
        enabled = true;
        state = new ConnectionInfo();
    }

    /**
     * Returns the current state
     *
     * @return the current state
     */
    public ConnectionInfo getState() {
        return this.state;
    }

    /**
     * The client is active if its current state reports active
     *
     * @return true if active
     */
    public boolean isActive() {
        return state.isActive();
    }

    /**
     * Sets the current state to the given value
     *
     * @param newState to set to
     */
    public void setState(ConnectionInfo newState) {
        state = newState;
    }
}
