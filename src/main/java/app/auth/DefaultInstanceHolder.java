/*
 * Holds one eagerly created shared instance, reachable as INSTANCE; the class has no fields or
 * methods of its own.
 */
package app.auth;

public final class DefaultInstanceHolder {
    public static final DefaultInstanceHolder INSTANCE = new DefaultInstanceHolder();
}
