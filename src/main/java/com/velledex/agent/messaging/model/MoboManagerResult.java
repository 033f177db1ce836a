/*
 * Jackson-deserializable message of type "mobo" that carries an agent GUID, a server timestamp,
 * disk space, per-account usage statistics and a list of gathered statistics. Setters store values
 * as given, and only the statistics getter substitutes a default.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Makes Jackson build exactly this class, even where the target type is declared as a supertype.
 */
@JsonDeserialize(as = MoboManagerResult.class)
public class MoboManagerResult implements Serializable, Message {
    private static final long serialVersionUID = 1L;
    private String agentGuid;
    private Long serverDateTimeMillis;

    /**
     * Special field for disk space allocated to user in the app.
     */
    private Long diskSpace= null;

    /**
     * Statistics about online accounts, keyed by {@link AccountStat}.
     */
    private Map<AccountStat, AccountUsageStat> accountUsageResultMap= null;

    /**
     * No-op constructor
     */
    public MoboManagerResult() {};

    public Map<AccountStat, AccountUsageStat> getAccountUsageResultMap() {
        return accountUsageResultMap;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public Long getDiskSpace() {
        return diskSpace;
    }

    @Override
    public String getMessageType() {
        return "mobo";
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    /**
     * A null list reads as an immutable empty list. A non-null list is returned as the stored
     * reference itself, so changes to it alter this result. The field is declared at the end of
     * the class, which Java allows.
     */
    public List<StatisticResult> getStatisticResultList() {
        return (statisticResultList == null ? Collections.emptyList() : statisticResultList);
    };

    @Override
    public boolean isRealTime() {
        // Always false, so this message is never flagged as real-time.
        return false;
    }

    public void setAccountUsageResultMap(final Map<AccountStat, AccountUsageStat> accountUsageResultMap) {
        this.accountUsageResultMap= accountUsageResultMap;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public void setDiskSpace(Long diskSpace) {
        this.diskSpace = diskSpace;
    }

    @Override
    public void setServerDateTimeMillis(Long unixTimeInMillis) {
        this.serverDateTimeMillis = unixTimeInMillis;
    }

    public void setStatisticResultList(List<StatisticResult> statisticResultList) {
        this.statisticResultList = statisticResultList;
    }

    /**
     * The list of statistics the agent gathered since last update.
     */
    private List<StatisticResult> statisticResultList= null;
}
