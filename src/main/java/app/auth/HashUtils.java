package app.auth;

import java.util.List;

/**
 * Utility used to generate hash code for a list of parameters
 */

public abstract class HashUtils {

    /**
     * Returns (list hash + result) * prime; overflow wraps silently.
     */
    public static int hash(List<? extends Object> list, int result, int prime) {
        return (list.hashCode() + result) * prime;
    }
}
