package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A preference that asks a yes/no question in a dialog (a developer action such as restarting the
 * service). Yes reports true to the change listener; no reports nothing.
 */
public class YesNoPreference extends DialogPreference {

    public YesNoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.yes);
        setNegativeButtonText(android.R.string.no);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && callChangeListener(Boolean.TRUE)) {
            persistBoolean(true);
        }
    }
}
