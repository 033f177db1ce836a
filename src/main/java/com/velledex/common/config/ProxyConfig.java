/*
 * Holds the canned replies a proxy sends for a connect request: a default one and a fallback one,
 * each a CacheResponseConfig, plus flags for allowing the fallback and forcing the HTTP connection
 * closed. validate fills in any missing reply with a built-in minimum and then validates both.
 * Callers should therefore run validate before asking for the byte forms, which return null while
 * a reply is unset.
 */
package com.velledex.common.config;

import app.core.TextUtils2;

public class ProxyConfig implements MoboConfigBase {

    private static final String REASON_STRING = "Connection established";
    private static final String DEFAULT_HEADERS = "\r\n\r\n";
    /**
     * The fallback reply carries the two-byte body "OK", so its Content-length is 2; changing
     * FALLBACK_BODY means changing this header to match.
     */
    private static final String FALLBACK_HEADERS = "Content-length: 2\r\n\r\n";
    private static final String FALLBACK_BODY = "OK";

    private static final long serialVersionUID = 217363675794782546L;

    private CacheResponseConfig defaultConnectResponse;

    private CacheResponseConfig fallbackConnectResponse;

    private boolean allowFallbackConnectResponse = true;

    private boolean forceHttpConnectionClose = false;

    public ProxyConfig() {
    }
    /**
     * @return the default connect response or null if none.
     */
    public CacheResponseConfig getDefaultConnectResponse() {
        return defaultConnectResponse;
    }
    public byte[] getDefaultConnectResponseBytes() {
        if (defaultConnectResponse != null) {
            // Only the response's header text is encoded here, turned into bytes with the
            // TextUtils2.UTF8 charset.
            return defaultConnectResponse.getResponse().getHeaderText().getBytes(TextUtils2.UTF8);
        }
        return null;
    }

    public CacheResponseConfig getFallbackConnectResponse() {
        return fallbackConnectResponse;
    }
    public byte[] getFallbackConnectResponseBytes() {
        if (fallbackConnectResponse != null) {
            return fallbackConnectResponse.getResponse().getHeaderText().getBytes(TextUtils2.UTF8);
        }
        return null;
    }

    public boolean isAllowFallbackConnectResponse() {
        return allowFallbackConnectResponse;
    }
    public boolean isForceHttpConnectionClose() {
        return forceHttpConnectionClose;
    }

    ////////////
    //
    // SETTERS
    //
    ////////////

    public void setAllowFallbackConnectResponse(boolean allowFallbackConnectResponse) {
        this.allowFallbackConnectResponse = allowFallbackConnectResponse;
    }

    public void setDefaultConnectResponse(CacheResponseConfig defaultConnectResponse) {
        this.defaultConnectResponse = defaultConnectResponse;
    }

    public void setFallbackConnectResponse(CacheResponseConfig fallbackConnectResponse) {
        this.fallbackConnectResponse = fallbackConnectResponse;
    }

    public void setForceHttpConnectionClose(boolean forceHttpConnectionClose) {
        this.forceHttpConnectionClose = forceHttpConnectionClose;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // validate mutates the config. A null default becomes status 200, reason "Connection
        // established" and DEFAULT_HEADERS, and then each reply goes through its own validate,
        // whose exceptions propagate unchanged.
        if (defaultConnectResponse == null) {
            // default minimum
            defaultConnectResponse = new CacheResponseConfig();
            defaultConnectResponse.setStatus(200);
            defaultConnectResponse.setReason(REASON_STRING);
            defaultConnectResponse.setHeaders(DEFAULT_HEADERS);
        }
        // validate the default
        defaultConnectResponse.validate();

        // The fallback minimum differs from the default only in its headers and its "OK" body; a
        // fallback supplied by the caller is kept as is and only validated.
        if (fallbackConnectResponse == null) {
            // default minimum
            fallbackConnectResponse = new CacheResponseConfig();
            fallbackConnectResponse.setStatus(200);
            fallbackConnectResponse.setReason(REASON_STRING);
            fallbackConnectResponse.setHeaders(FALLBACK_HEADERS);
            fallbackConnectResponse.setBody(FALLBACK_BODY);
        }
        // validate the fallback
        fallbackConnectResponse.validate();
    }
}
