/*
 * Checked exception for something not found, with an optional message and cause;
 * ProtocolExceptionEx throws it when no error code was set.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class NotFoundException extends Exception {
    private static final long serialVersionUID = -1972257933866698722L;

    public NotFoundException() {
    }

    /**
     * The stack trace is never captured, which keeps construction cheap; thrown instances carry no
     * frames.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
