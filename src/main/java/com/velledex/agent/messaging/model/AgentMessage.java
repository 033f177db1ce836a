package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.AgentControlMessage;

import java.util.List;

/**
 * A message the console sends to an agent as the body of an AgentResponseMessage (and as the answer
 * to an agent's check for tasks, e.g. checkForPR).
 */
public class AgentMessage implements Message {

    /** The tasks the console gives the agent (AgentTask and its kinds, e.g. AgentUtilTask); null when none. */
    private List agentTaskList;
    /** The error the console reports instead of tasks; null when there is none. */
    private Throwable error;
    private Long serverDateTimeMillis;

    public List getAgentTaskList() {
        return agentTaskList;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public String getMessageType() {
        return AgentControlMessage.METHOD_GET_AGENT_MESSAGE;
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    @Override
    public boolean isRealTime() {
        return false;
    }
}
