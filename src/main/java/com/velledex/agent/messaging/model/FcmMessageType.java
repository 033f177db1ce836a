package com.velledex.agent.messaging.model;

/**
 * Keys of the push (FCM) data messages the management console sends to the agent. The key's name
 * is what travels in the message's data map.
 */
public enum FcmMessageType {
    /** Fetch the new YAML configuration at the path given as the value. */
    SEND_YAML
}
