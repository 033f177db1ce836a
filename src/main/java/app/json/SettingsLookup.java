/*
 * Static helpers that read a string or boolean from a Settings2 through a new SettingsReader on
 * each call, and return the given default when the reader throws NotFoundException for that url.
 */
package app.json;

import com.velledex.utilities.exceptions.NotFoundException;

public abstract class SettingsLookup {

    public static String getString(Settings2 settings, String url, String defaultUrl)
    {
        SettingsReader reader = new SettingsReader(settings);
        try {
            return reader.getString(url);
        } catch (NotFoundException e) {
            return defaultUrl;
        }
    }

    public static boolean getBoolean(Settings2 settings, String url, boolean defaultUrl)
    {
        SettingsReader reader = new SettingsReader(settings);
        try {
            return reader.getBoolean(url);
        } catch (NotFoundException e) {
            return defaultUrl;
        }
    }
}
