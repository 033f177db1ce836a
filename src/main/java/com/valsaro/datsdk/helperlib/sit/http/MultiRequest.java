/*
 * Batches requests as a list of their JSON strings, captured when each is added, and joins them
 * into one JSON array in toJson. Parcel writing and reading use the same string list, so an
 * instance survives a round trip.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import creators.MultiRequestCreator;

public class MultiRequest extends BaseRequest {
    public static final Parcelable.Creator<MultiRequest> CREATOR = new MultiRequestCreator();

    public MultiRequest() {
        super();
    }

    /**
     * Entries are JSON text, not request objects; later changes to a request are not reflected
     * once it is added.
     */
    public ArrayList requests = new ArrayList();

    public MultiRequest(Request... rec) {
        // Null arguments are skipped, so the list may be shorter than the argument count.
        for (BaseRequest request : rec) {
            if (request != null)
                requests.add(request.toJson());
        }
    }

    public MultiRequest(ArrayList<Request> rec) {
        for (Request request : rec) {
            if (request != null)
                requests.add(request.toJson());
        }
    }


    public MultiRequest(Parcel input) {
        requests = input.createStringArrayList();
    }

    /**
     * Returns false for null without changing the list; otherwise appends the request's JSON text
     * as it is at this moment.
     */
    public boolean addRequest(Request request) {
        if (request != null) {
            return requests.add(request.toJson());
        }
        return false;
    }

    @Override
    public String toJson() {
        JSONArray jsonArray = new JSONArray();
        // Each stored string is parsed back into a JSONObject; an empty list yields "[]".
        for (Object request : requests) {
            try {
                jsonArray.put(new JSONObject((String) request));
            } catch (JSONException e) {
                break;
            }
        }
        // a request that is not valid JSON makes the whole result null
        if (jsonArray.length() == requests.size()) {
            String tmp = jsonArray.toString();
            return tmp;
        }
        return null;
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        output.writeStringList(requests);
    }

}
