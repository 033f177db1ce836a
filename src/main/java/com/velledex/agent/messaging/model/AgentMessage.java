package com.velledex.agent.messaging.model;

/**
 * A message the console sends to an agent as the body of an AgentResponseMessage.
 */
public interface AgentMessage extends Message {
}
