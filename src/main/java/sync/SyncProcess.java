package sync;

/**
 * The kinds of sync process a crawl runs; each has its own exit delay in the crawl config.
 */
public enum SyncProcess {
    INCREMENTAL,
    REMOTE
}
