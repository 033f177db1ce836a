package com.velledex.cacheengine.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

/**
 * A multi-select list preference that never writes its selection to the shared preferences
 * itself: it shows values set by the screen, and a change reaches the store only through the
 * screen's change listener (the safe web screen saves blacklist categories in its own setting).
 */
public class ReadOnlyMultiSelectListPreference extends MultiSelectListPreference {

    public ReadOnlyMultiSelectListPreference(Context context) {
        super(context);
        setPersistent(false);
    }

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
    }
}
