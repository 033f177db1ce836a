package app.dcp;

/**
 * The request a pipelined request follows on the same client connection.
 */
public interface ParentRequest extends ProxyRequestInfo {

    /** Whether the parent request is throttled (its follower may not take the other connection). */
    boolean isThrottled();
}
