package com.velledex.cacheengine.preference;

import android.content.Context;
import android.graphics.Color;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;

/** A switch preference whose title takes the branding's foreground colour (feature settings pages). */
public class BrandedSwitchPreference extends SwitchPreference {

    public BrandedSwitchPreference(Context context) {
        super(context);
    }

    public BrandedSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        brandTitle(view);
    }

    static void brandTitle(View view) {
        TextView title = view.findViewById(android.R.id.title);
        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        if (title == null || branding == null || branding.getForegroundColorHex() == null) {
            return;
        }
        try {
            title.setTextColor(Color.parseColor(branding.getForegroundColorHex()));
        } catch (IllegalArgumentException e) {
            // an unparsable configured colour leaves the theme's
        }
    }
}
