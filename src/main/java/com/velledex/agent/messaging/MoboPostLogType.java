/*
 * Names each kind of posted message with the type string getMessageTypeString returns, which
 * MoboLoggingEventMessage reports for LOG_EVENT.
 */
package com.velledex.agent.messaging;

public enum MoboPostLogType {
    STATS("mobo"),
    AGENT_UTIL("agentUtil"),
    SYSTEM_INFO("systemInfo"),
    LOG_EVENT("moboLogEvent"),
    NON_MOBO_SUMMARY("nonMoboStatSummary"),
    DOMAIN_STATISTICS("domainStatistics"),
    WIFI_SESSIONS("wifiSessions"),
    NETWORK_ACCESS_POINT("networkAccessPoint"),
    FCM_TOPIC_TRANSACTION("fcmTopicTransaction"),
    FCM_FORWARD_MESSAGE_TO_CLIENT("fcmForwardMessgeToClient"),
    DEAD_ZONE("deadZone"),
    OTP_REQUEST("otpRequest"),
    OTP_VERIFY("otpVerify");

    private final String msgTypeString;

    /**
     * The string is kept exactly as given, and that string, not the constant name, is what
     * getMessageTypeString hands out.
     */
    private MoboPostLogType(String msgString) {
        msgTypeString = msgString;
    }

    public String getMessageTypeString() {
        return msgTypeString;
    }

}
