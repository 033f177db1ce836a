/*
 * Checked exception for cryptographic failures, with an optional message and cause.
 */
package com.velledex.utilities.exceptions;

public class CryptoException extends Exception {
    public CryptoException() {
    }

    /**
     * Skips capturing the stack trace, so creating one is cheap but it carries no stack frames.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
