/*
 * Carries the state of one device registration: the activation input and its type, the device and
 * protected-network ids, an error text and whether registration succeeded. The creation time is
 * fixed once per instance, toString reports every field, and validate accepts any state.
 */
package com.velledex.common.config;

import com.velledex.apache.commons.StringUtils;

public class RegistrationConfig implements MoboConfigBase {

    /**
     * Taken from the wall clock when the instance is built, by either constructor, and never
     * changed afterwards since the field is final.
     */
    private final long timestamp = System.currentTimeMillis();

    private String activationInput;

    private ActivationType activationType;

    private String deviceId;

    private String protectedNetworkId;

    private String error;

    private boolean isRegistered;

    public RegistrationConfig() {
    }

    public String getActivationInput() {
        return activationInput;
    }

    public ActivationType getActivationType() {
        return activationType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getError() {
        return error;
    }

    public String getProtectedNetworkId() {
        return protectedNetworkId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasActivationValues() {
        // True only when both a non-empty input and an activation type are set.
        return StringUtils.isNotEmpty(activationInput) && activationType != null;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    ////////////
    //
    // Setter
    //
    ////////////

    public void setActivationInput(String activationInput) {
        this.activationInput = activationInput;
    }

    public void setActivationType(ActivationType activationType) {
        this.activationType = activationType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setProtectedNetworkId(String protectedNetworkId) {
        this.protectedNetworkId = protectedNetworkId;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    /**
     * The two forms the activation input can take; hasActivationValues treats a null type the same
     * as missing input.
     */
    public enum ActivationType {

        PLAIN_TEXT,
        URL

    }

    @Override
    public String toString() {
        return "RegistrationConfig{" +
                "timestamp=" + timestamp +
                ", activationInput='" + activationInput + '\'' +
                ", activationType=" + activationType +
                ", deviceId='" + deviceId + '\'' +
                ", protectedNetworkId='" + protectedNetworkId + '\'' +
                ", error='" + error + '\'' +
                ", isRegistered=" + isRegistered +
                '}';
    }

    /**
     * Calls the no-argument constructor first, then records the outcome, so every other field
     * stays null and an error text can be paired with isRegistered set to false.
     */
    public RegistrationConfig(boolean isRegistered, String error) {
    	this();
        this.error = error;
        this.isRegistered = isRegistered;
    }

    @Override
    public void validate() throws IllegalArgumentException {

    }
}
