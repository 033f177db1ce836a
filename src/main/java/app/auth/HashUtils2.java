/*
 * Mixes a string into a hash as (str.hashCode() + hashCode) * multiplier; int overflow wraps
 * around.
 */
package app.auth;

public abstract class HashUtils2 {
    public static int combineHash(String str, int hashCode, int multiplier) {
        return (str.hashCode() + hashCode) * multiplier;
    }
}
