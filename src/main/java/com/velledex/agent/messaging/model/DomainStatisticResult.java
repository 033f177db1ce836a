package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The console's answer item for one domain of a "postStats" client message.
 */
public class DomainStatisticResult implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    private String agentGuid;
    private Long serverDateTimeMillis;
    private String domain;
    private long requestCount;
    private long totalBytes;
    private boolean accepted;

    public DomainStatisticResult() {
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

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public String getMessageType() {
        return "domainStatisticResult";
    }

    @Override
    public boolean isRealTime() {
        return false;
    }
}
