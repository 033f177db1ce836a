package app.core;

import com.velledex.utilities.PrefValue;
import com.velledex.utilities.SettingsDefaults;

import java.util.Set;

/**
 * Checks a value before it is stored under a key: the key must have a default, and the value must
 * be of the default's type (a null string is allowed for a string key).
 */
public class PrefsHandler {
    private final SettingsDefaults defaults;

    public PrefsHandler(SettingsDefaults defaults) {
        this.defaults = defaults;
    }

    /** @return true when {@code value} may be stored under {@code key} */
    public boolean validate(PrefKey key, Object value) {
        PrefValue def = defaults.getDefaultValue(key);
        if (def == null) {
            return false;
        }
        switch (def.getType()) {
            case Boolean:
                return value instanceof Boolean;
            case Int:
                return value instanceof Integer;
            case Long:
                return value instanceof Long || value instanceof Integer;
            case Float:
                return value instanceof Float;
            case String:
                return value == null || value instanceof String;
            case StringSet:
                return value instanceof Set;
            default:
                return false;
        }
    }
}
