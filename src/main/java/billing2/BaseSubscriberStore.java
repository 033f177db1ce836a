package billing2;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The subscriber state a carrier client caches in preferences: the subscriber id and when it was
 * last refreshed. The answer counts as cached for {@link #cacheDurationMillis} after the refresh;
 * after that (or after {@link #clearCache()}) the client asks the service again.
 */
public class BaseSubscriberStore {

    /** How long a refreshed answer stays valid: 24 hours. */
    public static long cacheDurationMillis = 86_400_000L;

    public final PreferenceApi preferences;

    public BaseSubscriberStore(PreferenceApi preferences) {
        this.preferences = preferences;
    }

    /**
     * True while the last refresh is less than cacheDurationMillis old. A refresh time in the
     * future (clock set back) counts as expired.
     */
    public boolean isCacheValid() {
        long refreshed = preferences.getLong(PrefKey.SUBSCRIBER_REFRESH_TIME);
        long age = System.currentTimeMillis() - refreshed;
        return refreshed > 0 && age >= 0 && age < getCacheDurationMillis();
    }

    /** The validity of a refreshed answer; a carrier's store may keep its own. */
    public long getCacheDurationMillis() {
        return cacheDurationMillis;
    }

    /** Stores the id of a fresh answer and marks the cache refreshed now. */
    public void setSubscriberId(String subscriberId) {
        preferences.putString(PrefKey.SUBSCRIBER_ID, subscriberId == null ? "" : subscriberId);
        preferences.putLong(PrefKey.SUBSCRIBER_REFRESH_TIME, System.currentTimeMillis());
    }

    public String getSubscriberId() {
        return preferences.getString(PrefKey.SUBSCRIBER_ID);
    }

    /** Forgets the id and the refresh time, so the next check asks the service. */
    public void clearCache() {
        preferences.putString(PrefKey.SUBSCRIBER_ID, "");
        preferences.putLong(PrefKey.SUBSCRIBER_REFRESH_TIME, 0L);
    }
}
