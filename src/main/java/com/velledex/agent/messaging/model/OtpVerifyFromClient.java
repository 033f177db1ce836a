package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The one-time password the client sends for verification (item of a "verifyOtp" client message).
 */
public class OtpVerifyFromClient implements Serializable {
    private static final long serialVersionUID = 1L;

    private String otp;

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
