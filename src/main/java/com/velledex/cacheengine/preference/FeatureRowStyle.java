package com.velledex.cacheengine.preference;

/**
 * The styling a feature row of the settings takes from the branding (CustomFeatureSwitchPreference):
 * the spacing above the row and its text, and the colour of its name and status.
 */
public interface FeatureRowStyle {

    /** Space above the row and above its text, in pixels. */
    void setSpacing(float topPxs, float topTextPxs);

    /** The colour of the row's texts, "#RRGGBB" or "#AARRGGBB". */
    void setStatusColor(String statusColor);
}
