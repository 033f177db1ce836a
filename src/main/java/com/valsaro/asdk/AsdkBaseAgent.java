package com.valsaro.asdk;

/**
 * Base of {@link AsdkImpl}: the Kotlin side of the agent (AsdkAgentKtImpl.kt), and the helper that
 * lets the agent's methods rethrow checked exceptions without declaring them.
 */
public abstract class AsdkBaseAgent implements AsdkAgentKt {

    /**
     * Throws the given throwable unchanged, checked or not. Declared to return an exception so
     * callers can write {@code throw sneakyThrow(t)} and keep the compiler's flow analysis.
     */
    public static RuntimeException sneakyThrow(Throwable throwable) {
        throw AsdkBaseAgent.<RuntimeException>rethrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable throwable) throws E {
        throw (E) throwable;
    }
}
