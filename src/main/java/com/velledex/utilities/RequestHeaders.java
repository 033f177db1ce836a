package com.velledex.utilities;

import com.velledex.agent.messaging.AgentRequestHeader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Header maps for the agent's control messages to the management console.
 */
public final class RequestHeaders {

    private RequestHeaders() {
    }

    /**
     * A new, modifiable header map that names the sending agent by its console GUID; callers add
     * the content headers.
     */
    public static Map<String, String> create(String agentGuid) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), String.valueOf(agentGuid));
        return headers;
    }
}
