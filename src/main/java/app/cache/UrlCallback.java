package app.cache;

/**
 * Receives one URL to act on.
 */
public interface UrlCallback {
    void handle(String url);
}
