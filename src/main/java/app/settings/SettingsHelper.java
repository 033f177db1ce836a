package app.settings;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;

import javax.inject.Inject;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * What the feature settings screens read of the stored settings to show them: the auto-secure
 * switch and the position of the stored server region among the offered regions.
 */
public class SettingsHelper {

    public final PreferenceApi prefs;

    @Inject
    public SettingsHelper(PreferenceApi prefs) {
        this.prefs = prefs;
    }

    /** Whether networks are secured automatically (the stored switch). */
    public boolean getAutoSecureState(PrefKey key) {
        return prefs.getBoolean(key);
    }

    /**
     * The index of the stored region among the offered region values (serverRegionValuesNondev,
     * the order the screen lists them in); 0 (the first, "auto") when none or an unknown one is stored.
     */
    public int getRegionIndex(PrefKey key) {
        String stored = prefs.getString(key);
        String[] values = LocalizedTextConfig.getArray(CustomizableStrings.serverRegionValuesNondev.name());
        if (stored != null && values != null) {
            for (int i = 0; i < values.length; i++) {
                if (stored.equals(values[i])) {
                    return i;
                }
            }
        }
        return 0;
    }
}
