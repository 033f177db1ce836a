/*
 * Drives the main screen's bottom navigation from the global feature UI config, with the view
 * reached only through sendToView callbacks cast to MainView. The shared state is currentPosition:
 * 0 is the home tab, and any other value n maps to entry n-1 of the configured display order. Deep
 * links, tab selection and back presses all go through setCurrentPosition or selectFeature.
 * Toolbar buttons and the home colour overrides are then derived from whichever feature that
 * position resolves to. In home-only mode the bottom bar is hidden, and deep links move the home
 * card instead of switching tabs.
 */
package com.velledex.cacheengine.app.main;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.FeatureTooltipIds;
import com.velledex.cacheengine.app.main.base.ToolbarActivityPresenter;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.exceptions.NotFoundException;

import app.dns2.ProxyApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.notification.StatusManager;

import app.core.FeatureType;
import app.core.MapUtils;
import app.core.Preconditions2;

/**
 * MainActivity presenter for the presentation of the bottom panel
 */
public class MainPresenter extends ToolbarActivityPresenter {

    public final StatusManager uiStatus;
    public final ProxyApi settingsSource;
    /**
     * Starts at 0, so a new presenter shows the home tab and hides the back button until a feature
     * tab is chosen.
     */
    public int currentPosition = 0;

    public MainPresenter(StatusManager uiStatus,
                         ProxyApi settingsSource) {
        this.uiStatus = uiStatus;
        this.settingsSource = settingsSource;
    }

    @Override
    public boolean showBackButton() {
        return currentPosition != 0;
    }

    @Override
    public boolean showSettingsButton() {
        FeatureType curFeature = currentFeature();
        // The answer depends on the feature config for the current tab and on settingsSource, so
        // it can change whenever currentPosition changes.
        return MoboConfigInstance.get().getGlobal().getFeatureUI().getFeatureUIConfig(curFeature).isShowAppBarSettings(settingsSource);
    }

    public boolean showFeatureTooltips() {
        collectTooltipIds();
        return true;
    }

    public boolean dismissTooltips() {
        hideTooltips();
        return true;
    }

    public boolean moveFocusToPrevious() {
        sendToView(v -> ((MainView) v).focusPreviousFeature());
        return true;
    }

    public boolean moveFocusToNext() {
        sendToView(v -> ((MainView) v).focusNextFeature());
        return true;
    }

    public boolean tryOpenFeatureIfAllowed(FeatureType feature) {
        // The check uses the current tab's feature, not the feature argument. Only the settings
        // request itself receives the argument.
        if (showSettingsButton()) {
            onFeatureSettingsRequested(feature);
            return true;
        }
        return false;
    }

    public boolean tryOpenFeature(FeatureType feature) {
        if (showInfoButton()) {
            onFeatureInfoRequested(feature);
            return true;
        }
        return false;
    }

    public void focusFeature(FeatureType feature, boolean userInitiated) {
        // Unlike selectFeatureTab, the raw config position is passed on without adding 1 for the
        // home tab.
        int position = MoboConfigInstance.get().getGlobal().getFeatureUI().getFeaturePosition(feature);
        sendToView(v -> ((MainView) v).setFeatureFocus(position));
    }

    /**
     * Calculates current feature based on {@link #currentPosition} counter
     */
    private FeatureType currentFeature() {
        // Position 0 never goes to the config. For example, tab 2 asks the config for display
        // index 1.
        return currentPosition == 0 ? FeatureType.HOME : featureAtPosition(currentPosition);
    }

    /**
     * Calculates the current feature configuration based on {@link #currentPosition}
     */
    public final FeatureUIConfig.BaseFeatureUIConfig currentFeatureConfig() {
        FeatureUIConfig cfg = getGlobalConfig().getFeatureUI();
        FeatureType curFeature = currentFeature();
        try {
            return cfg.getConfig(curFeature);
        } catch (NotFoundException e) {
            // The position is put in the message so a bad tab index can be traced; the original
            // NotFoundException is not chained.
            throw new IllegalStateException("Invalid currentPosition=" + currentPosition);
        }
    }

    @Override
    public boolean showInfoButton() {
        return !currentFeatureConfig().isHideAppBarInfo();
    }

