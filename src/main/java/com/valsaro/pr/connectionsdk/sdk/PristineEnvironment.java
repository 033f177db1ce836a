package com.valsaro.pr.connectionsdk.sdk;

/**
 * The server environment the connection SDK reports to, as set by the host app through
 * ConnectionSdk.setPristineEnvironment.
 */
public class PristineEnvironment {
    private final String name;
    private final String baseUrl;

    public PristineEnvironment(String name, String baseUrl) {
        this.name = name;
        this.baseUrl = baseUrl;
    }

    public String getName() {
        return name;
    }
}
