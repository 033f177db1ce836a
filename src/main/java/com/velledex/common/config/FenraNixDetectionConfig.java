/*
 * Holds an on/off switch and two rule arrays, one for exceptions and one for HTTP responses, and
 * reports whether a given exception or response matches any rule. Both checks return false while
 * disabled, for null input or for a null rule array, and otherwise stop at the first matching
 * rule. validate() hands each rule its own validation, which is where rule regexes get compiled,
 * so it should run before the checks are used.
 */
package com.velledex.common.config;

import app.headers.HttpResponse;

public class FenraNixDetectionConfig implements MoboConfigBase {

    /**
     * Both arrays start empty so the checks simply loop zero times; the setters accept null, which
     * is why every reader tests for null.
     */
    private FenraNixResponseConfig[] fenraNixResponseConfigs = new FenraNixResponseConfig[0];
    private FenraNixExceptionConfig[] fenraNixExceptionConfigs = new FenraNixExceptionConfig[0];
    private boolean enabled = false;
    private String testUrl = "http://www.gstatic.com/generate_204";
    private long overrideHttpsConnectionTimeout = 10000; // Override https connection timeout (10 seconds)


    public FenraNixExceptionConfig[] getFenraNixExceptionConfigs() {
        return this.fenraNixExceptionConfigs;
    }

    public FenraNixResponseConfig[] getFenraNixResponseConfigs() {
        return this.fenraNixResponseConfigs;
    }

    public long getOverrideHttpsConnectionTimeout() {
        return overrideHttpsConnectionTimeout;
    }

    public String getTestUrl() {
        return this.testUrl;
    }

    /**
     * tunneledTraffic is passed to each rule, where rules limited to tunneled traffic reject when
     * it is false.
     */
    public boolean isFenraNixException(boolean tunneledTraffic, Exception ex) {
        if (!this.enabled || ex == null || this.fenraNixExceptionConfigs == null) {
            return false;
        }

        for (FenraNixExceptionConfig fenraNixExceptionConfig: fenraNixExceptionConfigs) {
            if (fenraNixExceptionConfig.isBlocked(tunneledTraffic, ex)) {
                return true;
            }
        }

        return false;
    }

    public boolean isFenraNixResponse(HttpResponse httpResponse) {
        if (!this.enabled || httpResponse == null || this.fenraNixResponseConfigs == null) {
            return false;
        }

        for (FenraNixResponseConfig fenraNixResponseConfig: this.fenraNixResponseConfigs) {
            // A null callback and null exclude array are passed, so the rule skips its browser
            // user-agent step and only status, header and body tests decide.
            if (fenraNixResponseConfig.isBlocked(httpResponse, null, null)) {
                return true;
            }
        }

        return false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setFenraNixExceptionConfigs(FenraNixExceptionConfig[] fenraNixExceptionConfigs) {
        this.fenraNixExceptionConfigs = fenraNixExceptionConfigs;
    }

    public void setFenraNixResponseConfigs(FenraNixResponseConfig[] fenraNixResponseConfigs) {
        this.fenraNixResponseConfigs = fenraNixResponseConfigs;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOverrideHttpsConnectionTimeout(long overrideHttpsConnectionTimeout) {
        this.overrideHttpsConnectionTimeout = overrideHttpsConnectionTimeout;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (fenraNixResponseConfigs != null) {
            for (FenraNixResponseConfig fenraNixResponseConfig: fenraNixResponseConfigs) {
                fenraNixResponseConfig.validate();
            }
        }

        if (fenraNixExceptionConfigs != null) {
            for (FenraNixExceptionConfig fenraNixExceptionConfig: fenraNixExceptionConfigs) {
                fenraNixExceptionConfig.validate();
            }
        }
    }
}