    public void setCurrentPosition(int currentPosition) {
        // The field must be set first, because syncBottomBarTab reads currentPosition rather than
        // a parameter. The view is synced with checked false before the page and toolbar are
        // refreshed for the new tab.
        this.currentPosition = currentPosition;
        sendToView(v -> syncBottomBarTab((MainView) v));
        updateFeaturePage(this.currentPosition);
        updateToolbar();
    }

    public FeatureType featureAtPosition(int position) {
        return getGlobalConfig().getFeatureUI().getFeatureAtPosition(position - 1);
    }

    public void collectTooltipIds() {
        List<FeatureType> visibleFeatures = getGlobalConfig().getFeatureUI().getDisplayOrderAsUIFeatureList();
        List<Integer> requestedTooltips = new ArrayList<>();

        // Home's tooltip always comes first, so the id list has one more entry than featureCount
        // returns.
        requestedTooltips.add(((FeatureTooltipIds.TooltipId) FeatureTooltipIds.tooltips.get(FeatureType.HOME)).getId());

        for (FeatureType type : visibleFeatures) {
            FeatureTooltipIds.TooltipId id = (FeatureTooltipIds.TooltipId) FeatureTooltipIds.tooltips.get(type);
            if (id == null) {
                Preconditions2.check(false, "Invalid feature=" + type);
                // One feature without a tooltip entry aborts the whole request, and nothing is
                // sent to the view, not even the ids already collected.
                return;
            }
            requestedTooltips.add(id.getId());
        }

        sendToView(v -> ((MainView) v).showBottomNavFeatureTooltips(
                requestedTooltips,
                getBrandingConfig2().getForegroundColorHex(),
                getBrandingConfig2().getBackgroundColorHex())
        );
    }

    public int featureCount() {
        // Counts only configured features; the home tab is not in the display order list.
        return getGlobalConfig().getFeatureUI().getDisplayOrderAsUIFeatureList().size();
    }

    public void hideTooltips() {
        sendToView(v -> ((MainView) v).hideBottomNavFeatureTooltips());
    }

    public void clearPendingNavigation() {
    }

    public boolean refreshFeatures() {
        onMoreRequested();
        return true;
    }

    public void openDevOptions() {
        sendToView(v -> ((MainView) v).goToDevOptions());
    }

    public void handleDeepLink(String feature) {
        // A deep link that fails the StringUtils.i check is ignored.
        if (StringUtils.isEmpty(feature)) {
            return;
        }

        Map<FeatureType, String> mapFeatures = Constants.FEATURE_DEEP_LINK_MAP;
        // Home is matched before the reverse lookup, so a home link always resets to position 0,
        // even in home-only mode.
        if (mapFeatures.get(FeatureType.HOME).equals(feature)) {
            setCurrentPosition(0);
            return;
        }
        FeatureUIConfig cfg = getGlobalConfig().getFeatureUI();
        // A reverse lookup by value: if two features shared one link string, only one of them
        // could be returned.
        FeatureType featureType = (FeatureType) MapUtils.findKeyByValue(mapFeatures, feature);
        if (featureType == null) {
            // Any string not found among the map's values is ignored.
            return;
        }
        if (isHomeOnlyMode()) {
            int position = cfg.getFeaturePosition(featureType);
            sendToView(v -> ((MainView) v).setHomeFeatureCardPosition(position));
        } else {
            // Deep links count as automatic, so the view gets graph option 0.
            selectFeature(featureType, true);
        }
    }

    public boolean selectFeatureTab(FeatureType feature) {
        if (feature == null) {
            // A null feature is rejected before any config lookup.
            return false;
        }
        if (feature == FeatureType.HOME) {
            setCurrentPosition(0);
            return true;
        }
        int position = getGlobalConfig().getFeatureUI().getFeaturePosition(feature);
        if (position == -1) {
            return false;
        }
        // Adds 1 to skip the home slot. For example, config position 0 becomes tab 1.
        setCurrentPosition(position + 1);
        return true;
    }

    @Override
    public void onCloseRequested() {
        // From a feature tab, back returns to home instead of closing. Only a back press on home
        // reaches the superclass.
        if (currentPosition != 0) {
            setCurrentPosition(0);
            return;
        }
        super.onCloseRequested();
    }

    private FeatureType currentFeature(int position) {
        // Same mapping as currentFeature(), but for a given position rather than the field, so
        // updateFeaturePage can resolve a page before currentPosition is read.
        return position == 0 ? FeatureType.HOME : featureAtPosition(position);
    }

