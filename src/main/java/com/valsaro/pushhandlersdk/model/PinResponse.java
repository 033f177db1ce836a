package com.valsaro.pushhandlersdk.model;

import java.io.Serializable;

import x9.c_2;

/**
 * Error is capitalised to match the JSON key "Error"; statusCode stays 0 when the key is absent.
 */
public class PinResponse implements Serializable {


    @c_2("statusCode")
    int statusCode;

    @c_2("Error")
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
