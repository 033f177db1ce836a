package app.accounts;

import java.net.URI;
import java.util.Locale;

import managers.AccountManager;

/**
 * Account lookup over the object store's account manager, with a registry of the accounts found.
 */
public class AccountManagerLookup implements AccountLookup {

    public final AccountManager accountManager;
    public final RegistryMap registry;

    public AccountManagerLookup(AccountManager accountManager, RegistryMap registry) {
        this.accountManager = accountManager;
        this.registry = registry;
    }

    /**
     * Matching of request URLs against the stored account URLs.
     */
    public static final class SessionAccountMatcher {

        private SessionAccountMatcher() {
        }

        /**
         * The lower-case host of a URL ("https://www.example.com:8080/a" gives "www.example.com");
         * a bare host, with or without port or path, gives the host itself. Null stays null.
         */
        public static String hostFromUrl(String url) {
            if (url == null) {
                return null;
            }
            String s = url.trim();
            if (s.contains("://")) {
                try {
                    String host = new URI(s).getHost();
                    if (host != null) {
                        return host.toLowerCase(Locale.ROOT);
                    }
                } catch (Exception e) {
                    // not a parseable URI: fall through to the plain split
                }
                s = s.substring(s.indexOf("://") + 3);
            }
            int end = s.length();
            for (char c : new char[] { '/', '?', '#' }) {
                int i = s.indexOf(c);
                if (i >= 0 && i < end) {
                    end = i;
                }
            }
            s = s.substring(0, end);
            int at = s.lastIndexOf('@');
            if (at >= 0) {
                s = s.substring(at + 1);
            }
            int colon = s.lastIndexOf(':');
            if (colon >= 0 && s.indexOf(':') == colon) {
                s = s.substring(0, colon);
            }
            return s.toLowerCase(Locale.ROOT);
        }
    }
}
