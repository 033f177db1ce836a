package com.velledex.agent.messaging.model;

/**
 * The period after which a cached URL expires (UrlExpiration, mode PERIOD).
 */
public enum ExpirationPeriod {
    HOUR, DAY, WEEK, MONTH
}
