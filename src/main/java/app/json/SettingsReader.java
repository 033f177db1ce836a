package app.json;

import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Typed reads of the values of a parsed JSON object; a missing or null value is NotFoundException.
 */
public class SettingsReader {

    public final Settings2 settings;

    public SettingsReader(Settings2 settings) {
        this.settings = settings;
    }

    public JsonPrimitive getPrimitive(String name) throws NotFoundException {
        JsonValue value = settings == null ? JsonValue.MISSING : settings.get(name);
        if (!(value instanceof JsonPrimitive) || ((JsonPrimitive) value).isNull()) {
            throw new NotFoundException(name);
        }
        return (JsonPrimitive) value;
    }

    public String getString(String name) throws NotFoundException {
        return getPrimitive(name).getString();
    }

    public boolean getBoolean(String name) throws NotFoundException {
        return getPrimitive(name).getBoolean();
    }
}
