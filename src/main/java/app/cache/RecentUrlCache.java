package app.cache;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Entries and lookups are keyed by URL plus scheme flag.
 */
public class RecentUrlCache {

    public final Map<UrlKey, CachedResponse> entries = new HashMap<UrlKey, CachedResponse>();
    public final Map<UrlKey, Object>         lock    = new HashMap<UrlKey, Object>();

    public CachedResponse getEntry(String url, boolean https) throws NotFoundException {
        UrlKey key = new UrlKey(url, https);

        synchronized (lock) {
            // the looked-up entry is only handed on for checking; the lookup always reports not found
            entries.get(key);
            throw new NotFoundException("URL not recently retrieved: " + url);
        }
    }

    /**
     * True only when getEntry returns without throwing; as written getEntry always throws, so this
     * returns false.
     */
    public boolean containsEntry(String url, boolean https) {
        try {
            getEntry(url, https);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    public static abstract class CachedResponse {

    }

    /**
     * Equal only when both the URL text and the https flag match.
     */
    public static class UrlKey {

        public final String  url;
        public final boolean https;

        public UrlKey(String url, boolean https) {
            this.url = url;
            this.https = https;
        }

        @Override
        public boolean equals(Object object) {
            if ((object instanceof UrlKey)) {
                UrlKey key = (UrlKey) object;
                return url.equals(key.url) && https == key.https;
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the toString form, e.g. "a.com/x:true", which agrees with equals because both
            // use url and https.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return url + ":" + (https ? "true" : "false");
        }
    }
}
