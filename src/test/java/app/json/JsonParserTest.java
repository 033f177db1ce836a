package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The program's JSON codec: JsonWriter out, ReflectiveJsonMapper in, and the parsed tree. */
public class JsonParserTest {

    public static class Item {
        public String name;
        public int count;
        public long bytes;
        public boolean enabled;
        public Long total;
        public List<String> tags = new ArrayList<>();
        public static final String IGNORED = "constant";
    }

    public static class Counts {
        public List<Integer> ids = new ArrayList<>();
        public float ratio;
    }

    private final JsonParser parser = new JsonParser();

    @Test
    public void objectWrittenAsJsonIsReadBack() {
        Item item = new Item();
        item.name = "a \"quoted\" name";
        item.count = 3;
        item.bytes = 5_000_000_000L;
        item.enabled = true;
        item.total = 42L;
        item.tags.add("x");
        item.tags.add("y");

        String json = parser.toJson(item);
        assertFalse(json.contains("IGNORED"));

        Item back = (Item) parser.fromJson(json, Item.class);
        assertEquals(item.name, back.name);
        assertEquals(3, back.count);
        assertEquals(5_000_000_000L, back.bytes);
        assertTrue(back.enabled);
        assertEquals(Long.valueOf(42L), back.total);
        assertEquals(item.tags, back.tags);
    }

    @Test
    public void numberListAndFloatFieldAreReadBack() {
        Counts counts = (Counts) parser.fromJson("{\"ids\":[3,5],\"ratio\":0.5}", Counts.class);
        assertEquals(Arrays.asList(3, 5), counts.ids);
        assertEquals(0.5f, counts.ratio, 0f);
    }

    @Test
    public void arrayIsReadBackIntoAList() {
        List back = (List) parser.fromJson(parser.toJson(new ArrayList<Object>(Arrays.asList(3, "x"))), ArrayList.class);
        assertEquals(Arrays.asList(3, "x"), back);
    }

    @Test
    public void mapIsWrittenAsAnObject() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("screen", "main");
        params.put("say \"hi\"", 2);

        Settings2 back = parser.parse(parser.toJson(params));
        assertEquals("main", SettingsLookup.getString(back, "screen", ""));
        assertTrue(back.has("say \"hi\""));
    }

    @Test
    public void parsedDocumentIsReadThroughTheTree() {
        JsonArray tasks = parser.parse("[{\"title\":\"t\",\"flags\":5,\"sound\":true}]");
        assertEquals(1, tasks.size());
        Settings task = (Settings) tasks.get(0);
        assertTrue(task.has("title"));
        assertEquals("t", ((JsonPrimitive) task.get("title")).getString());
        assertEquals(5, ((JsonPrimitive) task.get("flags")).getInt());
        assertTrue(((JsonPrimitive) task.get("sound")).getBoolean());
        assertFalse(task.get("missing").isPresent());

        Settings2 options = parser.parse("{\"adminNotes\":\"check\"}");
        assertEquals("check", SettingsLookup.getString(options, "adminNotes", ""));
        assertEquals("Administrator", SettingsLookup.getString(options, "requestingUser", "Administrator"));
    }
}
