package com.valsaro.asdk;

/**
 * The agent's API written in Kotlin (suspending calls), extended by {@link AsdkAgent}.
 */
public interface AsdkAgentKt {
}
