/*
 * Holds identification settings: a mode of domain or header, a domain, base objects, response
 * matchers and a connection-test switch. The mode string is checked against the AppIdMode names
 * without regard to case in two places. setMode throws ConfigurationException for a bad value, and
 * validate() throws IllegalArgumentException. A null mode passes validate(), but getMode() then
 * throws NotFoundException.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;

public class AppConfigId implements MoboConfigBase {

    public static enum AppIdMode {
        DOMAIN("domain"), HEADER("header");

        private final String _name;

        AppIdMode(String name) {
            _name = name;
        }

        /**
         * Case-insensitive, so "Header" gives HEADER. A null or unknown name throws
         * NotFoundException.
         */
        public static AppIdMode getMode(String name) throws NotFoundException {
            for (AppIdMode mode : values()) {
                if (mode.matches(name)) {
                    return mode;
                }

            }

            throw new NotFoundException("Invalid app ID mode: " + name);
        }

        public String getName() {
            return _name;
        }

        public boolean matches(String name) {
            return _name.equalsIgnoreCase(name);
        }
    }

    private static final long serialVersionUID = 8195549765508803813L;

    /**
     * Starts with one entry. setBaseObjs(null) stores an empty array instead, so the getter never
     * returns null.
     */
    private String[] baseObjs = { "favicon.ico" };

    private boolean connTestEnabled = true;

    private String domain;

    private String mode;

    private RequestMatcherConfig[] responses;

    public String[] getBaseObjs() {
        return baseObjs;
    }

    public String getDomain() {
        return domain;
    }

    public String getMode() throws NotFoundException {
        if (mode == null) {
            throw new NotFoundException("No mode specified");
        }
        return mode;
    }

    public RequestMatcherConfig[] getResponses() {
        return responses;
    }

    /**
     * True for any non-null array, even an empty one.
     */
    public boolean hasResponses() {
        if (responses == null) {
            return false;
        }
        return true;
    }

    public boolean isConnTestEnabled() {
        return connTestEnabled;
    }

    public void setBaseObjs(String[] baseObjs) {
        if (baseObjs == null) {
            this.baseObjs = new String[0];
        } else {
            this.baseObjs = baseObjs;
        }
    }

    public void setConnTestEnabled(boolean connTestEnabled) {
        this.connTestEnabled = connTestEnabled;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setMode(String mode) throws ConfigurationException {
        if (!validateMode(mode)) {
            throw new ConfigurationException("Unsupported mode: " + mode);
        }
        this.mode = mode;
    }

    public void setResponses(RequestMatcherConfig[] responses) {
        this.responses = responses;
    }

    @Override
    public void validate() {
        if ((mode != null) && !validateMode(mode)) {
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        }
    }

    /**
     * A null mode gives false because equalsIgnoreCase(null) is false, so setMode(null) throws
     * ConfigurationException.
     */
    public boolean validateMode(String mode) {

        for (AppIdMode m : AppIdMode.values()) {
            if (m.matches(mode)) {
                return true;
            }
        }

        return false;
    }

}
