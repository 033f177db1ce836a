package app.proxy;

/**
 * Outcome of a proxy operation. Until fail or succeed runs, it means failure with the message
 * "Unknown".
 */
public class ProxyResult {
    public boolean success = false;
    public String message = "Unknown";

    public ProxyResult fail(String message) {
        this.success = false;
        this.message = message;
        return this;
    };

    /**
     * Returns this so a result can be created and filled in one expression.
     */
    public ProxyResult succeed(String message) {
        this.success = true;
        this.message = message;
        return this;
    };
}
