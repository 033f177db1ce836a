package com.velledex.common.config.utils;

import com.velledex.common.config.LocalizedTextConfig;

/**
 * Helpers for config values that name localized text ids rather than holding the text.
 */
public final class LocalizedYmlUtils {

    private LocalizedYmlUtils() {
    }

    /**
     * Looks each id up in the localized text; an id with no localized text (nor default) comes
     * back unchanged, so plain text works as well.
     *
     * @param ids localized text ids, may be null
     * @return the texts, in the same order, or null for null ids
     */
    public static String[] getLocalizedStringArray(String[] ids) {
        if (ids == null) {
            return null;
        }
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = LocalizedTextConfig.get(ids[i]);
        }
        return texts;
    }
}
