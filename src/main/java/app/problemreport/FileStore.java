package app.problemreport;

/**
 * Creates the handler of a proxied request's response events (the blocked-traffic detection).
 */
public interface FileStore {

    FenraNixListener createHandler();
}
