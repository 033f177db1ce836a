/*
 * Joins two strings; a null first argument throws, while a null second one is appended as "null".
 */
package app.auth;

public abstract class Strings2 {
    // string.concat()
    public static String concat(String _this, String _other) {
        return (new StringBuilder(_this)).append(_other).toString();
    }
}
