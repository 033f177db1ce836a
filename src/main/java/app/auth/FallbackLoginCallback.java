package app.auth;

/**
 * What the fallback login chrome client reports to (the fallback login page's ActivityHolder).
 */
public interface FallbackLoginCallback {
}
