/*
 * One rule matched either against an HTTP response, through status code, header rules and a
 * whole-body regex, or against a single TLS record byte. validate() rejects rules that mix the TLS
 * byte test with any HTTP test, and recompiles the body regex. For HTTP, the status is checked
 * first, then the header rules, then the optional browser user-agent result is written to the
 * caller's array, and finally the body regex decides.
 */
package com.velledex.common.config;

import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;
import app.core.Preconditions2;

import java.nio.ByteBuffer;
import java.util.regex.Pattern;

public class FenraNixResponseConfig implements MoboConfigBase {

    private String bodyRegex;
    private Pattern bodyPattern;
    private boolean excludeBrowser = true;
    /**
     * The no-argument constructor starts this empty, but the other constructor and the setter may
     * store null.
     */
    private HeaderMatchConfig[] blockedHeaders;
    private boolean handshakeOnly = false;
    private int tlsRecordType = -1;
    private int statusCode = -1;

    /**
     * Used as the status whenever statusCode is negative; -1 (unset) unless a rule sets it, so a
     * rule without either status matches any status.
     */
    @Deprecated
    private int blockedHttpStatusCode = -1;

    public FenraNixResponseConfig() {
        this.blockedHeaders = new HeaderMatchConfig[0];
    }

    public FenraNixResponseConfig(int blockedHttpResponseCode, HeaderMatchConfig[] blockedHeaders) {
        this.blockedHttpStatusCode = blockedHttpResponseCode;
        this.blockedHeaders = blockedHeaders;
    }

    public HeaderMatchConfig[] getBlockedHeaders() {
        return this.blockedHeaders;
    }

    public String getBodyRegex() {
        return this.bodyRegex;
    }

    public int getStatusCode() {
        // For example, statusCode -1 gives blockedHttpStatusCode (-1 unless set) and statusCode
        // 403 gives 403.
        return this.statusCode<0 ? this.blockedHttpStatusCode : this.statusCode;
    }

    /**
     * Compares the byte at absolute index pos without moving the buffer's position; for example,
     * tlsRecordType 22 matches only when bb.get(pos) is 22. Requires tlsRecordType to be set, and
     * with handshakeOnly a non-https call returns false first.
     */
    public boolean isBlocked(ByteBuffer bb, int pos, boolean https) {
        if (this.handshakeOnly && !https) {
            return false;
        }

        Preconditions2.check(this.tlsRecordType >= 0);

        return this.tlsRecordType == bb.get(pos);
    }

    public boolean isExcludeBrowser() {
        return this.excludeBrowser;
    }

    public boolean isHandshakeOnly() {
        return handshakeOnly;
    }

    public void setBlockedHeaders(HeaderMatchConfig[] blockedHeaders) {
        this.blockedHeaders = blockedHeaders;
    }

    /**
     * The pattern is compiled before bodyRegex is stored, so an invalid or null regex throws and
     * leaves both fields as they were.
     */
    public void setBodyRegex(String bodyRegex) throws IllegalStateException {
        try {
            this.bodyPattern = Pattern.compile(bodyRegex);
            this.bodyRegex = bodyRegex;
        } catch (Exception ex) {
            throw new IllegalStateException("Invalid body regex for " + bodyRegex);
        }
    }

    public void setExcludeBrowser(boolean excludeBrowser) {
        this.excludeBrowser = excludeBrowser;
    }

    public void setHandshakeOnly(boolean handshakeOnly) {
        this.handshakeOnly = handshakeOnly;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // For example, tlsRecordType 22 together with statusCode 403, any header rule or a body
        // regex throws.
        if (this.tlsRecordType>=0 && (statusCode >= 0 || (blockedHeaders != null && blockedHeaders.length > 0) || bodyRegex != null)) {
            throw new IllegalStateException("Can't mix http with https");
        }

        if (blockedHeaders != null) {
            for (HeaderMatchConfig headerMatchConfig: blockedHeaders) {
                headerMatchConfig.validate();
            }
        }

        if (this.bodyRegex != null) {
            // Recompiles bodyPattern from the stored string, which also rechecks the regex.
            setBodyRegex(this.bodyRegex);
        }
    }

    public boolean isBlocked(HttpResponse httpResponse, ConnectionCallback connectionCallback, boolean[] excludeHosts) {
        // Requires at least one HTTP test: statusCode, a header rule or a body regex.
        Preconditions2.check(statusCode >= 0 || (blockedHeaders != null && blockedHeaders.length > 0) || bodyRegex != null);

        if (httpResponse == null) {
            return false;
        }

        // If we did set statusCode, check sc
        if (getStatusCode() >= 0 && httpResponse.getStatusLine() != null && httpResponse.getStatusLine().getStatusCode() != getStatusCode()) {
            return false;
        }

        // Header check only applies when the response has headers
        if (this.blockedHeaders != null && this.blockedHeaders.length > 0 && httpResponse.getHeaders() != null) {

            Headers2 headers = httpResponse.getHeaders();
            boolean match = false;

            // If we have one match, continue with checks

            for (HeaderMatchConfig headerMatchConfig : this.blockedHeaders) {
                if (headerMatchConfig.isMatch(headers)) {
                    match = true;
                    break;
                }
            }

            if (!match) return false;
        }

        // excludeHosts is an out-parameter: slot 0 becomes true when the user agent is missing or
        // not a browser, and false for a browser. It never changes the return value.
        if (this.excludeBrowser && excludeHosts!=null && connectionCallback!=null && connectionCallback.getHeaders()!=null) {

            String userAgent = connectionCallback.getHeaders().getFirst(Headers2.HeaderName.USER_AGENT);
            if (userAgent!=null) {
                excludeHosts[0] = !MoboConfigInstance.get().getGlobal().isBrowserUserAgent(userAgent);
            }
            else {
                excludeHosts[0] = true;
            }
        }

        // With no body pattern, or no body to test, the earlier checks alone decide and the rule
        // matches.
        if (this.bodyPattern == null || (httpResponse.getBody() == null)) {
            return true;
        }

        // matches() must cover the entire body text, not only part of it.
        return this.bodyPattern.matcher(httpResponse.getBodyText()).matches();
    }
}
