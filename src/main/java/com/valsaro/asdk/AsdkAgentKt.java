package com.valsaro.asdk;

/**
 * The agent's API written in Kotlin (suspending calls), extended by {@link AsdkAgent}. Its one
 * suspending call, authorizePendingNotifications, has no caller in this program, so it is not
 * declared here.
 */
public interface AsdkAgentKt {
}
