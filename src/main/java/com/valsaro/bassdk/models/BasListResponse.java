/*
 * Carries a list result as a bean: the listing itself as a JSON object, plus the session actions
 * returned alongside it, exposed through public fields and matching accessors.
 */
package com.valsaro.bassdk.models;

import com.valsaro.commonssdk.sessionaction.SessionAction;

import java.util.List;

import org.json.JSONObject;

public class BasListResponse {

    public List<SessionAction> sessionActions;

    public JSONObject list;

    public JSONObject getList() {
        return list;
    }

    public List<SessionAction> getSessionActions() {
        return sessionActions;
    }

    public void setList(JSONObject list) {
        this.list = list;
    }

    public void setSessionActions(List<SessionAction> sessionActions) {
        this.sessionActions = sessionActions;
    }
}
