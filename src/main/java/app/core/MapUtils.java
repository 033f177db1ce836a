/*
 * Static helpers for raw Maps: reverse lookup of a key by its value, and ordering a map's entries
 * by value.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MapUtils {

    /**
     * Scans the map in its own iteration order and returns the first key whose value equals the
     * given one, where null matches null. Returns null when the map is null or nothing matches.
     */
    public static Object findKeyByValue(Map m, Object value) {
        if (m != null) {
            for (Map.Entry entryEntry : (Set<Map.Entry>) m.entrySet()) {
                if ((entryEntry.getValue() == null && value == null) ||
                        (entryEntry.getValue() != null && entryEntry.getValue().equals(value))) {
                    return entryEntry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Sorts the values by natural order, then moves every remaining key that holds each value into
     * the result. Example: {a=3, b=1, c=3} gives values [1, 3, 3] and the result b=1, a=3, c=3.
     * The second 3 finds no keys left, so duplicates are not inserted twice.
     */
    public static LinkedHashMap sortByValue(Map map) {
        List keys = new ArrayList(map.keySet());
        List values = new ArrayList(map.values());

        Collections.sort(values);

        LinkedHashMap result = new LinkedHashMap();
        for (Object value : values) {
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                Object key = it.next();

                Object map1Value = map.get(key);
                if (map1Value.equals(value)) {
                    it.remove();

                    result.put(key, value);
                }
            }
        }

        return result;
    }
}
