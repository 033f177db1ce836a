package app.cache3;

/**
 * Listener for the state of a report action, shown as enabled, status text and active flag.
 */
public interface ReportStateListener extends FeatureListener {

    void setEnabled(boolean enabled);

    void setStatus(String string);

    void setActive(boolean active);

    @Override
    void reset2();

}
