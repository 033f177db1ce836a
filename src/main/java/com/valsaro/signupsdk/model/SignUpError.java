/*
 * Models a sign-up failure: Gson fills the error fields from the server's error JSON, and the
 * response handler then sets the failing URL and the access-token mode through the setters.
 */
package com.valsaro.signupsdk.model;

import com.valsaro.commonssdk.sessionaction.SessionAction;

import java.util.List;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class SignUpError {
    /**
     * HTML escaping is disabled. Gson throws on malformed JSON, which callers must catch, and
     * leaves absent fields at their defaults, such as statusCode 0.
     */
    static public SignUpError fromJson(String signUpError) {
        return (SignUpError) new GsonBuilder().disableHtmlEscaping().create().fromJson(signUpError, SignUpError.class);
    }

    public boolean accessToken;
    public List sessionActions;
    public String failingUrl;
    /**
     * Either spelling of each key fills the same field, so camel-case and snake-case error bodies
     * both parse.
     */
    @SerializedName(value = "errorCode", alternate = {"error_code"})
    private String errorCode;
    @SerializedName(value = "error_description", alternate = {"errorDescription"})
    private String errorDescription;
    @SerializedName("statusCode")
    private int statusCode;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public boolean isAccessToken() {
        return accessToken;
    }

    public void setAccessToken(boolean accessToken) {
        this.accessToken = accessToken;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getFailingUrl() {
        return failingUrl;
    }

    public void setFailingUrl(String failingUrl) {
        this.failingUrl = failingUrl;
    }

    public List<SessionAction> getSessionActions() {
        return sessionActions;
    }

    public void setSessionActions(List<SessionAction> sessionActions) {
        this.sessionActions = sessionActions;
    }

    @Override
    public String toString() {
        return "SignUpError{" +
                "errorCode='" + getErrorCode() + '\'' +
                ", errorDescription='" + getErrorDescription() + '\'' +
                ", status=" + getStatusCode() +
                '}';
    }
}
