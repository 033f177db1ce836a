/*
 * Holds a username and domain for an account and tests whether a name matches an account's label.
 * The constructor fills blank fields from the default methods. matchesAccountIdentity splits the
 * label and the name at their first backslash using DomainUser, then compares the domain parts and
 * the username parts.
 */
package app.accounts;

import app.account.Account2;
import app.account.AppUtils;

/**
 * Wrapper around a user name and domain.
 */
public class AccountIdentity {
	
	public final String username;
	public final String domain;

	/**
	 * A null or empty domain or username is replaced by defaultDomain or defaultUsername, and both
	 * of those return an empty string whatever their arguments.
	 */
	public AccountIdentity(String usernameAndDomain, String username, String domain, String url, Object htmlInterface) {
		if ((domain == null) || (domain.length() <= 0)) {
			this.domain = defaultDomain(url, htmlInterface);
		} else {
			this.domain = domain;
		}
		if ((username == null) || (username.length() == 0)) {
			this.username = defaultUsername(url, htmlInterface);
		} else {
			this.username = username;
		}
	}
	

	public final String defaultDomain(String url, Object htmlInterface) {
		return "";
	}

	public final String defaultUsername(String url, Object htmlInterface) {
		return "";
	}


	public String getUsername() {
		return username;
	}

	public String getDomain() {
		return domain;
	}
	
	/**
	 * Compares only the stored username with the account label, so a DOMAIN\USER value in that
	 * field is split again before the comparison.
	 */
	public boolean matchesAccount(Account2 acct) {
		return matchesAccountIdentity(username, acct);
	}
	
	/**
	 * Usernames are in either DOMAIN\USER or USER format if no domain was
	 * known.
	 * 
	 * @param dom user name with optional domain
	 */
	public static boolean matchesAccountIdentity(String dom, Account2 acct) {
		// Example: label CORP\alice checked against alice skips the domain test, because that name
		// has no domain, and then compares alice with alice. Checked against OTHER\alice it fails
		// on the domain. Two empty usernames match.
		DomainUser userA = new DomainUser(acct.getLabel());
		DomainUser userB = new DomainUser(dom);
		if (userA.getDomain().length() > 0 && userB.getDomain().length() > 0
				&& !userB.getDomain().equalsIgnoreCase(userA.getDomain())) {
			return false;
		}
		if (userA.getUsername().length() > 0 || userB.getUsername().length() > 0) {
			// Whether the username comparison ignores case comes from the app resolved for this
			// account, not from this class.
			if (AppUtils.getAppFor(acct).isUsernameIgnoreCase()) {
				return userB.getUsername().equalsIgnoreCase(userA.getUsername());
			} else {
				return userB.getUsername().equals(userA.getUsername());
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns a domain and user portion given an input string.
	 */
	public static class DomainUser {
		
		public final String domain;
		public final String username;
		
		/**
		 * Splits at the first backslash: CORP\bob gives domain CORP and user bob, and a\b\c gives
		 * a and b\c. A string with no backslash becomes the username with an empty domain. Null or
		 * empty input yields two empty strings.
		 */
		public DomainUser(String refanceId) {
			String dom = "";
			
			if ((refanceId == null) || (refanceId.length() <= 0)) {
				refanceId = "";
			} else {
				int idx = refanceId.indexOf('\\');
				if (idx!=-1) {
					dom = refanceId.substring(0,idx);
					if (idx<refanceId.length()) {
						refanceId=refanceId.substring(idx+1);
					} else {
						refanceId = "";
					}
				}
			}
			
			this.domain = dom;
			this.username = refanceId;
		}

		public String getDomain() {
			return domain;
		}

		public String getUsername() {
			return username;
		}
		
	}
}
