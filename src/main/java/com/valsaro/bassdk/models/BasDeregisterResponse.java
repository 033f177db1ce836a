/*
 * Holds the result of a deregistration call as a plain bean: a response string plus the list of
 * session actions returned with it, both readable and settable directly or through accessors.
 */
package com.valsaro.bassdk.models;

import com.valsaro.commonssdk.sessionaction.SessionAction;

import java.util.List;

public class BasDeregisterResponse {
    public String response;
    public List<SessionAction> sessionActionList;

    public String getResponse() {
        return response;
    }

    public List<SessionAction> getSessionActionList() {
        return sessionActionList;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setSessionActionList(List<SessionAction> sessionActionList) {
        this.sessionActionList = sessionActionList;
    }
}
