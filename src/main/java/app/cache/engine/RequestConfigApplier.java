package app.cache.engine;

import com.velledex.common.config.AppConfig;
import com.velledex.utilities.exceptions.ConfigurationException;

import app.account.Account2;
import app.session.SessionRevalidator;

/**
 * Applies the app's request settings to one cache lookup.
 */
public abstract class RequestConfigApplier {

    /**
     * Sets {@code requireServerAuth[0]} when the app requires every request to be authenticated by
     * the origin (online only: offline nobody can authenticate it).
     *
     * @throws ConfigurationException when the account has no app configuration
     */
    public static void applyRequestConfig(Account2 account, AppConfig config, int syncMode, String url,
            boolean lookup, boolean online, boolean[] requireServerAuth, SessionRevalidator sessionState)
            throws ConfigurationException {
        if (config == null) {
            throw new ConfigurationException("No app configuration: acct=" + account + " url=" + url);
        }
        requireServerAuth[0] = online && config.isReauthenticateAllRequests();
    }
}
