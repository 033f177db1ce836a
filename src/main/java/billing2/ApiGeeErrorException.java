package billing2;

/**
 * An error answer of the T-Mobile APIgee services ({"errors":[{"reasonCode", "userMessage",
 * "systemMessage"}]}). The reason code tells token expiry (ERR-1091) from other refusals.
 */
public class ApiGeeErrorException extends Exception {
    public final String reasonCode;
    public final String userMessage;
    public final String systemMessage;

    public ApiGeeErrorException(String reasonCode, String userMessage, String systemMessage) {
        super(userMessage);
        this.reasonCode = reasonCode == null ? "" : reasonCode;
        this.userMessage = userMessage;
        this.systemMessage = systemMessage;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public String getUserMessage() {
        return userMessage;
    }

    @Override
    public String getMessage() {
        return reasonCode + ": " + userMessage + " (" + systemMessage + ")";
    }
}
