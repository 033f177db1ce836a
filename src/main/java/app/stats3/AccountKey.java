/*
 * Map key wrapping an account whose equality and hash use only the account's URL, so distinct
 * account objects with equal URLs count as one key in AccountUsageCollector's map.
 */
package app.stats3;

import app.account.Account2;

public class AccountKey {

    public Account2 account;

    public AccountKey(Account2 account) {
        this.account = account;
    }

    public Account2 getAccount() {
        return account;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AccountKey && ((AccountKey) other).getAccount().getUrl().equals(getAccount().getUrl());
    }

    @Override
    public int hashCode() {
        return account.getUrl().hashCode();
    }
}
