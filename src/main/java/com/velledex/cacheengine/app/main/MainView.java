package com.velledex.cacheengine.app.main;

import com.velledex.cacheengine.app.main.base.ToolbarActivityView;

import java.util.List;

import app.core.FeatureType;

/**
 * MainActivity view contract for the presentation of the bottom panel
 */
public interface MainView extends ToolbarActivityView {

    /**
     * Hide all the feature specific tooltips.
     */
    void hideBottomNavFeatureTooltips();

    /**
     * Display the needed the feature specific tooltips
     */
    void showBottomNavFeatureTooltips(List<Integer> tooltipsArray, String primaryTextColor, String secondaryTextColor);

    /**
     * Focus on previous feature tab if any.
     * Do nothing otherwise.
     */
    void focusPreviousFeature();

    /**
     * Focus on next feature tab if any.
     * Do nothing otherwise.
     */
    void focusNextFeature();

    /**
     * The following methods take tab positions where 0 is home, unless stated otherwise.
     */
    void setBottomBarVisible(boolean visible);

    /**
     * Tabs are built as home first, labelled homeLabel, followed by featureOrder in sequence.
     * Colours are given as hex strings.
     */
    void setupFeatures(
        List<FeatureType> featureOrder,
        String colorBackgroundHex,
        String colorTabActiveHex,
        String colorTabInactiveHex,
        String homeLabel);

    void setCurrentFeaturePage(int pos, FeatureType feat);

    /**
     * The position is an index into the display order, with no offset for home.
     */
    void setHomeFeatureCardPosition(int position);

    /**
     * Takes the display-order index as sent by focusFeature, not the tab position.
     */
    void setFeatureFocus(int position);

    /**
     * The option is 1 when the user made the selection and 0 when it was automatic.
     */
    void setFeatureGraphOption(FeatureType featureType, int option);

    void setBottomBarTabPosition(int pos, boolean checked);

    void goToDevOptions();
}
