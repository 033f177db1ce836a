package managers;

/**
 * Brings the account the device management (managed configuration) names into the VPN manager.
 */
public interface AccountSync {

    /** Signs the managed account in when the VPN manager does not have it yet; false when none is managed. */
    boolean sync();
}
