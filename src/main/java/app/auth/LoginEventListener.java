package app.auth;

/**
 * Listener for login events.
 */
public interface LoginEventListener {

}
