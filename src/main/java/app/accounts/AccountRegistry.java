/*
 * Keeps a set of registered accounts and answers whether a host belongs to any of them. Both
 * methods lock the set, so registration and lookup do not interleave. A lookup walks the set until
 * UrlUtils.matchesHost accepts one account.
 */
package app.accounts;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;

import app.account.Account2;

public class AccountRegistry {

	public static final Logger log = MoboLogger.INSTANCE.getLogger(AccountRegistry.class.getName());
	
	public final Set accounts;
	
	public AccountRegistry() {
		// A HashSet keeps one entry for accounts that are equal under Account2's equals and
		// hashCode.
		accounts = new HashSet();
	}

	public void register(Account2 account) {
		synchronized (accounts) {
			accounts.add(account);
		}
	}

	public boolean matchesAnyAccount(String host) {
		synchronized (accounts) {
			for (Iterator iter = accounts.iterator(); iter.hasNext();) {
				Account2 acct = (Account2) iter.next();
				try {
					URL url = new URL(acct.getUrl());
					String accountHost = url.getHost();
					// An unset port falls back to the scheme's default; for example, an https URL
					// without a port yields 443.
					int accountPort = url.getPort()==-1?url.getDefaultPort():url.getPort();
					if (UrlUtils.matchesHost(host, acct.getUrlObjects(), accountHost, accountPort)) {
						return true;
					}
				} catch (MalformedURLException ex) {
					// A malformed account URL is logged and skipped, and the search goes on with
					// the remaining accounts.
					log.error("Bad url: acct="+acct, ex);
				}
			}
		}
		return false;
	}
	
}
