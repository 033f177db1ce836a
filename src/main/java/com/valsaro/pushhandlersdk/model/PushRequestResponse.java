/*
 * Holds the server reply to a push request, mapping six JSON keys taken from Constants onto
 * fields, so changing one of those constants changes which key is read. It has two constructors:
 * one that takes only a status, for building a result by hand, and a no-arg one. toString prints
 * all six fields.
 */
package com.valsaro.pushhandlersdk.model;

import androidx.annotation.NonNull;

import com.valsaro.pushhandlersdk.utils.Constants;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class PushRequestResponse implements Serializable {

    @SerializedName(Constants.STATUS)
    String status;
    @SerializedName(Constants.STATUS_DESCRIPTION)
    String statusDescription;
    @SerializedName(Constants.CONTEXT_SESSIONID)
    String contextSessionId;
    /**
     * Kept as text, so no unit or number parsing is done here.
     */
    @SerializedName(Constants.EXPIRESIN)
    String expiresIn;
    /**
     * A primitive, so a reply without this key leaves it false rather than null.
     */
    @SerializedName(Constants.ISEXPIRED)
    boolean isExpired;
    @SerializedName(Constants.CREATED_AT)
    String createdAt;

    public PushRequestResponse(String status) {
        this.status = status;
    }

    public String getContextSessionId() {
        return contextSessionId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public boolean getIsExpired() {
        return isExpired;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setContextSessionId(String contextSessionId) {
        this.contextSessionId = contextSessionId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setIsExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    @NonNull
    @Override
    public String toString() {
        // Output reads isExpired=false, createdAt=...; isExpired and createdAt are
        // written without quotes.
        return "PushRequestResponse{" +
                "status='" + status + '\'' +
                ", statusDescription='" + statusDescription + '\'' +
                ", contextSessionId='" + contextSessionId + '\'' +
                ", expiresIn='" + expiresIn + '\'' +
                ", isExpired=" + isExpired +
                ", createdAt=" + createdAt +
                '}';
    }

    /**
     * Gson uses a no-arg constructor when one is present and then overwrites only the fields found
     * in the JSON. The rest stay null, and isExpired stays false.
     */
    public PushRequestResponse() {
    }

}
