package com.velledex.agent.messaging.model;

/**
 * How the content of an agent control message is encoded; carried by name in the contentFormat
 * header (AgentControlMessage.setContentFormat/getContentFormat).
 */
public enum ContentFormat {
    XML,
    JSON,
    BINARY
}
