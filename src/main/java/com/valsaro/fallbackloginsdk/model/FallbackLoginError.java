package com.valsaro.fallbackloginsdk.model;

import com.valsaro.commonssdk.sessionaction.SessionAction;

import java.util.List;

import com.google.gson.GsonBuilder;

/**
 * Error model parsed from JSON; code, description and status are fixed rather than parsed.
 */
public class FallbackLoginError {

    /**
     * List of session actions for handled exceptions.
     */
    public List sessionActions;
    /**
     * Whether an access token is used.
     */
    public boolean accessToken;

    /**
     * The currently failing URL
     */
    public String failingUrl;

    /**
     * @param json The json to be parsed.
     * @return The parsed error.
     */
    public static FallbackLoginError fromJson(String json) {
        // The parsed object's type is FallbackLoginError, so the cast holds for any successful
        // parse.
        GsonBuilder gsonBuilder = new GsonBuilder();
        return (FallbackLoginError) gsonBuilder.disableHtmlEscaping().create().fromJson(json, FallbackLoginError.class);
    }

    /**
     * Get the error code.
     *
     * @return Always null.
     */
    public String getErrorCode() {

        return null;
    }

    /**
     * Get the description of the error.
     *
     * @return Always null.
     */
    public String getErrorDescription() {

        return null;
    }

    public String getFailingUrl() {
        return failingUrl;
    }

    /**
     * Get the list of all the actions recorded as per REM report.
     *
     * @return The list of session actions if present. Null otherwise.
     */
    public List<SessionAction> getSessionActions() {
        return sessionActions;
    }

    /**
     * Get the status code.
     *
     * @return Always 0.
     */
    public int getStatusCode() {
        return 0;
    }

    public boolean isAccessToken() {
        return accessToken;
    }

    public void setAccessToken(boolean accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Set url for which error has occurred.
     *
     * @param failingUrl The url which is failing.
     */
    public void setFailingUrl(String failingUrl) {
        this.failingUrl = failingUrl;
    }

    /**
     * Set list of session actions recorded as per REM report.
     *
     * @param sessionActions session action list.
     */
    public void setSessionActions(List<SessionAction> sessionActions) {
        this.sessionActions = sessionActions;
    }

    @Override
    public String toString() {
        // Prints only the fixed code, description and status values, not the URL or session
        // actions.
        return "FallbackLoginError{" +
                "errorCode='" + getErrorCode() + '\'' +
                ", errorDescription='" + getErrorDescription() + '\'' +
                ", status=" + getStatusCode() +
                '}';
    }
}
