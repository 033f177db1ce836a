/*
 * Presenter base for toolbar activities that reads branding colors from getBrandingConfig2 and
 * drives a ToolbarActivityView. When registerPostureListener runs, the superclass step comes
 * first, then the toolbar is set up with its colors, line divider and back icon, and then the
 * background is applied. User requests come back as onCloseRequested, onFeatureInfoRequested,
 * onFeatureSettingsRequested and onMoreRequested, and each is answered by a navigation call sent
 * to the view through sendToView. The show button methods set defaults that subclasses can
 * override.
 */
package com.velledex.cacheengine.app.main.base;

import com.velledex.common.config.FeatureUIConfig;

import app.core.FeatureType;

import app.resources3.DrawableIds;

public abstract class ToolbarActivityPresenter extends BasePresenter {
    public String getLineDividerColor() {
        return getBrandingConfig2().getForegroundLineDividerColorHex();
    }

    public String getSecondaryTitleBackgroundColor() {
        return getBrandingConfig2().getSecondaryTitleBackgroundColorHex();
    }

    public String getSecondaryTitleTextColor() {
        return getBrandingConfig2().getSecondaryTitleTextColorHex();
    }

    public final void applyBackgroundColor(ToolbarActivityView view) {
        view.setBackgroundColor(getBrandingConfig2().getBackgroundColorHex());
    }

    /**
     * Has the shape of the SimpleCallbackAPI used for the back button; the argument is ignored.
     */
    public final void onBackRequested(Object anyParam) {
        onCloseRequested();
    }

    public void onCloseRequested() {
        sendToView(view -> ((ToolbarActivityView) view).closeView());
    }

    public void onFeatureInfoRequested(final FeatureType featureType) {

        // HOME asks the attached view for the app name through applyToView, while other features
        // take their display name from FeatureUIConfig; the URL comes from FeatureUIConfig in both
        // cases.
        String displayName  = (featureType == FeatureType.HOME)
                ?  (String) applyToView(view -> ((ToolbarActivityView) view).getAppName())
                : FeatureUIConfig.getFeatureDisplayName(featureType);
        String url = FeatureUIConfig.getFeatureWebsite(featureType);

        sendToView(toolbarView -> openUrl(url, displayName, (ToolbarActivityView) toolbarView));
    }

    public void onMoreRequested() {
        sendToView(view -> ((ToolbarActivityView) view).goToMoreActivity());
    }

    public void onFeatureSettingsRequested(final FeatureType featureType) {
        // HOME opens the general settings screen; any other feature opens its own feature
        // settings.
        if (featureType == FeatureType.HOME) {
            sendToView(view -> ((ToolbarActivityView) view).goToSettings());
            return;
        }

        sendToView(toolbarView -> openFeatureSettings(featureType, (ToolbarActivityView) toolbarView));
    }

    public boolean showBackButton() {
        return false;
    }

    public boolean showInfoButton() {
        return true;
    }

    public boolean showSettingsButton() {
        return true;
    }

    @Override
    public void registerPostureListener() {
        super.registerPostureListener();
        updateToolbar();
        updateBackground();
    }

    public final void updateBackground() {
        sendToView(view -> applyBackgroundColor((ToolbarActivityView) view));
    }

    public void updateToolbar() {
        sendToView(view -> setupToolbarView((ToolbarActivityView) view));
    }

    public final void setupToolbarView(ToolbarActivityView toolbarView) {
        toolbarView.setupToolbar(getSecondaryTitleBackgroundColor(), getSecondaryTitleTextColor());
        toolbarView.setLineBreakColor(getLineDividerColor());
        // The back icon is tinted with the title text color, and its callback is onBackRequested,
        // so tapping it takes the same path as onCloseRequested.
        toolbarView.updateToolbarBackButton(DrawableIds.ic_action_back_thin_black, getSecondaryTitleBackgroundColor(), getSecondaryTitleTextColor(), this::onBackRequested);
    }

    public static void openFeatureSettings(FeatureType featureType, ToolbarActivityView toolbarActivityView) {
        toolbarActivityView.goToFeatureSettings(featureType);
    }

    public static void openUrl(String url, String name, ToolbarActivityView toolbarActivityView) {
        toolbarActivityView.goToUrl(url, name);
    }
}
