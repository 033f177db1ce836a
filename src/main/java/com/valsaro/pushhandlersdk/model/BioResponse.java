/*
 * Holds a biometric push reply read from JSON by fromJson, with requestId, status and msisdn
 * mapped by their SerializedName keys. The constructor and setters let callers build or change one
 * by hand.
 */
package com.valsaro.pushhandlersdk.model;

import java.io.Serializable;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

public class BioResponse implements Serializable {

    /**
     * Each SerializedName key must match the JSON reply exactly. Renaming the field keeps the key,
     * but changing the annotation stops that value from being read.
     */
    @SerializedName("requestId")
    String requestId;
    @SerializedName("status")
    String status;
    @SerializedName("msisdn")
    String msisdn;

    public BioResponse(String status) {
        this.status = status;
    }

    /**
     * Parses the whole reply with a fresh Gson mapper each call; keys not present leave the
     * matching fields null.
     */
    public static BioResponse fromJson(String response) {
        Gson jsonMapper = new Gson();
        return jsonMapper.fromJson(response, BioResponse.class);
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getStatus() {
        return status;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
