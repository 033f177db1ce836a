package app.problemreport;

/**
 * The activation handler of the VPN service: what the user entered to activate the app (an
 * activation code, a deep link) and whether it was verified.
 */
public interface NetworkConfig {

    /** The pending activation input (code or deep link); null when there is none. */
    String getActivationInput();

    boolean isActivationVerified();

    /** Forgets the pending activation (after it was used). */
    void clearActivation();
}
