package billing.mmc;

/**
 * Abstracts creation so callers can supply another MMC client.
 */
public interface CommunicationsFactory {

	/**
	 * Creates a communications object used for MMC interaction
	 * @param enabled
	 */
	MmcCommunications create(boolean enabled);
}
