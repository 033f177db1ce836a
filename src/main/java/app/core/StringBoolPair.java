package app.core;

import app.cache3.ValueObject;

/**
 * Simple {@link ValueObject} holding a string value and a boolean flag
 */
public class StringBoolPair implements ValueObject {
    /**
     * equals and hashCode are not overridden, so pairs with the same contents are still distinct
     * objects.
     */
    public final String value;
    public final boolean flag;

    public StringBoolPair(String value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public boolean isFlagSet() {
        return flag;
    }

    public String getValue() {
        return value;
    }
}
