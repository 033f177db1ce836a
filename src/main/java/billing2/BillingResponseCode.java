/*
 * Lists the billing response outcomes, each paired with a fixed integer code. Each constant also
 * carries a message that callers can set and optional details. getMessage falls back to a
 * localized default when no message was set. toString reports the raw stored fields.
 * LicenseManager returns these constants to purchase listeners.
 */
package billing2;

import app.core.StringUtils2;
import com.velledex.common.config.LocalizedTextConfig;

import app.core.TextUtils2;

public enum BillingResponseCode {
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

    /**
     * Integer code fixed at construction; getValue returns it, and it matches the constant's
     * declaration position, from 0 up to 14.
     */
    public int code;
    /**
     * Enum constants are single shared instances, so a message stored through setMessage stays on
     * that constant for every later reader until it is set again.
     */
    public String message = null;
    public String details = null;

    BillingResponseCode(final int code) {
        this.code = code;
    }

    /**
     * Builds a new array on each call, holding all fifteen constants in declaration order.
     */
    public static BillingResponseCode[] allValues() {
        return new BillingResponseCode[] {
            BILLING_RESPONSE_RESULT_OK,
            BILLING_RESPONSE_RESULT_USER_CANCELED,
            BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
            BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
            BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
            BILLING_RESPONSE_RESULT_ERROR,
            BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
            BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
            BILLING_RESPONSE_RESULT_NO_FUNDS,
            BILLING_RESPONSE_CLIENT_NOT_AUTHORIZED,
            BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER,
            BILLING_RESPONSE_RESULT_MISSING_SUBSCRIBER_ID,
            BILLING_RESPONSE_RESULT_INSUFFICIENT_FUNDS,
            BILLING_RESPONSE_RESULT_INACTIVE_ACCOUNT
        };
    }

    /**
     * The stored message wins unless StringUtils2.isEmpty reports it empty; in that case the
     * per-constant default is used.
     */
    public String getMessage() {
        if (StringUtils2.isEmpty(this.message)) {
            return getDefaultMessage(this);
        } else {
            return message;
        }
    }

    /**
     * Works on the argument, not on this. Only ITEM_ALREADY_OWNED maps to localized text. Every
     * other constant, listed or not, returns an empty string, because default falls through into
     * the same group as OK.
     */
    public final String getDefaultMessage(BillingResponseCode product) {
        switch (product) {
            default:
            case BILLING_RESPONSE_RESULT_OK:
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
            case BILLING_RESPONSE_RESULT_ERROR:
                return "";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.billingResponseMessageAlreadyOwned.name());
        }
    }

    public String getDetails() {
        return details;
    }

    public void setMessage(String premessage) {
        message = premessage;
    }

    public int getValue() {
        return code;
    }

    @Override
    public String toString() {
        // Prints the raw message field rather than getMessage, so a default message never shows
        // here; null message or details appear as empty text.
        return String.format("BillingResponse name=%s message=%s systemCode=%s", name(), TextUtils2.nullToEmpty(message), TextUtils2.nullToEmpty(details));
    }
}
