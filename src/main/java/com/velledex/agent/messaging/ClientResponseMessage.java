/*
 * Holds what goes back to a client: a response code, an optional body and several optional header
 * values. getHeaders turns the header fields into a map keyed by AgentResponseHeader tokens and
 * leaves out each field that is null. The body and response code are not in that map and are read
 * through their own getters.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.ClientMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Header attributes and body of a response message back to the client.
 */
public class ClientResponseMessage {

    private static final int    CURRENT_MESSAGING_VERSION   = 2;

    private String              agentGuid;

    private ClientMessage<?>         body;

    private String              bokuKey;

    /**
     * Boxed so that null can mean not stated: getHeaders omits the header then, while an explicit
     * false is still sent.
     */
    private Boolean             isUpdated;

    private String              minimumRequiredVersion;

    /**
     * Primitive, so it reads 0 until setResponseCode is called.
     */
    private int                 responseCode;

    private String              sprintClientId;

    private String              sprintClientSecret;

    public String getAgentGuid() {
        return agentGuid;
    }

    public ClientMessage<?> getBody() {
        return body;
    }

    public String getBokuKey() {
        return bokuKey;
    }

    /**
     * Builds a new map on every call, so changes to the returned map do not touch this object and
     * later setter calls show up only in the next call's result.
     */
    public Map<String, Object> getHeaders ( ) {
        Map<String, Object> headers = new HashMap<String, Object>( );
        if (isUpdated != null) {
            headers.put(AgentResponseHeader.UPDATED.getToken(), isUpdated);
        }
        if (agentGuid != null) {
            headers.put(AgentResponseHeader.AGENT_GUID.getToken(), agentGuid);
        }
        if (bokuKey != null) {
            headers.put(AgentResponseHeader.BOKU_KEY.getToken(), bokuKey);
        }
        if (sprintClientId != null) {
            headers.put(AgentResponseHeader.SPRINT_CLIENT_ID.getToken(), sprintClientId);
        }
        if (sprintClientSecret != null) {
            headers.put(AgentResponseHeader.SPRINT_CLIENT_SECRET.getToken(), sprintClientSecret);
        }
        if (minimumRequiredVersion != null) {
            headers.put(AgentResponseHeader.MINIMUM_REQUIRED_VERSION.getToken(), minimumRequiredVersion );
        }
        return headers;
    }

    public Boolean getIsUpdated() {
        return isUpdated;
    }

    public String getMinimumRequiredVersion() {
        return minimumRequiredVersion;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getSprintClientId() {
        return sprintClientId;
    }

    public String getSprintClientSecret() {
        return sprintClientSecret;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public void setBody(ClientMessage<?> mmcClientMessage) {
        this.body = mmcClientMessage;
    }

    public void setBokuKey(String bokuKey) {
        this.bokuKey = bokuKey;
    }

    public void setIsUpdated(Boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public void setMinimumRequiredVersion(String minimumRequiredVersion) {
        this.minimumRequiredVersion = minimumRequiredVersion;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setSprintClientId(String sprintClientId) {
        this.sprintClientId = sprintClientId;
    }

    public void setSprintClientSecret(String sprintClientSecret) {
        this.sprintClientSecret = sprintClientSecret;
    }

}
