package com.velledex.apache.commons;

/**
 * Provides methods for comparing primitive {@code int} values.
 */
public abstract class IntCompare {

    public static int compare(final int x, final int y) {
        // Explicit comparison rather than x - y, which would overflow: for example MIN_VALUE - 1
        // wraps to a positive number.
        return x == y ? 0 : x < y ? -1 : 1;
    }
}
