package app.json;

import java.util.ArrayList;
import java.util.List;

/**
 * An array of a parsed JSON document; its elements are JsonValues.
 */
public class JsonArray extends JsonValue {

    public final List<JsonValue> elements = new ArrayList<>();

    public JsonArray(org.json.JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            elements.add(JsonValue.of(array.opt(i)));
        }
    }

    public int size() {
        return elements.size();
    }

    public JsonValue get(int index) {
        return elements.get(index);
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
