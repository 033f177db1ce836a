/*
 * Checked exception for invalid input, with an optional message and cause.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class InvalidInputException extends Exception {
    public InvalidInputException() {
    }

    /**
     * Skips capturing the stack trace, so construction is cheap and thrown instances carry no
     * frames.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    public InvalidInputException(String message) {
        super(message);
    }

    public InvalidInputException(Throwable cause) {
        super(cause);
    }

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
