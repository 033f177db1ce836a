package com.valsaro.remmodule;

/**
 * The reporting service's answer to a REM report: status code and body.
 */
public class REMHttpResponse {
    public final int statusCode;
    public final String body;

    public REMHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
