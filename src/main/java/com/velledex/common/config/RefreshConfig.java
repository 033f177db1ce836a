package com.velledex.common.config;

/**
 * A request that makes the app refresh its cached content; matched like any request matcher on
 * URL, headers and body.
 */
public class RefreshConfig extends RequestMatcherConfig {
    private static final long serialVersionUID = 1L;
}
