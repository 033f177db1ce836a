package com.valsaro.pr.analyticssdk.sdk.activationid;

import java.util.UUID;

/**
 * Holds the current activation (screen or session) id that analytics events carry; one per process.
 */
public final class ActivationId {
    private static final ActivationId INSTANCE = new ActivationId();

    private volatile UUID activationUuid = UUID.randomUUID();

    private ActivationId() {
    }

    public static ActivationId getInstance() {
        return INSTANCE;
    }

    public UUID getActivationUuid() {
        return activationUuid;
    }

    public void setActivationUuid(UUID activationUuid) {
        this.activationUuid = activationUuid;
    }
}
