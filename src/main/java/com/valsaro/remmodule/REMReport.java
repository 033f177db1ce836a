package com.valsaro.remmodule;

import com.google.gson.Gson;
import com.valsaro.commonssdk.sessionaction.SessionAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One flow's REM report while it is being collected: the report-wide parameters and the session
 * actions recorded so far, in order.
 */
public class REMReport {
    public PrimaryAppParams primaryAppParams;
    public final List<SessionAction> sessionActions = new CopyOnWriteArrayList<>();

    public REMReport(PrimaryAppParams primaryAppParams) {
        this.primaryAppParams = primaryAppParams;
    }

    /**
     * The report as sent: {"primaryAppParams": {...}, "sessionActions": [...]}.
     */
    public String convertToJsonString() {
        JSONObject report = new JSONObject();
        try {
            report.put("primaryAppParams", primaryAppParams == null
                    ? new JSONObject() : new JSONObject(new Gson().toJson(primaryAppParams)));
            JSONArray actions = new JSONArray();
            for (SessionAction action : sessionActions) {
                actions.put(action.getRemJSONObject());
            }
            report.put("sessionActions", actions);
        } catch (JSONException e) {
            // Gson output is always valid JSON and the keys are non-null, so this is not reached.
            throw new IllegalStateException(e);
        }
        return report.toString();
    }
}
