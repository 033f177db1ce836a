package domains;

/**
 * Keeps the domain blacklist in step with the configuration.
 */
public interface DomainBlacklistUpdater {

    /** Applies the configuration to the blacklist now; false when the blacklist is off. */
    boolean update();
}
