package com.velledex.cacheengine.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.apache.commons.lang3.StringUtils;

/**
 * A switch preference of the feature screens whose switch takes the branding's switch colours
 * (circle and track, enabled and disabled); without them it keeps the theme's.
 */
public class CacheFrontSwitchPreference extends SwitchPreference {

    public CacheFrontSwitchPreference(Context context) {
        super(context);
    }

    public CacheFrontSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View widget = holder.findViewById(android.R.id.switch_widget);
        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        if (widget instanceof CompoundButton && StringUtils.isNoneEmpty(branding.getSwitchCircleEnabledColorHex(),
                branding.getSwitchCircleDisabledColorHex(), branding.getSwitchTrackEnabledColorHex(),
                branding.getSwitchTrackDisabledColorHex())) {
            int[][] states = new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} };
            ColorStateList thumb = new ColorStateList(states, new int[] {
                    Color.parseColor(branding.getSwitchCircleEnabledColorHex()),
                    Color.parseColor(branding.getSwitchCircleDisabledColorHex()) });
            ColorStateList track = new ColorStateList(states, new int[] {
                    Color.parseColor(branding.getSwitchTrackEnabledColorHex()),
                    Color.parseColor(branding.getSwitchTrackDisabledColorHex()) });
            CompoundButton button = (CompoundButton) widget;
            if (button instanceof android.widget.Switch) {
                ((android.widget.Switch) button).setThumbTintList(thumb);
                ((android.widget.Switch) button).setTrackTintList(track);
            }
        }
    }
}
