package app.cache3;

import app.dns2.ManagedAccountBase;

/**
 * Adds a nullable enabled flag to the base account contract.
 */
public interface ManagedAccount extends ManagedAccountBase {

    void setEnabled(Boolean enabled);
}
