package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The new DCP key the console hands out for a "rolloverDcpKey" client message.
 */
public class AgentAuthForClient implements Serializable {

    private static final long serialVersionUID = 1L;

    private String realm;
    private String key;
    private long expirationDateMillis;

    public AgentAuthForClient() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getExpirationDateMillis() {
        return expirationDateMillis;
    }
}
