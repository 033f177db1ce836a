package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The safe DNS level of the developer settings: a list of the configured DNS levels whose summary
 * the settings screen sets to the chosen level's display name.
 */
public class DnsPreference extends ListPreference {

    public DnsPreference(Context context) {
        super(context);
    }

    public DnsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
