package app.notification;

/**
 * How a feature's status is shown.
 */
public final class StatusInfo {

    private StatusInfo() {
    }

    /** The state of a feature as the UI shows it. */
    public enum StatusState {
        /** On and working. */
        ACTIVE_GOOD,
        /** On but not working (for example not protected on this network). */
        ACTIVE_BAD,
        /** On, with something the user should look at. */
        WARNING,
        /** On but not in effect on the current connection. */
        INACTIVE,
        /** Turned off. */
        DISABLED
    }
}
