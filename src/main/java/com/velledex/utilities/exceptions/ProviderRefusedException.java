package com.velledex.utilities.exceptions;

/**
 * An exception class to throw when the provider refused the request.
 */
@SuppressWarnings("serial")
public class ProviderRefusedException extends Exception {
    /**
     * Checked exception accepting a message, a cause, both, or neither.
     */
    public ProviderRefusedException() {
    }

    public ProviderRefusedException(String message) {
        super(message);
    }

    public ProviderRefusedException(Throwable cause) {
        super(cause);
    }

    public ProviderRefusedException(String message, Throwable cause) {
        super(message, cause);
    }
}
