package app.session;

import java.util.concurrent.TimeUnit;

import app.account.Account2;

/**
 * Freshness policy for cached responses that carry neither an expiry nor a Last-Modified date: such
 * an entry stays fresh for the session revalidation interval and is revalidated after that.
 */
public class SessionRevalidator {

    /**
     * @return the freshness lifetime in seconds of an entry of the account's URL: the interval in
     *         seconds, or 0 (revalidate now) for a non-positive interval
     */
    public long revalidate(Account2 account, String url, int intervalHours) {
        if (intervalHours <= 0) {
            return 0L;
        }
        return TimeUnit.HOURS.toSeconds(intervalHours);
    }
}
