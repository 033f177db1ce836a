package app.auth;

/**
 * session listener
 */
public interface SessionListener {
}
