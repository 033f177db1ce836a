package com.velledex.agent.messaging.model;

/**
 * Kind of network a request, statistic or console message refers to. The ordinal is stored in the
 * statistics tables and indexes DcpCacheState.connectionSlots, so WIFI, CELLULAR and NONE keep the
 * first three places.
 */
public enum ConnectionType {
    WIFI,
    CELLULAR,
    NONE,
    ROAMING,
    NA,
    ALL
}
