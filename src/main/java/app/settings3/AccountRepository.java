package app.settings3;

import java.util.List;

import app.account.Account2;

/**
 * The accounts as the cache allocator and the data-usage aggregator see them (the account syncer
 * keeps them): the current accounts, found by URL, updated and then committed in one go.
 */
public interface AccountRepository {

    /** The current accounts, as a list the caller may keep. */
    List<Account2> listAccounts();

    List<Account2> getAll();

    List<Account2> findByUrl(String url);

    /** Records the changed account; written with the next {@link #commit()}. */
    void update(Account2 account);

    void commit();

    /** Removes the account (written with the next {@link #commit()}) and adds it to {@code removed}. */
    void removeAccount(Account2 account, List<Account2> removed);

    /** The accounts with the account templates, as the console's config sync sees them. */
    List<Account2> getAllIncludingTemplates();

    /** Records a new account; written with the next {@link #commitChanges()}. */
    void addAccount(Account2 account) throws java.net.MalformedURLException;

    /** Records the changed account ({@code original}: its state before, or null) among {@code accounts}. */
    void updateAccount(Account2 account, Account2 original, List<Account2> accounts);

    /** Writes the recorded changes. */
    void commitChanges();
}
