package sync;

/**
 * Outcome of an account's most recent sync process (see {@link SyncProcess}).
 */
public enum SyncStatus {
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED
}
