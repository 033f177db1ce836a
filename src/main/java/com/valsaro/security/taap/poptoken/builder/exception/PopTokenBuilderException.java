package com.valsaro.security.taap.poptoken.builder.exception;

/**
 * The Class PopTokenBuilderException.
 */
public class PopTokenBuilderException extends Exception {
    /**
     * The serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param message the detail message
     */
    public PopTokenBuilderException(final String message) {
        // This is a checked exception, so callers must catch or declare it; one handler for it
        // also catches PopPrivateKeyParseException.
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message the detail message
     * @param throwable the cause
     */
    public PopTokenBuilderException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

}
