package app.json;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.IOException;

/**
 * The program's JSON codec: toJson writes an object with JsonWriter, fromJson fills a new instance
 * of a class with ReflectiveJsonMapper, parse reads a document into JsonValues.
 */
public class JsonParser {

    public String toJson(Object object) {
        try {
            return new JsonWriter().toJson(object);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write JSON for " + object.getClass().getName(), e);
        }
    }

    public Object fromJson(String json, Class clazz) {
        return new ReflectiveJsonMapper().fromJson(json, clazz);
    }

    /**
     * Parses a JSON document; the caller names the node type it expects (Settings2 for an object,
     * JsonArray for an array). Malformed text is a RuntimeException.
     */
    @SuppressWarnings("unchecked")
    public <T extends JsonValue> T parse(String json) {
        try {
            return (T) JsonValue.of(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed JSON", e);
        }
    }
}
