package store;

/**
 * The built-in reserved accounts. Each one's uid is its ordinal, so uids 0 to
 * values().length - 1 are reserved and never used by a stored normal account.
 */
public enum Category {
    /** Requests to the app's own internal URLs. */
    INTERNAL_URL,
    /** Traffic that belongs to no managed account. */
    NON_MOBOLIZED,
    /** Accounts waiting for their first sync. */
    SYNC_PENDING;

    public int getUid() {
        return ordinal();
    }
}
