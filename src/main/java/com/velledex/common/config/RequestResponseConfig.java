package com.velledex.common.config;

/**
 * A request matcher with the response to answer a matching request with (stubbed requests and
 * the Chrome data compression proxy canary stub).
 */
public class RequestResponseConfig extends RequestMatcherConfig {
    private static final long serialVersionUID = 1L;

    private CacheResponseConfig response;

    public CacheResponseConfig getResponse() {
        return response;
    }

    public void setResponse(CacheResponseConfig response) {
        this.response = response;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        super.validate();
        if (response == null) {
            throw new IllegalArgumentException("Stubbed request has no response: subPath=" + getSubPath());
        }
        response.validate();
    }
}
