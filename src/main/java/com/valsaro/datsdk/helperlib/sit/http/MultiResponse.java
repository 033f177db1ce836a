/*
 * Holds a batch of JSON response strings and decodes them with Gson, in order through a lazily
 * created iterator or by index. The iterator is shared state: nextResponse advances it,
 * resetIterator discards it and setResponses leaves it alone, so after replacing the list call
 * resetIterator before reading again. toJson and parcel writing expose the raw list.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiResponse extends BaseResponse {
    private Iterator<String> iterator = null;
    public static final Parcelable.Creator<MultiResponse> CREATOR =
            new MultiResponseCreator();

    public MultiResponse() {
    }

    private ArrayList<String> responses = null;

    public MultiResponse(Parcel input) {
        responses = input.createStringArrayList();
    }

    /**
     * Every entry is decoded as X3GppAuthenticationResponse whatever it holds; a null entry or an
     * exhausted list returns null, and a null entry is still consumed. The list must be set before
     * the first call.
     */
    public final Object nextResponse() {
        if (iterator == null)
            iterator = responses.iterator();
        if (iterator.hasNext()) {
            String responseStr = iterator.next();
            if (responseStr != null) {
                Gson mapper = new Gson();
                Object o = mapper.fromJson(responseStr, X3GppAuthenticationResponse.class);
                return o;
            }
        }
        return null;
    }

    public ArrayList<String> getResponses() {
        return responses;
    }

    /**
     * Returns null for a null list, an index outside 0 to size minus one, or a null entry; for
     * example index 2 of a two-entry list gives null.
     */
    public <T> T getResponse(int index, Class<T> rec) {
        if (responses != null && index >= 0 && index < responses.size()) {
            String responseStr = responses.get(index);
            if (responseStr != null) {
                Gson mapper = new Gson();
                T object = mapper.fromJson(responseStr, rec);
                return object;
            }
        }
        return null;
    }

    public void resetIterator() {
        iterator = null;
    }

    public void setResponses(ArrayList<String> responses) {
        this.responses = responses;
    }

    @Override
    public String toJson() {
        if (responses == null)
            return null;
        JSONArray jsonArray = new JSONArray();
        for (String response : responses) {
            try {
                jsonArray.put(new JSONObject(response));
            } catch (JSONException e) {
                // One unparsable entry sets the array to null, so the whole result is null rather
                // than partial.
                jsonArray = null;
                break;
            }
        }
        return (jsonArray != null && jsonArray.length() == responses.size() ? jsonArray.toString() : null);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        output.writeStringList(responses);
    }

    public ASDKException generateErrorException() {
        return null;
    }
}
