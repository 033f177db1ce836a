/*
 * Stand-in for the Nok Nok Labs FIDO UAF client SDK (com.noknok.android.client.*), which no public
 * registry serves. Only the members the app calls, plus the outcomes a client reports.
 */
package com.noknok.android.client.appsdk;

/**
 * Outcome of a client call. The names after FAILURE are the UAF client error codes the app looks
 * for in error messages (deregistration actions, lockout, cancel, no match).
 */
public enum ResultType {
    SUCCESS,
    FAILURE,
    ALREADY_INITIALIZED,
    CANCELED,
    NO_MATCH,
    PROTOCOL_ERROR,
    NO_SUITABLE_AUTHENTICATOR,
    USER_NOT_ENROLLED,
    USER_LOCKOUT,
    KEY_DISAPPEARED_PERMANENTLY,
    AUTHENTICATOR_ACCESS_DENIED
}
