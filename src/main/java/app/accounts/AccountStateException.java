/*
 * Checked exception that carries the affected account and two flags saying whether the failure is
 * retryable and whether it is transient; no message text is set.
 */
package app.accounts;

import app.account.Account2;

public class AccountStateException extends Exception {
	
	public final Account2 account;
	public final boolean retryable;
	public final boolean transientError;
	
	public AccountStateException(Account2 a, boolean retryable, boolean transientError) {
		this.account = a;
		this.retryable = retryable;
		this.transientError = transientError;
	}
	
	public final Account2 getAccount() {
		return account;
	}

	public boolean isRetryable() {
		return retryable;
	}
	
	public boolean isTransient() {
		return transientError;
	}
	
}
