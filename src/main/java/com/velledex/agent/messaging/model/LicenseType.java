package com.velledex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * LicenseType values
 *
 */
public enum LicenseType {

    /**
     * The license type is unknown.
     */
    UNKNOWN(0), /**
                 * The subscription license type.
                 */
    SUBSCRIPTION(1), /**
                      * The regular license type.
                      */
    SINGLE_REGULAR(2), /**
                        * The service plan license type.
                        */
    SERVICE_PLAN(3), 
    /**
     * The SOC_ constants come after the others and carry the next integer values, 4 through 6.
     */
    SOC_SUBSCRIPTION(4), SOC_SINGLE(5), SOC_SERVICE_PLAN(6)
    ;

    private int value;

    /**
     * Constructor.
     *
     * @param value the value for this LicenseType.
     */
    private LicenseType(int value) {
        this.value = value;
    }

    /**
     * Returns a new, mutable list on each call holding only SUBSCRIPTION and SINGLE_REGULAR by
     * name. Callers may change it without touching other callers' copies.
     */
    public static List<String> getWhitelist() {
        List<String> wl = new ArrayList<String>();
        wl.add(SUBSCRIPTION.name());
        wl.add(SINGLE_REGULAR.name());

        return wl;
    }
}
