package app.accounts;

/**
 * Finds the account a request belongs to; handed from the client manager to the cache engine and
 * the account syncer.
 */
public interface AccountLookup {
}
