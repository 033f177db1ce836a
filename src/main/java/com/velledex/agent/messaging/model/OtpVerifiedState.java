package com.velledex.agent.messaging.model;

/**
 * States of an OTP verification.
 */
public enum OtpVerifiedState {

    /**
     * This is the initial state for an OTP, default state for newly created OTPs.
     */
    NOT_ATTEMPTED,
    /**
     * The OTP has been verified successfully.
     */
    SUCCESSFUL,

    /**
     * The verification attempt has failed.
     */
    FAILED
}
