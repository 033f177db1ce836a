/*
 * Lazily creates the shared SessionHolder, returned as a RasMarker, checking the static field
 * again under the lock before constructing one.
 */
package app.auth;

public final class ServiceHolder {
    public final RasMarker getService() {
        RasMarker instance = SessionHolder.instance;

        if (instance == null) {
            synchronized (this) {
                instance = SessionHolder.instance;

                if (instance == null) {
                    instance = new SessionHolder();
                }
            }
            SessionHolder.instance = instance;
        }

        return instance;
    }
}
