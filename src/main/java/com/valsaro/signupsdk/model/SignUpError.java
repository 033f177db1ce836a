package com.valsaro.signupsdk.model;

import com.valsaro.commonssdk.sessionaction.SessionAction;

import java.util.List;

import com.google.gson.GsonBuilder;

/**
 * Error parsed from a sign-up JSON failure body. The caller fills in failingUrl and accessToken
 * after parsing.
 */
public class SignUpError {
    /**
     * Returns whatever the configured JSON parser yields, cast to SignUpError.
     */
    static public SignUpError fromJson(String signUpError) {
        return (SignUpError) new GsonBuilder().disableHtmlEscaping().create().fromJson(signUpError, SignUpError.class);
    }

    public boolean accessToken;
    public List sessionActions;
    public String failingUrl;

    /**
     * Always null here, as are getErrorDescription, and getStatusCode always returns 0.
     */
    public String getErrorCode() {
        return null;
    }

    public String getErrorDescription() {
        return null;
    }

    public boolean isAccessToken() {
        return accessToken;
    }

    public void setAccessToken(boolean accessToken) {
        this.accessToken = accessToken;
    }

    public int getStatusCode() {
        return 0;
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

    /**
     * Shows only the code, description and status, not failingUrl or the session actions.
     */
    @Override
    public String toString() {
        return "SignUpError{" +
                "errorCode='" + getErrorCode() + '\'' +
                ", errorDescription='" + getErrorDescription() + '\'' +
                ", status=" + getStatusCode() +
                '}';
    }
}
