/*
 * Holds six strings for a manual registration, each fixed at construction with no setters, so an
 * instance cannot change once built. validate rejects it if TextUtils2.isEmpty2 flags any one of
 * them, and the error message embeds toString.
 */
package com.velledex.common.config;

import app.core.TextUtils2;

/**
 * Holds the fields of a manual registration.
 */
public class RegistrationManualConfig implements MoboConfigBase {
    private final String apiServer;
    private final String customerId;
    private final String deviceId;
    private final String keyId;
    private final String key;
    private final String keyType;

    public RegistrationManualConfig(String apiServer, String customerId, String deviceId, String keyId, String key, String keyType) {
        this.apiServer = apiServer;
        this.customerId = customerId;
        this.deviceId = deviceId;
        this.keyId = keyId;
        this.key = key;
        this.keyType = keyType;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getKey() {
        return key;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyType() {
        return keyType;
    }

    @Override
    public String toString() {
        // the key itself is masked so it does not end up in logs or exception messages
        return "RegistrationManualConfig{" +
                "apiServer=" + apiServer +
                ", customerId=" + customerId +
                ", deviceId=" + deviceId +
                ", keyId=" + keyId +
                ", key=" + (key == null ? null : "****") +
                ", keyType=" + keyType +
                '}';
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // All six fields are required, so a single empty value, such as a missing keyType, is
        // enough to fail. Because the message uses toString, the key stays masked while the other
        // values appear in full.
        if (TextUtils2.isEmpty2(apiServer) || TextUtils2.isEmpty2(customerId) || TextUtils2.isEmpty2(deviceId)
                || TextUtils2.isEmpty2(keyId) || TextUtils2.isEmpty2(key) || TextUtils2.isEmpty2(keyType)) {
            throw new IllegalArgumentException("Missing required field(s) " + this.toString());
        }
    }
}
