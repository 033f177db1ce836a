/*
 * Gson-mapped logout reply: a signed-out flag plus a list of session actions.
 * getSessionActionsString joins each action's getRemStringObject result, and toString embeds that
 * text.
 */
package com.valsaro.ras.model;

import com.valsaro.commonssdk.sessionaction.SessionAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class LogoutResponse implements Serializable {
    @SerializedName("isSignedOut")
    private Boolean isSignedOut;
    @SerializedName("sessionActions")
    private List<SessionAction> sessionActions = new ArrayList<>();

    public LogoutResponse(Boolean isSignedOut, List<SessionAction> sessionActions) {
        this.isSignedOut = isSignedOut;
        this.sessionActions = sessionActions;
    }

    public List<SessionAction> getSessionActions() {
        return sessionActions;
    }

    public String getSessionActionsString() {
        StringBuilder stringBuilder = new StringBuilder();

        // A null list gives "". Two actions whose strings are "a" and "b" give "a\nb\n", so every
        // entry, including the last, ends with a newline.
        if (sessionActions != null) {
            for (SessionAction sessionAction : sessionActions) {

                stringBuilder.append(sessionAction.getRemStringObject() + "\n");
            }
        }
        return stringBuilder.toString();
    }

    public Boolean isSignedOut() {
        return isSignedOut;
    }

    @Override
    public String toString() {
        return "LogoutResponse{" +
                "isSignedOut='" + isSignedOut + '\'' +
                ", sessionActions=" + getSessionActionsString() +
                '}';
    }
}
