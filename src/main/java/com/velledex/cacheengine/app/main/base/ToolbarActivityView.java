/*
 * Contract the toolbar presenter uses to style the toolbar and send the user to other screens.
 * BaseToolbarActivity implements its methods, and it inherits getAppName and finishCompletely from
 * BaseActivity.
 */
package com.velledex.cacheengine.app.main.base;

import com.velledex.utilities.SimpleCallbackAPI;

import app.core.FeatureType;

public interface ToolbarActivityView extends BaseView {
    void closeView();

    String getAppName();

    void goToFeatureSettings(FeatureType featureType);

    void goToMoreActivity();

    void goToSettings();

    void goToUrl(String url, final String name);

    void setBackgroundColor(String backgroundColorHex);

    void setLineBreakColor(String backgroundColor);

    void setupToolbar(String secondaryBackgroundColorHex, String secondaryTextColorHex);

    void updateToolbarBackButton(int backButtonResId, String backButtonBackgroundColorHex, String backButtonIconColorHex,
                                 SimpleCallbackAPI callback);
}
