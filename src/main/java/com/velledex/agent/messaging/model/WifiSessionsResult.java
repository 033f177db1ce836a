package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The console's answer to a "postWifiSessions" client message: how many sessions it stored.
 */
public class WifiSessionsResult implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    private String agentGuid;
    private Long serverDateTimeMillis;
    private int acceptedCount;

    public WifiSessionsResult() {
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    public int getAcceptedCount() {
        return acceptedCount;
    }

    public void setAcceptedCount(int acceptedCount) {
        this.acceptedCount = acceptedCount;
    }

    @Override
    public String getMessageType() {
        return "wifiSessionsResult";
    }

    @Override
    public boolean isRealTime() {
        return false;
    }
}
