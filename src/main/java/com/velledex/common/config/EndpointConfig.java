package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import app.core.TextUtils2;

/**
 * Host and port are only filled in by validate(), which parses hostport. Until then getHost() is
 * null and getPort() is 0.
 */
public class EndpointConfig implements MoboConfigBase {
    private String host;
    private String hostport;
    private int port;

    private String[] serverCAs;
    private boolean useTLS = true;

    public String getHost() {
        return host;
    }

    public String getHostport() {
        return hostport;
    }

    public int getPort() {
        return port;
    }

    /**
     * Both null and an empty array count as unconfigured.
     */
    public String[] getServerCAs() throws NotFoundException {
        if (serverCAs == null || serverCAs.length == 0) {
            throw new NotFoundException("No server CAs configured");
        }
        return serverCAs;
    }

    public String[] getServerCAsOrNull() {
        try {
            return this.getServerCAs();
        } catch (NotFoundException e) {
            return null;
        }
    }

    public boolean isUseTLS() {
        return useTLS;
    }

    public void setHostport(String fqdn) {
        this.hostport = fqdn;
    }

    public void setServerCAs(String[] serverCAs) {
        this.serverCAs = serverCAs;
    }

    public void setUseTLS(boolean useTLS) {
        this.useTLS = useTLS;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (TextUtils2.isEmpty2(hostport)) {
            throw new IllegalArgumentException("Missing required hostport");
        }

        // Needs exactly one colon. "a.b:443" gives host "a.b" and port 443. A bracketed IPv6
        // literal such as "[::1]:443" is rejected. The port value is not range-checked.
        String[] split = hostport.split(":");
        if (split.length != 2) {
            throw new IllegalArgumentException("Expected format <host>:<port>");
        }

        try {
            // The port is parsed before host is assigned, so a bad port leaves both fields
            // unchanged.
            this.port = Integer.parseInt(split[1]);
            this.host = split[0];
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid port specified " + split[1]);
        }
    }
}
