package app.account;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;

import app.headers.HttpResponse;

/**
 * Links accounts to the app configurations of the loaded MoboConfig: which AppConfig handles an
 * account's traffic, and the defaults a new account gets.
 */
public final class AppUtils {

    /** UIDs 0..MAX_ORDINAL are kept for built-in accounts; random UIDs avoid them. */
    public static final int MAX_ORDINAL = 255;

    private AppUtils() {
    }

    /**
     * The account's own AppConfig when set, else the config's app named by the account's app type,
     * else the default app.
     */
    public static AppConfig getAppFor(Account2 account) {
        if (account != null && account.hasAppConfig()) {
            return account.appConfig;
        }
        MoboConfig config = MoboConfigInstance.get();
        if (account != null && account.getAppType() != null) {
            try {
                return config.getApp(account.getAppType());
            } catch (NotFoundException e) {
                // fall back to the default app
            }
        }
        return config.getDefaultApp();
    }

    /** Picks the app for a response: the account's app (the response does not name one). */
    public static AppConfig resolveApp(Account2 account, HttpResponse response) {
        return getAppFor(account);
    }

    public static void applyAppConfig(Account2 account, AppConfig appConfig) {
        account.setAppType(appConfig.getName());
        account.appConfig = appConfig;
    }

    /** New accounts start on the default app. */
    public static void applyDefaults(Account2 account) {
        applyAppConfig(account, MoboConfigInstance.get().getDefaultApp());
    }

    /** An account has content once it points at a URL. */
    public static boolean hasContent(Account2 account) {
        String url = account == null ? null : account.getUrl();
        return url != null && !url.isEmpty();
    }

    public static boolean matchesUsername(Account2 account, String label) {
        return account != null && label != null && label.equalsIgnoreCase(account.getLabel());
    }

    public static boolean isValidOrdinal(int uid) {
        return uid >= 0 && uid <= MAX_ORDINAL;
    }

    /**
     * Creates the account of a site (the cache allocator's top sites): on {@code appConfig} (null:
     * the default app), enabled for caching as {@code enabled} says, and recorded in the repository.
     */
    public static Account2 submitTest(String url, boolean enabled, AppConfig appConfig,
                                      app.settings3.AccountRepository repository) throws java.net.MalformedURLException {
        Account2 account = new Account2();
        if (appConfig != null) {
            applyAppConfig(account, appConfig);
        } else {
            applyDefaults(account);
        }
        account.setUrl(url);
        account.setPreferSecure(enabled);
        repository.update(account);
        return account;
    }
}
