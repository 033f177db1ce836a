package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * A message the console sends to an agent as the body of an AgentResponseMessage.
 */
public interface AgentMessage extends Message {

    /** The tasks the console gives the agent (AgentTask and its kinds, e.g. AgentUtilTask); null when none. */
    List getAgentTaskList();

    /** The error the console reports instead of tasks; null when there is none. */
    Throwable getError();
}
