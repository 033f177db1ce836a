/*
 * Names the headers an agent response can carry, each with the token string used as its map key;
 * AgentResponseMessage.getHeaders builds its header map from these tokens. The static block fills
 * TOKEN_MAP from all constants and rejects a repeated token by failing class initialization. It
 * can sit above the token field because enum constants are built before static blocks run.
 */
package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AgentResponseHeader {
    AGENT_GUID("agentGuid"), OWNER_GUID("ownerGuid"), HOST_NAME("hostName"), FORCE_UPDATE("forceUpdate"), UPDATED("updated"), CONTENT_LENGTH(
            "contentLength"), CONTENT_TYPE("contentType"), BOKU_KEY("bokuKey"), AGENT_OID("agentOid"), SPRINT_CLIENT_ID("sprintClientId"), SPRINT_CLIENT_SECRET(
                    "sprintClientSecret"),
    MINIMUM_REQUIRED_VERSION("minimumRequiredVersion"),
    RESOURCE_GROUP_PROPERTY("resourceGroupProperty");

    public static final Map<String, AgentResponseHeader> TOKEN_MAP;

    static {
        Map<String, AgentResponseHeader> map = new HashMap<>();
        for (AgentResponseHeader headerMapping : values()) {
            if (map.put(headerMapping.getToken(), headerMapping) != null) {
                throw new IllegalArgumentException("Duplicate token value: " + headerMapping.getToken());
            }
        }
        TOKEN_MAP = Collections.unmodifiableMap(map);
    }

    private final String token;

    AgentResponseHeader(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
