/*
 * Declares an empty interface with no members to implement.
 */
package app.auth;

public interface EmptyListener {
}
