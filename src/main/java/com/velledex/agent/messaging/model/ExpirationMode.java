package com.velledex.agent.messaging.model;

/**
 * How a cached URL expires (UrlExpiration): never, after a period, or always revalidated.
 */
public enum ExpirationMode {
    NEVER, PERIOD, ALWAYS
}
