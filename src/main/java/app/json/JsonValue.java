package app.json;

/**
 * A node of a parsed JSON document (see JsonParser.parse): an object (Settings), an array
 * (JsonArray) or a primitive (JsonPrimitive). Looking up a name an object does not have gives
 * MISSING, whose isPresent is false, so callers test before they cast.
 */
public abstract class JsonValue {

    /** Stands for a name an object does not have. */
    public static final JsonValue MISSING = new JsonValue() {
        @Override
        public boolean isPresent() {
            return false;
        }

        @Override
        public String toString() {
            return "missing";
        }
    };

    public boolean isPresent() {
        return true;
    }

    /** True for a JSON object (a Settings). */
    public boolean isObject() {
        return this instanceof Settings;
    }

    /**
     * Builds the node for an org.json value (JSONObject, JSONArray, String, Number, Boolean or
     * JSONObject.NULL).
     */
    public static JsonValue of(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new Settings2((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JsonArray((org.json.JSONArray) value);
        }
        return new JsonPrimitive(value == org.json.JSONObject.NULL ? null : value);
    }
}
