/*
 * Pairs a response string with an action code, so the pair can be compared, hashed and logged as a
 * value.
 */
package com.valsaro.nalactivitysdk.models;

import java.util.Objects;

public class WebViewAction {
    public String response = "";
    public int action = 0;

    /**
     * Action codes run from 1 to 9. The field default 0 matches none of them, though the
     * constructor always overwrites it.
     */
    public static final int WV_LOGIN = 1;
    public static final int WV_FORGOT_PASS = 2;
    public static final int WV_SIGN_UP = 3;
    public static final int WV_SERVER_ACTION = 4;
    public static final int WV_APPTO_WEB = 5;
    public static final int WV_NOTIFICATION = 6;
    public static final int WV_BIO_SERVER_ACTION = 7;
    public static final int WV_BIO_PUSH_NOTIFICATION = 8;
    public static final int WV_API_LINK = 9;

    public WebViewAction(String response, int action) {
        this.response = response;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public String getResponse() {
        return response;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "WebViewAction{" +
                "response='" + response + '\'' +
                ", action=" + action +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared rather than instanceof, so a subclass never equals a base instance.
        // Objects.equals lets two null responses match.
        if (o == null || getClass() != o.getClass()) return false;
        WebViewAction that = (WebViewAction) o;
        return action == that.action && Objects.equals(response, that.response);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal actions hash alike.
        return Objects.hash(response, action);
    }
}
