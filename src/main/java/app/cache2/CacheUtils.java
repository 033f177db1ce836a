/*
 * Static helpers the cache engine consults per request. They refresh an account's application type
 * from a response, load an app's extender class, decide whether caching applies, and decide
 * whether an entry is always committed on close. Settings come through AppUtils or the
 * CacheEngine. Most helpers turn a NotFoundException, or in isCacheEnabled any Throwable, into a
 * fixed result instead of passing it on.
 */
package app.cache2;

import com.velledex.common.config.AppConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.account.Account2;
import app.account.AppUtils;
import app.cache.engine.CacheEngine;
import handlers.HandlerLoader;
import ma.HandlerConfig;
import app.headers.Headers2;
import app.headers.HttpResponse;
import app.model.Preferences;
import ab.RequestInfo;
import objectstore.ObjectStoreException;

public abstract class CacheUtils {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheUtils.class.getName());

    /**
     * Acts only when the handle's URL is a session request or its account is not excluded, and in
     * that case releases the account first. A GENERIC app type is resolved again from the
     * response; a different config is applied, the account saved and the handle written back under
     * the same entryId. A NotFoundException at any step, such as an unknown entryId, ends the call
     * silently.
     */
    public static void updateAccountAppType(CacheEngine cacheEngine, long entryId,
                                            HttpResponse response) {
        // If the account's application type is generic then resolve it again from
        // the response; if it changes, the account and its handle are stored again.
        try {

            final RequestCache.CacheEntry handle = cacheEngine.getEntryStore().getHandle(entryId);
            if (cacheEngine.getSessionRequests().containsKey(handle.getUrl())
                    || !cacheEngine.isAccountExcluded(handle.getAccount())) {
                cacheEngine.releaseAccount(handle.getAccount());

                // Lookup the application type from the account
                AppConfig appConfig = AppUtils.getAppFor(handle.getAccount());
                if (AppConfig.AppConfigName.GENERIC.getName().equals(appConfig.getName())) {
                    // The result is compared by reference below, so any distinct config object
                    // counts as a change and triggers the save.
                    AppConfig synchAppConfig = AppUtils.resolveApp(handle.getAccount(), response);
                    // The resolved application type is different
                    if (synchAppConfig != appConfig) {
                        LOG.warn("Updating acct appType: acct=" + handle.getAccount()
                                + " appType=" + synchAppConfig.getName());
                        AppUtils.applyAppConfig(handle.getAccount(), synchAppConfig);
                        // Store the changed account and its handle; a failed
                        // store update is only logged
                        try {
                            // If save throws, restoreHandle is skipped and the stored handle stays
                            // as it was.
                            cacheEngine.getAccountLookup().save(handle.getAccount());
                            cacheEngine.getEntryStore().restoreHandle(entryId, handle);
                        } catch (ObjectStoreException e) {
                            LOG.warn("Error updating account: " + handle.getAccount(), e);
                        }
                    }
                }
            }
        } catch (NotFoundException e) {
            // Ignore
        }
    }

    /**
     * Always returns null; its effect is the HandlerLoader.load call. A null account or an app
     * without an extender does nothing.
     */
    public static HandlerConfig loadAppExtender(Account2 account) {
        if (account != null) {
            try {
                // The extender is loaded, but not returned
                AppConfig.ExtenderConfig extConfig = AppUtils.getAppFor(account).getExtender();
                if (extConfig != null) {
                    HandlerLoader.load(extConfig.getImportName());
                }

            } catch (IllegalAccessException e) {
                LOG.warn("Util.getAppExtender", e);
            } catch (ClassNotFoundException e) {
                LOG.warn("Util.getAppExtender", e);
            } catch (InstantiationException e) {
                LOG.warn("Util.getAppExtender", e);
            } catch (RuntimeException e) {
                // Runtime exceptions are logged as errors and rethrown, unlike the reflection
                // errors above, which are only warned about.
                LOG.error("Util.getAppExtender", e);
                throw e;

            }
        }

        return null;
    }

    /**
     * All four conditions must hold; for example, a preferSecure account whose mode is
     * MEASURE_ONLY is not cacheable.
     */
    public static boolean isCacheable(Account2 account, Preferences prefs) {
        return account != null && account.getPreferSecure() && prefs != null
                && prefs.getMode() != Preferences.CacheMode.MEASURE_ONLY;
    }

    /**
     * Looks up the request's own cache config: for GET by URL and headers, for every other method
     * also by body text. If no config matches, it falls back to the app-wide setting, and if that
     * is missing too the result is false.
     */
    public static boolean isAlwaysCommitOnClose2(Account2 account, RequestInfo requestData) {
        AppConfig app = AppUtils.getAppFor(account);
        boolean alwaysCommitOnClose;
        // This is an exact, case-sensitive match, so any other method, HEAD included, goes through
        // the POST config.
        boolean isGet = requestData.getRequest().getRequestLine().getMethod().equals("GET");
        try {
            if (isGet) {
                alwaysCommitOnClose = app.getCache().getGetConfig(app.isUrlIgnoreCase(),
                            requestData.getUrl(),
                            requestData.getHeaders()).isAlwaysCommitOnClose();
            } else {
                alwaysCommitOnClose = app.getCache().getPostConfig(app.isUrlIgnoreCase(),
                            requestData.getUrl(),
                            requestData.getHeaders(),
                            requestData.getRequest().getBodyText()
            ).isAlwaysCommitOnClose();
            }
        } catch (NotFoundException e) {
            try {
                alwaysCommitOnClose = app.getCache().isAlwaysCommitOnClose();
            } catch (NotFoundException e2) {
                // We get default value if config is not found in global cache config.
                // Default value is false.
                return false;
            }
        }
        return alwaysCommitOnClose;
    }

    public static boolean isZero(long val) {
        return val == 0;
    }

    /**
     * True only when a response is attached and it carries both the request-URL and request-method
     * headers.
     */
    public static boolean hasMoboRequestInfo(RequestCache.CacheEntry handle) {
        return handle.getResponse() != null && handle.getResponse().getHeaders().getFirst(
                Headers2.HeaderName.MOBO_REQUEST_URL) != null
                && handle.getResponse().getHeaders().getFirst(
                Headers2.HeaderName.MOBO_REQUEST_METHOD) != null;
    }

    /**
     * Any Throwable from the settings or the cacheability check is logged and treated as caching
     * being off.
     */
    public static boolean isCacheEnabled(CacheEngine cacheEngine, HttpResponse response) {
        try {
            return !cacheEngine.getSettings().isCachingDisabled()
                    && !cacheEngine.isNotCacheable(response);
        } catch (Throwable e) {
            LOG.warn("Error retrieving preferences: " + e.getMessage(), e);
        }
        return false;
    }

}
