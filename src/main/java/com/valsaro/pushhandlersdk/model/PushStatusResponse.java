package com.valsaro.pushhandlersdk.model;

/**
 * Result of a push status update: the status the server recorded and the push request it belongs to.
 */
public class PushStatusResponse {
    private String status;
    private String requestId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
