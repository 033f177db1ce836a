package com.valsaro.pr.androidcommon.jwt.model;

import org.json.JSONObject;

import java.util.Date;

/**
 * A decoded (not verified) JSON web token: its header and payload claims.
 */
public class Jwt {
    private final JSONObject header;
    private final JSONObject payload;
    private final boolean malformed;

    public Jwt(JSONObject header, JSONObject payload, boolean malformed) {
        this.header = header == null ? new JSONObject() : header;
        this.payload = payload == null ? new JSONObject() : payload;
        this.malformed = malformed;
    }

    public JSONObject getHeader() {
        return header;
    }

    /** The "exp" claim in seconds since the epoch, or null when the token has none. */
    public Long getExpiresAt() {
        return payload.has("exp") ? payload.optLong("exp") : null;
    }

    /** The "exp" claim as a Date, or null when the token has none. */
    public Date getExpiresAtDate() {
        Long exp = getExpiresAt();
        return exp == null ? null : new Date(exp * 1000L);
    }

    /**
     * True when the token could not be decoded, or its "exp" lies more than leewaySeconds in the
     * past. A token without "exp" does not expire.
     */
    public boolean isExpired(long leewaySeconds) {
        if (malformed) {
            return true;
        }
        Long exp = getExpiresAt();
        if (exp == null) {
            return false;
        }
        long nowSeconds = System.currentTimeMillis() / 1000L;
        return nowSeconds > exp + leewaySeconds;
    }
}
