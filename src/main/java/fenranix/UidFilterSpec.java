package fenranix;

import java.util.Set;

/**
 * Chooses which app UIDs may trigger a blocked traffic notification, using a whitelist or
 * blacklist plus an always excluded own UID.
 */
public interface UidFilterSpec {
	
	/**
	 * Determine whether the given UID is a candidate for the blocked traffic notification.
	 * The UID is considered a candidate if it matches whitelist or blacklist criteria as set by {@link #update(Set, int, boolean)} method
	 * AND is not the app's own UID.
	 * @param uid Unique app ID.
	 * @return {@code true} if the given UID is a candidate for the blocked traffic notification, {@code false} otherwise.
	 */
	boolean isCandidate(int uid);
	
	/**
	 * Update blacklist or whitelist for the notification filter.
	 * @param uids UIDs to include in the whitelist or blacklist.
	 * @param selfUid App's own UID that is always excluded from the filtering.
	 * @param whitelist {@code true} for whitelist operation and {@code false} for blacklist operation.
	 * If whitelist operation is selected, only the apps that are in fact allowed in the whitelist are notification candidates.
	 * Alternatively, if blacklist operation is selected, all apps except those in the blacklist, are candidates.
	 */
	void update(Set uids, int selfUid, boolean whitelist);
	
}
