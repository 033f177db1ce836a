package com.valsaro.fallbackloginsdk.model;

import com.valsaro.commonssdk.sessionaction.SessionAction;

import java.util.List;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Error model parsed from the fallback login page's JSON error: code, description and status.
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

    @SerializedName(value = "errorCode", alternate = {"error_code"})
    private String errorCode;
    @SerializedName(value = "error_description", alternate = {"errorDescription"})
    private String errorDescription;
    @SerializedName("statusCode")
    private int statusCode;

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
     * @return The error code, or null when the error carries none.
     */
    public String getErrorCode() {

        return errorCode;
    }

    /**
     * Get the description of the error.
     *
     * @return The description, or null when the error carries none.
     */
    public String getErrorDescription() {

        return errorDescription;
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
     * @return The status code, or 0 when the error carries none.
     */
    public int getStatusCode() {
        return statusCode;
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
        // Prints only the code, description and status, not the URL or session actions.
        return "FallbackLoginError{" +
                "errorCode='" + getErrorCode() + '\'' +
                ", errorDescription='" + getErrorDescription() + '\'' +
                ", status=" + getStatusCode() +
                '}';
    }
}
