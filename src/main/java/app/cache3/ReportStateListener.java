package app.cache3;

/**
 * Listener for the state of a report action, shown as enabled, status text and active flag.
 */
public interface ReportStateListener extends FeatureListener, FlagListener {

    void setEnabled(boolean enabled);

    void setStatus(String string);

    void setActive(boolean active);

    @Override
    void reset2();

    /**
     * The activation's registered flag (ActivationController reports it to its FlagListener).
     * Listeners that show nothing for it ignore it.
     */
    /** The on-net test's result: the device is (or is no longer) on the protected network directly. */
    default void setOnNet(boolean onNet) {
        onOnNetChanged(onNet);
    }

    @Override
    default void onFlagChanged(boolean registered) {
    }

}
