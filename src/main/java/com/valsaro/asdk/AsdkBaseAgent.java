package com.valsaro.asdk;

/**
 * Base of {@link AsdkImpl}: the Kotlin side of the agent (AsdkAgentKtImpl.kt).
 */
public abstract class AsdkBaseAgent implements AsdkAgentKt {
}
