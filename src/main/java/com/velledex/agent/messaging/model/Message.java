package com.velledex.agent.messaging.model;

/**
 * A message exchanged with the management console: its type name, the server time it carries and
 * whether it must be handled at once rather than with the next batch.
 */
public interface Message {

    String getMessageType();

    Long getServerDateTimeMillis();

    void setServerDateTimeMillis(Long serverDateTimeMillis);

    boolean isRealTime();
}
