/*
 * Lists the kinds of purchase and license events, pairing each with a fixed integer code and a
 * readable description. The codes run from 0 through 30 in declaration order, so each code equals
 * its ordinal; inserting or reordering constants would break that equality while the written codes
 * stay the same.
 */
package com.velledex.agent.messaging.model;

public enum PurchaseType
{   
	UNKNOWN (0, "Undefined state"),
    /**
     * PURCHASE and RENEWED carry identical description text, so the description alone cannot tell
     * them apart; use the constant or its code.
     */
    PURCHASE (1, "Successful purchase (adds to NEW_PURCHASES)"),
    CANCELLATION (2, "Successful cancellation (adds to CANCELLED)"),
    DELETED (3, "Deleted as part of testing"),
    RENEWED (4, "Successful purchase (adds to NEW_PURCHASES)"),
    SPRINT_DAILY_FILE (5, "Received in Daily Renewal File - already recorded by client"),
    RENEWAL_FAILED (6, "Hard failure to Renew (adds to FAILED_ABNORMAL)"),
    RETRY_RENEWAL (7, "Soft failure to Renew (adds to FAILED_NORMAL)"),
    CANCEL_REQUEST_SENT (8, "NOT USED"),
    PURCHASE_FAILED (9, "Purchase failed and the license must be cancelled at Boku"),
    OPTIN_SUCCEEDED (10, "Successful optin for a subscription"),
    OPTIN_FAILED (11, "Optin failed  (adds to FAILED_NORMAL)"),
    STATE_CHANGED_CANCEL_EXPIRED (12, "License expired and had been cancelled"),
    CANCEL_FAILED_BOKU_CHARGE_SUCCESS (13, "Cancel sent to Boku was successful"),
    CANCEL_FAILED_BOKU_CHARGE_FAILED (14, "Cancel sent to Boku failed (adds to FAILED_ABNORMAL)"),
    SPRINT_PURCHASE_FAILURE (15, "Purchase failure reported by the Sprint client"),
    EXPIRATION_DATE_CHANGED (16, "Expiration date was changed by the developer message"),
    /**
     * The FAILURE_NORMAL and FAILURE_ABNORMAL descriptions hold only the bracketed tag that other
     * constants also carry.
     */
    FAILURE_NORMAL (17, "(adds to FAILED_NORMAL)"),
    FAILURE_ABNORMAL (18, "(adds to FAILED_ABNORMAL)"),
    MATCHED_EXISTING_LICENSE (19, "Matched Existing Active License"),
    REMOVED_FROM_TABLE (20, "Billing Processor removed the license"),
    RESTORED_LICENSE (21, "license is restored based upon entries in the AgentNotFound table"),
    DISASSOCIATED_FROM_AGENT (22, "License was disassociated from the Agent"),
    ASSOCIATED_WITH_AGENT (23, "License was associated with this Agent "),
    STATE_CHANGED_EXPIRED (24, "License has expired, but was not cancelled"),
    NO_LICENSE_OR_AGENT_FOUND_PURCHASE (25, "Billing Processor could not match a license or an agent for a purchase"),
    NO_LICENSE_OR_AGENT_FOUND_RENEWAL (26, "Billing Processor could not match a license or an agent for a renewal"),
    NO_LICENSE_OR_AGENT_FOUND_UNSUBSCRIBE (27, "Billing Processor could not match a license or an agent for an unsubscribe"),
    BILLING_PROVIDER_FAILURE(28, "Failure returned by Billing Provider"),
    BILLING_PROVIDER_TRANSITION_DELAY(29, "Subscription transition delayed with Billing Provider"),
    BILLING_PROVIDER_COMM_FAILURE(30, "Communication failure with Billing Provider");
    
    /**
     * Set only by the constructor and never changed afterward.
     */
    private int value; 
    private String description;
    
    private PurchaseType(int value, String description)
    {
        this.value = value;
        this.description = description;
    }
    
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the code written in the declaration, not ordinal().
	 */
	public int getValue() {
        return value;
    }

}
