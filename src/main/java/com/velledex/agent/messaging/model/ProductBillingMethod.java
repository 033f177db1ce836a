package com.velledex.agent.messaging.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The service method used to bill the user.
 * 
 *
 */
public enum ProductBillingMethod {
    /**
     * Initialized to rank 1000 so it should always be used last in product or licensing code using
     * selectionOrder comparison.
     */
    UNKNOWN(0, false, 1000),
    /**
     * Premium service billing for Android devices.
     */
    SPRINT_PREMIUM_SERVICE(1, true, 100),
    /**
     * Lower selectionOrder comes first. At 900, this entry sorts after all others except UNKNOWN
     * and DEPRECATED.
     */
    SPRINT_BOKU_SERVICE(2, false, 900),
    GOOGLE_PLAY_STORE(3, false, 200), ITUNES(4, false, 300),
    /**
     * Premium service billing for iOS devices.
     */
    SPRINT_PREMIUM_SERVICE_IOS(5, true, 250),
    /**
     * Ranked last because it should never be selected.
     */
    DEPRECATED(6, false, 1100),
    /**
     * Premium service billing for Android devices.
     */
    TMO_PREMIUM_SERVICE(7, true, 110),
    TMO_PREMIUM_SERVICE_IOS(8, true, 260),
    /**
     * Premium service billing for Android devices.
     */
    DISH_PREMIUM_SERVICE(9, true, 120),
    DISH_PREMIUM_SERVICE_IOS(10, true, 270),
    DISH_APIGEE_MMC(11, true, 130);

    /**
     * Lookup from the integer value to its constant. It is filled once in the static block below,
     * after all constants exist.
     */
    private final static Map<Integer, ProductBillingMethod> BY_VALUE = new HashMap<Integer, ProductBillingMethod>();
    private final boolean hasSubscriberId;
    private final int selectionOrder;
    private final int value;

    static {
        for (ProductBillingMethod c : values()) {
            // If two constants ever shared a value, the one declared later would replace the
            // earlier one.
            BY_VALUE.put(c.value, c);
        }
    }

    private ProductBillingMethod(int value, boolean hasSubscriberId, int selectionOrder) {
        this.value = value;
        this.hasSubscriberId = hasSubscriberId;
        this.selectionOrder = selectionOrder;
    }

    /**
     * Returns null for an integer with no matching constant, for example 12.
     */
    public static ProductBillingMethod valueOfValue(int value) {
        return (BY_VALUE.get(value));
    }

    /**
     * @return the rank used to order billing methods; lower ranks come first
     */
    public int getSelectionOrder() {
        return (selectionOrder);
    }

    public boolean hasSubscriberId() {
        return (hasSubscriberId);
    }
}
