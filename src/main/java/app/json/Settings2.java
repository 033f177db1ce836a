package app.json;

/**
 * The object JsonParser.parse gives for a JSON object; read with SettingsReader or
 * SettingsLookup.
 */
public class Settings2 extends Settings {

    public Settings2(org.json.JSONObject object) {
        super(object);
    }
}
