package com.valsaro.security.taap.poptoken.builder.exception;

/**
 * The Class PopPrivateKeyParseException.
 */
public class PopPrivateKeyParseException extends PopTokenBuilderException {
    /**
     * The serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param message the detail message
     */
    public PopPrivateKeyParseException(final String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message the detail message
     * @param throwable the cause
     */
    public PopPrivateKeyParseException(final String message, final Throwable throwable) {
        // Keeps the underlying parse failure as the cause, so a handler catching
        // PopTokenBuilderException can still reach it through getCause().
        super(message, throwable);
    }
}
