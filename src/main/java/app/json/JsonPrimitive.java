package app.json;

/**
 * A string, number, boolean or null value of a parsed JSON document.
 */
public class JsonPrimitive extends JsonValue {

    public final Object value;

    public JsonPrimitive(Object value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }

    public String getString() {
        return value == null ? null : String.valueOf(value);
    }

    /** Numbers written as text ("3") are read as well. */
    public int getInt() {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(getString().trim());
    }

    public long getLong() {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(getString().trim());
    }

    /** "true" in any case is true, as JSON text or as a string value. */
    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getString());
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
