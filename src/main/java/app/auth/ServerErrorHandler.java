package app.auth;

/**
 * Told by the web view client when the identity server's page fails: the error code, its
 * description (often the server's JSON body) and the failing URL.
 */
public interface ServerErrorHandler {

    void onServerError(int errorCode, String description, String failingUrl);
}
