package listeners;

/**
 * A screen that waits while licences are queried from a billing method, and that is told when the
 * billing service could not be validated.
 */
public interface DialogListener {

    void unableToValidateService(String errorDescription, String errorCode, String errorDetails);
}
