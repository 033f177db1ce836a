package com.velledex.common;

/**
 * Status events the engine reports to the app.
 */
public interface EventStatusAPI {

    /**
     * Kinds of status events; the names are matched by enum constant.
     */
    public enum Event {

        REGISTRATION, PROTECTION_STATUS, ZTNA_STATUS, OPTIMIZE_STATUS, BOND_STATUS, ENCRYPT_STATUS,
        NETWORK_TRAFFIC_REDIRECTING_STATE, PR_SEND_RESULT, MOBOPATHS_UPDATE
    }
}
