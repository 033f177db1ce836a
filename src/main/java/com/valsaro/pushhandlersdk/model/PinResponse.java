/*
 * Holds a PIN validation reply: a numeric status code and an error text read from the JSON key
 * "Error", whose capital E must match the reply.
 */
package com.valsaro.pushhandlersdk.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class PinResponse implements Serializable {


    @SerializedName("statusCode")
    int statusCode;

    @SerializedName("Error")
    String Error;

    public String getError() {
        return Error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setError(String error) {
        Error = error;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
