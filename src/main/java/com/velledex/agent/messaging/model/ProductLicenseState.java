package com.velledex.agent.messaging.model;

/**
 * Represents the state of a product license.
 */
public enum ProductLicenseState {

    /**
     * Each constant carries an explicit int code; code that stores or compares getValue() depends
     * on these numbers, so existing ones should not be renumbered.
     */
    UNKNOWN (0),
    SINGLE_REGULAR (1), // it's a single purchase
    ACTIVE (2),  // purchased
    CANCELLED (3),
    RENEWAL_FAILED (4),
    RETRY_RENEWAL (5),
    BOKU_OPTIN_RECEIVED (6),
    PENDING_CANCEL (7), // cancel requested
    CANCELLED_PURCHASE_FAILED (8), // cancelled, purchase failed
    CANCELLED_EXPIRED (9),
    CANCELLED_REQUESTED_EXPIRED (10);

    private int value; 

    private ProductLicenseState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
	public boolean isActiveLicense() {
		
		// Switches on the numeric code, so the result follows the numbers rather than the constant
		// names; codes 2 to 5 (ACTIVE, CANCELLED, RENEWAL_FAILED, RETRY_RENEWAL) count as active,
		// and every other code, including PENDING_CANCEL, does not.
		switch (this.value) {
		case 2:
		case 3:
		case 4:
		case 5:
			return true;
		default:
			return false;
		}
	}
    
}
