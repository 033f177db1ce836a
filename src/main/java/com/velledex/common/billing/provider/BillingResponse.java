/*
 * Enumerates billing result codes, each tied to an integer. `getResponseFromValue` maps a raw
 * integer back to a constant. Each constant also carries a settable message and system code, which
 * `toString` includes.
 */
package com.velledex.common.billing.provider;

public enum BillingResponse {
	BILLING_RESPONSE_RESULT_OK(0),
	BILLING_RESPONSE_RESULT_USER_CANCELED(1),
	BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),
	BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
	BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
	BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
	BILLING_RESPONSE_RESULT_ERROR(6),
	BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),
	BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8),
	BILLING_RESPONSE_RESULT_NO_FUNDS(9),
	BILLING_RESPONSE_CLIENT_NOT_AUTHORIZED(10),
	BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER(11),
	BILLING_RESPONSE_RESULT_MISSING_SUBSCRIBER_ID(12),
	BILLING_RESPONSE_RESULT_INSUFFICIENT_FUNDS(13),
	BILLING_RESPONSE_RESULT_INACTIVE_ACCOUNT(14);

    private int value;
    /**
     * Enum constants are single shared instances, so a message or system code set on one constant
     * is seen by every holder of that constant until it is set again.
     */
    private String message = null;
    private String systemCode = null;

    BillingResponse(int value) {
        this.value = value;
    }

    /**
     * Tests the value against each listed constant in turn and keeps
     * `BILLING_RESPONSE_RESULT_ERROR` when none matches. Codes 9, 10 and 12 to 14 have no branch,
     * so 7 gives `ITEM_ALREADY_OWNED`, 11 gives `INVALID_IAP_IDENTIFIER`, and 12 or any unknown
     * value such as -1 gives `RESULT_ERROR`.
     */
    public static BillingResponse getResponseFromValue(int value) {

        BillingResponse response = BILLING_RESPONSE_RESULT_ERROR;

        if (value == BILLING_RESPONSE_RESULT_OK.getValue())
            response = BILLING_RESPONSE_RESULT_OK;
        else if (value == BILLING_RESPONSE_RESULT_USER_CANCELED.getValue())
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        else if (value == BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE.getValue())
            response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        else if (value == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.getValue())
            response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        else if (value == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE.getValue())
            response = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
        else if (value == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR.getValue())
            response = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        else if (value == BILLING_RESPONSE_RESULT_ERROR.getValue())
            response = BILLING_RESPONSE_RESULT_ERROR;
        else if (value == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.getValue())
            response = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        else if (value == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED.getValue())
            response = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        else if (value == BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER.getValue())
            response = BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER;

        return response;
    }

    public String getMessage() {
        return message;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public int getValue() {
        return value;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    @Override
    public String toString() {
        // Null message or system code prints as empty text, so the output keeps the same three
        // labelled fields either way.
        return String.format("BillingResponse name=%s message=%s systemCode=%s", name(), message == null ? "" : message, systemCode == null ? "" : systemCode);
    }

}
