package app.problemreport;

import com.velledex.cacheengine.manager.UiHelper;

/**
 * The state of the CacheFront front end: whether it is on (it then handles problem reports itself),
 * whether the periodic checks should run, and its notifications (unexpected initialisations).
 */
public interface CacheFrontState {

    boolean isEnabled();

    boolean shouldCheck();

    /** Turns the front end off for good (too many unexpected initialisations). */
    void disable();

    void showNotification(UiHelper.NotificationType type, String title, String text, boolean stickyAlert,
                          boolean repeatAlert);
}
