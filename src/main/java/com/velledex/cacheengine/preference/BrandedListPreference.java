package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A list preference whose title takes the branding's foreground colour, showing the chosen entry
 * as its summary (feature settings pages).
 */
public class BrandedListPreference extends ListPreference {

    public BrandedListPreference(Context context) {
        super(context);
        setSummary("%s");
    }

    public BrandedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSummary("%s");
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        BrandedSwitchPreference.brandTitle(view);
    }
}
