package com.valsaro.security.taap.poptoken.builder;

/**
 * The Enum PopEhtsKey.
 */
public enum PopEhtsKey {
    /**
     * uri - request URI
     */
    URI("uri"),
    /**
     * body - http request body
     */
    BODY("body"),
    /**
     * http-method - http method
     */
    HTTP_METHOD("http-method");

    /**
     * Holds key name.
     */
    private String keyName;

    /**
     * Constructor.
     * 
     * @param keyName the key name
     */
    PopEhtsKey(final String keyName) {
        this.keyName = keyName;
    }

    /**
     * Returns the key name.
     * 
     * @return the keyName
     */
    public String keyName() {
        // This differs from name(): HTTP_METHOD gives "http-method", so string lookups must use
        // keyName(), not the constant name.
        return keyName;
    }
}
