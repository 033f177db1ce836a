/*
 * Holds cache keys in a HashSet, an untyped value map and a dirty flag, all starting empty.
 */
package app.cache2;

import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Collection of cache keys; lookups synchronize on the key set.
 */
public class CacheKeySet {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(
            CacheKeySet.class.getSimpleName());

    public final Set<String> keys;
    public final Map valuesByKey;
    public boolean dirty;

    public CacheKeySet() {
        keys = new HashSet<>();
        valuesByKey = new HashMap<>();
        dirty = false;
    }

    public boolean containsKey(String key) {
        // Writers to keys must lock the same set, because HashSet is not thread-safe and only this
        // check takes the lock here.
        synchronized (keys) {
            return keys.contains(key);
        }
    }
}
