/*
 * Extends ManagedAccountBase with a setter for an enabled flag, taking a boxed Boolean.
 */
package app.cache3;

public interface ManagedAccount extends ManagedAccountBase {

    void setEnabled(Boolean enabled);
}
