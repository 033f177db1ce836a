/*
 * Holds the fields of a reply to an agent and renders the header-carried ones as a map. getHeaders
 * adds an entry, keyed by an AgentResponseHeader token, only for fields that are set, while the
 * body and the response code stay outside that map. Resource group properties are kept as one
 * string of ResourceGroupProperty.toString values joined with semicolons:
 * setResourceGroupProperties builds it from a list, and getResourceGroupProperties splits it back
 * through fromString.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.ResourceGroupProperty;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentResponseMessage {

    private String agentGuid;
    private Long agentOid;
    private AgentMessage body;
    private String bokuKey;
    private Boolean isUpdated;
    private String resourceGroupProperties;
    /**
     * Primitive, so it is 0 until set and is never absent.
     */
    private int responseCode;
    private String sprintClientId;
    private String sprintClientSecret;

    public String getAgentGuid() {
        return agentGuid;
    }

    public Long getAgentOid() {
        return agentOid;
    }

    public AgentMessage getBody() {
        return body;
    }

    public String getBokuKey() {
        return bokuKey;
    }

    /**
     * A new HashMap is built on each call, so changes to the returned map do not touch this
     * object.
     */
    public Map<String, Object> getHeaders() {
        Map<String, Object> returnVal = new HashMap<>();
        if (isUpdated != null) {
            returnVal.put(AgentResponseHeader.UPDATED.getToken(), isUpdated);
        }
        if (agentGuid != null) {
            returnVal.put(AgentResponseHeader.AGENT_GUID.getToken(), this.agentGuid);
        }
        // An OID of zero or below is left out as well as null, e.g. 0L adds no agentOid entry.
        if (agentOid != null && agentOid > 0) {
            returnVal.put(AgentResponseHeader.AGENT_OID.getToken(), this.agentOid);
        }
        if (sprintClientId != null) {
            returnVal.put(AgentResponseHeader.SPRINT_CLIENT_ID.getToken(), sprintClientId);
        }
        if (sprintClientSecret != null) {
            returnVal.put(AgentResponseHeader.SPRINT_CLIENT_SECRET.getToken(), sprintClientSecret);
        }
        if (bokuKey != null) {
            returnVal.put(AgentResponseHeader.BOKU_KEY.getToken(), bokuKey);
        }
        if (this.resourceGroupProperties != null) {
            returnVal.put(AgentResponseHeader.RESOURCE_GROUP_PROPERTY.getToken(), this.resourceGroupProperties);
        }
        return returnVal;
    }

    public Boolean getIsUpdated() {
        return isUpdated;
    }

    /**
     * Throws NotFoundException when the stored string is null or empty; otherwise each
     * semicolon-separated piece is trimmed and parsed by its own new ResourceGroupProperty.
     */
    public List<ResourceGroupProperty> getResourceGroupProperties() throws NotFoundException {
        if (this.resourceGroupProperties == null || this.resourceGroupProperties.isEmpty()) {
            throw new NotFoundException("No Resource Group Properties found in Agent Response Message");
        }
        List<ResourceGroupProperty> properties = new ArrayList<>();
        if (this.resourceGroupProperties.contains(";")) {
            // split drops trailing empty pieces, so "a;b;" gives two entries, but an inner gap as
            // in "a;;b" passes an empty string to fromString.
            String[] rgpStrings = this.resourceGroupProperties.split(";");
            for (String rgpString : rgpStrings) {
                rgpString = rgpString.trim();
                properties.add(new ResourceGroupProperty().fromString(rgpString));
            }
        } else {
            // The trimmed text is written back to the field, so later getHeaders and toString
            // calls see it without surrounding spaces.
            this.resourceGroupProperties = this.resourceGroupProperties.trim();
            properties.add(new ResourceGroupProperty().fromString(resourceGroupProperties));
        }
        return properties;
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

    public void setAgentOid(Long agentOid) {
        this.agentOid = agentOid;
    }

    public void setBody(AgentMessage body) {
        this.body = body;
    }

    public void setBokuKey(String bokuKey) {
        this.bokuKey = bokuKey;
    }

    public void setIsUpdated(Boolean updated) {
        isUpdated = updated;
    }

    public void setResourceGroupProperties(List<ResourceGroupProperty> rgps) {
        // A null or empty list leaves any earlier value in place rather than clearing it.
        if (rgps != null && !rgps.isEmpty()) {
            String rgpString = "";
            for (ResourceGroupProperty rgp : rgps) {
                // The separator goes before every element but the first, e.g. two properties whose
                // toString gives p1 and p2 yield "p1;p2".
                if (rgpString.length() > 0) {
                    rgpString = rgpString + ";";
                }
                rgpString += rgp.toString();
            }
            this.resourceGroupProperties = rgpString;
        }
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
    
    @Override
    public String toString() {
        // Secret and key values print as **** when set, and the resource group string is shown
        // only by its length, e.g. "p1;p2" prints as '5'.
        return "AgentResponseMessage{" +
                "responseCode=" + responseCode +
                ", agentGuid='" + agentGuid + '\'' +
                ", agentOid=" + agentOid +
				", isUpdated=" + isUpdated +
				", sprintClientId='" + sprintClientId + '\'' +
				", sprintClientSecret='" + (sprintClientSecret == null ? "null" : "****") + '\'' +
				", bokuKey='" + (bokuKey == null ? "null" : "****") + '\'' +
				", resourceGroupProperties='" + (resourceGroupProperties == null ?
				        "null" :
                        resourceGroupProperties.length()) + "'" +
				", body=" + body +
				'}';
	}
}
