package com.valsaro.pr.connectionsdk.sdk;

/**
 * Settings of the connection SDK's network calls: the share (0-100) of calls that fail on
 * purpose when error injection is on.
 */
public final class NetworkCallable {
    private static volatile int injectErrorPercentage = 0;

    private NetworkCallable() {
    }

    public static int getInjectErrorPercentage() {
        return injectErrorPercentage;
    }

    public static void setInjectErrorPercentage(int percentage) {
        injectErrorPercentage = Math.max(0, Math.min(100, percentage));
    }
}
