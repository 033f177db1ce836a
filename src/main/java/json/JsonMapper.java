package json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON to and from plain objects for the billing, console-client and identity code: Gson underneath
 * (field names, or the names given with @SerializedName; arrays as well as single objects).
 * parse gives the document tree, parseList the items of a client message ({"itemList":[...]}).
 */
public class JsonMapper {

    private final Gson gson = new Gson();

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public Object fromJson(String json, Class clazz) {
        return gson.fromJson(json, clazz);
    }

    /** The document as a tree (an object, array or primitive). */
    public JsonElement parse(String json) {
        return com.google.gson.JsonParser.parseString(json);
    }

    /**
     * The items of a client message: each element of its "itemList" array as an instance of
     * itemClass. A message without items gives an empty list.
     */
    public List parseList(String json, Class itemClass) throws JSONException {
        JSONArray items = new JSONObject(json).optJSONArray("itemList");
        List result = new ArrayList();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                result.add(gson.fromJson(String.valueOf(items.get(i)), itemClass));
            }
        }
        return result;
    }
}
