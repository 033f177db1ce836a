package app.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An object of a parsed JSON document: named JsonValues in document order.
 */
public class Settings extends JsonValue {

    public final Map<String, JsonValue> members = new LinkedHashMap<>();

    public Settings(org.json.JSONObject object) {
        java.util.Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            members.put(key, JsonValue.of(object.opt(key)));
        }
    }

    public boolean has(String name) {
        return members.containsKey(name);
    }

    /** A name the object does not have gives JsonValue.MISSING, never null. */
    public JsonValue get(String name) {
        JsonValue value = members.get(name);
        return value == null ? JsonValue.MISSING : value;
    }

    public Set<String> names() {
        return members.keySet();
    }

    @Override
    public String toString() {
        return members.toString();
    }
}
