/*
 * Pairs a statistics log event with an agent GUID and a server timestamp. create rejects a null
 * event and stamps serverDateTimeMillis with System.currentTimeMillis. equals and hashCode compare
 * the GUID and the event's message, level, tag and details rather than the event object's
 * identity, and never the timestamp, so two wrappers of the same event made at different times are
 * equal. As a Message it reports the LOG_EVENT type string and isRealTime returns false.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.Message;

import java.io.Serializable;

import logging.BaseStatisticsDataSource;

public class MoboLoggingEventMessage implements Serializable, Message {

    private static final long             serialVersionUID = 1L;

    private String                        agentGuid;

    private BaseStatisticsDataSource logEvent;

    /**
     * Null until create or the setter fills it, and left out of both equals and hashCode.
     */
    private Long                          serverDateTimeMillis;

    /**
     * Only a null logEvent is rejected, with IllegalArgumentException; a null agentGuid is
     * accepted and stored.
     */
    public static MoboLoggingEventMessage create (String agentGuid, BaseStatisticsDataSource logEvent) {
        MoboLoggingEventMessage loggingEvent = new MoboLoggingEventMessage();

        if (logEvent == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }
        loggingEvent.setAgentGuid(agentGuid);
        loggingEvent.setLogEvent(logEvent);
        loggingEvent.setServerDateTimeMillis(System.currentTimeMillis());
        return loggingEvent;
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MoboLoggingEventMessage other = (MoboLoggingEventMessage) obj;
        if (agentGuid == null) {
            if (other.agentGuid != null) {
                return false;
            }
        } else if (!agentGuid.equals(other.agentGuid)) {
            return false;
        }
        // Both null counts as equal; when both refer to the same event object the field checks are
        // skipped, and otherwise a null other.logEvent fails at once.
        if (logEvent == null) {
            if (other.logEvent != null) {
                return false;
            }
        } else if (logEvent != other.logEvent) {
            if (other.logEvent == null) {
                return false;
            }
            // Message, tag and details are each compared null-safely: both null matches, one null
            // does not, otherwise equals decides.
            if (logEvent.getMessage() != null) {
                if (!logEvent.getMessage().equals(other.logEvent.getMessage())) {
                    return false;
                }
            } else if (other.logEvent.getMessage() != null) {
                return false;
            }
            if (logEvent.getLevel() != other.logEvent.getLevel()) {
                return false;
            }
            if (logEvent.getTag() != null) {
                if (!logEvent.getTag().equals(other.logEvent.getTag())) {
                    return false;
                }
            } else if (other.logEvent.getTag() != null) {
                return false;
            }
            if (logEvent.getDetails() != null) {
                if (!logEvent.getDetails().equals(other.logEvent.getDetails())) {
                    return false;
                }
            } else if (other.logEvent.getDetails() != null) {
                return false;
            }
        }
        return true;
    }

    public String getAgentGuid () {
        return agentGuid;
    }

    public BaseStatisticsDataSource getLogEvent () {
        return logEvent;
    }

    @Override
    public String getMessageType () {
        return MoboPostLogType.LOG_EVENT.getMessageTypeString();
    }

    @Override
    public Long getServerDateTimeMillis () {
        return serverDateTimeMillis;
    }

    /**
     * Mixes the same fields that equals compares, so equal messages hash alike. Null parts are
     * skipped instead of adding 0; with no GUID and no event the result is 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode () {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((agentGuid == null) ? 0 : agentGuid.hashCode());
        if (logEvent != null) {
            if (logEvent.getMessage() != null){
                result = prime * result + logEvent.getMessage().hashCode();
            }
            result = prime * result + this.logEvent.getLevel();
            if (logEvent.getTag() != null) {
                result = prime * result + logEvent.getTag().hashCode();
            }
            if (logEvent.getDetails() != null) {
                result = prime * result + logEvent.getDetails().hashCode();
            }
        }
        return result;
    }

    public void setAgentGuid (String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public void setLogEvent (BaseStatisticsDataSource logEvent) {
        this.logEvent = logEvent;
    }

    @Override
    public void setServerDateTimeMillis (Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    @Override
    public boolean isRealTime () {
        return false;
    }
}
