package app.proxy;

/**
 * Checked exception used to carry reflective and system failures up to the callers that report
 * them.
 */
public class ProxyException extends Exception {

    public ProxyException(String detailMessage) {
        super(detailMessage);
    }

    public ProxyException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