    public boolean isHomeSelected() {
        // Despite the is prefix, these methods switch tabs as a side effect and return whether the
        // switch happened. Each returns false when the config reports -1 for that feature.
        return selectFeatureTab(FeatureType.HOME);
    }

    public boolean isOptimizeSelected() {
        return selectFeatureTab(FeatureType.OPTIMIZE);
    }

    public boolean isBlockSelected() {
        return selectFeatureTab(FeatureType.BLOCK);
    }

    public boolean isEncryptSelected() {
        return selectFeatureTab(FeatureType.ENCRYPT);
    }

    public boolean isZtnaSelected() {
        return selectFeatureTab(FeatureType.ZTNA);
    }

    public boolean isBondSelected() {
        return selectFeatureTab(FeatureType.BOND);
    }

    public void selectFeature(FeatureType featureType, boolean isAutomatic) {
        if (isHomeOnlyMode()) {
            // Home-only mode has no tabs to select, so the call does nothing there; handleDeepLink
            // takes a separate path in that mode.
            return;
        }

        int position = MoboConfigInstance.get().getGlobal().getFeatureUI().getFeaturePosition(featureType);
        // -1 means featureType is not in the display order, so nothing is selected.
        if (position == -1) {
            return;
        }
        // Reads back the feature at the computed tab.
        FeatureType selectedFeature = featureAtPosition(position + 1);
        sendToView(v -> {
            ((MainView) v).setFeatureGraphOption(selectedFeature, !isAutomatic ? 1 : 0);
            ((MainView) v).setBottomBarTabPosition(position + 1, true);
        });
    }

    public final boolean isHomeOnlyMode() {
        return getGlobalConfig().getFeatureUI().isShowAsHomeOnly();
    }

    @Override
    public void registerPostureListener() {
        super.registerPostureListener();

        // The config, branding and home-only flag are read now and captured by the lambda, so the
        // view gets the values as they stood at registration.
        GlobalConfig config = getGlobalConfig();
        BrandingConfig brandingConfig = config.getBrandingConfig();
        boolean gone = isHomeOnlyMode();
        sendToView(v -> applyBottomBarConfig(gone, config, brandingConfig, (MainView) v));

        // The feature page is refreshed after the bar is set up, using the stored position, so a
        // re-registered view shows the tab that was already selected.
        updateFeaturePage(currentPosition);
    }

    public static void applyBottomBarConfig(boolean gone, GlobalConfig config, BrandingConfig brandingConfig, MainView v) {
        if (gone) {
            // Home-only mode just hides the bar, and setupFeatures is skipped.
            v.setBottomBarVisible(false);
        } else {
            v.setBottomBarVisible(true);
            v.setupFeatures(
                config.getFeatureUI().getDisplayOrderAsUIFeatureList(),
                brandingConfig.getTabBarBackgroundColorHex(),
                brandingConfig.getTabBarActiveColorHex(),
                brandingConfig.getTabBarInactiveColorHex(),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.home.name()));
        }
    }

    public final void syncBottomBarTab(MainView v) {
        v.setBottomBarTabPosition(currentPosition, false);
    }

    public final void updateFeaturePage(int pos) {
        FeatureType feat = currentFeature(pos);
        // The feature is resolved before the callback, so the view gets a fixed position and
        // feature pair.
        sendToView(v -> applyCurrentFeaturePage(pos, feat, (MainView) v));
    }

    public static void applyCurrentFeaturePage(int pos, FeatureType feat, MainView v) {
        v.setCurrentFeaturePage(pos, feat);
    }

    @Override
    public String getSecondaryTitleBackgroundColor() {
        // Override default setting for home
        if (currentPosition == 0) {
            // On the home tab, each of these colour getters takes its value from the home branding
            // settings; every other tab falls through to the superclass.
            return getBrandingConfig2().getHomeTitleBackgroundColorHex();
        }

        // Default setting
        return super.getSecondaryTitleBackgroundColor();
    }

    @Override
    public String getSecondaryTitleTextColor() {
        // Override default setting for home
        if (currentPosition == 0) {
            return getBrandingConfig2().getHomeAppBarForegroundColorHex();
        }

        // Default setting
        return super.getSecondaryTitleTextColor();
    }

    @Override
    public String getLineDividerColor() {
        // Override default setting for home
        if (currentPosition == 0) {
            return getBrandingConfig2().getHomeLogoBackgroundColorHex();
        }

        // Default setting
        return super.getLineDividerColor();
    }
}
